/*
 * Contract for WeChat callback actions. Each action receives the context through setIDSContext.
 * parse turns the HTTP request into an APIRequest, and doService consumes that request and returns
 * the reply.
 */
package com.calbedor.idm.api.v5.weixin;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import javax.servlet.http.HttpServletRequest;

/**
 * 微信公众号回调的处理动作, 由WeixinAPIHandler按请求参数type选择
 */
public interface IWeixinAction {

	public String getName();

	public void setIDSContext(IDSContext idsCtx);

	public void start();

	/** 把微信转来的请求解析为APIRequest */
	public APIRequest parse(HttpServletRequest request) throws IdMException;

	/** 处理请求, 响应体即回复给微信的内容 */
	public APIResponse doService(APIRequest apiRequest) throws IdMException;
}
