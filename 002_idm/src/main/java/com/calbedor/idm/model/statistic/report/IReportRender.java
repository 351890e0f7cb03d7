package com.calbedor.idm.model.statistic.report;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 此接口为报表生成届接口
 */
public interface IReportRender {

	/** 生成报表 
	 * @param connection jdbc链接
	 * @param reportPath jasper文件存放路径
	 * @param parameters 报表参数
	 * @throws IdMException
	 */
	public void build(Connection connection,String reportPath,Map<String,Object> parameters) throws IdMException;
	
	/** 显示报表
	 * @param requestContext
	 * @param response
	 * @param showType 报表格式
	 * @throws IdMException
	 */
	public void show(RequestContext requestContext,HttpServletResponse response,String showType) throws IdMException;
}
