/*
 * Handles the HTTP initialisation request of a collaborating application. It accepts only command
 * 99, finds the named app and a usable node for the caller's IP, marks that node as using http and
 * updates only its runtime connection information. Every failure surfaces as an IdMException with
 * code -1, and success sets code 1 with an empty description.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppNode;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

/** http使用httpInit初始化配置apps节点信息
 * 
 */
public class HttpInitProcessor implements IAPIProcessor{
	
	private IDSContext idsCtx;
	private static final Logger LOG=Logger.getLogger(HttpInitProcessor.class);
	private static final String NAME="httpInit";
	public HttpInitProcessor(IDSContext idsCtx){
		this.idsCtx=idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)throws IdMException {
		if (idsCtx == null) {
			LOG.error("idsCtx==null! so return null!");
			throw new IdMException(-1, "");
		}
		// A missing command defaults to 0, which is rejected. The value is truncated to a byte
		// before the comparison.
		byte command = (byte) apiRequest.getParameterAsInt("command", 0);
		// 99: 初始化请求命令
		if (command != 99) {
			LOG.error(" this command [" + command + " is not a Init RequestPacket command !");
			throw new IdMException(-1, "");
		}
		
		String clientIP = apiRequest.getClientIP();
		// A missing port becomes -1. The value is used both in the socket string for logging and
		// as the app port stored on the request.
		int port = apiRequest.getParameterAsInt("port", -1);
		String socketInfo =clientIP+":"+port;
		
		String coAppName= apiRequest.getCoAppName();
		try {
			CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
			LOG.info("received a Init RequestPacket to find coApp=" + coApp + ";");
			if (coApp == null) {
				// 不存在该协作应用
				idsCtx.getLogManager().log("不存在该协作应用", "SYSTEM", (byte) 3, socketInfo, "N/A", 0, coAppName, "N/A", null);
				throw new IdMException(-1, "");
			}
			
			// 按客户端IP获取该协作应用下可用的节点
			CoAppNode node = idsCtx.getCoAppManager().getValidateCoAppNode(coApp, clientIP);
			if (node == null) {
				LOG.error("can not auto connect and create node by coApp["+coApp+"], clientIP["+clientIP+"]!");
				throw new IdMException(-1, "");
			}
			apiRequest.setClientIP(clientIP);
			apiRequest.setCoAppPort(port);
			// The transfer mode is set before updateRuntimeInfoOnly, so the update receives a node
			// already marked http.
			node.setAgentTransferMode("http");//http
			//仅更新运行时连接信息
			idsCtx.getCoAppManager().updateRuntimeInfoOnly(apiRequest, coApp, node);
			
			LOG.info(coApp + "[initialized!]" + socketInfo);
			// 写操作日志
			//非短连接协作应用记录建立连接日志
			if (!coApp.isShortConnected()) {
				// Short-connected apps get no connection log entry.
				idsCtx.getLogManager().log("协作应用建立连接", "SYSTEM", (byte) 3, socketInfo, "N/A", 0, coAppName, "N/A", "localhost");
			}
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			// Any IdMException from the lookups is logged and rethrown with code -1, keeping only
			// its message.
			throw new IdMException(-1, e.getMessage());
		}
		//返回结果
		apiResponse.setCode(1);// 执行成功
		apiResponse.setDescription("");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	
	
}
