/*
 * Implements an OAuth2 authorization-code server on Apache CXF's OAuth2 types, tying them to the
 * IdM's SSO sessions, user store and persisted OAuthInfo records. start must run before anything
 * else, because it loads the OAuthInfo and user managers, builds the CXF data provider and fills
 * the method-name-to-processor map. A typical flow runs through several calls in turn.
 * initOAuthInfo stores an anonymous OAuthInfo for a client and session, and buildDecisionUri
 * promotes it to logined. generateAuthCode registers a code grant, and buildRedirectUri appends
 * that code to a validated redirect URI. generateAccessToken consumes the code and returns a JSON
 * token, and getUser maps a stored access token back to a user. Several public entry points
 * rethrow CXF's OAuthServiceException as IdMException.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.model.federate.IFederatedAuthServer;
import com.calbedor.idm.model.oauth.IOAuthInfoManager;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.user.IUserManager;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.apache.cxf.rs.security.oauth2.common.AccessTokenRegistration;
import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.ClientAccessToken;
import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.apache.cxf.rs.security.oauth2.common.UserSubject;
import org.apache.cxf.rs.security.oauth2.grants.code.AuthorizationCodeDataProvider;
import org.apache.cxf.rs.security.oauth2.grants.code.AuthorizationCodeRegistration;
import org.apache.cxf.rs.security.oauth2.grants.code.ServerAuthorizationCodeGrant;
import org.apache.cxf.rs.security.oauth2.provider.OAuthJSONProvider;
import org.apache.cxf.rs.security.oauth2.provider.OAuthServiceException;
import org.apache.cxf.rs.security.oauth2.utils.OAuthConstants;
import org.apache.cxf.rs.security.oauth2.utils.OAuthUtils;
import org.apache.log4j.Logger;

/**
 * 基于Apache-CXF实现的联合认证服务器
 */
public class CXFOAuth2FederatedAuthServer implements IFederatedAuthServer, IContextModule{

	private static final Logger logger = Logger
			.getLogger(CXFOAuth2FederatedAuthServer.class);

	/**
	 * Context passed to the constructor, used by markAsAuthorized and isAuthorized for co-app and
	 * access-control lookups; start reads its managers from the context handed to start instead.
	 */
	private IDSContext idsCtx;
	/**
	 * This and the next two fields are assigned only in start, so any method that uses them before
	 * start hits a NullPointerException.
	 */
	private IOAuthInfoManager oAuthInfoManager;
	private IUserManager userManager;
	private AuthorizationCodeDataProvider dataProvider;
	
	/**
	 * Maps method names such as "authorize" or "getUser" to their processors; it stays null until
	 * start, and getFederateMethodProcessor then returns null.
	 */
	private Map<String, IFederateMethodProcessor> methodProcessorsMap;

	/**
	 * Passed as the partial-match flag to OAuthUtils.validateScopes when an access token is
	 * created.
	 */
	private boolean partialMatchScopeValidation = false;
	/**
	 * When true, expires_in, the approved scope and extra token parameters are copied into the
	 * JSON access-token response.
	 */
	private boolean writeOptionalParameters = true;

	/**
	 * Lets validateRedirectUri fall back to a client's single registered redirect URI when the
	 * request gives none.
	 */
	private boolean useRegisteredRedirectUriIfPossible = true;
	/**
	 * Master switch for public clients; it gates canSupportPublicClient, the public path in
	 * getAndValidateClient, checkIfGrantSupported and the redirect rules in createAccessToken.
	 */
	private boolean canSupportPublicClients = false;
	/**
	 * Compared in doFindAccesssToken against the value the request carries in its grant-type
	 * field.
	 */
	private String supportedResponseType = "code";
	/**
	 * Grant type checked and used for the pre-authorized token lookup in doFindAccesssToken;
	 * supportedGrant below holds the same constant for doCreateAccessToken.
	 */
	private String supportedGrantType = OAuthConstants.AUTHORIZATION_CODE_GRANT;
	private String supportedGrant = OAuthConstants.AUTHORIZATION_CODE_GRANT;
	
	/**
	 * Serializes ClientAccessToken objects into the JSON body that generateAccessToken returns.
	 */
	private OAuthJSONProvider jsonProvider = new OAuthJSONProvider();
	
