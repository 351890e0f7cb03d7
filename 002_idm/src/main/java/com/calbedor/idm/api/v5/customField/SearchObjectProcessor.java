/*
 * Handles a search request over one business-object type, with paging. It resolves the class from
 * objectName, checks attributeName against that class's custom field metadata and queries the
 * database through findObjs. A custom, non-basic attribute is rewritten to a customProperties path
 * before the query. An empty result, or empty field metadata for an attribute that is not a group
 * basic attribute, raises IdMException -9999 with an empty message. Otherwise the class, the
 * results, the field metadata and the calling app name go into the response properties.
 */
package com.calbedor.idm.api.v5.customField;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.ClassUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SearchObjectProcessor implements IAPIProcessor {

    private IDSContext idsCtx;

    private static final Logger LOG = Logger.getLogger(SearchObjectProcessor.class);
    private static final String NAME = "searchObject";


    public SearchObjectProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {

        String objectName = apiRequest.getParameter("objectName", "");
        String attributeName = apiRequest.getParameter("attributeName", null);
        String attributeValue = apiRequest.getParameter("attributeValue", null);
        // Paging defaults to the first 15 rows when startPos and maxResult are absent.
        int startPos = apiRequest.getParameterAsInt("startPos", 0);
        int maxResult = apiRequest.getParameterAsInt("maxResult", 15);
        boolean like = apiRequest.getParameterAsBoolean("like", false);
        String appName = apiRequest.getCoAppName();

        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "get api request parameters to checkAttributeUnique by objectName[" +
                            objectName + "] with attributeName[" + attributeName + "]" +
                            "  attributeValue[" + attributeValue + "], startPos[" + startPos +
                            "], maxResult[" + maxResult + "], like[" + like + "], " +
                            "appName[" + appName + "]");
        }
        // objectName is a simple class name appended to a fixed package, so "Group" resolves to
        // com.calbedor.idm.data.bo.Group. A null class stops the request with code 7001.
        Class clazz = ClassUtil.getClassByName("com.calbedor.idm.data.bo." + objectName);
        if (clazz == null) {
            LOG.error("can not get class by objectName[" + objectName + "], attributeName[" + attributeName + "]" +
                    "  attributeValue[" + attributeValue + "]");
            throw new IdMException(7001,
                    "根据对象[" + objectName + "]无法获取类实例");
        }

        CustomField customField = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(clazz, attributeName);
        // Missing metadata is an error only for attributes outside the group basic list. For
        // example, "groupName" with no metadata still goes on to the query under its raw name.
        if (customField == null && notGroupBasicAttribute(attributeName)) {
            LOG.error("get customField is null by objectName[" + objectName + "], attributeName[" + attributeName + "]" +
                    "  attributeValue[" + attributeValue + "]");
            throw new IdMException(7001,
                    "属性名参数[" + attributeName + "]不合法");
        }

        if (customField != null && !customField.isBasicAttribute()) {
            // For example, a non-basic custom field "mobile" is queried as
            // "customProperties.mobile". Basic fields keep their plain name.
            attributeName = "customProperties." + attributeName;
            if (LOG.isDebugEnabled()) {
                LOG.debug("get attributeName[" + attributeName + "]");
            }
        }

        List resultList = idsCtx.getDbAccessor().
                findObjs(clazz, attributeName, attributeValue, like, startPos, maxResult);

        if (resultList == null || resultList.size() == 0) {
            LOG.info("get resultList is empty by attributeName[" + attributeName + "]  attributeValue[" + attributeValue + "]," +
                    " startPos[" + startPos + "], maxResult[" + maxResult + "], like[" + like + "]");
            throw new IdMException(-9999, "");
        }
        // attributeName may already carry the customProperties prefix here. No prefixed name
        // matches the basic list, so an empty field list always fails for such attributes.
        List<CustomField> fieldList = idsCtx.getCustomFieldMetaDataManager().listMetaData(clazz, true, true);
        if ((fieldList == null || fieldList.size() == 0) && notGroupBasicAttribute(attributeName)) {
            LOG.info("get customField is empty by clazz[" + clazz + "]");
            throw new IdMException(-9999, "");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("get resultList[" + resultList + "], total[" + resultList.size() + "] by attributeName[" + attributeName +
                    "], attributeValue[" + attributeValue + "], clazz[" + clazz + "]");
        }
        // The response carries four entries: clazz, resultList, fieldList and coAppName.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("clazz", clazz);
        properties.put("resultList", resultList);
        properties.put("fieldList", fieldList);
        properties.put("coAppName", appName);
        apiResponse.setProperties(properties);


    }

    /**
     * 传入的属性名字是否为部门对象的基本属性
     *
     * @param attributeName 属性名字
     * @return 不是部门对象的基本属性时返回true
     */
    private boolean notGroupBasicAttribute(String attributeName) {
        //只有attributeName为部门对象的基本属性时，返回false
        if ("groupName".equals(attributeName) || "parentGroupId".equals(attributeName)
                || "parentGroupName".equals(attributeName) || "level".equals(attributeName)
                || "displayName".equals(attributeName) || "displayOrder".equals(attributeName)
                || "groupMail".equals(attributeName) || "displayOrder".equals(attributeName)
                || "groupTel".equals(attributeName) || "nextNodeIsEndNode".equals(attributeName)
                || "endNode".equals(attributeName) || "groupCode".equals(attributeName)
                || "groupDisplayNameDN".equals(attributeName) || "groupDN".equals(attributeName)
                || "groupDesc".equals(attributeName)) {
            // Matching is exact and case-sensitive. A null name matches nothing and falls through
            // to true.
            return false;
        }
        return true;
    }

    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }
}
