/*
 * LightLoad cluster message naming the class of an extension module to stop. That one string is
 * the whole payload and can be changed by the setter after construction.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.util.StringHelper;

import java.io.Serializable;

/**
 * 扩展模块停止消息. 
 */
public class ModuleStopMessage implements ClusterMessage, LightLoad,Serializable{
	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	/** 模块类名.即停止该模块的类名。该模块为idm的扩展模块 */
	private String moduleClassName;

	public ModuleStopMessage(String moduleClassName){
		this.moduleClassName = moduleClassName;
	}
	/**
	 * Object.toString text, then ";moduleClassName=" plus the name (or "null" if unset), then a
	 * closing period.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(200);
		sb.append(super.toString());
		sb.append(";moduleClassName=").append(this.moduleClassName);
		sb.append(".");
		return sb.toString();
	}
	/**
	 * Measures the name in characters, unlike the byte counts used by session messages; "x.Stop"
	 * gives 6, and a name that StringHelper.isEmpty accepts gives 0.
	 */
	public int sizeof() {
		if(StringHelper.isEmpty(moduleClassName)){return 0;}
		return this.moduleClassName.length();
	}
	public String getModuleClassName() {
		return moduleClassName;
	}
	public void setModuleClassName(String moduleClassName) {
		this.moduleClassName = moduleClassName;
	}
}
