/*
 * Checks whether an attribute value is already taken for a business object named by the caller. It
 * resolves objectName to a class in the data.bo package and counts rows whose attributeName equals
 * attributeValue. Only when that count is zero does it also count Confirm rows with the same
 * attribute name and value and type 2 or 3. The combined count becomes result 1 (unique) or 0
 * (taken). For "v2.0" requests the raw count is returned instead, with no description.
 */
package com.calbedor.idm.api.v5.customField;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Confirm;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.ClassUtil;

import org.apache.log4j.Logger;

/**
 *
 * 检查对象属性唯一性
 *<br>对象名称、属性名称、属性值作为参数
 * 返回是否唯一
 */
public class CheckAttributeUniqueProcessor implements IAPIProcessor {
	private IDSContext idsCtx;

	public CheckAttributeUniqueProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	private static final Logger LOG = Logger
			.getLogger(CheckAttributeUniqueProcessor.class);

	private static final String NAME = "checkAttributeUnique";

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		
		String objectName = apiRequest.getParameter("objectName", null);
		String attributeName = apiRequest.getParameter("attributeName", null);
		String attributeValue = apiRequest.getParameter("attributeValue", null);
		
		LOG.debug(new StringBuilder("get api request parameters to checkAttributeUnique by objectName [")
			.append(objectName).append("] with attributeName[").append(attributeName).append("]  attributeValue[")
			.append(attributeValue).append("]").toString());	

		int code = 0;
		
		// The class is found by appending objectName to a fixed package prefix, so objectName must
		// be a bare class name; when ClassUtil returns null the request fails with 7001.
		Class clazz = ClassUtil.getClassByName("com.calbedor.idm.data.bo." + objectName);

		//根据对象名称获取不到类实例，直接返回对象不存在
		if (clazz == null) {
			LOG.error(new StringBuilder("can not get class by objectName[").append(objectName)
					.append("], attributeName[").append(attributeName)
					.append("]  attributeValue[").append(attributeValue).append("]").toString());
			throw new IdMException(7001, "根据对象["+objectName+"]无法获取类实例");
		}
		
		int total = 0;
		// Any IdMException from the count is rethrown as the general failure code -4, keeping only
		// its message.
		try {
			total = totalAttributeValue(attributeName, attributeValue, clazz);
		} catch (IdMException e) {
			//执行该方法失败，抛出一个一般失败的code码
			throw new IdMException(-4, e.getMessage());
		}
		//对象表中无相应信息，再查询Confirm表
		if(total == 0){
			// The Confirm table is consulted only as a fallback, and only its rows of type 2 or 3
			// are counted.
			SearchFilter sf = new SearchFilter();
			sf.addEqCondition("attrName", attributeName);
			sf.addEqCondition("attrValue", attributeValue);
			Integer[] types = new Integer[]{2, 3};
			sf.addCondition("in", "type", types);
			total = idsCtx.getDbAccessor().getCount(Confirm.class, sf);
		}
		// Example: a total of 3 gives result 0 (not unique), and a total of 0 gives result 1.
		int result = total > 0 ? 0 : 1;
		String resultDesc = new StringBuilder("对象[").append(objectName)
											  .append("]属性[").append(attributeName)
											  .append("]值[").append(attributeValue)
											  .append("]唯一").toString();
		//1代表对象属性唯一	0代表对象属性不唯一
		if (result == 0) {
			resultDesc = new StringBuilder("对象[").append(objectName)
												.append("]属性[").append(attributeName)
												.append("]值[").append(attributeValue)
												.append("]不唯一").toString();
		}
		
		//针对v2版本的API 返回结果为对象总数
		if (isVersionv2(apiRequest.getVersion())) {
			// For v2.0 callers a total of 3 is returned as "3" rather than "0", so they must treat
			// any nonzero result as taken.
			result = total;
		}
		
		LOG.debug(new StringBuilder("get result[")
			.append(result).append("], total[").append(total)
			.append("] by attributeName[").append(attributeName)
			.append("], attributeValue[").append(attributeValue)
			.append("], clazz[").append(clazz).append("]").toString());
		
		// Code stays 0 on every path that reaches here; errors leave only by exception.
		apiResponse.setCode(code);
		apiResponse.setResult(String.valueOf(result));
		if (!isVersionv2(apiRequest.getVersion())) {
			apiResponse.setDescription(resultDesc);
		}
	}
	
	/**
	 * attributeName is used directly as the filter field, so it must name a property that clazz's
	 * table can be filtered on.
	 */
	private int totalAttributeValue(String attributeName, String attributeValue, Class clazz) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition(attributeName, attributeValue);
		return idsCtx.getDbAccessor().getCount(clazz, sf);
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
	
	/**
	 * The match is exact, so "v2" or "V2.0" gets the newer behaviour.
	 */
	private boolean isVersionv2(String version) {
		return "v2.0".equals(version);
	}
}
