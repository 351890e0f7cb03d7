/*
 * Answers a federated request with a JSON array of the federated child CoApps, built by JSONUtil
 * with the field names appSecret, secretKey and keyData.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.JSONUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CoAppChildrenProcessor extends AbstractCoAppProcessor {
    private static final Logger logger = Logger.getLogger(CoAppChildrenProcessor.class);

    public CoAppChildrenProcessor(IDSContext idsCtx) {
        super(idsCtx);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void service(CoApp acceptCoApp, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        List<CoApp> coApps = null;
        try {
            coApps = idsCtx.getServiceContext().getCoAppService().listFederatedChildren();

        } catch (IdMException e) {
            logger.error(new StringBuilder("listFederatedChildren error, coApp[").append(acceptCoApp).append("]").toString(), e);
            // On a service failure an empty list is serialized instead, so the caller still gets a
            // normal written body.
            coApps = Collections.emptyList();

        }
        response.getWriter().write(JSONUtil.toJSONArray(coApps, "appSecret", "secretKey", "keyData"));
    }
}
