/*
 * Binds a cooperating application's local session to an existing global SSO session. The
 * gSessionId must be non-empty, must not be ssoTokenCreateNew, must be known to the SSO session
 * manager and must be logged in; otherwise code 10 or 11 is raised. The login controller's coLogin
 * then does the binding. A thrown exception or a false result is logged as a login event and
 * raised as code 20. On success the reply holds a same-domain token and user info, with code 1.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.CoLoginAuthRequest;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.sso.samedomain.SameDomainSSOHelper;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 本地应用——业务应用告知本地认证服务器本地用户已登录，建立本地认证服务器端登录会话
 */
public class VerifyAndCoLoginProcessor implements IAPIProcessor {

    private IDSContext idsCtx;

    private static final Logger LOG = Logger
            .getLogger(VerifyAndCoLoginProcessor.class);

    private static final String NAME = "verifyAndCoLogin";

    public VerifyAndCoLoginProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
            throws IdMException {
        String coAppName = apiRequest.getCoAppName();
        String gSessionId = apiRequest.getParameter("gSessionId", null);
        String coSessionId = apiRequest.getCoSessionID();
        String clientIp = apiRequest.getClientIP();

        // Read only when coLogin returns normally; both catch branches leave the method by
        // throwing.
        boolean success = false;
        LOG.info("(gSessId, coApp, coSessId,ip)=" + gSessionId + ", "
                + coAppName + ", " + coSessionId + ", " + clientIp);

        // The literal ssoTokenCreateNew is refused like an empty id. For g1 and c1 the description
        // is "g1||c1||SSOSession[g1]不合法"; this id prefix recurs in later errors.
        if (StringHelper.isEmpty(gSessionId)
                || "ssoTokenCreateNew".equals(gSessionId)) {
            LOG.info("SSOSession[" + gSessionId + "] is not correct");
            String des = gSessionId + "||" + coSessionId + "||" + "SSOSession["
                    + gSessionId + "]不合法";
            throw new IdMException(10,
                    des);
        }

        ISSOSession ssoSession = idsCtx.getSSOSessionManager().findSSOSession(
                gSessionId);
        if (ssoSession == null) {
            LOG.info("SSOSession[" + gSessionId
                    + "] is not exist in IDS Server");
            String des = gSessionId + "||" + coSessionId + "||" + "SSOSession["
                    + gSessionId + "]在Server端不存在";
            throw new IdMException(10,
                    des);
        }

        // An existing but not logged-in session gets code 11, kept apart from code 10 for a
        // missing or malformed id.
        if (!ssoSession.isLogined()) {
            LOG.info("SSOSession[" + ssoSession + "] is not logined");
            String des = gSessionId + "||" + coSessionId + "||" + "SSOSessiong["
                    + gSessionId + "]未全局登录，不能做本地绑定登录";
            throw new IdMException(
                    11, des);
        }

        String loginUserName = ssoSession.getLoginUserName();
        if (LOG.isDebugEnabled()) {
            LOG.debug("get loginedUserName[" + loginUserName + "]");
        }

        // 认证框架协作登录
        try {
            CoLoginAuthRequest coLoginRequest = new CoLoginAuthRequest(
                    ssoSession,
                    coAppName,
                    clientIp);

            success = idsCtx.getLoginController().coLogin(coLoginRequest,
                    coSessionId, ssoSession);
        } catch (IdMException e) {
            LOG.info(
                    "cologin fail! (gSessId, coApp, coSessId, user, sourceName, ip, errCode)="
                            + gSessionId + ", "
                            + coAppName + ", " + coSessionId + ", "
                            + e.getErrCode(), e);
            idsCtx.getLogManager()
                    .logLoginEvent(getErrMsg(coAppName), loginUserName,
                            clientIp,
                            gSessionId,
                            -1, coAppName,
                            coSessionId, e.getMessage());
            String errMessage = ProtocolConst.RESP_CODE + ":"
                    + e.getErrCode() + ";" + ProtocolConst.RESP_MESSAGE + ":"
                    + e.getMessage();
            throw new IdMException(20, errMessage);
        } catch (Exception e) {
            LOG.info(
                    "cologin fail! (gSessId, coApp, coSessId, user, sourceName, ip, errCode)="
                            + gSessionId + ", "
                            + coAppName + ", " + coSessionId + ", "
                            + 1000,
                    e);
            idsCtx.getLogManager()
                    .logLoginEvent(getErrMsg(coAppName), loginUserName,
                            clientIp,
                            gSessionId,
                            -1, coAppName,
                            coSessionId, e.getMessage());
            String errMsg = gSessionId + "||" + coSessionId + "||"
                    + ProtocolConst.RESP_CODE + ":"
                    + 1000 + ";"
                    + ProtocolConst.RESP_MESSAGE + ":"
                    + e.getMessage();

            throw new IdMException(20, errMsg);
        }

        if (success) {
            // 生成sdToken，返回response消息体
            String sdToken = SameDomainSSOHelper
                    .generateSDToken(
                            gSessionId, idsCtx.getSSOSessionManager()
                                    .caculateSSOSessionValidTime(gSessionId));
            String[] sdTokenArrary = new String[] { sdToken };
            String[] userInfoArray = null;

            // The session is fetched again after coLogin; user info is built only if it still
            // exists and is logged in, else null is merged after the token.
            ssoSession = idsCtx.getSSOSessionManager().findSSOSession(
                    gSessionId);
            if (ssoSession != null && ssoSession.isLogined()) {
                userInfoArray = idsCtx
                        .getServiceContext()
                        .getUserService()
                        .makeResponseBody(
                                ssoSession.getLoginUserName(),
                                ssoSession.getLoginBy(),
                                ssoSession.getCoUserName(coAppName, coSessionId),
                                coAppName, coSessionId,
                                ssoSession.getLoginUserSource());
            }

            String[] resultArray = StringHelper.mergeArrary(sdTokenArrary,
                    userInfoArray);
            // 日志审计
            idsCtx.getLogManager().logLoginEvent(
                    "协作应用 " + coAppName
                            + "绑定登录成功",
                    loginUserName, clientIp, gSessionId,
                    0, coAppName, coSessionId, "通知Agent用户绑定登录成功");

            apiResponse.setCode(1);
            apiResponse.setDataKeys(resultArray);

        } else {
            // A false result without an exception is handled like a generic failure: code 1000,
            // the id prefix and the getErrMsg text, with an empty detail in the logged event.
            LOG.info(
                    "cologin fail! (gSessId, coApp, coSessId, user, sourceName, ip, errCode)="
                            + gSessionId + ", "
                            + coAppName + ", " + coSessionId + ", "
                            + 1000
                            + getErrMsg(coAppName));
            idsCtx.getLogManager().logLoginEvent(getErrMsg(coAppName),
                    loginUserName, clientIp, gSessionId, -1,
                    coAppName, coSessionId, "");
            String msg = gSessionId + "||" + coSessionId + "||"
                    + ProtocolConst.RESP_CODE + ":"
                    + 1000 + ";"
                    + ProtocolConst.RESP_MESSAGE + ":"
                    + getErrMsg(coAppName);
            throw new IdMException(20, msg);
        }
    }

    /**
     * Shared failure text, used as the login event description and as the message of code 20
     * errors.
     */
    private String getErrMsg(String coAppName) {
        return "协作应用" + coAppName
                + "绑定登录失败";
    }

    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }

}
