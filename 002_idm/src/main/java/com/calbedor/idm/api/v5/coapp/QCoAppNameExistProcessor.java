/*
 * Tells an agent whether its co-app name is registered. It takes the request's own co-app name and
 * looks up a CoApp record by the "coAppName" field through the DB accessor. It answers with the
 * description "true" or "false". Every path first writes an audit entry through the log manager,
 * tagged with a freshly generated session id, the client IP and the name. An empty name is logged
 * and then rejected with IdMException code -1.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class QCoAppNameExistProcessor implements IAPIProcessor {
   private IDSContext idsCtx;
   private static final Logger LOG = Logger.getLogger(QCoAppNameExistProcessor.class);
   private static final String NAME = "queryAppNameExist";

   public QCoAppNameExistProcessor(IDSContext idsCtx) {
      this.idsCtx = idsCtx;
   }

   public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
      // A new id is generated on every call and used only to tag the audit entries written below.
      String ssoSessionId = this.idsCtx.generateSessionId();
      String coAppName = apiRequest.getCoAppName();
      String clinetIP = apiRequest.getClientIP();
      if(StringHelper.isEmpty(coAppName)) {
         LOG.error((new StringBuilder("get coAppName[")).append(coAppName).append("] is empty, so return code[").append(-1).append("] directly!").toString());
         // The audit entry records result -1, matching the exception code thrown next, so the log
         // and the caller see the same value.
         this.idsCtx.getLogManager().log((new StringBuilder("Agent查询协作应用名[")).append(coAppName).append("]在IDS是否已经注册失败").toString(), "SYSTEM", (byte)4, clinetIP, ssoSessionId, -1, coAppName, (String)null, (new StringBuilder("Agent启动时,查询协作应用名[")).append(coAppName).append("]在IDS是否已经注册失败,失败原因: 应用名为空,请检查agent.name是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:").append(-1).toString(), LogUtil.getCaller());
         throw new IdMException(-1, "应用名为空");
      } else {
         // This is an exact-match lookup on the coAppName field made directly through the DB
         // accessor, unlike the co-app service that QApplicationProcessor uses.
         CoApp coApp = (CoApp)this.idsCtx.getDbAccessor().findObj(CoApp.class, "coAppName", coAppName);
         if(coApp == null) {
            LOG.info((new StringBuilder("get coApp is null by coAppName[")).append(coAppName).append("] so return code[").append(1).append("] result[false] directly!").toString());
            // The audit result here is 0 while the response code is 1, so the log and the response
            // report different codes for the same outcome.
            this.idsCtx.getLogManager().log((new StringBuilder("Agent向IDS查询的协作应用名称[")).append(coAppName).append("]在IDS还没有注册,查询结果[false]").toString(), "SYSTEM", (byte)4, clinetIP, ssoSessionId, 0, coAppName, (String)null, (new StringBuilder("Agent启动时,查询的协作应用名[")).append(coAppName).append("]在IDS还没有注册,返回响应码:").append(1).append(", 查询结果[false]").toString(), LogUtil.getCaller());
            apiResponse.setCode(1);
            apiResponse.setDescription("false");
         } else {
            this.idsCtx.getLogManager().log((new StringBuilder("Agent向IDS查询的协作应用名称[")).append(coAppName).append("]在IDS已经注册,查询结果[true]").toString(), "SYSTEM", (byte)4, clinetIP, ssoSessionId, 0, coAppName, (String)null, (new StringBuilder("Agent启动时,查询的协作应用名[")).append(coAppName).append("]在IDS已经注册,返回响应码:").append(1).append(", 查询结果[true]").toString(), LogUtil.getCaller());
            // The found and not-found branches both set code 1, so callers can tell the outcomes
            // apart only by the description string.
            apiResponse.setCode(1);
            apiResponse.setDescription("true");
         }

      }
   }

   public String getServiceName() throws IdMException {
      return "queryAppNameExist";
   }
}