	/**
	 * Only stores the context; the managers and data provider are not wired until start is called.
	 */
	public CXFOAuth2FederatedAuthServer(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * Returns false when the stored token is null or empty, so a blanked local token never
	 * matches; requestToken must be non-null whenever localToken is non-empty.
	 */
	private boolean compareRequestAndLocalTokens(String requestToken,
			String localToken) {
		if (StringHelper.isEmpty(localToken)) {
			return false;
		}
		return requestToken.equals(localToken);
	}

	/**
	 * Resolves the redirect URI for a client. With registered [A], a request for A or no URI gives
	 * A, and a request for B gives null. With registered [A, B] and no URI, it returns null
	 * without throwing. With nothing registered and nothing given, it throws unless the client is
	 * a supported public client. An unknown client always gets 401 unauthorized_client.
	 */
	private String validateRedirectUri(Client client, String redirectUri) {
		if (client == null) {
			throw new CXFOAuthServiceException(HttpServletResponse.SC_UNAUTHORIZED,
					"unauthorized_client");
		}
		List<String> uris = client.getRedirectUris();

		// The given URI must equal a registered one exactly (List.contains); otherwise it is
		// dropped to null rather than rejected here.
		if (redirectUri != null) {
			if (!uris.contains(redirectUri)) {
				redirectUri = null;
			}
		} else if (uris.size() == 1 && useRegisteredRedirectUriIfPossible) {
			redirectUri = uris.get(0);
		}
		// Throws only when nothing was resolved and the client has no registered URIs at all.
		if (redirectUri == null && uris.size() == 0
				&& !canRedirectUriBeEmpty(client)) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST,
					"Client Redirect Uri is invalid");
		}
		return redirectUri;
	}

	/**
	 * True only when public clients are enabled and the client is non-confidential, has no secret
	 * and has no registered redirect URIs; c must be non-null.
	 */
	private boolean canSupportPublicClient(Client c) {
		if (canSupportPublicClients && !c.isConfidential()
				&& c.getClientSecret() == null && c.getRedirectUris().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * RedirectUri may only be empty for a supported public client
	 */
	private boolean canRedirectUriBeEmpty(Client client) {
		return canSupportPublicClient(client);
	}
	/**
	 * 根据clientId和ssoSessionId查找oAuthInfo,并将OAuthToken字段置为空 
	 * @param clientId 请求应用包含的clientId
	 * @param ssoSessionId 请求用户的sessionId
	 * @return 返回推送访问令牌
	 * @throws IdMException
	 */
	private String removeLocalToken(String clientId, String ssoSessionId) throws IdMException{
		// Returns the stored token and blanks it with an empty string before persisting; returns
		// null when no record exists for this client and session.
		OAuthInfo oAuthInfo = oAuthInfoManager.findByClientId(clientId, ssoSessionId);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("get oAuthInfo[").append(oAuthInfo).append("] by clientId[").append(clientId).append("], ssoSessionId[").append(ssoSessionId).append("]").toString());
		}
		if(oAuthInfo == null){
			return null;
		}
		String token = oAuthInfo.getOauthToken();
		// An empty string rather than null is stored, which compareRequestAndLocalTokens treats
		// the same as no token.
		oAuthInfo.setOauthToken("");
		oAuthInfoManager.update(oAuthInfo);
		return token;
	}

	/**
	 * 根据SSOSession创建CXFOAuth2框架需要的oauthSubject实体
	 * 
	 * @param session
	 *            保存用户信息的业务实体
	 * @return 返回用户业务实体
	 * @throws OAuthServiceException
	 */
	private UserSubject createUserSubject(ISSOSession session)
			throws OAuthServiceException {
		// The subject's login is the SSO session id, not a user name, and it is set only for
		// logged-in sessions; anonymous sessions yield a subject with no login.
		UserSubject userSubject = new UserSubject();
		if (session.isLogined()) {
			userSubject.setLogin(session.getId());
		}
		return userSubject;
	}
