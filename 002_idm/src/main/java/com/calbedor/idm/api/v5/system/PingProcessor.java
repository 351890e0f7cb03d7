/*
 * Answers a connectivity ping with code 1 and a two-element dataKeys array, reading no request
 * data and changing no context state.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

/** 用于协作应用与认证服务器的联通性测试
 */
public class PingProcessor implements IAPIProcessor{
	
	private IDSContext idsCtx;
	private static final Logger LOG=Logger.getLogger(PingProcessor.class);
	private static final String NAME="ping";
	public PingProcessor(IDSContext idsCtx){
		this.idsCtx=idsCtx;
	}
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		//返回结果
		int code=1;
		//dataKeys
    	String[] body=new String[2];
    	// The first slot is left null, and the second carries the charset utf-8.
    	body[0]=null;
    	body[1]="utf-8";//字符集
    	LOG.info("response code,info("+code+","+body.toString()+")");
    	apiResponse.setCode(code);
    	apiResponse.setDataKeys(body);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	
}
