/*
 * Reports whether real-name authentication is switched on by reading the global boolean
 * sys.reg.realname.auth and mapping it to a response code and a message.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

/**
 * 检测实名认证开关是否是开启状态
 *
 */
public class RealNameSwitchCheckProcessor implements IAPIProcessor{
    private IDSContext idsCtx;
    private static final Logger LOG=Logger.getLogger(RealNameSwitchCheckProcessor.class);
    private static final String NAME="sysRealNameAuthSwitchCheck";
    
    public RealNameSwitchCheckProcessor(IDSContext idsCtx){
        this.idsCtx=idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        // An absent setting counts as false, so the default answer is the switched-off one.
        boolean isOpenAuth = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.reg.realname.auth", false);
        LOG.debug("sys real name auth is " + isOpenAuth);
        // 11: 实名认证已关闭，10: 实名认证已开启
        int code = 11;
        String msg = "系统已关闭实名认证！";
        // Only the true case overrides the defaults, giving code 10 and its message.
        if(isOpenAuth) {
            code = 10;
            msg = "系统已开启实名认证！";
        }
        apiResponse.setCode(code);
        apiResponse.setDescription(msg);
    }
    
    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }


}
