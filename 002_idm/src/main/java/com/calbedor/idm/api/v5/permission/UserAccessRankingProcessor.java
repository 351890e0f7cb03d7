/*
 * Serves a user ranking by asking the user service for users through a filter sorted descending on
 * dayLoginTimes. The list goes back under one response property. The method reads nothing from the
 * request and uses only the context given at construction.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title:UserAccessRankingProcessor </p>
 * <p>Description: 根据数据库存储查询用户排行榜</p>
 */
public class UserAccessRankingProcessor implements IAPIProcessor {
	/**
	 * IDSContext 上下文
	 * */
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(UserAccessRankingProcessor.class);
	private static final String NAME ="userAccessRanking";
	public UserAccessRankingProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx=idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		if(LOG.isDebugEnabled()){
			LOG.debug("query all applications!");
		}
		// The filter is built from the arguments 0 and 10 and then ordered descending on
		// dayLoginTimes, so the list comes back highest first.
		SearchFilter sf = SearchFilter.newSearchFilter(0, 10);
		sf.addDescOrder("dayLoginTimes");
		List users = idsCtx.getServiceContext().getUserService().findByFilter(sf);
		// A null or empty result is not returned as an empty ranking; it ends the request with
		// code -9999.
		if (users == null || users.size() == 0) {
			LOG.info("the database has not user!");
			throw new IdMException(-9999,"");
		} else {
			Map<String,Object> properties = new HashMap<String,Object>();
			properties.put("userAccessRank",users);
			apiResponse.setProperties(properties);
		}
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
