/*
 * Confirms a domain for a user found by an arbitrary attribute. The user is looked up by attrName
 * and attrValue, the domain by confirmedDomainName, and the domain service's confirm is then
 * called with both. Missing inputs give -6, an unresolvable user or domain gives -14, and success
 * gives code 0 with a message naming the user and the domain.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class ConfirmDomainByUserProcessor implements IAPIProcessor
{
    private static Logger logger = Logger.getLogger(ConfirmDomainByUserProcessor.class);
    private IDSContext idsCtx;

    public ConfirmDomainByUserProcessor(IDSContext idsCtx)
    {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
    {
        String confirmedDomainName = apiRequest.getParameter("confirmedDomainName", "");
        String attrName = apiRequest.getParameter("attrName", "userName");
        String attrValue = apiRequest.getParameter("attrValue", "");
        String sourceName = apiRequest.getParameter("sourceName", "");

        if (logger.isDebugEnabled())
        {
            logger.debug("confirmedDomainName [" + confirmedDomainName + "], attrName [" + attrName + "], attrValue [" + attrValue + "], sourceName [" + sourceName + "]. ");
        }

        // attrName falls back to "userName" when absent, so only these two parameters are
        // required.
        if (StringHelper.isEmpty(attrValue) || StringHelper.isEmpty(confirmedDomainName))
        {
            logger.error("attrValue [" + attrValue + "] or confirmedDomainName [" + confirmedDomainName + "] is empty .");
            throw new IdMException(-6, "传入的参数attrValue或者confirmedDomainName是空！");
        }
        User user = null;
        Domain domain = null;
        // IdMExceptions from the user lookup keep their own code after logging, and any other
        // Throwable becomes code -2, so callers see an IdMException rather than a raw error.
        try
        {
            user = idsCtx.getServiceContext().getUserService().getUser(attrName, attrValue);
        }
        catch (IdMException e)
        {
            logger.error("IdMException.", e);
            throw e;
        }
        catch (Throwable t)
        {
            logger.error("Unexpected exception.", t);
            throw new IdMException(-2, "未知异常！");
        }
        // The domain lookup sits outside any try block, so its exceptions propagate unwrapped. It
        // runs before the user null check, but a missing user is reported first.
        domain = idsCtx.getServiceContext().getDomainService().find(confirmedDomainName);
        if (user == null)
        {
            logger.error("user [" + user + "] by attrName [" + attrName + "], attrValue [" + attrValue + "] is empty .");
            throw new IdMException(-14, "传入的参数[" + attrName + "]找不到对应的user！");
        }
        if (domain == null)
        {
            logger.error("domain [" + domain + "] by confirmedDomainName [" + confirmedDomainName + "] is empty .");
            throw new IdMException(-14, "传入的参数confirmedDomainName找不到对应的domain！");
        }
        // Confirmation errors are handled like lookup errors: an IdMException passes through and
        // anything else becomes -2.
        try
        {
            idsCtx.getServiceContext().getDomainService().confirm(user, domain);
        }
        catch (IdMException e)
        {
            logger.error("IdMException.", e);
            throw e;
        }
        catch (Throwable t)
        {
            logger.error("Unexpected exception.", t);
            throw new IdMException(-2, "未知异常！");
        }
        // 成功
        apiResponse.setCode(0);
        apiResponse.setDescription("为用户[" + user.getUserName() + "]授权[" + confirmedDomainName + "]成功");
    }

    @Override
    public String getServiceName() throws IdMException
    {
        return "confirmDomainByUser";
    }
}
