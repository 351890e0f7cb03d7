/*
 * Implements the CXF authorization-code data provider on top of stored OAuthInfo records, each
 * found by a client id plus an SSO session id taken from the user subject's login. getClient turns
 * an audited, time-valid CoApp into a CXF Client. createCodeGrant writes a random code into the
 * record's access-token-secret field, and removeCodeGrant finds the record by that code, clears it
 * and rebuilds the grant. createAccessToken writes a random token into the same record, and
 * getAccessToken and removeAccessToken look records up by that token. Backend IdMException
 * failures are logged and rethrown as OAuth exceptions, most with status 500.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cxf.rs.security.oauth2.common.AccessTokenRegistration;
import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.apache.cxf.rs.security.oauth2.common.UserSubject;
import org.apache.cxf.rs.security.oauth2.grants.code.AuthorizationCodeDataProvider;
import org.apache.cxf.rs.security.oauth2.grants.code.AuthorizationCodeRegistration;
import org.apache.cxf.rs.security.oauth2.grants.code.ServerAuthorizationCodeGrant;
import org.apache.cxf.rs.security.oauth2.provider.OAuthServiceException;
import org.apache.cxf.rs.security.oauth2.tokens.bearer.BearerAccessToken;
import org.apache.cxf.rs.security.oauth2.utils.OAuthUtils;
import org.apache.log4j.Logger;

public class CXFOAuthDataProvider implements AuthorizationCodeDataProvider {
    private static final Logger logger = Logger.getLogger(CXFOAuthDataProvider.class);

    /**
     * Holds a single permission, read_info, and convertScopeToPermissions returns every entry
     * whatever scope was requested.
     */
    private static final ConcurrentHashMap<String, OAuthPermission> AVAILABLE_PERMISSIONS = new ConcurrentHashMap<String, OAuthPermission>();
    static {
        AVAILABLE_PERMISSIONS.put("read_info", new OAuthPermission("read_info", "Read your personal information"));
    }
    /**
     * Supplies the CoApp service, the OAuthInfo manager and global config; it must be set, through
     * the constructor or setter, before any lookup method runs.
     */
    private IDSContext idsContext;

    public CXFOAuthDataProvider() {
    }

    public CXFOAuthDataProvider(IDSContext idsContext) {
        this.idsContext = idsContext;
    }

    public void setIdsContext(IDSContext idsContext) {
        this.idsContext = idsContext;
    }

    /**
     * Lookup failures become status 500. A missing CoApp and a CoApp that fails the audit or
     * validity check both throw with the exception's default status of 401.
     */
    public Client getClient(String clientId) throws OAuthServiceException {
        CoApp coApp = null;
        try {
            coApp = idsContext.getServiceContext().getCoAppService().findAvailableFederatedClient(clientId);
        } catch (IdMException e) {
            String message = new StringBuilder("get client error by clientId[").append(clientId).append("]").toString();
            logger.error(message, e);

            throw new CXFOAuthServiceException(500, message, e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get CoApp[").append(coApp).append("] by clientId[").append(clientId).append("]").toString());
        }

        if (coApp == null) {
            throw new CXFOAuthServiceException(new StringBuilder("can not get client by clientId[").append(clientId).append("]").toString());
        }

        // Both conditions must hold; an app that passed audit but is outside its valid time counts
        // as disabled.
        if (coApp.passedAudit() && coApp.isValidTime()) {
            // The client is marked confidential only when a non-empty app secret exists, and the
            // app key becomes the application name.
            Client client = new Client(clientId, coApp.getAppSecret(), 
                StringHelper.isNotEmpty(coApp.getAppSecret()), coApp.getAppKey(), coApp.getBaseUrl());

            String callbackUrl = coApp.getCallBackURL();
            // A federated-IDS app with no stored callback gets one built from the configured
            // current IDS name, which defaults to an empty string when unset.
            if (StringHelper.isEmpty(callbackUrl) && CoApp.COAPP_TYPE_FEDERATED_IDS.equals(coApp.getCoAppType())) {
                callbackUrl = coApp.getCoAppWrapper().buildCallBackUrl(idsContext.getGlobalConfigMgr()
                    .getConfigValue("sys.sso.federated_ids_current_name", ""));
            }

            // This becomes the client's only redirect URI, and removeCodeGrant takes index 0 of
            // this list when a record has no return URL.
            client.getRedirectUris().add(callbackUrl);

            return client;
        }

        throw new CXFOAuthServiceException(new StringBuilder("client is disbaled, clientId[").append(clientId).append("]").toString());
    }

    /**
     * Reuses the token already stored for this client and session, or returns null so that a new
     * one is created.
     */
    public ServerAccessToken getPreauthorizedToken(Client client, List<String> requestedScopes, UserSubject subject,
        String grantType) throws OAuthServiceException {
        OAuthInfo oAuthInfo = find(client, subject);

        // Both millisecond values are divided by 1000 because the check works in seconds: a
        // last-modified time of 1,000,000 ms and an expiry of 3,600,000 ms give 1000 s plus 3600
        // s, so the token counts as expired after second 4600. Anonymous sessions and empty tokens
        // are never reused.
        if (oAuthInfo == null || "anonymous".equals(oAuthInfo.getSessionType()) 
                || OAuthUtils.isExpired(oAuthInfo.getTokenLastModifiedTime() / 1000, oAuthInfo.getTokenExpiryTime() / 1000)
                || StringHelper.isEmpty(oAuthInfo.getAccessToken())) {
            return null;
        }

        return new BearerAccessToken(client, oAuthInfo.getAccessToken(), oAuthInfo.getTokenExpiryTime(),
            oAuthInfo.getTokenLastModifiedTime());
    }

    /**
     * Incomplete input returns null rather than throwing, and every caller treats null as having
     * no record.
     */
    private OAuthInfo find(Client client, UserSubject subject) throws CXFOAuthServiceException {
        if (client == null || subject == null) {
            return null;
        }

        String clientId = client.getClientId();
        // The subject's login carries the SSO session id, which is how removeCodeGrant builds its
        // subject.
        String ssoSessionId = subject.getLogin();
        if (StringHelper.isEmpty(clientId) || StringHelper.isEmpty(ssoSessionId)) {
            return null;
        }

        OAuthInfo oAuthInfo = find(clientId, ssoSessionId);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get oAuthInfo[").append(oAuthInfo).append("] by clientId[").append(clientId)
                .append("], ssoSessionId[").append(ssoSessionId).append("]").toString());
        }


        return oAuthInfo;
    }

    /**
     * The record is identified by the client id and SSO session id pair, and a backend failure
     * becomes status 500.
     */
    private  OAuthInfo find(String clientId, String ssoSessionId) throws CXFOAuthServiceException {
        try {
            return idsContext.getOAuthInfoManager().findByClientId(clientId, ssoSessionId);
        } catch (IdMException e) {
            String message = new StringBuilder("get OAuthInfo error by clientId[").append(clientId).append("], ssoSessionId[")
                .append(ssoSessionId).append("]").toString();
            logger.error(message, e);

            throw new CXFOAuthServiceException(500, message, e);
        }
    }

    /**
     * Returns null for every call, whatever the arguments.
     */
    public ServerAccessToken refreshAccessToken(Client client, String refreshToken, List<String> requestedScopes)
            throws OAuthServiceException {
        return null;
    }

    public void removeAccessToken(ServerAccessToken accessToken) throws OAuthServiceException {
        if (accessToken == null) {
            return;
        }

        try {
            // Finds the record by the token key and then deletes that record; either step failing
            // becomes status 500.
            idsContext.getOAuthInfoManager().delete(idsContext.getOAuthInfoManager().find(accessToken.getTokenKey()));
        } catch (IdMException e) {
            String message = new StringBuilder("delete accessToken error, accessToken[").append(accessToken.getTokenKey()).append("]").toString();
            logger.error(message, e);

            throw new CXFOAuthServiceException(500, message, e);
        }
    }

    public List<OAuthPermission> convertScopeToPermissions(Client client, List<String> requestedScope) {
        // Copies the map values into a new list, so callers can change the result without touching
        // the shared map.
        return new ArrayList<OAuthPermission>(AVAILABLE_PERMISSIONS.values());
    }

    /**
     * Needs an existing record for the client and session pair, and returns null without one.
     */
    public ServerAccessToken createAccessToken(AccessTokenRegistration reg) throws OAuthServiceException {
        if (reg == null) {
            return null;
        }

        Client client = reg.getClient();
        UserSubject userSubject = reg.getSubject();

        OAuthInfo oAuthInfo = find(client, userSubject);
        if (oAuthInfo == null) {
            return null;
        }

        // A new random key replaces any earlier token, and the secret field that createCodeGrant
        // used for the code is emptied.
        oAuthInfo.setAccessToken(OAuthUtils.generateRandomTokenKey());
        oAuthInfo.setSessionType("logined");
        oAuthInfo.setAccessTokenSecret("");
        // The expiry comes from the manager's setting for the "logined" session type.
        oAuthInfo.setTokenExpiryTime(idsContext.getOAuthInfoManager().getExpiryTimeAsMillis("logined"));
        
        // The record is saved before the token object is built, so a failed save throws and no
        // unsaved token is handed out.
        update(oAuthInfo);
        
        ServerAccessToken token = new BearerAccessToken(client, oAuthInfo.getAccessToken(), oAuthInfo.getTokenExpiryTime(),
            oAuthInfo.getTokenLastModifiedTime());

        return token;
    }

    private void update(OAuthInfo oAuthInfo) throws CXFOAuthServiceException {
        try {
            idsContext.getOAuthInfoManager().update(oAuthInfo);
        } catch (IdMException e) {
            String message = new StringBuilder("update oAuthInfo error, oAuthInfo[").append(oAuthInfo).append("]").toString();
            logger.error(message, e);

            throw new CXFOAuthServiceException(500, message, e);
        }
    }

    /**
     * Looks the record up by token value and returns null when none matches.
     */
    public ServerAccessToken getAccessToken(String accessToken) throws OAuthServiceException {
        OAuthInfo oAuthInfo = null;
        try {
            oAuthInfo = idsContext.getOAuthInfoManager().find(accessToken);
        } catch (IdMException e) {
            String message = new StringBuilder("get OAuthInfo error by accessToken[").append(accessToken).append("]").toString();
            logger.error(message, e);

            throw new OAuthServiceException(message, e);
        }

        if (oAuthInfo == null) {
            return null;
        }

        // getClient throws for a missing or disabled client, so a stored token whose app is later
        // disabled no longer resolves.
        ServerAccessToken token = new BearerAccessToken(getClient(oAuthInfo.getClientId()), 
            oAuthInfo.getAccessToken(), oAuthInfo.getTokenExpiryTime(), oAuthInfo.getTokenLastModifiedTime());

        return token;
    }

    /**
     * Needs an existing record for the client and session pair, and returns null without one.
     */
    public ServerAuthorizationCodeGrant createCodeGrant(AuthorizationCodeRegistration reg) throws OAuthServiceException {
        if (reg == null) {
            return null;
        }

        Client client = reg.getClient();
        UserSubject userSubject = reg.getSubject();

        OAuthInfo oAuthInfo = find(client, userSubject);
        if (oAuthInfo == null) {
            return null;
        }

        // The code is kept in the access-token-secret field, which is the value removeCodeGrant
        // later receives and looks up.
        oAuthInfo.setAccessTokenSecret(OAuthUtils.generateRandomTokenKey());
        oAuthInfo.setSessionType("logined");
        oAuthInfo.setTokenExpiryTime(idsContext.getOAuthInfoManager().getExpiryTimeAsMillis("logined"));

        update(oAuthInfo);

        ServerAuthorizationCodeGrant codeGrant = new ServerAuthorizationCodeGrant(client, oAuthInfo.getAccessTokenSecret(), 
            oAuthInfo.getTokenExpiryTime(), oAuthInfo.getTokenLastModifiedTime());
        codeGrant.setSubject(userSubject);
        // The grant carries the stored return URL exactly as stored, without decoding it.
        codeGrant.setRedirectUri(oAuthInfo.getReturnUrl());

        return codeGrant;
    }


    /**
     * Looks the record up by code and returns null when none matches.
     */
    public ServerAuthorizationCodeGrant removeCodeGrant(String code) throws OAuthServiceException {
        OAuthInfo oAuthInfo = null;
        try {
            oAuthInfo = idsContext.getOAuthInfoManager().findByCode(code);
        } catch (IdMException e) {
            String messge = new StringBuilder("get OAuthInfo error by code[").append(code).append("]").toString();
            logger.error(messge, e);

            throw new CXFOAuthServiceException(500, messge, e);
        }
        if (oAuthInfo == null) {
            return null;
        }

        // Clearing the code and saving the record happen before the grant is built, so a failed
        // save throws and returns no grant.
        oAuthInfo.setAccessTokenSecret(null);
        update(oAuthInfo);

        Client client = getClient(oAuthInfo.getClientId());

        ServerAuthorizationCodeGrant codeGrant = new ServerAuthorizationCodeGrant(client, code, 
            oAuthInfo.getTokenExpiryTime(), oAuthInfo.getTokenLastModifiedTime());

        // Rebuilds the subject with the SSO session id as its login, the same form that find
        // reads.
        UserSubject userSubject = new UserSubject();
        userSubject.setLogin(oAuthInfo.getSsoSessionId());
        codeGrant.setSubject(userSubject);

        String base64RedirectUri = oAuthInfo.getReturnUrl();
        // An empty return URL falls back to the client's first redirect URI; otherwise the stored
        // value is Base64-decoded.
        String redirectUri = StringHelper.isEmpty(base64RedirectUri) ? client.getRedirectUris().get(0) : Base64Util.decode(base64RedirectUri);
        codeGrant.setRedirectUri(redirectUri);

        return codeGrant;
    }
}
