/*
 * Handles the filterWordCheck API call, which checks the checkValue request parameter against the
 * filter-word store held by the context. process hands the search to checkFilterWords. It answers
 * code 1100 when no filter word is found, and otherwise throws an IdMException with code 1101 that
 * names the matched word.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.FilterWord;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.filterword.IFilterWordsManager;

import org.apache.log4j.Logger;

public class FilterWordProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	protected IFilterWordsManager filterWordsManager;
	private static final Logger LOG = Logger.getLogger(FilterWordProcessor.class);
	private static final String NAME = "filterWordCheck";

	public FilterWordProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;		
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		// A missing parameter gives null, which is passed to the search unchanged.
		String inputString = apiRequest.getParameter("checkValue", null);
		FilterWord filterWord = null;
		try {
			filterWord = this.checkFilterWords(inputString);
		} catch (Exception e) {
			LOG.error("check "+inputString+" whether has filterword error, "+e);
			// Any failure of the lookup, checked or unchecked, becomes code -4 and carries the
			// original message.
			throw new IdMException(-4, e.getMessage());
		}
		// A null result means no filter word was found in the input; success here is 1100, not the
		// 1 used by the other processors.
		if (filterWord == null) {
			apiResponse.setCode(1100);
			apiResponse.setDescription("用户信息合法");
		} 
		else {
			throw new IdMException(1101, "用户信息不合法，过滤词:" + filterWord.getWord());
		}
	}
	
	/**
	* 在过滤词库中模糊查找输入字符串所包含的过滤词
	* @param inputString
	* @return 找到的过滤词
	*/
	private FilterWord checkFilterWords(String inputString)throws Exception {
			//模糊查询过滤词库
			FilterWord filterWord = this.idsCtx.getFilterWordsMgr().findFilterWordInStr(inputString);			
		return filterWord;
	}
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
