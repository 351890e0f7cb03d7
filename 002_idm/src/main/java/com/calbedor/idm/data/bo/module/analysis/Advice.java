/*
 * Pairs an integer advice code with its description as a plain settable bean; it holds no logic of
 * its own.
 */
package com.calbedor.idm.data.bo.module.analysis;

/**
 * 状态分析中针对某个响应码给出的建议.
 */
public class Advice {
	private int adviceCode;
	private String adviceDesc;

	public int getAdviceCode() {
		return adviceCode;
	}

	public void setAdviceCode(int adviceCode) {
		this.adviceCode = adviceCode;
	}

	public String getAdviceDesc() {
		return adviceDesc;
	}

	public void setAdviceDesc(String adviceDesc) {
		this.adviceDesc = adviceDesc;
	}
}
