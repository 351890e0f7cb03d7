/*
 * Checks, for a list of named objects of one type, which of the requested custom properties are
 * missing or empty, and returns the findings both as an XML element and as a JSON string. process
 * reads the request and resolves the type to a class. It then builds two index-aligned lists: one
 * custom field per property name and one business object per object name, each holding null where
 * a lookup failed. Each object's entry in the result map is the list of property names it lacks,
 * or a single not-found message. The map is then rendered twice and put on the response.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.ArrayUtil;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class QueryIntegrityProcessor
  implements IAPIProcessor
{
  private static final Logger LOG = Logger.getLogger(QueryIntegrityProcessor.class);
  private static final String NAME = "queryIntegrity";
  private IDSContext idsCtx;

  public QueryIntegrityProcessor(IDSContext idsContext)
  {
    this.idsCtx = idsContext;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
  {
    // objType defaults to User and selects the class the properties belong to. objNames and
    // propertyNames are comma-separated lists, and both must be non-empty, or error -6 is thrown
    // before any lookup.
    String objType = apiRequest.getParameter("objType", "User");
    String objNames = apiRequest.getParameter("objNames", "");
    String propertyNames = apiRequest.getParameter("propertyNames", "");
    if ((StringHelper.isEmpty(objNames)) || (StringHelper.isEmpty(propertyNames))) {
      LOG.error(new StringBuilder().append("objNames [").append(objNames).append("] or propertyNames [").append(propertyNames).append("] is null , query objType [").append(objType).append("] Integrity failed！").toString());
      throw new IdMException(-6, "对象名或属性名不允许为空！");
    }

    // The class is resolved by appending objType to the bo package name, so objType must be a
    // simple class name such as User; a null class gives error 7001.
    Class clazz = ClassUtil.getClassByName(new StringBuilder().append("com.calbedor.idm.data.bo.").append(objType).toString());
    if (clazz == null) {
      LOG.error(new StringBuilder().append("can not get class by objType[").append(objType).append("] !").toString());
      throw new IdMException(7001, new StringBuilder().append("根据[").append(objType).append("]无法获取对象实例！").toString());
    }

    List objNameList = StringHelper.splitToList(objNames, ",");
    List propertyNameList = StringHelper.splitToList(propertyNames, ",");

    // Both helpers add exactly one entry per input name, with null for a failed lookup. So fields
    // lines up with propertyNameList, and businessObjects with objNameList, by index;
    // getNotFullFields and the loop below rely on this.
    List fields = findFields(clazz, propertyNameList);
    List businessObjects = findBusinessObjects(clazz, objNameList);
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("objNameList size is = [").append(objNameList.size()).append("] , businessObjects size is [").append(businessObjects.size()).append("] , propertyNameList size is [").append(propertyNameList.size()).append("] , propertyField size is [").append(fields.size()).append("] !").toString());
    }

    // LinkedHashMap keeps object names in request order for the XML and JSON output. A name given
    // twice is looked up twice, and its later result overwrites the earlier one while keeping the
    // first position.
    Map results = new LinkedHashMap();
    for (int i = 0; i < businessObjects.size(); i++) {
      ICustomFieldBusinessObject businessObj = (ICustomFieldBusinessObject)businessObjects.get(i);
      String name = (String)objNameList.get(i);
      // An object that could not be found gets a one-item list holding a not-found message instead
      // of property names.
      if (businessObj == null) {
        List notFullProperties = new ArrayList();
        notFullProperties.add(new StringBuilder().append("对象[").append(name).append("]不存在！").toString());
        results.put(name, notFullProperties);
      } else {
        results.put(name, getNotFullFields(businessObj, fields, propertyNameList));
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("query integrity of objectType [").append(objType).append("] result is [").append(results).append("] !").toString());
    }
    apiResponse.setCode(0);
    Map properties = new HashMap();
    // The same map goes out twice: as a dom4j element under externalElement and as JSON under
    // externalJson. The response code is 0 even when some objects were not found.
    properties.put("externalElement", buildXmlResult(results));
    properties.put("externalJson", buildJsonResult(results));
    apiResponse.setProperties(properties);
  }

  private String buildJsonResult(Map<String, Object> results)
  {
    return JSONUtil.toMapJSON(results);
  }

  /**
   * Each object name becomes an element name. A name that addElement refuses, such as "a:b" whose
   * prefix is not bound, is logged and left out of the XML result.
   */
  private Element buildXmlResult(Map<String, Object> results) {
    Document doc = DocumentHelper.createDocument();
    Element rootElement = doc.addElement("data");
    for (String key : results.keySet()) {
      List notFullFields = (List)results.get(key);
      Element rElement;
      try {
        rElement = rootElement.addElement(key);
      }
      catch (IllegalArgumentException e) {
        LOG.error(new StringBuilder().append("objName [").append(key).append("] is not a valid xml element name !").toString(), e);
        continue;
      }
      rElement.setText(ArrayUtil.toString(notFullFields, ","));
    }
    return doc.getRootElement();
  }

  /**
   * Returns, in request order, the property names whose metadata was not found or whose value on
   * the object is empty. Example: properties mobile,email with mobile set and email empty gives
   * [email]; a name with no custom field definition is always reported.
   */
  private List<String> getNotFullFields(ICustomFieldBusinessObject businessObj, List<CustomField> fields, List<String> propertyNameList)
  {
    List notFullFieldNames = new ArrayList();
    for (int i = 0; i < fields.size(); i++) {
      CustomField field = (CustomField)fields.get(i);
      String propertyName = (String)propertyNameList.get(i);
      if (field == null) {
        notFullFieldNames.add(propertyName);
      }
      else {
        String value = businessObj.getProperty(field);
        if (StringHelper.isEmpty(value))
          notFullFieldNames.add(propertyName);
      }
    }
    return notFullFieldNames;
  }

  private List<ICustomFieldBusinessObject> findBusinessObjects(Class clazz, List<String> objNameList) {
    List businessObjects = new ArrayList();
    for (String objName : objNameList) {
      ICustomFieldBusinessObject businessObject = findObj(clazz, objName);
      businessObjects.add(businessObject);
    }
    return businessObjects;
  }
  /**
   * Chooses the lookup service by the class's simple name: Group and CoApp have their own finders,
   * and any other class, User included, is looked up as a user. A lookup that throws IdMException
   * is logged and yields null, which process reports as a missing object.
   */
  private ICustomFieldBusinessObject findObj(Class clazz, String objName) {
    String clazzName = clazz.getSimpleName();
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("class [").append(clazz).append("]'s simple name is [").append(clazzName).append("] !").toString());
    }
    ICustomFieldBusinessObject businessObject = null;
    try {
      if ("Group".equals(clazzName)) {
        businessObject = this.idsCtx.getServiceContext().getGroupService().findGroup(objName, "");
      }
      else if ("CoApp".equals(clazzName)) {
        businessObject = this.idsCtx.getServiceContext().getCoAppService().findCoAppByName(objName);
      }
      else {
        businessObject = this.idsCtx.getServiceContext().getUserService().findByName(objName, "");
      }
    }
    catch (IdMException e)
    {
      LOG.error(new StringBuilder().append("find businessObject by class [").append(clazzName).append("] and objName [").append(objName).append("] failed !ss ").toString(), e);
    }
    return businessObject;
  }

  /**
   * Resolves each property name to its custom field metadata for the class. A failing lookup is
   * logged and stored as null, so the list stays the same length as the names.
   */
  private List<CustomField> findFields(Class<? extends ICustomFieldBusinessObject> clazz, List<String> propertyNameList)
  {
    List fields = new ArrayList();
    for (String fieldName : propertyNameList) {
      CustomField customField = null;
      try {
        customField = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(clazz, fieldName);
      }
      catch (IdMException e) {
        LOG.error(new StringBuilder().append("find customField by clazz [").append(clazz).append("] and fieldName [").append(fieldName).append("] is failed !").toString(), e);
      }

      fields.add(customField);
    }
    return fields;
  }

  @Override
  public String getServiceName() throws IdMException {
    return "queryIntegrity";
  }
}
