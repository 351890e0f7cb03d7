package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import javax.servlet.http.HttpServletResponse;

/**
 * @Description 结果显示服务
 *
 */
public interface IUserOperationAnalysisResultViewer {
	/**
	 * 启动结果显示服务
	 * @param idsCtx
	 */
	public void start(IDSContext idsCtx);
	
	/**
	 * 显示格式化后分析结果
	 * @param requestContext HttpServletRequest封装对象
	 * @param response HttpServletResponse对象
	 * @param result 分析结果
	 * @return
	 */
	public String show(RequestContext requestContext, HttpServletResponse response, UserOperationAnalysisResult result);
	
	/**
	 * 获取指定key的value
	 * @param result
	 * @param keys
	 * @return
	 */
	public String getValue(UserOperationAnalysisResult result, String... keys);
	
	/**
	 * 停止结果显示服务
	 */
	public void stop();
}
