/*
 * Holds the result of resolving a single-sign-on token given to the constructor. Unlike the
 * self-login-page reply, there is no response code gate, so every token is decoded and parsed at
 * construction. The token is Base64-decoded and split on underscores into type, user name, allowed
 * application, allowed session id, period and creation time, and an IDSUser is built from the user
 * name. validate then requires every parsed field, a match with the current servlet session id,
 * and an age of at most two hours.
 */
package com.calbedor.idm.saml.interact.impl.simple.response;

import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.ResponseBase;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * @see com.calbedor.idm.saml.interact.impl.simple.request.SimpleTokenLocalResolveRequest
 * @see com.calbedor.idm.saml.interact.impl.simple.request.SimpleTokenRemoteResolveRequest
 */
public class SimpleTokenResolveResponse extends ResponseBase {

    private static final Logger LOG = Logger.getLogger(SimpleTokenResolveResponse.class);

    private String encry_token;

    private String decry_token;

    private String tokenType;

    private String userName;

    private int period;

    private long createTime;

    private String allowedCoAppName;

    private String allowedCosessionId;

    private IDSUser idsUser;

    public SimpleTokenResolveResponse(String encry_token) {
        this.responseType = "SimpleTokenResolveResponse";
        this.encry_token = encry_token;
        this.decry_token = Base64Util.decode(encry_token);
        this.idsUser = this.resolveToken(decry_token);
    }

    public boolean validate(HttpServletRequest request, HttpServletResponse response) {
        if (StringHelper.isEmpty(encry_token)) {
            LOG.warn("validate fail! encry_token is null");
            return false;
        }
        // These values come from resolveToken. An empty decoded token or a parse failure leaves
        // the user name null, so such tokens are rejected here.
        if (this.userName == null || this.allowedCoAppName == null || this.allowedCosessionId == null
                || period == 0 || createTime == 0) {
            LOG.warn("validate fail! userName[" + userName + "], coAppName[" + allowedCoAppName + "], period[" + period + "],createTime[" + createTime + "]");
            return false;
        }

        // getSession() creates a session when none exists. That new id will not equal the token's
        // session field, so the token fails.
        if (!this.allowedCosessionId.equals(request.getSession().getId())) {
            LOG.warn("validate fail! allowedCosessionId["
                    + this.allowedCosessionId + "] is not equals with current coSessionId: " + request.getSession().getId());
            return false;
        }

        // token 是有有效期的
        if (System.currentTimeMillis() - this.createTime > 7200000L) {// 两小时
            LOG.info("validate fail! token time out!");
            return false;
        }
        return true;

    }

    private IDSUser resolveToken(String decry_token) {
        // An empty decoded string returns null early and leaves every token field at its default,
        // null or zero.
        if (StringHelper.isEmpty(decry_token)) {
            LOG.warn("decry_token is empty ,return null IDSUser");
            return null;
        }
        String[] tokenArray = StringHelper.split(decry_token, "_");
        IDSUser user = null;
        try {
            // Positions are fixed: index 1 is the user name and index 5 the creation time in
            // milliseconds, as in "T_u1_appA_S1_30_1000". Fewer than six parts, or non-numeric
            // numbers, throw and are handled in the catch.
            for (int i = 0; i < tokenArray.length; i++) {
                this.tokenType = tokenArray[0];
                this.userName = tokenArray[1];
                this.allowedCoAppName = tokenArray[2];
                this.allowedCosessionId = tokenArray[3];
                this.period = new Integer(tokenArray[4]).intValue();
                this.createTime = new Long(tokenArray[5]).longValue();
            }
            user = new IDSUser();
            user.setUserName(this.userName);
        } catch (Exception e) {
            // On failure the user stays null and the fields that validate checks are cleared, so
            // validate returns false.
            LOG.warn("resovle token error", e);
            this.userName = null;
            this.allowedCoAppName = null;
            this.period = 0;
            this.createTime = 0;
        }
        LOG.debug("resolveToken: user=" + user + ", tokenType=" + tokenType + "; period=" + period + ";createTime=" + createTime);
        return user;
    }

    public IDSUser getIDSUser() {
        return this.idsUser;
    }

}
