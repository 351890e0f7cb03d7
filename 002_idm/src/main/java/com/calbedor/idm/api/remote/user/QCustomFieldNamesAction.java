/*
 * Returns the custom-field names for "User" or "Group" as one semicolon-terminated string, in a
 * simple response with code 0. An unsupported type throws IdMException instead of building an
 * error response. An empty result is reported as the text "null", also with code 0.
 * listMetaDataNames is called with false as its second argument.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.util.StringHelper;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * 查询所有自定义属性名称的请求类
 * </p>
 */
public class QCustomFieldNamesAction extends GenericAction {

    private static final Logger LOG = Logger.getLogger(QCustomFieldNamesAction.class);

    /* 本接口的名称 */
    public static final String SERVICE_NAME = "qCustomFieldNames";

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
        String qCustomFieldType = StringHelper.trim(getParameter(request, "qCustomFieldType")); // 查询的自定义属性的类型
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[").append(
                    qCustomFieldType).append("]").toString());
        }
        ICustomFieldService fieldService = idmServer.getModelService().getServiceContext().getCustomFieldService();
        // The test is exact and case-sensitive on the trimmed value.
        if(!"User".equals(qCustomFieldType) 
        		&& !"Group".equals(qCustomFieldType)) {
            LOG.debug(new StringBuilder("not find custom field query type : ")
            		.append(qCustomFieldType).toString());
            // The exception carries a fixed message without the rejected value. How it reaches the
            // client depends on whatever calls doService.
            throw   new IdMException("查询扩展属性的类型不正确,请核对！");
         }
         List allCustomFields = fieldService.listMetaDataNames(qCustomFieldType, false);
        if (allCustomFields.size() < 1) {
            // A client has to test for the string "null" to detect that no names were found, since
            // the code is still 0.
            return super.getSimpleResponseXML(0, "null"); // 没有可用的扩展属性
        }
        // 根据查询到的结果构造结果
        StringBuffer allCustomFieldStr = new StringBuffer();
        // Each name is appended with its toString and followed by ";", the last one included. For
        // example, names a and b give "a;b;".
        for (Iterator it = allCustomFields.iterator(); it.hasNext();) {
            allCustomFieldStr.append(it.next());
            allCustomFieldStr.append(";");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[").append(
                    qCustomFieldType).append("],value=[").append(allCustomFieldStr.toString()).append("]").toString());
        }
        return super.getSimpleResponseXML(0, allCustomFieldStr.toString());
    }

    /**
     * Metadata: empty sequence id and schema, type "qCustomFieldNames", version "1.0".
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
