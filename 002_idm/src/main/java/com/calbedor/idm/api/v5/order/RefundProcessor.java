/*
 * Asks the payment service to refund one order. process gathers the order ids, the caller's app
 * name, the amount, currency, reason, buyer, seller and a returned-goods flag, and passes them in
 * a single refund call. It then logs every value and sets code 0 with a description telling the
 * caller to wait for the payment platform to credit the account. An IdMException from refund
 * propagates and leaves the response unset.
 */
package com.calbedor.idm.api.v5.order;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IPaymentService;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

public class RefundProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger logger = Logger.getLogger(RefundProcessor.class);
    private static final String NAME="refund";

    public RefundProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String orderId = apiRequest.getParameter("orderId", "");
        String coAppOrderId = apiRequest.getParameter("coAppOrderId", "");
        // coAppName comes from the request's own app identity rather than from a named parameter.
        String coAppName = apiRequest.getCoAppName();
        // amount stays a String and is passed on exactly as given; no parsing or range check
        // happens here.
        String amount = apiRequest.getParameter("amount", "");
        // When moneyType is absent it defaults to the label of PaymentConst.CurrencyType.RMB.
        String moneyType = apiRequest.getParameter("moneyType", PaymentConst.CurrencyType.RMB.getLabel());
        String reason = apiRequest.getParameter("reason", "");
        String buyer = apiRequest.getParameter("buyer", "");
        String seller = apiRequest.getParameter("seller", "");
        // returnedGoods is false unless the request sets it.
        boolean returnedGoods = apiRequest.getParameterAsBoolean("returnedGoods", false);
        IPaymentService paymentService = idsCtx.getServiceContext().getPaymentService();
        RequestContext requestContext = apiRequest.getAPIRequestContext();
        paymentService.refund(requestContext,orderId,coAppOrderId,coAppName,amount,moneyType,reason,buyer,seller
                ,returnedGoods);
        // This log is written only after refund returns, so it records completed calls; each value
        // is bracketed after its name, e.g. orderId[42].
        logger.info(new StringBuilder("refund").append(" orderId")
                .append("[").append(orderId).append("]")
                .append(",").append("coAppOrderId")
                .append("[").append(coAppOrderId)
                .append("]").append(",").append("coAppName")
                .append("[").append(coAppName)
                .append("]").append(",").append("amount")
                .append("[").append(amount).append("]")
                .append(",").append("moneyType")
                .append("[").append(moneyType)
                .append("]").append(",").append("reason")
                .append("[").append(reason).append("]").append(",")
                .append("buyer").append("[").append(buyer)
                .append("]").append(",").append("seller").append("[")
                .append(seller).append("]").append(",").append("returnedGoods").append("[")
                .append(returnedGoods)
                .append("]")
                .append("successfully")
                .append("!").toString());
        apiResponse.setCode(0);
        apiResponse.setDescription("退款操作成功，请等待支付平台退款到账户!");
    }

    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }
}
