/*
 * Base for case modes that keeps the injected IDSContext for subclasses and gives a default
 * description naming the concrete class.
 */
package com.calbedor.idm.casemode;

import com.calbedor.idm.model.IDSContext;

/**
 * 抽象的casemode类；把公共的实现方法写这里
 */
public abstract class AbstractCaseMode implements ICaseMode {
	/**
	 * 注入进来的idsContext对象
	 */
	protected IDSContext idsCtx;

	public void setIDSContext(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public String getDesc() {
		return "非标准模式: " + getClass();
	}
}