/******************************授权码认证流程******************************/
	/**
	 * 根据参数生成授权码
	 * 
	 * @param oAuthRequestToken
	 *            返回客户端发送的clientId和返回路径变量
	 * @param ssoSession
	 *            保存用户信息的实体对象
	 * @return 返回生成的授权码
	 */
	@Override
	public String generateAuthCode(OAuthRequestToken oAuthRequestToken,
			final ISSOSession ssoSession) throws IdMException {
		// Delegates to doGenerateAuthCode and converts CXF service failures into IdMException.
		try {
			return doGenerateAuthCode(oAuthRequestToken, ssoSession);
		} catch (OAuthServiceException e) {
			throw new IdMException(e);
		}
	}

	/**
	 * 利用CXFOAuth2框架生成授权码
	 * 
	 * @param oAuthRequestToken
	 *            返回客户端发送的clientId和返回路径变量
	 * @param ssoSession
	 *            保存用户信息的实体对象
	 * @return 返回生成的授权码
	 */
	private String doGenerateAuthCode(OAuthRequestToken oAuthRequestToken,
			final ISSOSession ssoSession) {
		// The request's app key is the OAuth client id; an unknown client is logged and yields
		// null instead of an exception.
		String clientId = oAuthRequestToken.getAppKey();
		Client client = getClient(clientId);
		if (client == null) {
			logger.warn(new StringBuilder(
					"get client null by oAuthRequestToken[")
					.append(oAuthRequestToken).append("], ssoSession[")
					.append(ssoSession).append("]").toString());
			return null;
		}
		// The URI resolved here, possibly null, is stored in the grant, and createAccessToken
		// later compares the token request's redirect URI against it.
		String redirectUri = validateRedirectUri(client,
				oAuthRequestToken.getCallBackUrl());
		// No scopes are requested or approved, so the grant carries empty scope lists.
		return generateAuthCode(client, redirectUri,
				Collections.emptyList(), Collections.emptyList(),
				createUserSubject(ssoSession));
	}

	/**
	 * 利用CXFOAuth2框架生成授权码
	 * 
	 * @param client
	 *            认证请求发送方
	 * @param redirectUri
	 *            授权码重定向地址
	 * @param requestedScope
	 *            用户请求认证的权限(此处未实现)
	 * @param approvedScope
	 *            用户认证通过的权限(此处未实现)
	 * @param userSubject
	 *            包含认证用户信息的实体类
	 * @return 返回生成的授权码
	 */
	private String generateAuthCode(Client client, String redirectUri,
			List<String> requestedScope, List<String> approvedScope,
			UserSubject userSubject) {
		// Builds the code registration that the data provider turns into a stored grant; a null
		// grant from the provider propagates as a null code.
		AuthorizationCodeRegistration codeReg = new AuthorizationCodeRegistration();
		codeReg.setClient(client);
		codeReg.setRedirectUri(redirectUri);
		codeReg.setRequestedScope(requestedScope);
		codeReg.setApprovedScope(approvedScope);
		codeReg.setSubject(userSubject);

		ServerAuthorizationCodeGrant grant = dataProvider
				.createCodeGrant(codeReg);
		if (grant == null) {
			return null;
		}
		return grant.getCode();
	}
	/*******************************访问令牌***********************************/
	/**
	 * 生成访问令牌并且持久化到数据库oAuthInfo中
	 * @param oAuthRequestToken  认证请求信息实体类,主要提取出code值获取访问令牌
	 * @return  返回JSON格式的授权令牌
	 */
	@Override
	public String generateAccessToken(OAuthRequestToken oAuthRequestToken) throws IdMException {
		// Delegates to doGenerateAccessToken and converts CXF service failures into IdMException.
		try {
			return doGenerateAccessToken(oAuthRequestToken);
		} catch (OAuthServiceException e) {
			throw new IdMException(e);
		}
	}
	
	/**
	 * 生成访问令牌并且持久化到数据库oAuthInfo中
	 * @param oAuthRequestToken  认证请求信息实体类,主要提取出code值获取访问令牌
	 * @return  返回JSON格式的授权令牌
	 * @throws IdMException 
	 */
	private String doGenerateAccessToken(OAuthRequestToken oAuthRequestToken) throws IdMException {
		// ==== Get CXFOAuth2 AccessToken by code ==== 		
		String clientId = oAuthRequestToken.getAppKey();
		String clientSecret = oAuthRequestToken.getAppSecret();
		String code = oAuthRequestToken.getCode();
		String redirectUri = oAuthRequestToken.getCallBackUrl();
		
		// Client credentials are checked before the code is touched, so a wrong secret fails with
		// 401 and leaves the authorization code unconsumed.
		Client client = getAndValidateClient(clientId, clientSecret);

		
		// Null here means only that the code was unknown or already used; expiry, client mismatch
		// and redirect mismatch throw inside createAccessToken instead.
		ServerAccessToken serverToken = createAccessToken(client, code,
				redirectUri);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("get serverToken[").append(serverToken).append("] by clientId[").append(clientId).append("], code[").append(code).append("], redirectUri[").append(redirectUri).append("]").toString());
		}
		if (serverToken == null) {
			logger.warn(new StringBuilder("get serverToken is null by clientId[").append(clientId).append("], code[").append(code).append("], redirectUri[").append(redirectUri).append("]").toString());
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST, "invalid_grant");
		}

		// Copies the server token into the client-facing form, and the refresh token is included
		// whether or not optional parameters are written.
		ClientAccessToken clientToken = new ClientAccessToken(
				serverToken.getTokenType(), serverToken.getTokenKey());
		clientToken.setRefreshToken(serverToken.getRefreshToken());
		if (writeOptionalParameters) {
			clientToken.setExpiresIn(serverToken.getExpiresIn());

			List<OAuthPermission> perms = serverToken.getScopes();
			// An empty permission list leaves approved scope out of the response rather than
			// sending an empty scope.
			if (!perms.isEmpty()) {
				clientToken.setApprovedScope(OAuthUtils
						.convertPermissionsToScope(perms));
			}
			clientToken.setParameters(serverToken.getParameters());
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// Writes the token as JSON into an in-memory buffer; any serialization failure is
			// logged and rethrown as IdMException.
			jsonProvider.writeTo(clientToken, null, null, null, null, null, byteArrayOutputStream);
		} catch (Exception e) {
			String message = new StringBuilder("clientToken convert to json error, clientToken[").append(clientToken).append("]").toString();
			logger.error(message, e);
			throw new IdMException(message, e);
		}
		// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
		return byteArrayOutputStream.toString();
	}
	
	
	/**
	 * A public client passes with no secret when public clients are enabled. Otherwise both the
	 * supplied and the registered secret must be present and equal; for example registered "s"
	 * with supplied "s" passes, while a missing supplied secret gives 401.
	 */
	private Client getAndValidateClient(String clientId, String clientSecret) {
		 
		Client client = getClient(clientId);
 
		if ((canSupportPublicClients && client != null && !client.isConfidential()
                && client.getClientSecret() == null
                && client.getRedirectUris().isEmpty() && clientSecret == null)) {
			return client;
		}        
 
		if (client == null || clientSecret == null || client.getClientSecret() == null
				|| !client.getClientId().equals(clientId)
				|| !client.getClientSecret().equals(clientSecret)) {
			throw new CXFOAuthServiceException(HttpServletResponse.SC_UNAUTHORIZED,
					"unauthorized_client");
		}
		return client;
	}
	
	/**
	 * A null client id returns null without querying the data provider.
	 */
	private Client getClient(String clientId) throws OAuthServiceException {
		Client client = null;
		if (clientId != null) {
			client = dataProvider.getClient(clientId);
		}
		return client;
	}
	
	/**
	 * The code is removed from the provider before the expiry, client and redirect checks, so it
	 * is spent even when those checks then throw. issuedAt and lifetime are divided by 1000,
	 * treating them as milliseconds and passing seconds to isExpired.
	 */
	private ServerAccessToken createAccessToken(Client client,
            String codeValue,
            String providedRedirectUri)
            throws OAuthServiceException {
 
		checkIfGrantSupported(client);
		ServerAuthorizationCodeGrant grant = dataProvider
				.removeCodeGrant(codeValue);
		if (grant == null) {
			logger.warn(new StringBuilder("get grant is null by code[").append(codeValue).append("]").toString());
			return null;
		}
 
		if (OAuthUtils.isExpired(grant.getIssuedAt() / 1000, grant.getLifetime() / 1000)) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST, "invalid_grant");
		}
 
		// A code issued to one client cannot be redeemed by another, even with valid credentials.
		if (!grant.getClient().getClientId().equals(client.getClientId())) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST, "invalid_grant");
		}
 
		String expectedRedirectUri = grant.getRedirectUri();
		// A supplied redirect URI must equal the one stored with the grant. When none is supplied,
		// a grant without a stored URI is allowed only if public clients are enabled. A stored URI
		// is accepted only if it is the client's single registered URI: registered [X] with grant
		// URI X passes, and registered [X, Y] gives invalid_request.
		if (providedRedirectUri != null) {
			if (expectedRedirectUri == null
					|| !providedRedirectUri.equals(expectedRedirectUri)) {
				throw new CXFOAuthServiceException(
						HttpServletResponse.SC_BAD_REQUEST, "invalid_request");
			}
		} else if ((expectedRedirectUri == null && !canSupportPublicClients)
				|| (expectedRedirectUri != null 
				     && (client.getRedirectUris().size() != 1
				     || !client.getRedirectUris().contains(expectedRedirectUri)))) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST, "invalid_request");
		}
 
		return doCreateAccessToken(client, grant.getSubject(),
				grant.getApprovedScopes());
	}
	
	/**
	 * Uses the global public-client flag, unlike doFindAccesssToken, which passes the per-client
	 * result of canSupportPublicClient.
	 */
	private void checkIfGrantSupported(Client client) {
		if (!OAuthUtils.isGrantSupportedForClient(client,
				canSupportPublicClients, OAuthConstants.AUTHORIZATION_CODE_GRANT)) {
			throw new CXFOAuthServiceException("unauthorized_client");
		}
	}
	
	/**
	 * Scopes are validated against the client's registered scopes first. An existing
	 * pre-authorized token for the same client, subject and scopes is reused. A lookup failure is
	 * only logged at debug level and falls through to creating a new token.
	 */
	private ServerAccessToken doCreateAccessToken(Client client,
            UserSubject subject,
            List<String> requestedScope) {
		if (!OAuthUtils.validateScopes(requestedScope,
				client.getRegisteredScopes(), partialMatchScopeValidation)) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST, "invalid_scope");
		}
		ServerAccessToken token = null;
		try {
			token = dataProvider.getPreauthorizedToken(client, requestedScope,
					subject, supportedGrant);
		} catch (OAuthServiceException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder(
						"getPreauthorizedToken error by client[")
						.append(client).append("], requestedScope[")
						.append(requestedScope).append("], subject[")
						.append(subject).append("], supportedGrant[")
						.append(supportedGrant).append("]").toString(), e);
			}
		}
 
		if (token != null) {
			return token;
		}
 
		AccessTokenRegistration reg = new AccessTokenRegistration();
		reg.setClient(client);
		reg.setGrantType(supportedGrant);
		reg.setSubject(subject);
		reg.setRequestedScope(requestedScope);
 
		return dataProvider.createAccessToken(reg);
	}
	
