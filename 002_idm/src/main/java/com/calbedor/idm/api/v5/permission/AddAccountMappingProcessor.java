/*
 * Binds an account on a third-party site to an IDS user by saving a UserMapping from the name
 * "<site>-<uid>" to the bound user's name and password. The bound user is either an existing one
 * or one created on the spot. process first checks that the site exists, that no mapping exists
 * yet for that third-party name, and that userName is given; it then branches on isBindExistUser.
 * When the flag is false, validExistUserInfo checks that the user exists and authenticates with
 * the given password before addUserMapping runs. When it is true, the name must be free,
 * validUserNameAndPwd checks the credentials, addNewBindUser creates the user and addUserMapping
 * then saves the link. Failures surface as IdMExceptions with distinct codes.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class AddAccountMappingProcessor implements IAPIProcessor {

    private static final Logger logger = Logger.getLogger(AddAccountMappingProcessor.class);

    private IDSContext idsCtx;

    private static final String NAME = "addAccountMapping";

    public AddAccountMappingProcessor(IDSContext idsCtx){
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String uid = apiRequest.getParameter("uid", "");
        String openAuthSiteName = apiRequest.getParameter("authSite", "");
        apiRequest.getParameter("accessToken", "");
        apiRequest.getParameter("accessSecret", "");

        String userName = apiRequest.getParameter("userName", "");
        String password = apiRequest.getParameter("password", "");
        // The flag defaults to true; as the code branches, true creates a new user and false binds
        // an existing one.
        boolean isBindExistUser = apiRequest.getParameterAsBoolean("isBindExistUser", true);

        RequestContext requestContext = apiRequest.getAPIRequestContext();
        String coAppName = apiRequest.getCoAppName();

        OpenAuthSite openAuthSite = idsCtx.getServiceContext().getOAuthSiteService().get(openAuthSiteName);
        if(null == openAuthSite){
            throw new IdMException(-14, new StringBuilder("第三方站点[").append(openAuthSiteName).append("]不存在").toString());
        }

        // The site name, a dash and the uid form the third-party name; for example site "siteA"
        // and uid "123" give "siteA-123". String.valueOf turns a null site name into "null".
        String thirdUserNameInIds = new StringBuilder(String.valueOf(openAuthSite.getName())).append("-").append(uid).toString();
        UserMapping userMapping = idsCtx.getServiceContext().getOAuthSiteService().getIdsUserMappings(thirdUserNameInIds);
        // A mapping that already exists for this third-party name stops the call with code 14, so
        // a given uid on a site is not mapped twice through this path.
        if(null != userMapping){
            logger.warn(new StringBuilder("the uid[").append(uid).append("] has bind user !").toString());
            throw new IdMException(14, new StringBuilder("账号[").append(uid).append("]已经绑定过用户，不可以重复绑定！").toString());
        }

        // userName is checked only after the site and mapping lookups, so a missing site or an
        // already-bound uid is reported ahead of an empty name.
        if(StringHelper.isEmpty(userName)){
            throw new IdMException(-6, "绑定用户名不允许为空！");
        }
        if (!isBindExistUser) {
            // The existence and password checks both run before anything is saved, so a wrong
            // password ends with code -8 and no mapping.
            validExistUserInfo(userName, password);
            addUserMapping(coAppName,userName,password,thirdUserNameInIds);

            apiResponse.setCode(0);
            apiResponse.setDescription(new StringBuilder("账号[")
                    .append(uid)
                    .append("]").append("绑定老用户[")
                    .append(userName)
                    .append("]").append("成功")
                    .toString());
            return;
        }
        // In the new-user branch an existing user name fails with code 1038, so addNewBindUser
        // never runs for a name that is already taken.
        User user = idsCtx.getServiceContext().getUserService().findByName(userName, null);
        if (user != null) {
            throw new IdMException(1038, new StringBuilder("绑定用户[")
                    .append(userName).append("]")
                    .append("已经存在！").toString());
        }

        // An empty password becomes the site's initial password, decrypted from its stored form, for
        // the validation, the new user and the mapping alike.
        if (StringHelper.isEmpty(password)) {
            password = ReversibleEncryptUtil.decrypt(openAuthSite.getUserInitPwd());
        }
        // Validation sees the possibly substituted password, so the site's initial password must
        // also pass the password rule.
        validUserNameAndPwd(userName, password, openAuthSite);

        // The user is created before the mapping is saved, so the saved mapping names a user that
        // was just added.
        addNewBindUser(coAppName, userName, password, requestContext, openAuthSite);

        addUserMapping(coAppName,userName,password,thirdUserNameInIds);
        apiResponse.setCode(0);
        apiResponse.setDescription(new StringBuilder("账号[").append(uid).append("]绑定新用户[").append(userName).append("]成功！").toString());
    }

    /**
     * Stores the third-party name as the mapping's user name and the bound IDS user name and
     * password as its proxy-login values, with the password going through the encrypting setter.
     * The record is saved directly through the DB accessor rather than through a service.
     */
    private void addUserMapping(String coAppName,String userName,String password,String thirdUserNameInIds) throws IdMException {
        UserMapping accountMapping = new UserMapping();
        accountMapping.setUserName(thirdUserNameInIds);
        accountMapping.setCoAppName(coAppName);
        accountMapping.setProxyLoginUserNameValue(userName);
        accountMapping.setProxyLoginPasswordValueAndEncrpt(password);
        idsCtx.getDbAccessor().save(accountMapping);
    }

    /**
     * Builds the new user with the site name as its registration source and the calling app as its
     * registration app.
     */
    private void addNewBindUser(String coAppName, String userName, String password, RequestContext requestContext, OpenAuthSite openAuthSite) throws IdMException {
        User idsUser = new User();
        idsUser.setUserName(userName);
        idsUser.setPasswd(password);
        //防止给用户发邮件
        idsUser.setEmail("thirdUser@thirdUser.com");
        idsUser.setRegFrom(openAuthSite.getName());
        idsUser.setRegCoApp(coAppName);
        //非空字段校验
        List<CustomField> notNullFieldsList = idsCtx.getServiceContext()
                .getUserService().checkIntegrity(idsUser,
                idsCtx.getCoAppManager().findCoAppByName("ids"));
        if(logger.isDebugEnabled()){
            logger.debug(new StringBuilder("notNullFieldsList [").append(notNullFieldsList).append("]").toString());
        }
        // Each field that checkIntegrity reports for the "ids" app and that is still empty on the
        // new user is filled with "thirdUser", so every such field carries a value before addUser.
        for (CustomField field : notNullFieldsList) {
            if(StringHelper.isEmpty(idsUser.getProperty(field))){
                idsUser.setProperty(field, "thirdUser");
            }
        }
        // The new user is passed both as the record and as the acting user, with the owner-write
        // field operation type.
        idsCtx.getServiceContext().getUserService().addUser(idsUser,
                CustomFieldOperationType.OPERATION_TYPE_OWNER_WRITE, idsUser,
                "EveryOne", requestContext);
    }

    /**
     * Runs the validator_userName and validator_password rules. Any message fails the call with
     * code -6 and the messages' combined text. The openAuthSite argument is not read.
     */
    private void validUserNameAndPwd(String userName, String password, OpenAuthSite openAuthSite) throws IdMException {
        ValidateItems items = new ValidateItems();
        items.addItem(new ValidateItem("validator_userName", "userName", "绑定用户名", userName));
        items.addItem(new ValidateItem("validator_password", "password", "绑定用户密码", password));
        ActionMessages messages = idsCtx.getServiceContext().getValidateService().validate(items);
        if (!messages.isEmpty()) {
            String msg = messages.getMessageString();
            throw new IdMException(-6, msg);
        }
    }

    /**
     * Looks the user up under "ids_internal" and fails with code -14 when it is absent. It then
     * authenticates with the given password; any IdMException from authenticate is rethrown as
     * code -8 with the same message, and the original exception is not chained.
     */
    private void validExistUserInfo(String userName, String password) throws IdMException {
        User user = idsCtx.getServiceContext().getUserService()
                .findByName(userName, "ids_internal");
        if(null == user){
            throw new IdMException(-14, new StringBuilder("绑定用户[")
                    .append(userName).append("]")
                    .append("不存在！").toString());
        }
        try {
            IAuthnRequest authRequest = new SimpleAuthnRequest("userName",userName,password,
                    "ids_internal","ids","","");
            idsCtx.getLoginController().authenticate(authRequest);
        } catch (IdMException e) {
            //此处应该是密码错误，所以错误码进行该改变
            throw new IdMException(-8, e.getMessage());
        }

    }

    @Override
    public String getServiceName() throws IdMException{
        return NAME;
    }
}
