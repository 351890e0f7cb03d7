/*
 * Checks the form of an application's root URL, as one handler in the chain from
 * CommonCoAppURLUnitHandler. The URL must be a valid HTTP URL, or code 41003 is recorded, and must
 * not end with "/", or code 41004 is recorded. Each failure returns unitResult at once with
 * advices from coAppStatusManager. A passing URL goes to the next handler if canPassToNextHandler
 * permits.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.util.UrlUtil;

import org.apache.log4j.Logger;

/**
 * 应用系统根URL格式畸形的处理器
 * 
 */
public class MalformedCoAppRootURLUnitHandler extends CommonCoAppURLUnitHandler
{
	
	private static final Logger logger = Logger.getLogger(MalformedCoAppRootURLUnitHandler.class);
	private CoAppStatusManager coAppStatusManager;
	
	public MalformedCoAppRootURLUnitHandler(String unitName, CoAppStatusManager coAppStatusManager){
		this.coAppStatusManager = coAppStatusManager;
		unitResult = new AnalysisUnit();
		unitResult.setUnitName(unitName);
	}

	@Override
	public AnalysisUnit hanlderAnalysis(Object content) throws IdMException
	{
		
		logger.debug("In MalformedCoAppRootURLUnitHandler.hanlderAnalysis");
		
		//若非自己的处理范围，则交给下一个处理器
		if(!shouldHandle(content))
		{
			logger.debug("should not handle by me, so pass to next handler is existed");
			
			return passToNextHandler(content);
		}
				
		//校验应用系统的根URL是否规范
		coAppUrl = (String)content;

		//将被处理的当前应用系统的URL作为本处理单元的描述
		unitResult.setUnitDesc(coAppUrl);
		
		// Validity is tested before the slash rule, so a malformed URL always gets 41003 and never
		// 41004.
		if(!UrlUtil.isValidHttpUrl(coAppUrl))
		{
			unitResult.setResponseCode(41003);
			unitResult.setResultDesc("不是有效的URL");
			unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(unitResult.getResponseCode()));
			return unitResult;
		}
		if(coAppUrl.endsWith("/"))
		{
			unitResult.setResponseCode(41004);
			unitResult.setResultDesc("应用根地址URL不应以“/”结尾");
			unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(unitResult.getResponseCode()));
			return unitResult;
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
			
			// The unchanged URL is forwarded, so the next handler checks the same input.
			return getNextHandler().hanlderAnalysis(content);
		}
		else
		{
			return unitResult;
		}
	}

}
