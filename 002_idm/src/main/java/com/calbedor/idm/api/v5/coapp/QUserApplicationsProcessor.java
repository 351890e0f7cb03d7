/*
 * Answers an API query for the applications a user or a group can or cannot access, checking the
 * user's password first when required. process reads the request parameters and may authenticate
 * the user. It then picks one query from which of userName and groupName are set and from qType.
 * Each query stores its list under "coApps" in a fresh properties map on the response, and several
 * of them report an empty result as IdMException -9999. When coAppFlag is given, filterCoApp reads
 * that list back, attaches login date ranges and keeps only the matching entries.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.UserRestrictionPolicy;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.service.user.IUserRestrictionPolicyService;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QUserApplicationsProcessor implements IAPIProcessor {
   /**
    * Shared context supplying the login controller, access control, group and application managers
    * and services; set once by the constructor.
    */
   private IDSContext idsCtx;
   private static final Logger LOG = Logger.getLogger(QUserApplicationsProcessor.class);
   private static final String NAME = "qUserApplications";

   public QUserApplicationsProcessor(IDSContext idsCtx) {
      this.idsCtx = idsCtx;
   }

   public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
      String groupName = apiRequest.getParameter("groupName", (String)null);
      String sourceName = apiRequest.getParameter("sourceName", (String)null);
      String userName = apiRequest.getParameter("userName", (String)null);
      String password = apiRequest.getParameter("password", (String)null);
      // qType "Y" selects the accessible-application queries and "N" the inaccessible ones; any
      // other value ends in error -6.
      String type = apiRequest.getParameter("qType", "Y");
      // The default "Y" skips authentication; see needAuthentication.
      String manageRequest = apiRequest.getParameter("manageRequest", "Y");
      String coAppFlag = apiRequest.getParameter("coAppFlag", "");
      if(LOG.isDebugEnabled()) {
         LOG.debug((new StringBuilder("query user applications ,sourceName=[")).append(sourceName).append(",userName=[").append(userName).append("],type=[").append(type).append("]!").toString());
      }

      if(this.needAuthentication(userName, manageRequest)) {
         try {
            // Identifies the user by the "userName" attribute and passes along the calling
            // application's name and the client IP.
            IAuthnRequest authRequest = new SimpleAuthnRequest("userName", userName, password, sourceName, apiRequest.getCoAppName(), apiRequest.getClientIP(), "");
            this.idsCtx.getLoginController().authenticate(authRequest);
         } catch (IdMException e) {
            // Any authentication failure becomes code -8, and the original exception is not kept
            // as the cause.
            throw new IdMException(-8, (new StringBuilder("用户:[")).append(userName).append("]认证失败！").toString());
         }
      }

      // Dispatch by example: userName only with "Y" gives directly accessed apps; groupName only
      // with "Y" gives group apps; both with "Y" gives the user's accessed apps. With "N": user
      // only, group only and both map to the three "not accessed" queries. If neither name is set,
      // every type ends in error -6.
      if(this.checkOnlyUserAccess(userName, groupName, type)) {
         this.qUserDirectlyAccessedApplications(userName, sourceName, apiResponse);
      } else if(this.checkOnlyGroupAccess(userName, groupName, type)) {
         this.qGroupAccessedApplications(groupName, apiResponse);
      } else if(this.checkUserAndGroupAccess(userName, groupName, type)) {
         this.qUserAccessedApplications(userName, sourceName, apiResponse);
      } else if(this.checkNotDirectlyOnUserAccess(userName, groupName, type)) {
         this.qUserNotDirectlyAccessedApplications(userName, sourceName, apiResponse);
      } else if(this.checkNotDirectlyOnGroupAccess(userName, groupName, type)) {
         this.qGroupNotDirectlyAccessedApplications(groupName, apiResponse);
      } else {
         // Reached when both names are empty or the type is neither "Y" nor "N".
         if(!this.checkNotOnGroupAndUserAccess(userName, groupName, type)) {
            LOG.error((new StringBuilder("the query type[")).append(type).append("]is not right!").toString());
            throw new IdMException(-6, (new StringBuilder("输入的查询类型[")).append(type).append("]不正确！").toString());
         }

         this.qUserUnAccessedApplications(userName, sourceName, apiResponse);
      }

      // Reads back the map that the chosen query stored on the response.
      Map<String, Object> properties = apiResponse.getProperties();
      List<CoApp> coApps = (List)properties.get("coApps");
      // Without a flag the list is returned as queried, so only qUserAccessedApplications will
      // have attached date ranges.
      if(StringHelper.isEmpty(coAppFlag)) {
         return;
      }

      this.filterCoApp(apiResponse, coAppFlag, properties, coApps, userName);
   }

   // Attaches the user's login date ranges to each application and keeps only those whose description contains the flag.
   private void filterCoApp(IAPIResponse apiResponse, String coAppFlag, Map<String, Object> properties, List<CoApp> coApps, String userName) {
      // A missing list leaves the response untouched.
      if(coApps == null) {
         if(LOG.isDebugEnabled()) {
            LOG.debug("the coApps is null , so return!");
         }

      } else {
         IUserRestrictionPolicyService userRestrictionPolicyService = this.idsCtx.getServiceContext().getUserRestrictionPolicyService();
         List<CoApp> result = new ArrayList<CoApp>();

         for(CoApp coApp : coApps) {
            SearchFilter sf = new SearchFilter();
            // Matches only login-date restriction policies for this user and this application.
            sf.addEqCondition("operatorType", "ALLOWUSERLOGININDATE");
            sf.addEqCondition("operatorName", userName);
            sf.addEqCondition("coAppId", coApp.getCoAppId());
            // Stays empty when no policy exists or the lookup fails.
            String inDateAsString = "";

            try {
               List policies = userRestrictionPolicyService.list(sf);
               if(policies != null && policies.size() > 0) {
                  for(int i = 0; i < policies.size(); ++i) {
                     UserRestrictionPolicy policy = (UserRestrictionPolicy)policies.get(i);
                     // Appends "begin-end;" for each policy, so two policies give "B1-E1;B2-E2;".
                     inDateAsString = (new StringBuilder(String.valueOf(inDateAsString))).append(String.valueOf(policy.getAuthBeginTime())).append("-").append(String.valueOf(policy.getAuthEndTime())).append(";").toString();
                  }
               }
            } catch (IdMException e) {
               // A failed lookup is logged only; the application keeps an empty date string and
               // the loop goes on.
               LOG.error("get user access coapp indate policy is error", e);
            }

            // Sets the dates on every application object, including those the flag check below
            // drops.
            coApp.setUserIndates(inDateAsString);
            // Case-sensitive substring test; a flag of "HR" keeps "HR portal" but not "hr portal".
            if(coApp.getCoAppDesc().contains(coAppFlag)) {
               result.add(coApp);
            }
         }

         // Replaces the list in the same map and sets the map on the response again.
         properties.put("coApps", result);
         apiResponse.setProperties(properties);
      }
   }

   private void qUserUnAccessedApplications(String userName, String sourceName, IAPIResponse apiResponse) throws IdMException {
      // Asks access control directly for the applications the user cannot access.
      List coApps = this.idsCtx.getAccessCtrl().getUserUnAccessCoApps(userName, sourceName);
      LOG.info((new StringBuilder("query user can not access applications by userName successfully!userName=[")).append(userName).append("]").toString());

      // An empty or null result is reported as error -9999 instead of an empty list.
      if(coApps != null && coApps.size() != 0) {
         Map<String, Object> properties = new HashMap<String, Object>();
         properties.put("coApps", coApps);
         apiResponse.setProperties(properties);
      } else {
         throw new IdMException(-9999, (new StringBuilder("用户[")).append(userName).append("]没有不可访问的应用").toString());
      }
   }

   private boolean checkNotOnGroupAndUserAccess(String userName, String groupName, String type) {
      // Used only as the last check in process, so both names are set and qType is "N"; the query
      // it leads to uses only userName.
      return !StringHelper.isEmpty(groupName) && !StringHelper.isEmpty(userName) && "N".equals(type);
   }

   private void qGroupNotDirectlyAccessedApplications(String groupName, IAPIResponse apiResponse) throws IdMException {
      // An unknown group raises -9999 with the "no inaccessible applications" message rather than
      // a separate not-found code.
      Group group = this.idsCtx.getGroupManager().findGroupByName(groupName);
      if(group == null) {
         throw new IdMException(-9999, (new StringBuilder("指定组织机构[")).append(groupName).append("]无不可访问的应用").toString());
      } else {
         // Finds the group's accessible applications first, then asks the application manager for
         // the rest.
         List coApps = this.idsCtx.getAccessCtrl().getGroupAccessedCoApps(group);
         if(LOG.isDebugEnabled()) {
            LOG.debug((new StringBuilder("success to query group can access applications by groupName!groupName=[")).append(groupName).append("]").toString());
         }

         // No emptiness check follows, so an empty list can be returned here.
         List appsToReturn = this.idsCtx.getCoAppManager().getUnAccessedCoApps(coApps);
         Map<String, Object> properties = new HashMap<String, Object>();
         properties.put("coApps", appsToReturn);
         apiResponse.setProperties(properties);
      }
   }

   private boolean checkNotDirectlyOnGroupAccess(String userName, String groupName, String type) {
      return !StringHelper.isEmpty(groupName) && StringHelper.isEmpty(userName) && "N".equals(type);
   }

   private void qUserNotDirectlyAccessedApplications(String userName, String sourceName, IAPIResponse apiResponse) throws IdMException {
      // Uses the same call and true flag as qUserDirectlyAccessedApplications, then asks the
      // application manager for the rest.
      List coApps = this.idsCtx.getAccessCtrl().getUserAccessedCoApps(userName, sourceName, true);
      List appsToReturn = this.idsCtx.getCoAppManager().getUnAccessedCoApps(coApps);
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("coApps", appsToReturn);
      apiResponse.setProperties(properties);
   }

   private boolean checkNotDirectlyOnUserAccess(String userName, String groupName, String type) {
      return StringHelper.isEmpty(groupName) && !StringHelper.isEmpty(userName) && "N".equals(type);
   }

   private void qUserAccessedApplications(String userName, String sourceName, IAPIResponse apiResponse) throws IdMException {
      // Uses the two-argument overload, unlike the two queries that pass true.
      List coApps = this.idsCtx.getAccessCtrl().getUserAccessedCoApps(userName, sourceName);
      if(LOG.isDebugEnabled()) {
         LOG.debug((new StringBuilder("success to query user can access applications by userName!userName=[")).append(userName).append("]").toString());
      }

      if(coApps != null && coApps.size() != 0) {
         IUserRestrictionPolicyService userRestrictionPolicyService = this.idsCtx.getServiceContext().getUserRestrictionPolicyService();

         // Attaches date ranges in the same way as filterCoApp. If coAppFlag is also given, the
         // strings are looked up again there and overwritten.
         for(int i = 0; i < coApps.size(); ++i) {
            CoApp coApp = (CoApp)coApps.get(i);
            SearchFilter sf = new SearchFilter();
            sf.addEqCondition("operatorType", "ALLOWUSERLOGININDATE");
            sf.addEqCondition("operatorName", userName);
            sf.addEqCondition("coAppId", coApp.getCoAppId());
            String inDateAsString = "";

            try {
               List policies = userRestrictionPolicyService.list(sf);
               if(policies != null && policies.size() > 0) {
                  for(int j = 0; j < policies.size(); ++j) {
                     UserRestrictionPolicy policy = (UserRestrictionPolicy)policies.get(j);
                     inDateAsString = (new StringBuilder(String.valueOf(inDateAsString))).append(String.valueOf(policy.getAuthBeginTime())).append("-").append(String.valueOf(policy.getAuthEndTime())).append(";").toString();
                  }
               }
            } catch (IdMException e) {
               // The error is logged and the application keeps an empty date string.
               LOG.error("get user access coapp indate policy is error", e);
            }

            coApp.setUserIndates(inDateAsString);
         }

         Map<String, Object> properties = new HashMap<String, Object>();
         properties.put("coApps", coApps);
         apiResponse.setProperties(properties);
      } else {
         // An empty or null list becomes error -9999.
         throw new IdMException(-9999, (new StringBuilder("用户[")).append(userName).append("]可访问应用为空").toString());
      }
   }

   private boolean checkUserAndGroupAccess(String userName, String groupName, String type) {
      return !StringHelper.isEmpty(userName) && !StringHelper.isEmpty(groupName) && "Y".equals(type);
   }

   private void qGroupAccessedApplications(String groupName, IAPIResponse apiResponse) throws IdMException {
      Group group = this.idsCtx.getGroupManager().findGroupByName(groupName);
      if(group == null) {
         // An unknown group raises -9999 with an empty message.
         throw new IdMException(-9999, "");
      } else {
         List coApps = this.idsCtx.getAccessCtrl().getGroupAccessedCoApps(group);
         if(LOG.isDebugEnabled()) {
            LOG.debug((new StringBuilder("success to query group can access applications by groupName!groupName=[")).append(groupName).append("]").toString());
         }

         // An empty or null list becomes error -9999.
         if(coApps != null && coApps.size() != 0) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("coApps", coApps);
            apiResponse.setProperties(properties);
         } else {
            throw new IdMException(-9999, (new StringBuilder("指定组织结构 [")).append(groupName).append("]无可访问的应用").toString());
         }
      }
   }

   private boolean checkOnlyGroupAccess(String userName, String groupName, String type) {
      return StringHelper.isEmpty(userName) && !StringHelper.isEmpty(groupName) && "Y".equals(type);
   }

   private void qUserDirectlyAccessedApplications(String userName, String sourceName, IAPIResponse apiResponse) throws IdMException {
      // The true argument is the same one passed by the "not directly" user query; no date ranges
      // are attached here.
      List coApps = this.idsCtx.getAccessCtrl().getUserAccessedCoApps(userName, sourceName, true);
      if(LOG.isDebugEnabled()) {
         LOG.debug((new StringBuilder("success to query user can access applications by userName!userName=[")).append(userName).append("]").toString());
      }

      if(coApps != null && coApps.size() != 0) {
         Map<String, Object> properties = new HashMap<String, Object>();
         properties.put("coApps", coApps);
         apiResponse.setProperties(properties);
      } else {
         // An empty or null list becomes error -9999.
         throw new IdMException(-9999, (new StringBuilder("用户[")).append(userName).append("]无可访问的应用").toString());
      }
   }

   private boolean checkOnlyUserAccess(String userName, String groupName, String type) {
      return StringHelper.isEmpty(groupName) && !StringHelper.isEmpty(userName) && "Y".equals(type);
   }

   private boolean needAuthentication(String userName, String manageRequest) {
      // Authenticates only when manageRequest is not "Y" and a userName is given, so group-only
      // queries never check a password.
      return !"Y".equals(manageRequest) && !StringHelper.isEmpty(userName);
   }

   /**
    * Returns the same text as NAME.
    */
   public String getServiceName() throws IdMException {
      return "qUserApplications";
   }
}
