/*
 * Adds a proxy-login account mapping, which stores a user name and password for an existing user
 * to use on a proxy-login app. process checks, in order, that userName is given and the user
 * exists, that proxyAppName is given and the app exists, that the app is flagged as proxy-login,
 * and that the user has access authority to it. It then validates the proxy credentials, builds an
 * AccountMapping and hands it to the user service. Each failed check logs an error and throws an
 * IdMException, so the later checks and the save do not run.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class AddProxyAccountMappingProcessor implements IAPIProcessor {

    private static final Logger logger = Logger.getLogger(AddProxyAccountMappingProcessor.class);

    private static final String NAME = "addProxyAccountMapping";
    private IDSContext idsCtx;

    public AddProxyAccountMappingProcessor(IDSContext idsCtx){
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String userName = apiRequest.getParameter("userName", "");
        if(StringHelper.isEmpty(userName)){
            logger.error("to add proxy account mapping failed , userName is emtpy !");
            throw new IdMException(-6, "用户名不允许为空");
        }
        User user = idsCtx.getServiceContext().getUserService().findByName(userName, null);
        if(null == user){
            logger.error("to add proxy account mapping failed , user is null !");
            throw new IdMException(-14, new StringBuilder("用户[").append(userName).append("]不存在").toString());
        }

        String proxyAppName = apiRequest.getParameter("proxyAppName", "");
        if(StringHelper.isEmpty(proxyAppName)){
            logger.error("to add proxy account mapping failed , proxyAppName is empty !");
            throw new IdMException(-6, "代理应用名不允许为空");
        }
        // The app is looked up through the CoApp service; a missing app gives code -14, the same
        // code as a missing user.
        CoApp proxyApp = idsCtx.getServiceContext().getCoAppService().findCoAppByName(proxyAppName);
        if(null == proxyApp){
            logger.error("to add proxy account mapping failed , proxy app is null !");
            throw new IdMException(-14, new StringBuilder("代理应用[").append(proxyAppName).append("]不存在").toString());
        }

        // A non-proxy-login app is rejected with code -6. The flag printed in the log is false
        // whenever this branch runs.
        if(!proxyApp.getCoAppWrapper().isProxyLoginCoApp()){
            logger.error(new StringBuilder("proxy app [").append(proxyAppName).append("] is not proxy app [")
                    .append(proxyApp.getCoAppWrapper().isProxyLoginCoApp()).append("]!").toString());
            throw new IdMException(-6, new StringBuilder("指定应用[").append(proxyAppName)
                    .append("]不是代理应用，不允许添加代理账号映射").toString());
        }

        // Access is decided by the authority scope service for this user and app; without it the
        // call fails with code 1021 before the proxy credentials are even read.
        if (!idsCtx.getAccessCtrl().getAuthorityScopeService().hasAccessAuthority(
                user, proxyApp)) {
            logger.error(new StringBuilder("user [").append(userName).
                    append("] not has proxyApp [").append(proxyAppName).append("] access permission !").toString());
            throw new IdMException(1021, new StringBuilder("用户[")
                    .append(userName).append("]没有应用[").append(proxyAppName).append("]的访问权限，不允许添加代理账号映射").toString());
        }

        String proxyUserName = apiRequest.getParameter("proxyUserName", "");
        String proxyUserPwd = apiRequest.getParameter("proxyUserPwd", "");
        ValidateItems items = new ValidateItems();
        // The proxy name and password are checked by the same validator_base rule; the third
        // argument is the label used in the messages, and any message fails the call with code -6.
        items.addItem(new ValidateItem("validator_base", "proxyUserName", "绑定用户名 ", proxyUserName));
        items.addItem(new ValidateItem("validator_base", "proxyUserPwd", "绑定密码 ", proxyUserPwd));
        ActionMessages messages = idsCtx.getServiceContext().getValidateService().validate(items);
        if(!messages.isEmpty()){
            logger.error("to add proxy account mapping failed , proxyUserName or proxyUserPwd is illegal !");
            throw new IdMException(-6, messages.getMessageString());
        }
        String displayName = apiRequest.getParameter("displayName", "");
        // displayName defaults to "" and isDefaultBindedUser to true when absent.
        boolean isDefaultBindedUser = apiRequest.getParameterAsBoolean("isDefaultBindedUser", true);
        AccountMapping proxyMapping = new AccountMapping();
        proxyMapping.setUserName(userName);
        // The mapping refers to the proxy app by its id, not by its name.
        proxyMapping.setProxyAppId(proxyApp.getCoAppId());
        proxyMapping.setDisplayName(displayName);

        proxyMapping.setDefaultBindedUser(isDefaultBindedUser);
        proxyMapping.setProxyLoginUserNameValue(proxyUserName);
        proxyMapping.setProxyLoginPasswordValueAndEncrypt(proxyUserPwd);
        // Any IdMException from addAccountMapping is logged with its cause and rethrown as code
        // -4, keeping only the message.
        try {
            idsCtx.getServiceContext().getUserService().addAccountMapping(proxyMapping);
        } catch (IdMException e) {
            logger.error("to add proxy account mapping failed ", e);
            throw new IdMException(-4, e.getMessage());
        }

        apiResponse.setCode(0);
        apiResponse.setDescription(new StringBuilder("为用户[").append(userName).append("]添加代理应用[")
                .append(proxyAppName).append("]账号映射成功！").toString());
    }

    @Override
    public String getServiceName() throws IdMException{
        return NAME;
    }
}
