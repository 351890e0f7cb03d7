/*
 * Runs the confirmDomainByUser and loginByUP services in that order through the API server,
 * passing both the same request and response. If the domain confirmation throws, the exception
 * propagates and the login is never attempted.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

public class ConfirmDomainAndLoginProcessor implements IAPIProcessor
{
    private IDSContext idsCtx;

    public ConfirmDomainAndLoginProcessor(IDSContext idsCtx)
    {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
    {
        this.idsCtx.getApiServer().process("confirmDomainByUser",apiRequest,apiResponse);
        this.idsCtx.getApiServer().process("loginByUP",apiRequest,apiResponse);
    }

    @Override
    public String getServiceName() throws IdMException
    {
        return "confirmDomainAndLogin";
    }
}
