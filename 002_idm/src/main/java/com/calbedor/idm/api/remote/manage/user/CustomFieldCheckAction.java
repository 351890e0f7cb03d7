/*
 * Checks one value against the validation rules defined for a user custom field and reports the
 * outcome as a simple XML response. doService reads fieldName and fieldValue and hands them to
 * checkCustomField. That method resolves the field's metadata under the "User" type, has the
 * custom-field service add validation items for the value, and runs the validate service over
 * those items. The result code gives the outcome: -6 when the field name is empty or unknown, 19
 * when validation fails or an IdMException is thrown, 18 when the value passes.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.api.remote.ServiceResult;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 用户自定义字段验证接口
 */
public class CustomFieldCheckAction extends GenericAction
{

    private static final Logger logger = Logger.getLogger(CustomFieldCheckAction.class);

    private static final String SERVICE_NAME = "customFieldCheck";

    private static final String SERVICE_SCHEMA = "";

    private static final String SERVICE_VERSION = "1.0";

    public String doService(HttpServletRequest request) throws IdMException
    {
        IDSContext idsCtx = this.idmServer.getModelService();

        String fieldName = super.getParameter(request, "fieldName");
        String fieldValue = super.getParameter(request, "fieldValue");
        if (logger.isDebugEnabled())
        {
            logger.debug("check user customField info," + "the fieldName=[" + fieldName
                    + "],fieldValue=[" + fieldValue + "]!");
        }
        ServiceResult result = null;

       result = checkCustomField(fieldName, fieldValue, idsCtx);

        // checkCustomField sets a result on every path, so result is never null here.
        return this.getSimpleResponseXML(result.getCode(), result.getInfo());
    }

    /**
     * 
     * 验证用户自定义字段是否合法
     * 
     * @param fieldName
     * @param fieldValue
     * @param idsCtx
     * @return ServiceResult
     */
    private ServiceResult checkCustomField(String fieldName, String fieldValue,
            IDSContext idsCtx)
    {
        // validitMetaData fills these items and validate then evaluates them, so the two calls
        // must run in that order.
        ValidateItems validateItems = new ValidateItems();
        ServiceResult result = null;
        try
        {
            // 判断扩展属性是否存在
            if (StringHelper.isEmpty(fieldName))
            {
                result = new ServiceResult(-6, "扩展属性不存在");
                return result;
            }
            IValidateService validateService = idsCtx.getServiceContext().getValidateService();
            ICustomFieldService fieldService = idsCtx.getServiceContext().getCustomFieldService();

            // Metadata is looked up under the "User" type. A null result gets the same -6 code as
            // an empty name.
            CustomField customField = fieldService.findMetaDataByName("User",
                    fieldName);

            if (customField == null)
            {
                result = new ServiceResult(-6, "扩展属性不存在");
                return result;
            }
            

            fieldService.validitMetaData(customField, validateItems, fieldName, fieldValue);
            //执行验证
            ActionMessages msgs = validateService.validate(validateItems);
            if (!msgs.isEmpty())
            {
                // The message string is split on "<br>" and only the first piece is returned. For
                // example, "A<br>B" replies with "A".
                String[] messages = StringHelper.split(msgs.getMessageString(), "<br>");
                result = new ServiceResult(19, messages[0]);
                return result;
            }
        } catch (IdMException e)
        {
            // The exception is logged only at debug level. Its message goes back to the caller
            // with code 19.
            if (logger.isDebugEnabled())
            {
                logger.debug(e);
            }
            result = new ServiceResult(19, "Exception:"
                    + e.getMessage());
            return result;
        }
        result = new ServiceResult(18, fieldName + "检验通过");
        return result;
    }

    @Override
    protected String getSequenceId()
    {
        return SERVICE_SCHEMA;
    }

    @Override
    protected String getServiceSchema()
    {
        return SERVICE_SCHEMA;
    }

    @Override
    public String getServiceType()
    {
        return SERVICE_NAME;
    }

    @Override
    protected String getServiceVersion()
    {
        return SERVICE_VERSION;
    }
}
