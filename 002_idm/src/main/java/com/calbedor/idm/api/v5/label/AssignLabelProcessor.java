/*
 * Assigns one or more labels to one or more stored objects of a chosen business-object type, each
 * found by a single attribute. Attribute values and label names arrive as comma-separated lists.
 * Every value is resolved through findObject and then given every label by assignSingleObject. An
 * IdMException from a lookup or an assignment is turned into a localized message and collected
 * instead of stopping the loop. The result is code 0 when nothing was collected and -4 otherwise.
 */
package com.calbedor.idm.api.v5.label;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * <b>功能：</b>v5 api接口为对象分配标签接口 type=assignLabel
 */

public class AssignLabelProcessor implements IAPIProcessor {
	
	private static final Logger logger = Logger.getLogger(AssignLabelProcessor.class);
	private static final String NAME = "assignLabel";
	/** 业务上下文 **/
	private IDSContext idsCtx;

	public AssignLabelProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		
		// 获取需要分配标签的类型 默认为User
		String objectType = apiRequest.getParameter("objectType", "User");
		
		// An explicitly empty type is rejected with code -6 before any lookup.
		if(StringHelper.isEmpty(objectType)) {
			logger.error("assign label failed , because objectType is emtpy !");
			throw new IdMException(-6, "对象类型不允许为空!");
		}
		
		// 获取查找的对象属性名称 默认 userName
		String attributeName = apiRequest.getParameter("attributeName", "userName");
		String attributeValuesStr = apiRequest.getParameter("attributeValues", "");
		// The null and zero-length checks below cover a missing or blank list, and either one ends
		// the request with -6.
		String[] attributeValues = StringHelper.split(attributeValuesStr, ",");
		
		if(attributeValues == null || attributeValues.length == 0) {
			logger.error("assign label failed , because attributeValues is emtpy !");
			throw new IdMException(-6, "属性值不允许为空!");
		}
		
		// 获取标签名称 多个以,分割
		String labelNameStr = apiRequest.getParameter("labelNames", "");
		
		String[] labelNames = StringHelper.split(labelNameStr, ",");
		if(labelNames == null || labelNames.length == 0) {
			logger.error("assign label failed , because labelNames is emtpy !");
			throw new IdMException(-6, "标签名不允许为空!");
		}
		
		// The co-app is resolved once and shared by every assignment in the loops below.
		CoApp coApp = this.idsCtx.getServiceContext().getCoAppService().findCoAppByName(apiRequest.getCoAppName());
		
		RequestContext requestContext = apiRequest.getAPIRequestContext();
		// 增加信息 方便查找提示原因
		StringBuffer message = new StringBuffer();
		// Each value is handled on its own, so a failed lookup for one value still lets the later
		// values be processed.
		for(String attributeValue : attributeValues) {
			try {
				ICustomFieldBusinessObject businessObject = findObject(objectType, attributeName, attributeValue);
				
				assignSingleObject(labelNames, coApp, requestContext, businessObject, message);
			}catch(IdMException e) {
				logger.error("assgin attributeValue [" + attributeValue + "] failed !",e);
				// Failures are joined in one buffer shared with assignSingleObject. If value "a"
				// is not found and value "b" then fails on two labels, the buffer reads
				// "msgA,msgL1,msgL2". A ";" appears only when a failed lookup follows earlier
				// messages.
				if(StringHelper.isNotEmpty(message.toString())) {
					message.append(";");
				}
				message.append(this.idsCtx.getMessage(e.getMessageKey(), e.getExceptionArgs()));
			}
		}
		
		// Any collected message switches the result to -4, even when every assignment failed.
		// Exceptions other than IdMException are not caught and leave the method.
		int code = 0;
		String desc = "为类型为[" + objectType + "]对象[" + attributeValuesStr + "]分配标签[" + labelNameStr + "]成功！";
		if(StringHelper.isNotEmpty(message.toString())) {
			code = -4;
			desc = "部分分配失败，失败原因:" + message.toString();
		}
		
		apiResponse.setCode(code);
		apiResponse.setDescription(desc);
	}
	
	/**
	 * 为参数businessObject 分配所有的标签 
	 * @param labelNames 标签名称数组
	 * @param coApp
	 * @param requestContext
	 * @param businessObject
	 * @param message 返回的异常信息
	 * @throws IdMException 
	 */
	private void assignSingleObject(String[] labelNames, CoApp coApp,RequestContext requestContext, ICustomFieldBusinessObject businessObject,StringBuffer message) throws IdMException {
		// Labels are tried one by one, so one failed label does not stop the rest for the same
		// object.
		for(String labelName : labelNames) {
			try {
				this.idsCtx.getServiceContext().getLabelService().assignLabel(labelName, businessObject, null, coApp, requestContext);
			}catch(IdMException e) {
				logger.error("to assign label [" + labelName + "] for businessObject failed !",e);
				if(StringHelper.isNotEmpty(message.toString())) {
					message.append(",");
				}
				message.append(this.idsCtx.getMessage(e.getMessageKey(), e.getExceptionArgs()));
			}
		}
	}
	/**
	 * 查找对象
	 * @param objectType
	 * @param attributeName
	 * @param attributeValue
	 * @return ICustomFieldBusinessObject
	 * @throws IdMException 
	 */
	private ICustomFieldBusinessObject findObject(String objectType,String attributeName,String attributeValue) throws IdMException {
		// The type name is appended to a fixed package prefix, e.g. "User" becomes
		// com.calbedor.idm.data.bo.User. An unresolvable name yields error 7001.
		Class clazz = ClassUtil.getClassByName("com.calbedor.idm.data.bo." + objectType);
		if(clazz == null) {
			logger.error("can not get class by objectType[" + objectType + "], attributeName[" + attributeName + "]  attributeValue[" + attributeValue + "]");
			throw new IdMException(7001,"根据对象[" + objectType + "]无法获取类实例");
		}
		// The stored object is matched on the given attribute and value and cast to
		// ICustomFieldBusinessObject. No match yields error -14.
		ICustomFieldBusinessObject businessObject = (ICustomFieldBusinessObject) this.idsCtx.getDbAccessor()
				.findObj(clazz, attributeName, attributeValue);
		if(businessObject == null) {
			logger.error("find businessObject is null by class [" + clazz.getName() + "] , attributeName[" + attributeName + "]  attributeValue[" + attributeValue + "]");
			throw new IdMException(-14, "[" + attributeValue + "]不存在！");
		}
		
		return businessObject;
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
