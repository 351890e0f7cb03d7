/*
 * Looks up one federated IDS client by the trimmed "wanted" request parameter and writes it as
 * JSON built from a fixed set of field names.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CoAppGetInfoProcessor extends AbstractCoAppProcessor {
    private static final Logger logger = Logger.getLogger(CoAppGetInfoProcessor.class);

    public CoAppGetInfoProcessor(IDSContext idsCtx) {
        super(idsCtx);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void service(CoApp acceptCoApp, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String qualifiedName = RequestUtil.getParameterAndTrim(request, "wanted");
        CoApp coApp = null;
        try {
            coApp = idsCtx.getServiceContext().getCoAppService().findFederatedIDSClient(qualifiedName);
            
        } catch (IdMException e) {
            // A lookup failure is only logged, so it ends in the same path as a missing client.
            logger.error(new StringBuilder("findFederatedIDSClient error, qualifiedName[").append(qualifiedName).append("], coApp[").append(acceptCoApp)
                    .append("]").toString(), e);
        }

        // When no client is found, or the lookup failed, nothing is written and the response body
        // stays empty.
        if (coApp == null) {
            return;
        }

        response.getWriter().write(JSONUtil.toJSON(coApp, "parentName", "appKey", "status", "coAppDesc", "coAppName", "coAppId", "disName",
                "baseUrl"));
    }
}
