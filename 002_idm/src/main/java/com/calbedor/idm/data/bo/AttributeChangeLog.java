/*
 * Records one change to one attribute of some object: which object (type and key), the attribute,
 * its value before and after, who made the change, from which address, when, and the outcome
 * fields. Each value can be set as a string or as an object; setting a non-null object also stores
 * its toString as the string form, and the getters fall back from the string to the object to "".
 * getReadableValue turns a stored value into display text using a CustomField, and clone starts
 * from super.clone and then re-applies the setters.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

/**
 * 属性变化的日志
 */
public class AttributeChangeLog implements Cloneable {
	
	/**
	 * 主键
	 */
	private int  id;	
	
	/**
	 * 发生变化的对象类型，键值来自IdmConstants.UserLogObjectType对象类型
	 */
	private String changedObjectType;
	
	/**
	 * 发生变化的对象key，如是人员变化，为人员ssoId,如果是留言，则是留言Id，依此类推
	 */
	private String changedObjectKey;
		
	/**
	 * 属性名称(display的字段中的别名)
	 */
	private String attrName;
	
	/**
	 * 属性的更新前的旧值
	 */
	private String beforeUpdateValue;
	
	/**
	 * 属性的更新后的新值
	 */
	private String afterUpdateValue;
	
	/**
	 * Raw value before the update; its setter also refreshes beforeUpdateValue when it is given a
	 * non-null object.
	 */
	private Object beforeUpdateValueObject;
	
	private Object afterUpdateValueObject;
	
	/**
	 *操作者的ssoId，如果通过代理更新，则存储的是代理人员的ssoId
	 */
	private String operator;
	
	/**
	 * 操作者的ssoType,被代理的值为action(值见UserConst.OPERATOR_TYPE_ACTION,ADMIN)
	 */
	private String operatorType;
	
	/**
	 * 更新的时间
	 */
	private long updatedTime;
	
	/**
	 * 操作者的sso Id
	 * 如果operatorType是ADMIN，ssoId为操作的人员
	 */
	private String ssoId;
	
	/**
	 * 操作者的IP地址
	 */
	private String clientIp;

	/**
	 * 开发者消息的执行结果的记录标识
	 */
	private String recordId;

	/**
	 * 修改记录的状态标识
	 */
	private String status;
	
	
	private String coAppName;
	
	/**
	 * 具体导致此操作的详细请求串，从接口调用此标识为具体Url,从界面调用为具体的"webCall"或"webImport"
	 */
	private String caller;
	
	
	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	/**
	 * Never returns null: a non-empty string wins, otherwise the object's toString, otherwise "".
	 * Because a null object passed to the setter leaves the old string in place, that string can
	 * still be returned here.
	 */
	public String getBeforeUpdateValue() {
		if(!StringHelper.isEmpty(beforeUpdateValue))
			return this.beforeUpdateValue;
		if(beforeUpdateValueObject!=null){
			return beforeUpdateValueObject.toString();
		}
		return "";
	}

	/**
	 * Converts in a fixed order: a date stored as a long becomes text first, then a Select value
	 * is swapped for its label, then a sensitive field is masked. An empty value or a null field
	 * returns the input unchanged.
	 */
	public String getReadableValue(CustomField customField,String originalValue) {
		if(StringHelper.isEmpty(originalValue))
			return originalValue;
		if(customField==null)
			return originalValue;
		String changedValue=originalValue;
		
        if (customField.isDateAsLongType()) {
        	// Long.valueOf throws NumberFormatException when a date-as-long field holds text that
        	// is not a whole number.
        	changedValue=DateUtil.timeMillisToString(Long.valueOf(originalValue));
        }
        
        if ("Select".equals(customField.getFormElementType())) {
	        String resultPairs=changedValue;
			// When default values are present they are searched together with the option values,
			// defaults first, so a default with the same stored value wins. Without defaults only the
			// option values are searched; with neither, the value itself is split, which normally
			// finds no pair and leaves it as is.
			if(!StringHelper.isEmpty(customField.getFormElementDefaultValues())) {
				resultPairs=customField.getFormElementDefaultValues()+","+customField.getFormElementOptionValues();
			} else if(!StringHelper.isEmpty(customField.getFormElementOptionValues())) {
				resultPairs=customField.getFormElementOptionValues();
			}
			
			String[] resultPairsArray=StringHelper.split(resultPairs, ",");
			// Returns right away with the pair string when splitting yields nothing; with no
			// defaults or options that string is the value itself.
			if(resultPairsArray==null||resultPairsArray.length==0){
	        	return resultPairs!=null?resultPairs.toString():"";
	        }
			// 选项格式为 "显示值:存储值"，把存储值换成显示值
			for(String resultPair:resultPairsArray) {
				// Each option is read as "label:stored", for example "Male:1" splits to
				// ["Male","1"], so a value "1" becomes "Male". Pairs that do not split into
				// exactly two parts are skipped, and the first match ends the loop.
				String[] keyValue=StringHelper.split(resultPair, ":");
				if(keyValue==null||keyValue.length==0)
					continue;
				if(keyValue.length!=2)
					continue;
				if(keyValue.length==2) {
					if(keyValue[1].equals(changedValue)) {
						changedValue=keyValue[0];
						break;
					}	
				}
				
			}
			
	    } 
        
        // Runs after the label lookup, so a sensitive field shows "*******" whatever label was
        // found.
        if (customField.isSensitive()) 
	       changedValue="*******"; 
        
        return changedValue;
	}
	