//#region 用户认证
	/**
	 * 注册登录用户为可使用应用并保存逻辑表中
	 * @param user 认证用户的信息
	 */
	@Override
	public void markAsAuthorized(User user, String clientId)
			throws IdMException {
		// Resolves the federated co-app by client id and widens the user's access to it through
		// the authority scope service, passing the user name, source name, co-app id and "SYSTEM".
		CoApp coApp = idsCtx.getServiceContext().getCoAppService().findAvailableFederatedClient(clientId);
		idsCtx.getAccessCtrl().getAuthorityScopeService().enlargeUserAccess(user.getUserName(), user.getSourceName(), coApp.getCoAppId(), "SYSTEM");
	}
	
	/**
	 * 判断当前认证用户是否已经认证授权
	 * @param user 认证用户的信息
	 * @throws IdMException 
	 */
	@Override
	public boolean isAuthorized(User user, String clientId) throws IdMException {
		// Delegates the decision to access control for the user and the co-app resolved from the
		// client id, passing null as the third argument.
		CoApp coApp = idsCtx.getServiceContext().getCoAppService().findAvailableFederatedClient(clientId);
		return idsCtx.getAccessCtrl().canUserAccessCoApp(user, coApp, null);
	}
	
//#endregion end 用户认证
	
//#region 获取用户

	@Override
	public User getUser(OAuthAccessToken oAuthAccessToken) throws IdMException {
		try {
			// Delegates to doGetUser and converts CXF service failures into IdMException.
			return doGetUser(oAuthAccessToken);
		} catch (OAuthServiceException e) {
			throw new IdMException(e);
		}
	}
	
	/**
	 * Each failed check returns null instead of throwing. The token record must exist and belong
	 * to the same client, must not be expired, and the client must exist with a matching secret.
	 * Expiry uses the record's last-modified time plus its expiry time, both converted from
	 * milliseconds to seconds.
	 */
	private User doGetUser(OAuthAccessToken oAuthAccessToken) throws IdMException {
		String clientId = oAuthAccessToken.getAppKey();
		String clientSecret = oAuthAccessToken.getAppSecret();
		String accessToken = oAuthAccessToken.getAccessToken();
		OAuthInfo oAuthInfo = oAuthInfoManager.find(accessToken);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("get oAuthInfo [").append(oAuthInfo).append("] by accessToken[").append(accessToken).append("]").toString());
		}
		if(oAuthInfo == null || !clientId.equals(oAuthInfo.getClientId()) || OAuthUtils.isExpired(oAuthInfo.getTokenLastModifiedTime() / 1000, oAuthInfo.getTokenExpiryTime() / 1000)){
			// 校验失败
			return null;
		}
		Client client = getClient(clientId);
		if(client == null || !clientSecret.equals(client.getClientSecret())){
			//校验失败
			return null;
		}
		// The user id stored by buildDecisionUri is looked up in the "ids_internal" source.
		String userName = oAuthInfo.getOauthUserId();
		return userManager.findByName(userName, "ids_internal");
	}
	
