/*
 * Holds one grant row: which operator, for which operation type, may touch which table field.
 * After the five-argument constructor, id is still 0.
 */
package com.calbedor.idm.data.bo;

/**
 * 属性网关的授权: 操作者(如协作应用)在某操作类型(如apiRead)下可操作的业务对象属性.
 */
public class AttrMapping {
	private int id;
	private String operatorType;
	private String operatorName;
	private String operationType;
	private String tableName;
	private String fieldName;

	public AttrMapping() {
	}

	public AttrMapping(String operatorType, String operatorName, String operationType, String tableName,
			String fieldName) {
		this.operatorType = operatorType;
		this.operatorName = operatorName;
		this.operationType = operationType;
		this.tableName = tableName;
		this.fieldName = fieldName;
	}
}
