/*
 * Builds command requests for an identity server or agent and sends them through PureClient as GET
 * or POST. Every public static method fills a header map that carries the command in "trs-ids-cmd"
 * and a fixed user-agent. The cookie-carrying variants first parse the URL so its host can serve
 * as the cookie domain, and they return an error Response rather than throw when the URL is
 * malformed. The sync variants send no cookie state and pass user, group, source or DN names
 * through Base64Util.encode before putting them in headers. No state is shared between calls apart
 * from the logger.
 */
package com.calbedor.idm.http;

import com.calbedor.idm.util.Base64Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

/**
 * 通过http方式, Agent<---HTTP--->IDS 交互的封装(Wrapper). 约定为: <li>
 * Agent --(HTTP-Header)--&gt; IDSServer</li> <li>
 * IDSServer --(HTTP-RetData)--&gt; Agent</li>
 * <li>HTTP-Header: <br>
 * Method: (GET/POST)<br>
 * Cookie: [cookieName]=[cookieValue] Host:[ServerDomain(有Cookie时才有用)]<br>
 * [Header-Name1]:[Header-Value1]<br>
 * [Header-Name2]: [Header-Valu2]<br>
 * <br>
 * </li> <li>
 * IDS指令通过 trs-ids-cmd 头传递.
 * </li>
 */
public class IDSWrapper {

	/**
	 * This is the only field. The cookie methods check isDebugEnabled before logging, so the
	 * StringBuilder message is built only when debug output is on.
	 */
	private static final Logger LOG = Logger.getLogger(IDSWrapper.class);
	