//#endregion 获取用户

//#region 令牌刷新
	@Override
	public void refreshAccessToken(OAuthAccessToken accessToken)
			throws IdMException {
		// A null request or empty token string is logged and ignored.
		if(accessToken == null || StringHelper.isEmpty(accessToken.getAccessToken())){
			logger.error(new StringBuilder("Refresh empty OAuthAccessToken, OAuthAccessToken:[").append(accessToken).append("]").toString());
			return;
		}
		OAuthInfo oAuthInfo = oAuthInfoManager.find(accessToken.getAccessToken());
		if(oAuthInfo == null){
			logger.error(new StringBuilder("Can't find oAuthInfo by accessToken, OAuthAccessToken:[").append(accessToken).append("]").toString());
		}
		oAuthInfoManager.update(oAuthInfo);
	}
//#endregion 令牌刷新

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		// Wires the managers and data provider from the context handed to start, which may differ
		// from the one given to the constructor.
		this.oAuthInfoManager = idsCtx.getOAuthInfoManager();
		this.userManager = idsCtx.getUserManager();
		this.dataProvider = new CXFOAuthDataProvider(idsCtx);
		Map<String, IFederateMethodProcessor> methodProcessorsMap 
			= new HashMap<String, IFederateMethodProcessor>();
		// Each processor receives the same context and is keyed by the method name that
		// getFederateMethodProcessor looks up.
		IFederateMethodProcessor authorizeHandler = new OAuthAuthorizeProcessor(idsCtx);
		IFederateMethodProcessor decisionHandler = new OAuthDecisionProcessor(idsCtx);
		IFederateMethodProcessor accessTokenHandler = new OAuthAccessTokenProcessor(idsCtx);
		IFederateMethodProcessor getUserHandler = new OAuthGetUserProcessor(idsCtx);
		IFederateMethodProcessor listProcessor = new CoAppListProcessor(idsCtx);
		IFederateMethodProcessor childrenProcessor = new CoAppChildrenProcessor(idsCtx);
		IFederateMethodProcessor getInfoProcessor = new CoAppGetInfoProcessor(idsCtx);
		methodProcessorsMap.put("authorize", authorizeHandler);
		methodProcessorsMap.put("decision", decisionHandler);
		methodProcessorsMap.put("accessToken", accessTokenHandler);
		methodProcessorsMap.put("getUser", getUserHandler);
		methodProcessorsMap.put("list", listProcessor);
		methodProcessorsMap.put("children", childrenProcessor);
		methodProcessorsMap.put("getInfo", getInfoProcessor);
		// The map is fully built before it is assigned, so readers see either null or the complete
		// map.
		this.methodProcessorsMap = methodProcessorsMap;
		logger.info("CXFOAuth2FederatedAuthServer start successfully.");
	}
	
	@Override
	public void stop() {
		// Only logs; nothing built by start is released.
		logger.info("CXFOAuth2FederatedAuthServer stop successfully.");
	}

