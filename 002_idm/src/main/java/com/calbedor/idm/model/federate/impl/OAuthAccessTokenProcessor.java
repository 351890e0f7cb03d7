/*
 * Handles the authorization-code token request. It reads client_id, client_secret, code and
 * redirect_uri and copies them into an OAuthRequestToken. It then passes that token to the
 * federated auth server, which returns the response JSON. The JSON is written unchanged after
 * setting headers that forbid caching. Missing parameters are answered with status 400, and
 * backend failures go through OAuthResponseHelper with the exception.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OAuthAccessTokenProcessor implements IFederateMethodProcessor {
    private static final Logger logger = Logger.getLogger(OAuthAccessTokenProcessor.class);

    private IDSContext idsCtx;

    public OAuthAccessTokenProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String clientId = RequestUtil.getParameterAndTrim(request, "client_id");
        String clientSecret = RequestUtil.getParameterAndTrim(request, "client_secret");
        String codeValue = RequestUtil.getParameterAndTrim(request, "code");
        String redirectUri = RequestUtil.getParameterAndTrim(request, "redirect_uri");

        // All four parameters are required. Any empty or absent one stops the request with status
        // 400 before the auth server is called.
        if (StringHelper.isEmpty(clientId) || StringHelper.isEmpty(clientSecret) || StringHelper.isEmpty(codeValue) || StringHelper.isEmpty(redirectUri)){
            OAuthResponseHelper.error(response, 400, "client_id, client_secret, code, redirect_uri can not be empty when generateAccessToken.");
            return;
        }

        OAuthRequestToken oAuthRequestToken = new OAuthRequestToken();
        oAuthRequestToken.setAppKey(clientId);
        oAuthRequestToken.setAppSecret(clientSecret);
        oAuthRequestToken.setCallBackUrl(redirectUri);
        oAuthRequestToken.setCode(codeValue);

        String json = null;
        try {
            // The auth server returns the finished JSON body, so this class neither builds nor
            // checks the token fields.
            json = idsCtx.getFederatedAuthServer().generateAccessToken(oAuthRequestToken);

        } catch (IdMException e) {
            String message = new StringBuilder("generateAccessToken error by clientId[").append(clientId)
                    .append("], code[").append(codeValue).append("], redirectUri[").append(redirectUri).append("]").toString();
            logger.error(message, e);

            // The error response is built from the exception itself, and processing stops so no
            // token body follows.
            OAuthResponseHelper.error(response, e, message);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("generateAccessToken [").append(json).append("] by oAuthRequestToken[").append(oAuthRequestToken).append("]").toString());
        }

        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");

        response.getWriter().write(json);
    }
}