	/**
	 * 发送Http(Get)指令包, 返回回包. 指令包 <br>
	 * <li>Method: GET</li>
	 * <li>Cookie: [cookieName]=[cookieValue] Host:[ServerDomain(有Cookie时才有用)]</li>
	 * <li>trs-ids-cmd:[idsCmd-值]</li>
	 */
	public static Response httpGet(String url, String cookieName, String cookieValue, String idsCmd,
			String clientIP){
		URL urlAccess;
		try{
			// The parsed URL is used only for its host. A malformed address comes back as a
			// Response holding the URL and the exception, so callers inspect the result instead of
			// catching.
			urlAccess = new URL(url);
		}catch(MalformedURLException e){
			return new Response(url, e);
		}
		String hostOrDomain = urlAccess.getHost();
		if(LOG.isDebugEnabled())
			LOG.debug(new StringBuilder("url=").append(url).append(", [cookie]Name=").append(cookieName)
						.append(", value=").append(cookieValue).append(", idsCmd=").append(idsCmd).toString());
		HttpState initialState = new HttpState();
		initialState.addCookie(new Cookie(hostOrDomain,cookieName, cookieValue, "/", null, false));		
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		//字符集编码.
		headers.put("encoding", System.getProperty("file.encoding"));		
		//记录客户端IP-idsknown
		if(clientIP!=null)
			headers.put("clientip-idsknown", clientIP);
		// Unlike the cookie POST below, this GET also sends the JVM's file.encoding value in an
		// "encoding" header. clientIP is added only when non-null, so a null caller address simply
		// omits that header.
		return PureClient.getHttpResponse(url, headers, initialState);
	}
	/**
	 * Uses the same URL check and cookie setup as the cookie GET but sends no encoding header. The
	 * pairs array becomes the form body, and it may be null, as the shorter overloads pass.
	 */
	public static Response httpPost(String url, String cookieName, String cookieValue, String idsCmd,
			String clientIP, NameValuePair[] pairs){
		URL urlAccess;
		try{
			urlAccess = new URL(url);
		}catch(MalformedURLException e){
			return new Response(url, e);
		}
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("url=").append(url).append(", ").append(cookieName).append("=")
					.append(cookieValue).append(", idsCmd=").append(idsCmd).toString());
		}		
		String hostOrDomain = urlAccess.getHost();
		HttpState initialState = new HttpState();
		initialState.addCookie(new Cookie(hostOrDomain,cookieName, cookieValue, "/", null, false));		
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		//记录客户端IP-idsknown
		if(clientIP != null) headers.put("clientip-idsknown", clientIP);
		return PureClient.postHttpRequest(url, headers, initialState, pairs);
	}
	/**
	 * 通知Agent: 登录操作.
	 * */
	public static Response postNotifyAppLogin(String url, String cookieName, String cookieValue,
			String ssoSessionId, String clientIP, NameValuePair[] otherFormParams){
		URL urlAccess;
		try{
			urlAccess = new URL(url);
		}catch(MalformedURLException e){
			return new Response(url, e);
		}
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("url=").append(url).append(", ").append(cookieName).append("=")
					.append(cookieValue).append(", ssoSessionId=").append(ssoSessionId).toString());
		}		
		String hostOrDomain = urlAccess.getHost();
		HttpState initialState = new HttpState();
		initialState.addCookie(new Cookie(hostOrDomain,cookieName, cookieValue, "/", null, false));		
		Map headers = new HashMap();
		// The command is fixed to "login" whatever the caller wants. ssoSessionId travels as its
		// own header next to the cookie, and otherFormParams go in the body.
		headers.put("trs-ids-cmd", "login");
		headers.put("ssoSessionId", ssoSessionId);
		headers.put("user-agent", "TRS Identity Server");
		//记录客户端IP-idsknown
		if(clientIP != null) headers.put("clientip-idsknown", clientIP);
		return PureClient.postHttpRequest(url, headers, initialState, otherFormParams);
	}
	
	/**
	 * 发送Http(POST)指令, 返回回包.
	 * */
	public static Response httpPost(String url, String idsCmd) {
		// Sends a bare POST with only the two fixed headers. It passes null state, so no cookie is
		// set, and a null body.
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		return PureClient.postHttpRequest( url, headers, null, null);
	}
	
	public static Response HttpPost(String url, String idsCmd,Map postParam){
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		NameValuePair[] parametersBody = null;
		if(postParam != null){
			int size = postParam.size();
			// The array is sized from size() before the loop and filled in keySet iteration order,
			// which HashMap leaves unspecified. For example, {"a":"1","b":"2"} gives two pairs in
			// whichever order the map yields them. A null map sends a null body, and an empty map
			// sends a zero-length array.
			parametersBody = new NameValuePair[size];
			int i = 0;
			for(Iterator iter=postParam.keySet().iterator();iter.hasNext();){
				// Every key and value must be a String, or these casts throw ClassCastException.
				String name = (String)iter.next();
				String value = (String)postParam.get(name);			
				NameValuePair valuePair = new NameValuePair();
				parametersBody[i] = valuePair; 
				parametersBody[i].setName(name);
				parametersBody[i].setValue(value);
				i++;
			}
		}
		return PureClient.postHttpRequest(url, headers, null, parametersBody);
	}
	
	/**
	 * 发送Http(Get)指令, 返回回包. <br>
	 * Client---httpGet(trs-ids-cmd:idsCmd)---&gt;IDS <br>
	 * */
	public static Response httpGet(String url, String idsCmd) {
		// This is a GET with no cookie state. Besides the command it sends only the user-agent and
		// the JVM's file.encoding.
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		//字符集编码.
		headers.put("encoding", System.getProperty("file.encoding"));		
		return PureClient.getHttpResponse(url, headers, null);
	}
	
	/**
	 * @param url
	 * @param idsCmd
	 * @param userName
	 * @param groupName
	 * @return
	 */
	public static Response httpGet(String url, String idsCmd, String userName, String groupName) {
		// userName and groupName are sent as headers only after Base64Util.encode, so the raw
		// names never appear as header values.
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		// base64 code userName.
		headers.put("userName",Base64Util.encode(userName));	
		headers.put("user-agent", "TRS Identity Server");
		//字符集编码.
		headers.put("encoding", System.getProperty("file.encoding"));		
		// base64 code groupName.
		headers.put("groupName",Base64Util.encode(groupName));
		return PureClient.getHttpResponse(url, headers, null);
	}
	/**
	 * @param url
	 * @param idsCmd
	 * @param userName
	 * @param groupName
	 * @param sourceName
	 * @return
	 */
	public static Response httpGetSyncUser(String url, String idsCmd, String userName , String groupName,
			String sourceName) {
		// Works like the user GET above with sourceName added. All three name headers are encoded
		// the same way, and no clientIP header is sent.
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		// base64 code userName.
		headers.put("userName",Base64Util.encode(userName));	
		headers.put("user-agent", "TRS Identity Server");
		//字符集编码.
		headers.put("encoding", System.getProperty("file.encoding"));		
		// base64 code groupName.
		headers.put("groupName",Base64Util.encode(groupName));
		// base64 code sourceName.
		headers.put("sourceName",Base64Util.encode(sourceName));
		return PureClient.getHttpResponse(url, headers, null);
	}
	/**
	 * @param url
	 * @param idsCmd
	 * @param groupName
	 * @return
	 */
	public static Response httpGetSyncGroup(String url, String idsCmd, String groupName) {
		// The group name is the only payload header, encoded through Base64Util, alongside the
		// command, user-agent and encoding.
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		// base64 code groupName.
		headers.put("groupName",Base64Util.encode(groupName));
		headers.put("user-agent", "TRS Identity Server");
		//字符集编码.
		headers.put("encoding", System.getProperty("file.encoding"));		
		return PureClient.getHttpResponse(url, headers, null);
	}
	/**
	 * @param url
	 * @param idsCmd
	 * @param groupName
	 * @param sourceName
	 * @param groupDN
	 * @return
	 */
	public static Response httpGetSyncGroup(String url, String idsCmd, String groupName,
			String sourceName,String groupDN) {
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		// base64 code groupName.
		headers.put("groupName",Base64Util.encode(groupName));
		headers.put("user-agent", "TRS Identity Server");
		//字符集编码.
		headers.put("encoding", System.getProperty("file.encoding"));
		// base64 code sourceName.
		headers.put("sourceName",Base64Util.encode(sourceName));
		// base64 code groupDN.
		headers.put("groupDN",Base64Util.encode(groupDN));
		// Logs the header map with its already-encoded values next to the raw sourceName and
		// groupDN, so the log shows both forms.
		LOG.debug("httpGetSyncGroup set headers: "+headers+", sourceName: "+sourceName
				+", groupDN: "+groupDN);
		return PureClient.getHttpResponse(url, headers, null);
	}
	/**
	 * Tells a receiver to use a new SSO address. The command is fixed to "updSSOUrl", the address
	 * goes unencoded in the "newSSOUrl" header, no encoding header is sent, and the request is
	 * logged at info level.
	 */
	public static Response httpNotifyToUpdateSSOURL(String url,String ssoUrl){
		LOG.info(new StringBuilder("to Notify").append(url).append(" Update SSOURL: ").append(ssoUrl).toString());
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", "updSSOUrl");
		headers.put("user-agent", "TRS Identity Server");
		headers.put("newSSOUrl", ssoUrl);
		return PureClient.getHttpResponse(url, headers, null);
	}
	public static Response httpPost(HttpClient httpClient, String url, String idsCmd,
			HttpState httpState) {
		// Passes the caller's HttpClient and HttpState to PureClient instead of building a cookie
		// from the URL, and sends no body.
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		return PureClient.postHttpRequest(httpClient, url, headers, httpState, null);
	}
	/**
	 * ignoreUnsecureCert为true时, https地址的证书不受信任也照常访问.
	 */
	public static Response httpPost(HttpClient httpClient, String url, String idsCmd,
			HttpState httpState, boolean ignoreUnsecureCert) {
		Map headers = new HashMap();
		headers.put("trs-ids-cmd", idsCmd);
		headers.put("user-agent", "TRS Identity Server");
		// Goes through the general PureClient.send with method "POST" and null body arguments. The
		// trailing flag is the only difference from the overload above.
		return PureClient.send(httpClient, "POST", url, headers, httpState, null, null, ignoreUnsecureCert);
	}
	public static Response httpPost(String url, String idsCmd, boolean ignoreUnsecureCert) {
		// Convenience form that supplies neither a client nor a state. Whatever PureClient does
		// with those nulls applies here.
		return httpPost(null, url, idsCmd, null, ignoreUnsecureCert);
	}
}
