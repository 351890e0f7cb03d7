/*
 * Handles the appAdd call: it builds a new co-application from the request parameters, checks its
 * name with the registered validator_coAppName validator, and only if that yields no messages
 * hands the object to the UI service to be stored, then reports code 0.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;

import org.apache.log4j.Logger;

/**
 * <p>Description:追加协作应用</p>
 */


public class AddCoAppProcessor implements IAPIProcessor {
    private IDSContext idsCtx;
    private final static Logger LOG = Logger.getLogger(AddCoAppProcessor.class);

    public AddCoAppProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
            throws IdMException {
        // Unlike the edit processor, no stored app is given to the helper; it receives null as its
        // base object.
        CoApp coApp = ProcessorHelper.buildCoAppObj(null, apiRequest,idsCtx);
        ValidateItem item = new ValidateItem("validator_coAppName", "userPwd", "协作应用名", coApp.getCoAppName());
        ActionMessages messages = idsCtx.getValidatorMgr().getValidator("validator_coAppName").validate(item);
        // Any validation message aborts the call with code -6 carrying the joined message text, so
        // nothing is stored.
        if (!messages.isEmpty()) {
            LOG.info("the appName [" + coApp.getCoAppName() + "] fial validate");
            throw new IdMException(-6,messages.getMessageString());
        }
        idsCtx.getUIService().addCoApp(coApp);
        apiResponse.setCode(0);
        apiResponse.setDescription("添加应用成功!");
    }

    @Override
    public String getServiceName() throws IdMException {
    	return NAME;
    }
    private static final String NAME = "appAdd";

}
