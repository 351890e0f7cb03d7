/*
 * Returns the stored user template of a named holder. The holder is found the same way as in the
 * edit processor: holderType defaults to COAPP, only COAPP is looked up, and an unknown holder
 * gives error -14. Unlike the edit path, a holder with no stored template is also an error, -14,
 * not a new template. On success the response has code 0 and the template under the property key
 * userTemplate.
 */
package com.calbedor.idm.api.v5.user.userTemplate;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.IUserTemplateHolder;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FindUserTemplateProcessor implements IAPIProcessor {
	private  static final String NAME = "findUserTemplate";
	private IDSContext idsCtx ;
	private static final Logger logger = Logger.getLogger(FindUserTemplateProcessor.class);
	public FindUserTemplateProcessor(IDSContext idsCtx){
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String holderType = apiRequest.getParameter("holderType", "COAPP");
		String holderName = apiRequest.getParameter("holderName", "");
		if(StringHelper.isEmpty(holderType)){
			logger.error("holderType ["+holderType+"] is empty , so return !");
			throw new IdMException(-6, "参数holderType不合法！");
		}
		IUserTemplateHolder holder = null;
		// Any holderType other than COAPP leaves holder null, so it fails at the check below.
		if("COAPP".equals(holderType)){
			holder = idsCtx.getCoAppManager().findCoAppByName(holderName);
		}
		if(holder==null){
			logger.error("find holder by holderType , holderName ( "+holderType+","+holderName +") is null !");
			throw new IdMException(-14, "模板提供者不存在！");
		}
		UserTemplate userTemplate = idsCtx.getServiceContext().getUserTemplateService().get(holder);
		if(userTemplate ==null){
			logger.error("find UserTemplate is null !");
			throw new IdMException(-14, "模板不存在！");
		}
		//返回成功代码和模板
		apiResponse.setCode(0);
		// A new property map is set, so the template is the only property in the response.
		Map<String,Object> properties = new HashMap<String,Object>();
		properties.put("userTemplate", userTemplate);
		apiResponse.setProperties(properties);
	}
	
	
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
