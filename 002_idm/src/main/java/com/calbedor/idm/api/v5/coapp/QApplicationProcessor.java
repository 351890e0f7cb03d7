/*
 * Answers a query for co-apps. When the request carries a non-empty coAppName, it looks up that
 * one application through the co-app service; otherwise it fetches every application. The result
 * goes into the response under the "coApps" property, with code 0. A name that matches no
 * application raises IdMException with code -9999, so in that case the response is never filled.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QApplicationProcessor implements IAPIProcessor {
   private IDSContext idsCtx;
   private static final Logger LOG = Logger.getLogger(QApplicationProcessor.class);
   private static final String NAME = "qApplications,qApplication";

   public QApplicationProcessor(IDSContext idsCtx) {
      this.idsCtx = idsCtx;
   }

   public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
      String coAppName = apiRequest.getParameter("coAppName", "");
      Collection coApps = new ArrayList();
      // Only the presence of coAppName is checked here, to choose the branch; findCoApp reads the
      // parameter from the request again.
      if(!StringHelper.isEmpty(coAppName)) {
         coApps = this.findCoApp(apiRequest);
      } else {
         coApps = this.getAllCoApps(apiRequest);
      }

      apiResponse.setCode(0);
      apiResponse.setDescription("查询已成功！");
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("coApps", coApps);
      apiResponse.setProperties(properties);
   }

   private Collection getAllCoApps(IAPIRequest apiRequest) throws IdMException {
      return this.idsCtx.getServiceContext().getCoAppService().getAllCoApps();
   }

   private List<CoApp> findCoApp(IAPIRequest apiRequest) throws IdMException {
      String coAppName = apiRequest.getParameter("coAppName", "");
      if(LOG.isDebugEnabled()) {
         LOG.debug((new StringBuilder("query application by coAppName,coAppName=[")).append(coAppName).append("]").toString());
      }

      CoApp coApp = this.idsCtx.getServiceContext().getCoAppService().findCoAppByName(coAppName);
      if(coApp == null) {
         LOG.error((new StringBuilder("the coApp[")).append(apiRequest.getCoAppName()).append("]is not exsit!").toString());
         throw new IdMException(-9999, "应用不存在或者未在系统中注册！");
      } else {
         // The single match is wrapped in a list so both branches place a collection under the
         // same "coApps" key.
         List<CoApp> coApps = new ArrayList<CoApp>();
         coApps.add(coApp);
         return coApps;
      }
   }

   /**
    * One comma-separated string holds both service names, the same text as NAME.
    */
   public String getServiceName() throws IdMException {
      return "qApplications,qApplication";
   }
}
