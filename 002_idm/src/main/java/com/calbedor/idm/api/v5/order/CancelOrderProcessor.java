/*
 * Cancels one bill through the payment service, keyed by the orderId request parameter, then logs
 * the cancellation and reports code 0 with a success description naming the order. Any
 * IdMException from cancelBill propagates before the log line and the response are written, so the
 * response is set only when the cancel returns normally.
 */
package com.calbedor.idm.api.v5.order;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class CancelOrderProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger logger = Logger.getLogger(CancelOrderProcessor.class);
    private static final String NAME="cancelOrder";

    public CancelOrderProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        // A missing orderId becomes "" and is still passed to cancelBill, since nothing here
        // rejects an empty value.
        String orderId = apiRequest.getParameter("orderId", "");
        idsCtx.getServiceContext().getPaymentService().cancelBill(apiRequest.getAPIRequestContext(),
                orderId);
        logger.info(new StringBuilder("cancel")
                .append(" order")
                .append("Id[")
                .append(orderId)
                .append("]")
                .append("successfully")
                .append("!").toString());
        apiResponse.setCode(0);
        apiResponse.setDescription(new StringBuilder("取消订单[")
                .append(orderId).append("] 成功").append("!").toString());
    }


    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }
}
