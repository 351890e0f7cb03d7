package com.calbedor.idm.data.bo.module.analysis;

/**
 * An advice given for a response code of a status analysis.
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
