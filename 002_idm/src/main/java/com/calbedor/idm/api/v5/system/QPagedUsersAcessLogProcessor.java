/*
 * Returns one page of user access logs matching filters parsed from the searchFilters parameter,
 * as the properties logs, startPos and maxResult.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.SearchItems;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class QPagedUsersAcessLogProcessor implements IAPIProcessor{
	private IDSContext idsCtx;
	private static final Logger LOG=Logger.getLogger(QPagedUsersAcessLogProcessor.class);
	private static final String NAME="qPagedUsersAccessLogByFilter";

	public QPagedUsersAcessLogProcessor(IDSContext idsCtx){
		this.idsCtx=idsCtx;
	}
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String searchFilters=apiRequest.getParameter("searchFilters",null);
		// startPos is zero-based, and pageSize defaults to 15 and is stored as maxResult.
		int startPos= apiRequest.getParameterAsInt("startPos", 0);//从0开始
		int maxResult=apiRequest.getParameterAsInt("pageSize", 15);
		if (LOG.isDebugEnabled())
			LOG.debug("searchFilter:"+searchFilters+",startPos:"+startPos+",maxResult:"+maxResult);
		// Out-of-range values are corrected rather than rejected: a page size of 0 or less becomes
		// 15, and a negative start becomes 0. For example, startPos -5 with pageSize 0 queries
		// from 0 with 15 rows.
		if(maxResult<=0)
		{
			maxResult=15;
		}
		if(startPos<0)
		{
			startPos=0;
		}
		SearchItems sts=SearchItems.buildSearchItems(searchFilters);
		PagedList userAccessLogs=idsCtx.getUIService().pagedUsersAccessDynamil(sts, startPos, maxResult);
		//返回结果
		Map<String,Object> properties=new HashMap<String,Object>();
		properties.put("logs", userAccessLogs);
		// The corrected values, not the raw parameters, are echoed back to the caller.
		properties.put("startPos", startPos);
		properties.put("maxResult", maxResult);
		apiResponse.setProperties(properties);
	}
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
