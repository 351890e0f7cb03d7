/*
 * Lists the valid custom fields for one entity type as an XML entry list. The trimmed
 * qCustomFieldType must be exactly "User" or "Group"; anything else returns code -6, built
 * directly by ActionResponseHelper. Otherwise listValidCustomField supplies the fields, and an
 * empty list gives the empty response. Each field becomes a CustomField element holding its table
 * name, field name, display name, an empty value, its "addOp" HTML, its form element type and a
 * notNull flag.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>
 * 查询所有自定义属性的请求类
 * </p>
 */
public class QAllCustomFieldsAction extends GenericAction {

    private static final Logger LOG = Logger.getLogger(QAllCustomFieldsAction.class);

    /* 本接口的名称 */
    public static final String SERVICE_NAME = "qAllCustomFields";

    /* 本接口的版本号 */
    public static final String SERVICE_VERSION = "1.0";

    /* 本接口的Schema */
    public static final String SERVICE_SCHEMA = "";

    /**
     * <p>
     * 查询所有符合查询条件的列表
     * </p>
     * 
     * @param request
     *            HttpServletRequest
     * @return String
     * @exception IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        // The type test below is case-sensitive, so "user" or "group" in lower case is rejected.
        String qCustomFieldType = StringHelper.trim(getParameter(request, "qCustomFieldType")); // 查询的自定义属性的类型
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[").append(
                    qCustomFieldType).append("]").toString());
        }
        // The service is fetched before the type check but is used only after the type is
        // accepted.
        ICustomFieldService fieldService = idmServer.getModelService().getServiceContext().getCustomFieldService();
        if(!"User".equals(qCustomFieldType) 
        		&& !"Group".equals(qCustomFieldType)) {
            LOG.debug(new StringBuilder("not find custom field query type : ")
            		.append(qCustomFieldType).toString());
            // This error goes through ActionResponseHelper with a null last argument, rather than
            // through the inherited getErrorResponseXML. It echoes the rejected type in the
            // message.
            return ActionResponseHelper.getErrorResponseXML(-6,
                    new StringBuilder("查询扩展属性的类型[").append(qCustomFieldType).append("]不存在,请核对！").toString(), QAllCustomFieldsAction.class, null);
         }
         List allCustomFields = fieldService.listValidCustomField(qCustomFieldType);
        // A size below 1 means no valid fields. The client then gets the empty response rather
        // than a response element with no children.
        if (allCustomFields.size() < 1) {
            return getEmptyResponseXML(); // 没有可用的扩展属性
        }
        // 根据查询到的结果构造结果
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[").append(
                    qCustomFieldType).append("],value=[").append(allCustomFields.toString()).append("]").toString());
        }
        // The Document is built only to pass its root element to getResponseXML.
        return super.getResponseXML(createResponseXML(allCustomFields).getRootElement());
    }

    /**
     * <p>
     * 生成应答的XML格式的内容
     * </p>
     * 
     * @param allCustomFields
     *            匹配的结果集
     * @return Document:生成的应答内容
     */
    private Document createResponseXML(List allCustomFields) {
        // The root is a "response" element with type="entry". Each list item gets one CustomField
        // child, in list order.
        Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement("response");
        rootElement.addAttribute("type", "entry");
        for (int i = 0; i < allCustomFields.size(); i++) {
            // The raw List gives no compile-time element type, so each item is cast to CustomField
            // here.
            CustomField customField = (CustomField) allCustomFields.get(i);
            Element customFieldElement = rootElement.addElement("CustomField");
            ActionResponseHelper
                    .buildXMLData("tableName", customField.getTableName(),
                            customFieldElement);
            // fieldName and displayName pass through String.valueOf, so a null becomes the text
            // "null". tableName, html and formElementType are passed as returned.
            ActionResponseHelper.buildXMLData("fieldName", String.valueOf(customField.getFieldName()),
                    customFieldElement);
            ActionResponseHelper.buildXMLData("displayName", String.valueOf(customField.getDisplayName()),
                    customFieldElement);
            // value is always written empty, since no user or group instance is involved in this
            // query.
            ActionResponseHelper.buildXMLData("value", "", customFieldElement);
            ActionResponseHelper.buildXMLData("html", customField.getHtml("addOp"), customFieldElement);
            ActionResponseHelper.buildXMLData("formElementType", customField.getFormElementType(), customFieldElement);
            // The boolean is turned into the literal text "true" or "false".
            ActionResponseHelper.buildXMLData("notNull", customField.isNotNull() ? "true" : "false", customFieldElement);
        }// end for 结束每个响应实体的构造
        return document;
    }

    /**
     * Metadata: empty sequence id, type "qAllCustomFields", version "1.0". The schema method
     * returns a literal "", which is the same value as SERVICE_SCHEMA.
     */
    @Override
    protected String getSequenceId() {
        return "";
    }

    @Override
    public String getServiceType() {
        return SERVICE_NAME;
    }

    @Override
    protected String getServiceSchema() {
        return "";
    }

    @Override
    protected String getServiceVersion() {
        return SERVICE_VERSION;
    }

}
