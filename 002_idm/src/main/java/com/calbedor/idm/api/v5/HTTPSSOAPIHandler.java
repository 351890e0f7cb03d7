/*
 * HTTP handler for the SSO-facing API. Each request goes to an HTTPSSOAPIAction, and its string
 * result is written back as UTF-8 XML; an exception is logged and answered with "Err: " plus the
 * exception text. The same action also serves callers through process(), which passes no servlet
 * response. The handler owns a table from API result codes to HTTP-style statuses. The table is
 * handed to the action in the constructor but filled only when start() runs.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.httpsso.IHttpSSOServiceOperator;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 对外http api 控制类
 */
public class HTTPSSOAPIHandler implements IServiceHandler, IHttpSSOServiceOperator {

    private static final Logger LOG = Logger.getLogger(HTTPSSOAPIHandler.class);
    /**
     * 对外api的error code mapping设置
     */
    private Map codeMapping = new HashMap();
    /**
     * http api
     */
    private HTTPSSOAPIAction ssoapiAction;
    //base
    private IDSContext idsCtx;
    private HTTPAPIBaseAction baseAction;

    public HTTPSSOAPIHandler(IDSContext idsCtx) {
        if (idsCtx == null) { throw new IllegalArgumentException("idsCtx is null."); }
        this.idsCtx = idsCtx;
        baseAction = new HTTPAPIBaseAction();
        baseAction.setContext(this.idsCtx);
        // The action receives the mapping before start() has added any entries.
        ssoapiAction = new HTTPSSOAPIAction(this.codeMapping);
        ssoapiAction.setContext(this.idsCtx);
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String theResponse = null;
        try {
            theResponse = ssoapiAction.doService(request, response);
        } catch (Exception e) {
            LOG.error(
                    new StringBuilder().append("apiAction.doService fail, request: ")
                            .append(RequestUtil.getRequestInfo(request)).toString(),
                    e);
            theResponse = new StringBuilder().append("Err: ").append(e).toString();
        }
        sendResponse(response, theResponse);
    }

    /**
     * 作为httpssoservice的服务: 按serviceName调用对应的API, 返回应答(无HTTP应答可设IDSCode头)
     */
    public String process(HttpServletRequest request, IDSContext idsCtx) throws Exception {
        // A null response is passed, and the idsCtx argument is not used; the action runs with the
        // context given at construction.
        return ssoapiAction.doService(request, null);
    }

    private void sendResponse(HttpServletResponse response, String theResponse)
            throws IOException {
        // Content type and encoding are set before getWriter(), because they have no effect once
        // the writer exists.
        response.setContentType("text/xml;charset=utf-8");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(theResponse);
        response.getWriter().flush();
    }

    public void start() {
        initCodeMap();
    }

    // 键统一为Integer，byte型返回码需转为int
    private void initCodeMap() {
        codeMapping.put(APIv5ResponseCode.API_RESPONSE_CODE_SUCESS, 200);
        // Without the cast the byte would autobox to Byte, and a lookup with Integer 1 would miss,
        // since a Byte never equals an Integer; with it, codes 0 and 1 both map to 200.
        codeMapping.put((int) APIv5ResponseCode.API_RESPONSE_CODE_SOCKET_SUCCESS,
                200);
        codeMapping.put(APIv5ResponseCode.API_RESPONSE_CODE_ERR_SERVER_INTERNAL,
                404);
        codeMapping.put((int) APIv5ResponseCode.API_RESPONSE_CODE_NONE_GSESSION, 404);
        codeMapping.put(
                (int) APIv5ResponseCode.API_RESPONSE_CODE_NONE_USER_IN_GSESSION, 404);
        codeMapping.put(
                (int) APIv5ResponseCode.API_RESPONSE_CODE_USERDENIED_BY_COAPP, 407);
        // 0x14 (20) maps to 407, the same status as a digest mismatch (7005) or a rejected secret
        // key (-6).
        codeMapping.put((int) APIv5ResponseCode.API_RESPONSE_CODE_LOGIN_FAILURE, 407);
        codeMapping.put((int) APIv5ResponseCode.API_RESPONSE_CODE_ILLEGAL_APP, 404);
        // 7001, the code HTTPAPIBaseAction throws for a missing or malformed "data" parameter,
        // maps to 404.
        codeMapping.put(
                APIv5ResponseCode.API_RESPONSE_CODE_ERR_PARAMETERS_TEMP, 404);
        codeMapping.put(
                APIv5ResponseCode.API_RESPONSE_CODE_ILLEGALITY_DIGEST, 407);
        codeMapping.put(
                APIv5ResponseCode.API_RESPONSE_CODE_ERR_PARAMETERS, 407);
    }

    public void stop() {
    }

    @Override
    public Object getManagedInstance() {
        return null;
    }

    @Override
    public String getStatus() {
        return null;
    }
}