	public String getAfterUpdateValue() {
		if(!StringHelper.isEmpty(afterUpdateValue))
			return this.afterUpdateValue;
		
		if(afterUpdateValueObject!=null){
			return afterUpdateValueObject.toString();
		}
		return "";
	}


	public long getUpdatedTime() {
		return this.updatedTime;
	}
	
	public void setUpdatedTime(long updatedDate) {
		this.updatedTime = updatedDate;
	}
	
	public String getSsoId() {
		return ssoId;
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String localAddr) {
		this.clientIp = localAddr;
	}
	
	public String getOperator() {
		return this.operator;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public String getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
	}

	public String getChangedObjectType() {
		return changedObjectType;
	}

	public void setChangedObjectType(String changedObjectType) {
		this.changedObjectType = changedObjectType;
	}

	public String getChangedObjectKey() {
		return changedObjectKey;
	}

	public void setChangedObjectKey(String changedObjectKey) {
		this.changedObjectKey = changedObjectKey;
	}
	
	public Object getBeforeUpdateValueObject() {
		return beforeUpdateValueObject;
	}

	/**
	 * A non-null object overwrites the string form; passing null clears only the object field.
	 */
	public void setBeforeUpdateValueObject(Object beforeUpdateValueObject) {
		this.beforeUpdateValueObject = beforeUpdateValueObject;
		if(this.beforeUpdateValueObject!=null){
			this.beforeUpdateValue=beforeUpdateValueObject.toString();
		}
	}

	public Object getAfterUpdateValueObject() {
		return afterUpdateValueObject;
	}

	public void setAfterUpdateValueObject(Object afterUpdateValueObject) {
		this.afterUpdateValueObject = afterUpdateValueObject;
		if(this.afterUpdateValueObject!=null){
			this.afterUpdateValue=this.afterUpdateValueObject.toString();
		}
	}
	
	@Override
	public String toString() {
		// The id follows '[' with no separator, fields are split by "\n\r", and only the string
		// forms of the values are printed, not the objects, time, caller or status.
		StringBuffer sb = new StringBuffer(64);
		String br = "\n\r";
		sb.append('[').append(getId());
		sb.append("changedObjectType=").append(this.changedObjectType).append(br);
		sb.append("changedObjectKey=").append(this.changedObjectKey).append(br);
		sb.append("attrName=").append(this.attrName).append(br);
		sb.append("beforeUpdateValue=").append(this.beforeUpdateValue).append(br);
		sb.append("afterUpdateValue=").append(this.afterUpdateValue).append(br);
		sb.append("operator=").append(this.operator).append(br);
		sb.append("operatorType=").append(this.operatorType).append(br);
		sb.append("ssoId=").append(this.ssoId).append(br);
		sb.append("clientIp=").append(this.clientIp).append(br);
		sb.append(']');
		return sb.toString();
	}

	public String getCoAppName() {
		return this.coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	
	
	/**
	 * super.clone already copies every field shallowly; the setter calls reassign the same
	 * references, and the two value-object setters re-derive the string forms from non-null
	 * objects. The value objects themselves are shared with the copy, not duplicated.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		AttributeChangeLog clonedObject=(AttributeChangeLog) super.clone();
		clonedObject.setAfterUpdateValueObject(this.getAfterUpdateValueObject());
		clonedObject.setBeforeUpdateValueObject(this.getBeforeUpdateValueObject());
		clonedObject.setAttrName(this.getAttrName());
		clonedObject.setId(this.getId());
		clonedObject.setClientIp(this.getClientIp());
		clonedObject.setOperator(this.getOperator());
		clonedObject.setOperatorType(this.getOperatorType());
		clonedObject.setSsoId(this.getSsoId());
		clonedObject.setUpdatedTime(this.getUpdatedTime());
		clonedObject.setChangedObjectType(this.getChangedObjectType());
		clonedObject.setChangedObjectKey(this.getChangedObjectKey());
		return clonedObject;
	}
	
	

}