//#region 构建重定向uri
	@Override
	public String buildRedirectUri(OAuthRequestToken oAuthRequestToken) throws IdMException {
		try {
			// With a code, returns the client's validated redirect URI carrying that code; without
			// one, returns the client's application home page.
			if(hasCode(oAuthRequestToken)){
				return doBuildRedirectUri(oAuthRequestToken);
			}
			return getHomePage(oAuthRequestToken);
		} catch (OAuthServiceException e) {
			throw new IdMException(e);
		}
	}
	
	private boolean hasCode(OAuthRequestToken oAuthRequestToken){
		// Only null counts as no code, so an empty code string still takes the redirect path.
		if(oAuthRequestToken.getCode() != null)  return true;
		return false;
	}
	
	/**
	 * 构建重定向url
	 * @param oAuthRequestToken 认证请求方发送过来的参数值
	 * @return  返回带授权码的重定向地址
	 */
	private String doBuildRedirectUri(OAuthRequestToken oAuthRequestToken) {
		
		String clientId = oAuthRequestToken.getAppKey();
		String code = oAuthRequestToken.getCode();
		String originalRedirectUri = oAuthRequestToken.getCallBackUrl();
		/**
		 * 待完善
		 * state不知道从哪里获取
		 */
		String state = null;

		
		Client client = getClient(clientId);
		String redirectUri = validateRedirectUri(client, originalRedirectUri);
		if (redirectUri == null) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST,
					"Client Redirect Uri is invalid");
		}
		// state is null here, so getRedirectUriBuilder adds no state parameter.
		UriBuilder ub = getRedirectUriBuilder(state, redirectUri);
		ub.queryParam(OAuthConstants.AUTHORIZATION_CODE_VALUE, code);
		return ub.build().toString();
	}
	
	private String getHomePage(OAuthRequestToken oAuthRequestToken) {
		/**
		 * 待完善
		 * 如何支持可以返回多个主页地址，而不仅仅是返回id一样的第一个
		 */
		String clientId = oAuthRequestToken.getAppKey();
		// Returns null for an unknown client; otherwise it returns the client's application web
		// URI.
		Client client = getClient(clientId);
		return client == null ? null : client.getApplicationWebUri();
		
	}

	private UriBuilder getRedirectUriBuilder(String state, String redirectUri) {
		// Starting from the full URI keeps any query it already has, and queryParam appends after
		// it.
		UriBuilder ub = UriBuilder.fromUri(redirectUri);
		if (state != null) {
			ub.queryParam(OAuthConstants.STATE, state);
		}
		return ub;
	}
