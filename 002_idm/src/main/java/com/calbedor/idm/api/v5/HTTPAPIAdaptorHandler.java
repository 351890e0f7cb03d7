/*
 * Servlet-facing handler that passes each HTTP request to a RemoteAPIAction bound to the shared
 * IDSContext and writes the returned string back as the body. Both actions are built and given the
 * context in the constructor, so the handler can serve without start(), which only logs. An
 * exception from the action is logged with the request details and turned into an "Err: " text
 * reply instead of propagating.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HTTPAPIAdaptorHandler implements IServiceHandler {

    private static final Logger LOG = Logger
            .getLogger(HTTPAPIAdaptorHandler.class);
    //api
    private RemoteAPIAction apiAction;

    //base
    private HTTPAPIBaseAction baseAction;

    private IDSContext idsCtx;

    /**
     * A null context is refused here because both actions receive it only in this constructor and
     * are never re-bound.
     */
    public HTTPAPIAdaptorHandler(IDSContext idsCtx) {
        if (idsCtx == null) {
            LOG.error("idsCtx is null.");
            throw new IllegalArgumentException("idsCtx is null.");
        }
        this.idsCtx = idsCtx;
        baseAction = new HTTPAPIBaseAction();
        baseAction.setContext(this.idsCtx);
        apiAction = new RemoteAPIAction();
        apiAction.setContext(this.idsCtx);
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        String theResponse = null;
        try {
            // Catching every exception keeps sendResponse running; for example, a
            // NullPointerException with no message yields the body "Err:
            // java.lang.NullPointerException".
            theResponse = apiAction.doService(request, response);
        } catch (Exception e) {
            LOG.error(
                    new StringBuilder().append("apiAction.doService fail, request: ")
                            .append(RequestUtil.getRequestInfo(request)).toString(),
                    e);
            theResponse = new StringBuilder().append("Err: ").append(e).toString();
        }
        sendResponse(response, theResponse);
    }

    public void start() {
        LOG.info("http api adaptor handler has started !");
    }

    public void stop() {
    }
    
    protected void sendResponse(HttpServletResponse response, String responseMsg)
            throws IOException {
        // The encoding has to be set before getWriter() is first called, because the servlet API
        // ignores it once the writer exists.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(responseMsg);
        response.getWriter().flush();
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
