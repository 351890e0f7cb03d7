package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.model.IDSContext;

/**
 * @Description 结果渲染服务
 *
 */
public interface IUserOperationAnalysisResultRender {
	/**
	 * 启动渲染服务
	 * @param idsCtx
	 */
	public void start(IDSContext idsCtx);
	
	/**
	 * 停止渲染服务
	 */
	public void stop();
	
	/**
	 * 根据格式化数据进行渲染输出
	 * @param data
	 * @return
	 */
	public Object render(IFormattedData data);
}