//#endregion 构建重定向uri
	
	@Override
	public String findAccesssToken(OAuthRequestToken oAuthRequestToken,
			ISSOSession session) throws IdMException {
		// Delegates to doFindAccesssToken and converts CXF service failures into IdMException.
		try {
			return doFindAccesssToken(oAuthRequestToken, session);
		} catch (OAuthServiceException e) {
			throw new IdMException(e);
		}
	}
	
	private String doFindAccesssToken(OAuthRequestToken oAuthRequestToken,
			ISSOSession session) throws IdMException {
		

		String clientId = oAuthRequestToken.getAppKey();
		String redirectUri = oAuthRequestToken.getCallBackUrl();
		String responseType = oAuthRequestToken.getGrantType();
		
		// validateRedirectUri is called for its checks: it throws for an unknown client, or when
		// the client registers no URI and is not a supported public client.
		Client client = getClient(clientId);
		String originalRedirectUri = redirectUri;
		String validatedRedirectUri = validateRedirectUri(client, originalRedirectUri);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("after validateRedirectUri, redirectUri[").append(redirectUri).append("], validatedRedirectUri[").append(validatedRedirectUri).append("]").toString());
		}
		
		
		// client is non-null here, because validateRedirectUri already threw for a null client.
		if (!OAuthUtils.isGrantSupportedForClient(client,
				canSupportPublicClient(client), supportedGrantType)) {
			throw new CXFOAuthServiceException("unauthorized_client");
		}
 
 
		// The request's grant-type field is checked as an OAuth response type and must equal
		// "code", otherwise unsupported_response_type is thrown.
		if (responseType == null || !responseType.equals(supportedResponseType)) {
			throw new CXFOAuthServiceException(
					HttpServletResponse.SC_BAD_REQUEST, "unsupported_response_type");
		}
 
		List<String> requestedScope = Collections.emptyList();
		UserSubject userSubject = createUserSubject(session);
		// The subject's login is the SSO session id, so any pre-authorized token found is tied to
		// this session with empty scope; null is returned when none exists.
		ServerAccessToken preauthorizedToken = dataProvider.getPreauthorizedToken(client, requestedScope, userSubject, supportedGrantType);
		if (preauthorizedToken != null) {
			return preauthorizedToken.getTokenKey();
		}
		return null;
	}

	/**
	 * 待完善 此函数要校验一下sessionType,不能覆盖logined的值，并且当传过来的session参数为null的时候，是否要保存匿名用户？
	 * 根据request请求和sessionId保存或者更新数据库中oAuthInfo
	 * @param oAuthRequestToken request请求中包含的认证数据，clientId,只能传bean
	 * @param session 保存登录用户的sessionId数据,可传匿名session
	 * @throws IdMException 
	 */
	@Override
	public void initOAuthInfo(OAuthRequestToken oAuthRequestToken,
			ISSOSession session) throws IdMException {
		try {
			doInitOAuthInfo(oAuthRequestToken, session);
		} catch (OAuthServiceException e) {
			throw new IdMException(e);
		}
	}

	/**
	 * 根据request请求和sessionId保存或者更新数据库中oAuthInfo
	 * @param oAuthRequestToken request请求中包含的认证数据，clientId,只能传bean
	 * @param session 保存登录用户的sessionId数据,可传匿名session
	 * @throws IdMException 
	 */
	private void doInitOAuthInfo(OAuthRequestToken oAuthRequestToken, ISSOSession session) throws IdMException {
		
		// Looks up the record for this client and session, creating it with creation and
		// modification timestamps only on first sight. Every call resets it to anonymous with the
		// anonymous expiry time and stores the callback URL Base64-encoded, and buildDecisionUri
		// later decodes it.
		String clientId = oAuthRequestToken.getAppKey();
		String redirectUri = oAuthRequestToken.getCallBackUrl();
		OAuthInfo oAuthInfo =oAuthInfoManager.findByClientId(clientId, session.getId());
		boolean isNull = oAuthInfo==null;
		if(isNull){
			oAuthInfo=new OAuthInfo();
			long now = System.currentTimeMillis();
			oAuthInfo.setClientId(clientId);
			oAuthInfo.setOauthDisplayName(session.getLoginUserName());
			oAuthInfo.setSsoSessionId(session.getId());
			oAuthInfo.setTokenCreatedTime(now);
			oAuthInfo.setTokenLastModifiedTime(now);
		}
		oAuthInfo.setSessionType("anonymous");
		// The expiry time comes from the manager per session type and serves as the lifetime that
		// doGetUser measures from the last-modified time.
		oAuthInfo.setTokenExpiryTime(oAuthInfoManager.getExpiryTimeAsMillis("anonymous"));
		oAuthInfo.setReturnUrl(Base64Util.encode(redirectUri));
		if(isNull){
			oAuthInfoManager.add(oAuthInfo);
		}else{
			oAuthInfoManager.update(oAuthInfo);
		}
	}

	@Override
	public String getConsoleName() {
		// Returns the simple class name as the console name.
		return getClass().getSimpleName();
	}
	
	/**
	 * 将oAuthInfo更新为logined用户
	 * @param oauthDecision
	 * @param clientId
	 * @param session
	 * @return
	 * @throws IdMException 
	 */
	@Override
	public String buildDecisionUri(String oauthDecision, String clientId, ISSOSession session) throws IdMException {
		
		// Promotes the existing record to logined and stores the login name as the OAuth user id
		// that doGetUser later resolves. It returns null when initOAuthInfo never created a record
		// for this client and session.
		OAuthInfo oAuthInfo =oAuthInfoManager.findByClientId(clientId, session.getId());
		if(oAuthInfo == null){
			return null;
		}
		oAuthInfo.setSessionType("logined");
		oAuthInfo.setTokenExpiryTime(oAuthInfoManager.getExpiryTimeAsMillis("logined"));
		oAuthInfo.setOauthUserId(session.getLoginUserName());
		oAuthInfo.setOauthDisplayName(session.getLoginUserName());
		oAuthInfoManager.update(oAuthInfo);
		// Builds a relative service URL. For example, decision "allow" and client "c1" give
		// /service?idsServiceType=federatedAuth&method=decision&oauthDecision=allow&client_id=c1&redirect_uri=
		// followed by the stored callback, Base64-decoded and then URL-encoded as UTF-8.
		return new StringBuilder()
				.append("/service?idsServiceType=").append("federatedAuth").append("&")
				.append("method=decision&oauthDecision=").append(oauthDecision).append("&")
				.append("client_id=").append(oAuthInfo.getClientId()).append("&")
				.append("redirect_uri=")
				.append(UrlUtil.encode(Base64Util.decode(oAuthInfo.getReturnUrl()), "utf-8"))
				.toString();
	}

	@Override
	public IFederateMethodProcessor getFederateMethodProcessor(String method) {
		// Returns null before start has populated the map, and also for unknown method names.
		if(this.methodProcessorsMap == null) return null;
		return this.methodProcessorsMap.get(method);
	}

	@Override
	public String generateAppKey() {
		// App key and secret come from separate calls to CXF's random token generator, so neither
		// is derived from the other.
		return OAuthUtils.generateRandomTokenKey();
	}

	@Override
	public String generateAppSecret() {
		return OAuthUtils.generateRandomTokenKey();
	}

}
