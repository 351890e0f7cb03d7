/*
 * Checks that a co-application's root URL is reachable by POSTing "ping" to it through IDSWrapper,
 * as one handler in the chain from CommonCoAppURLUnitHandler. Content outside this handler's scope
 * is passed on unchanged. An unacceptable status records code 41007 with the reply text, any
 * exception text and advices from coAppStatusManager. The same content then goes to the next
 * handler only if canPassToNextHandler permits; otherwise unitResult is returned.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.http.IDSWrapper;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 通过org.apache.commons.httpclient.HttpClient包来发送HTTP请求，校验应用系统的根URL的处理器
 * 
 */
public class HTTPClientCoAppRootURLUnitHanlder extends CommonCoAppURLUnitHandler
{
	
	private static final Logger logger = Logger.getLogger(HTTPClientCoAppRootURLUnitHanlder.class);
	private CoAppStatusManager coAppStatusManager;

	public HTTPClientCoAppRootURLUnitHanlder(String unitName, CoAppStatusManager coAppStatusManager){
		this.coAppStatusManager = coAppStatusManager;
		unitResult = new AnalysisUnit();
		unitResult.setUnitName(unitName);
	}
	
	@Override
	public AnalysisUnit hanlderAnalysis(Object content) throws IdMException
	{
		
		logger.debug("In HTTPClientCoAppRootURLUnitHanlder.hanlderAnalysis");
		
		//若非自己的处理范围，则交给下一个处理器
		if(!shouldHandle(content))
		{
			logger.debug("should not handle by me, so pass to next handler is existed");
			
			return passToNextHandler(content);
		}
		
		// coAppUrl is the inherited field. The cast assumes content is a String.
		coAppUrl = (String)content;
		//将被处理的当前应用系统的URL作为本处理单元的描述
		unitResult.setUnitDesc(coAppUrl);
		
		
		//测试应用系统的根URL
		Response res = IDSWrapper.httpPost(coAppUrl, "ping", true);
		logger.debug(
				new StringBuilder()
				.append("Response of mock HTTP request: ")
				.append(res.getMainInfo())
				.toString());
		// A failure code other than 40000 makes canPassToNextHandler false, so the chain ends here
		// with this result.
		if(!res.statusCodeIsFine()){
			// Every unreachable or bad-status outcome shares this one code, whatever the actual
			// HTTP status was.
			unitResult.setResponseCode(41007);
			StringBuffer resultDesc = new StringBuffer(256);
			resultDesc
					.append(
							new StringBuilder().append("应用根地址无法通过HTTP方式请求到。HTTP响应: ")
									.append(res.getMainInfo()).append("。")
									.toString());
			// The error cause is appended only when the response carries exception text.
			if (!StringHelper.isEmpty(res.getExceptionInfo())) {
				resultDesc.append(
						new StringBuilder().append("错误原因： ").append(
								res.getExceptionInfo()).toString());
			}
			unitResult.setResultDesc(resultDesc.toString());
			// The advices match the code just set, so the code must be assigned first.
			unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(unitResult.getResponseCode()));
		}
		
		logger.debug(
				new StringBuilder()
				.append("unitResult is: ")
				.append(unitResult)
				.toString());
		
		//若可以将请求转交给下一个处理器，则执行
		if(canPassToNextHandler())
		{
			logger.debug("pass to next handler");
			
			// The root URL itself, not the result, is handed to the next handler.
			return getNextHandler().hanlderAnalysis(content);
		}
		else
		{
			return unitResult;
		}
	}
	
}
