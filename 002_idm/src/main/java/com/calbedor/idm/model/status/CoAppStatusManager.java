/*
 * Gives application status analysis two sources: the IDS server's connection status for a
 * collaborating app, and an XML-based adviser that is started once, when the manager is built.
 */
package com.calbedor.idm.model.status;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.status.impl.XMLAdviser;

/**
 * 应用状态分析所需的连接状态与建议来源
 */
public class CoAppStatusManager {

	private final IDSContext idsCtx;

	private final IAdviser adviser = new XMLAdviser();

	public CoAppStatusManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		adviser.start();
	}

	/** 应用与IDS的连接状态: "是", "否" 或 "短连接" */
	public String getConnectedStatus(CoApp coApp) {
		return idsCtx.getServer().getConnectedStatus(coApp);
	}

	/** 依据响应码给出建议的顾问 */
	public IAdviser getAdviceSage() {
		return adviser;
	}
}
