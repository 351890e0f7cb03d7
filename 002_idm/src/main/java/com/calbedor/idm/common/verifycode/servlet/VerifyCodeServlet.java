/*
 * Serves a verification-code image on each GET. It reads the configured code type and length, gets
 * the matching generator from the verify-code manager, generates a code and has the generator draw
 * it to the response. It then stores the code string in the caller's SSO session for the later
 * login check. The "mix" type is drawn with content, complexity, torsion and image-size settings,
 * and any other type with a noise level.
 */
package com.calbedor.idm.common.verifycode.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.common.verifycode.IVerifyCodeGenerator;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 验证码显示servlet
 */
public class VerifyCodeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = Logger.getLogger(VerifyCodeServlet.class);
	
	private IVerifyCodeGenerator verifyCodeGenerator;
	private IdentityServer idmServer;
	
	public void init() throws ServletException {
		// The IdentityServer must already be stored under the "idmServer" context attribute before
		// this servlet initializes, because every request reaches its services through it.
		this.idmServer = (IdentityServer)this.getServletContext().getAttribute("idmServer");
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Serializable verifyCodeStr = null;
		// The session is resolved first. Each GET then overwrites that session's stored code, so
		// only the most recently shown image is valid.
		String ssoSessionId = this.idmServer.getModelService().getSSOSessionManager().getSSOSession(req,resp).getId();
		// 获得验证码类型和验证码长度
		String verifyCodeType = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().getVerifyCodeType();
		
		int codeLength = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().getVerifyCodeLength();

		// 得到指定类型的验证码生成器
		verifyCodeGenerator = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeGenerator(verifyCodeType);
			
		if("mix".equals(verifyCodeType)) { // 根据验证码的组成要素和弯曲程度生成验证码

			// 获得验证码组成要素和弯曲程度
			String verifyCodeContent = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().getVerifyCodeContent();
			
			int complexity = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().getVerifyCodeComplexity();
			
			int torsionResistance = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().getVerifyCodeTorsionResistance();
			
			// Image size comes from global config and defaults to 185 by 65 when the keys are
			// unset.
			int imageLength = this.idmServer.getModelService().getGlobalConfigMgr().getConfigValueAsInt("sys.verifycode.image_length", 185);
			
			int imageHeight = this.idmServer.getModelService().getGlobalConfigMgr().getConfigValueAsInt("sys.verifycode.image_height", 65);
			
			// 用verifyCodeGenerator生成验证码
			verifyCodeStr = verifyCodeGenerator.getVerifyCode(codeLength, verifyCodeContent);
			// 用verifyCodeGenerator绘制验证码图形
			verifyCodeGenerator.drawChar(req, resp, verifyCodeStr, complexity, torsionResistance, imageLength, imageHeight);
		} else { // 根据验证码的噪音程度生成验证码
			
			// 获得验证码噪音程度
			int noiseLevel = this.idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().getVerifyCodeNoiseLevel();
			
			// 用verifyCodeGenerator生成验证码
			verifyCodeStr = verifyCodeGenerator.getVerifyCode(codeLength, "");

			// 用verifyCodeGenerator绘制验证码图形
			verifyCodeGenerator.drawChar(req, resp, verifyCodeStr, noiseLevel, 0);

		}
		// 把验证码放到session中,用于下一次校验
		this.idmServer.getModelService().getSSOSessionManager().setVerifyCode(ssoSessionId, verifyCodeStr.toString());
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("verifyCode is "+verifyCodeStr.toString()+",ssoSessionId="+ssoSessionId);
		}
	}
	
	public void destroy() {}
}
