/*
 * Turns a synchronization job into a UserInfo XML message, posts it to a dbg endpoint, writes two
 * audit entries and returns the same XML. build first stores the IDSContext taken from the
 * connection info and loads the user. Through buildMap it collects DES, appId, DBGURL and ES from
 * the features of the apps that user can access. It then escapes the job's user properties into
 * XML and maps the operation to app, mod or del. parse reads the reply's Error and ErrorMessage
 * elements and returns "true" on success or the error message otherwise.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SyncToDBGXMLProtocolBodyHandler implements ISyncProtocolBodyHandler{
	private static final Logger logger = Logger.getLogger(SyncToDBGXMLProtocolBodyHandler.class); 
	
	/**
	 * Set by initIDSContext during build and kept from earlier calls when a later connection info
	 * carries no IDSContext; getSynchronizedUser, buildMap and the audit logging all read it.
	 */
	private IDSContext idsCtx;
	public SyncToDBGXMLProtocolBodyHandler() {
	}
	
	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		//初始化上下文对象
		initIDSContext(connectionInfo.get("IDSContext"));
		
		// A failed lookup is logged and leaves user null, which is still passed on to buildMap.
		User user = this.getSynchronizedUser(job.getUserName());
		//组合ES存在的应用、DES(用户真实内容的应用)、Appid
		Map<String,String> allIds=buildMap(user, connectionInfo.get("IDSContext"));
		// Any of these is null when no accessible app supplies the key; StringBuilder then writes
		// des and appId into the XML as the text null.
		String des=(String) allIds.get("DES");
		String appId=(String) allIds.get("appId");
		String es=(String) allIds.get("ES");
		
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("AllIds :")
			.append(StringHelper.Map2String(allIds))
			.append(", coappName :")
			.append(job.getCoAppName())
			.append(", job [")
			.append(job)
			.append("], connectionInfo [")
			.append(connectionInfo)
			.append("].")
			.toString());
		}
		
		// Later apps overwrite earlier map entries, so the URL comes from the last accessible app
		// whose features define DBGURL.
		String dbgUrl=(String) allIds.get("DBGURL");
		Map map = job.getPropertiesMap();
		//用户基本参数
		String userName=extractValue(map, "userName");
		String plainPwd=extractValue(map, "plainUserPwd");
		// A missing or empty plainUserPwd falls back to a fixed default, which is sent as both
		// Password and CPassword.
		if(StringHelper.isEmpty(plainPwd)){
			plainPwd="123456";
		}
		String operation = job.getOperation();
		String method = convertMethod(operation);
		//拼接同步的用户信息
		String startStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UserInfo><Method>";
        String xmlPwd = escapeXml(plainPwd);
        // The message is split around the ES element so the same prefix and suffix serve the post,
        // the debug logs and the return value; the job fields are escaped, while des, appId and es
        // are appended as they are.
        String endStr_esBegin = new StringBuilder()
        .append("</Method><ID>").append(escapeXml(userName)).append("</ID>")
        .append("<Password>").append(xmlPwd).append("</Password><CPassword>").append(xmlPwd).append("</CPassword>")
        .append("<Name>").append(escapeXml(extractValue(map, "firstName"))).append("</Name><Domain>").append(escapeXml(extractValue(map, "groupName"))).append("</Domain>")
        .append("<TEL>").append(escapeXml(extractValue(map, "tel"))).append("</TEL><PostCode>").append(escapeXml(extractValue(map, "postCode"))).append("</PostCode>")
        .append("<Mobile>").append(escapeXml(extractValue(map, "mobile"))).append("</Mobile><Address>").append(escapeXml(extractValue(map, "address"))).append("</Address>")
        .append("<E-mail>").append(escapeXml(extractValue(map, "email"))).append("</E-mail><UserType>").append(escapeXml(extractValue(map, "IDSEXT_DBGK_UType"))).append("</UserType>")
        .append("<ES>").toString();
        
        String endStr_esEnd = new StringBuilder()
        .append("</ES><DES>").append(des).append("</DES>")
        .append("<AppId>").append(appId).append("</AppId></UserInfo>")
        .toString();
        
        // 日志中不输出明文密码
        String maskedEsBegin = endStr_esBegin.replace(
        		"<Password>" + xmlPwd + "</Password><CPassword>" + xmlPwd + "</CPassword>",
        		"<Password>******</Password><CPassword>******</CPassword>");
        
        if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder()
			.append("operation is [")
			.append(operation)
			.append("], send delete method first .")
			.toString());
        }
        
        // Posts the whole XML with empty headers and a UTF-8 text/html content type; the reply
        // feeds only the audit entry and the debug log, and build returns the XML whatever the
        // reply.
        Response responseClientTODB =  PureClient.postHttpRequest(
        		dbgUrl, 
        		new Hashtable(),
                null, 
                new StringBuilder(startStr).append(method).append(endStr_esBegin)
            		.append(es).append(endStr_esEnd).toString(), 
                "text/html;charset=UTF-8",
                "UTF-8");
        //请求结果
        String responseBodyAsTrimStr="";
        // A null response leaves the body empty, which the success check below counts as a
        // failure.
        if(responseClientTODB!=null){
        	responseBodyAsTrimStr=responseClientTODB.getResponseBodyAsTrimStr();
        }
        if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder()
			.append("dbgUrl=")
			.append(dbgUrl)
			.append("; xml [")
			.append(startStr)
			.append(method)
			.append(maskedEsBegin)
			.append(es)
			.append(endStr_esEnd)
			.append("], return result :")
			.append(responseBodyAsTrimStr)
			.toString());
        }
        //打印同步日志到审计系统
        boolean syncToDbgSuccess=!StringHelper.isEmpty(responseBodyAsTrimStr)&&!responseBodyAsTrimStr.contains("<Error>true</Error>");
        // Status is 0 when the reply is non-empty and lacks <Error>true</Error>, and -1 otherwise;
        // for example a body holding <Error>false</Error> logs 0 and an empty body logs -1.
        idsCtx.getLogManager().log(
				"向待编稿库发送同步用户的指令", 
                userName, 
                ((byte) 9), 
                "127.0.0.1"
				, "N/A", 
                syncToDbgSuccess?0:-1, 
                job.getCoAppName(), 
                "N/A", 
                new StringBuilder().append("发送的同步信息:operation=").append(operation).append(",method=").
                	append(method).append(",AppId=").append(appId).append(",DES=").append(des).append(",ES=").append(es).append(
                	"; 同步结果：").append(responseBodyAsTrimStr)
                .toString());
        if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder()
			.append("Delete method send succeed, return [")
			.append(startStr)
			.append(method)
			.append(maskedEsBegin)
			.append(es)
			.append(endStr_esEnd)
			.append("] to send second method.")
			.toString());
        }
        // This second audit entry always records status 0, whatever happened to the post above.
        idsCtx.getLogManager().log(
				"构造向示例单位同步用户的指令",
                userName, 
                ((byte) 9), 
                job.getCoAppName(), 
                (0), 
                new StringBuilder().append("构造了同步添加的指令，operation=").append(operation)
                .toString());
		// The caller gets the same unmasked XML that was posted, so both password elements are in
		// it.
		return new StringBuilder(startStr).append(method).append(endStr_esBegin)
        .append(es).append(endStr_esEnd).toString();
        
	}
	
	private void initIDSContext(Object object) {
		// Anything other than an IDSContext, null included, leaves the previously stored context
		// in place.
		if(object == null  || !(object instanceof IDSContext)){
			return;
		}
		this.idsCtx = ((IDSContext) object);
	}

	/**
     * 根据名获取用户信息
     */
    private User getSynchronizedUser(String userName) {
        User user = null;
        try {
            // Catching Throwable means any failure here, including a missing context, yields null
            // instead of ending build.
            user = idsCtx.getUserManager().findByName(userName, "");
        } catch (Throwable e) {
            logger.error(new StringBuilder("failed to get user by userName [")
            	.append(userName).append("] , idsCtx [")
            	.append(this.idsCtx)
            	.append("]").toString(), e);
        } 
        return user;
    }
    
    /**
     * 获取用户对应的所有应用的ID标识
     */
    private Map<String,String> buildMap(User user,
            Object object) {
        Map<String,String> ids=new HashMap<String,String>();
        // Without a context the map stays empty, so ES is never set and every lookup in build
        // returns null.
        if (idsCtx!=null) {
            try {
            	//获取所有应用
                List<CoApp> list = idsCtx
                		.getAccessCtrl().getUserAccessedCoApps(user, new User("admin", ""), true, true, "");
                String ESIds="";
                if(list!=null&&list.size()>0){
                	for (CoApp app: list) {
                		String features = app.getFeatures();
                        if (!StringHelper.isEmpty(features)
                                && features.contains("dbg")) {
                        	//获取应用对应的配置信息
                        	Map<String,String> idsInFeature=StringHelper.String2Map(features, ",", "=");
                        	String newId = (String) idsInFeature.get("dbg");
                        	String DES = (String) idsInFeature.get("DES");
                        	String appId = (String) idsInFeature.get("appId");
                        	String dbgURl = (String) idsInFeature.get("DBGURL");
                        	String jitURl = (String) idsInFeature.get("JITURL");
                        	if(!StringHelper.isEmpty(DES)){
                        		ids.put("DES", StringHelper.avoidNull(DES));
                        	}
                        	if(!StringHelper.isEmpty(appId)){
                        		ids.put("appId", StringHelper.avoidNull(appId));
                        	}
                        	if(!StringHelper.isEmpty(dbgURl)){
                        		ids.put("DBGURL", StringHelper.avoidNull(dbgURl));
                        	}
                        	if(!StringHelper.isEmpty(jitURl)){
                        		ids.put("JITURL", StringHelper.avoidNull(jitURl));
                        	}
                        	if(!StringHelper.isEmpty(newId)){
                        		// With two apps declaring dbg=4 and dbg=5 and a DES of 3, ESIds
                        		// grows to ,4 and ,4,5, then ,4,5,3, and becomes 4,5,3 once the
                        		// leading comma is cut.
                        		ESIds +=","+newId;
                        	}
                        }
					}
                }
               
                // With no DES in any app, ES lists only the dbg ids and the map has no DES entry.
                if(StringHelper.isEmpty(ids.get("DES"))){
                	logger.error(new StringBuilder()
                	.append("no setting for des in all apps[")
                	.append(list)
                	.append("] features .")
                	.toString());
                }else{
                	//加上用户真实内容所对应的应用ID
                	ESIds +=","+ids.get("DES");
                }
                //去掉第一个多余的逗号
                if(ESIds.startsWith(",")){
                	ESIds=ESIds.substring(1);
                }
                ids.put("ES", ESIds);
            } catch (Throwable e) {
                // Entries put before the failure stay in the map, but ES is then never added.
                logger
                		.error(new StringBuilder("failed to get user[")
                		.append(user)
                		.append("]'s accessed coapps by idsCtx [")
                		.append(idsCtx)
                		.append("]. original idsCtx [" )
                		.append(object)
                		.append("]")
                		.toString(), e);
            }
        }
        return ids;
    }

    /**
     * Replaces the five XML special characters with entities and turns null into an empty string;
     * for example a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
     */
    private String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

    /**
     * Missing keys give an empty string, so absent fields become empty elements such as
     * <TEL></TEL>.
     */
    private String extractValue(Map map, String key) {
		Object object = map.get(key);
		if (object != null) {
			return object.toString();
		}
		return "";
	}
    
	private String convertMethod(String operation) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append("extractMethod while operation[").append(operation).append("].").toString());
		}
		if(StringHelper.isEmpty(operation)){
			return "app";
		}
		// Checks run in order on the lower-cased operation, so updateUser maps to mod, deleteUser
		// to del, and an empty or unrecognised operation falls back to app; an operation
		// containing both insert and delete maps to app.
		if(operation.toLowerCase().contains("insert")||operation.toLowerCase().contains("addAuth_insert")){
			return "app";
		}else if(operation.toLowerCase().contains("update")||operation.toLowerCase().contains("enableuser")||operation.toLowerCase().contains("disableuser")){
			return "mod";
		}else if(operation.toLowerCase().contains("delete")||operation.toLowerCase().contains("addAuth_delete")){
			return "del";
		}else{
			return "app";
		}
	}
    
	@Override
	public String parse(Map responseHeaders, String responseBody) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append("responseBody:").append(responseBody).toString());
		}
		// Only the first Error and ErrorMessage elements are read; <Error> false </Error> with an
		// empty ErrorMessage returns true after trimming, while any non-empty message is returned
		// as it is.
		String errorMsg = StringHelper.substringByFirstOccurance(
				responseBody, "<ErrorMessage>", "</ErrorMessage>");
		String result = StringHelper.substringByFirstOccurance(
				responseBody, "<Error>", "</Error>");
		// 去掉前后空格
		result = StringHelper.trim(result);
		errorMsg = StringHelper.trim(errorMsg);
		if(StringHelper.isEmpty(errorMsg)&&"false".equals(result)){
			return "true";
		}
		return errorMsg;
	}

}
