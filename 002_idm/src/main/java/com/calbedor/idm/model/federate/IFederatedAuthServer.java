/*
 * Declares the authorization-server operations used for federated login: turning a request token
 * and SSO session into auth codes, access tokens and redirect or decision URIs, recording and
 * checking whether a user has authorized a client, resolving and refreshing access tokens, and
 * issuing app keys and secrets.
 */
package com.calbedor.idm.model.federate;

import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.session.ISSOSession;

public interface IFederatedAuthServer {

	String generateAuthCode(OAuthRequestToken authRequest, ISSOSession session) throws IdMException;

	String generateAccessToken(OAuthRequestToken authRequest)
			throws IdMException;

	void markAsAuthorized(User user, String clientId) throws IdMException;

	User getUser(OAuthAccessToken token) throws IdMException;

	void refreshAccessToken(OAuthAccessToken token) throws IdMException;

	String buildRedirectUri(OAuthRequestToken authRequest) throws IdMException;

	String findAccesssToken(OAuthRequestToken authRequest, ISSOSession session) throws IdMException;

	void initOAuthInfo(OAuthRequestToken authRequest, ISSOSession session) throws IdMException;

	String buildDecisionUri(String clientId, String scope, ISSOSession session) throws IdMException;

	/**
	 * Maps a method name to the processor that will serve its HTTP request.
	 */
	IFederateMethodProcessor getFederateMethodProcessor(String methodName);

	String generateAppKey();

	String generateAppSecret();

	boolean isAuthorized(User user, String clientId)
			throws IdMException;

}
