/*
 * Supplies login verification codes. start builds the character and image sub-managers, then loads
 * each listed generator class by name, initializes it with this manager and stores it in a map
 * keyed by its own type. Callers fetch a generator by type, and an unknown type falls back to
 * "number". checkVerifyCodeIsPassed compares the request's "verifycode" parameter with the code
 * held in the SSO session and blanks that stored code. showVeifyCode decides from config and the
 * session's password error count whether to show a code.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 验证码生成管理器
 */

public class VerifyCodeManager implements IVerifyCodeManager {

	private static final Logger LOG = Logger.getLogger(VerifyCodeManager.class);
	
	private IDSContext idsCtx;
	private CodeGeneratorManager codeGeneMgr;
	private ImageGeneratorManager imageGeneMgr;
	/**
	 * Raw map from a generator's reported type string to the generator, filled only through
	 * registerVerifyCodeGenerator while start runs.
	 */
	private Map verifyCodeMap = new HashMap();
	
	public VerifyCodeManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	
	public void start() throws IdMException {
		// 初始化字符生成器
        this.codeGeneMgr = new CodeGeneratorManager();
        // Both sub-managers are built before any generator, so each generator's init receives a
        // manager that already holds them.
        this.codeGeneMgr.init();

        // 初始化图片生成器
        this.imageGeneMgr = new ImageGeneratorManager();
        // The bitmap path is the context's WEB-INF location joined with "verifyImage.bmp" by the
        // platform separator.
        String bmpImagePath = this.idsCtx.getWebInfoUrl() +File.separator+ "verifyImage.bmp";
        this.imageGeneMgr.init(bmpImagePath);
		
		// 初始化验证码生成器
		List verifyCodeGenerators = this.loadVerifyCodeGenerator();
		Iterator iter = verifyCodeGenerators.iterator();
		while(iter.hasNext()) {
			String verifyCodeGeneratorClass = (String)iter.next();
			try {
				IVerifyCodeGenerator generator = (IVerifyCodeGenerator)Class.forName(verifyCodeGeneratorClass).newInstance();
				// 初始化生成器
				if(null == generator) {
					continue;
				}
				generator.init(this);
				// 注册生成器
				this.registerVerifyCodeGenerator(generator);
			} catch(Exception e) {
				// A generator that fails to load, cast or initialize is logged and skipped, so the
				// remaining classes are still registered.
				LOG.error("fail to create generator ,the generator = ["+verifyCodeGeneratorClass+"]", e);
			}
		}
	}
	
	/**
	 * 根据类型得到相应的验证码生成器, 找不到时返回数字验证码生成器
	 * 
	 * @param verifyCodeType 
	 */
	public IVerifyCodeGenerator getVerifyCodeGenerator(String verifyCodeType) {
		IVerifyCodeGenerator verifyCodeGenerator = (IVerifyCodeGenerator) this.verifyCodeMap.get(verifyCodeType);
		if(null == verifyCodeGenerator){
			// An unregistered type falls back to the entry under "number". When that key is also
			// absent, as after stop clears the map, null is returned.
			verifyCodeGenerator = (IVerifyCodeGenerator) this.verifyCodeMap.get("number");
		}
		return verifyCodeGenerator;
	}
	
	/**
	 * 注册验证码生成器
	 * 
	 * @param generator
	 */
	protected void registerVerifyCodeGenerator(IVerifyCodeGenerator generator) {
		// Keyed by the generator's own type, so a later generator reporting the same type replaces
		// the earlier one.
		this.verifyCodeMap.put(generator.getVerifyCodeType(), generator);
	}
	
	/**
	 * 取得验证码产生规则管理器 
	 * @return CodeGeneratorManager
	 */
	public CodeGeneratorManager getCodeGeneMgr() {
		return codeGeneMgr;
	}

	/**
	 * 取得验证码图形产生规则管理器
	 * 
	 * @return ImageGeneratorManager
	 */
	public ImageGeneratorManager getImageGeneMgr() {
		return imageGeneMgr;
	}


	/**
	 * 加载验证码生成器类名
	 * 
	 * @return 生成器类名列表
	 */
	protected List loadVerifyCodeGenerator() {
		// Fixed list in load order. Subclasses can override this to change which generators start
		// registers.
		String[] verifyCodeGenerators = new String[]{
				"com.calbedor.idm.common.verifycode.MixVerifyCodeGenerator",
				"com.calbedor.idm.common.verifycode.NumberVerifyCodeGenerator"
		};
		
		List verifyCodeGeneratorsList = new ArrayList();
		for(int i=0; i<verifyCodeGenerators.length; i++){
			verifyCodeGeneratorsList.add(verifyCodeGenerators[i]);	
		}
		return verifyCodeGeneratorsList;
	}
	
	public VerifyCodeConfig getVerifyCodeConfig() {
		return new VerifyCodeConfig(this.idsCtx);
	}
	
	public void stop() {
		if(null != this.verifyCodeMap && !this.verifyCodeMap.isEmpty()) {
			this.verifyCodeMap.clear();
		}
		
	}
	
	public boolean checkVerifyCodeIsPassed(HttpServletRequest req,HttpServletResponse resp){
		String inputVerifyCode = RequestUtil.getParameterAndTrim(req, "verifycode");
		if(StringHelper.isEmpty(inputVerifyCode))
		{
			// An empty or missing input fails at once, without touching the code stored in the
			// session.
			return false;
		}
		String ssoSessionId = this.idsCtx.getSSOSessionManager().getSSOSession(req,resp).getId();
		String ssoSessionVerifyCode = this.idsCtx.getSSOSessionManager().getVerifyCode(ssoSessionId);
		LOG.debug("get inputVerifyCode["+inputVerifyCode+"] from request and ssoSessionVerifyCode["+ssoSessionVerifyCode+"], ssoSessionId["+ssoSessionId+"]");
		// The stored code is blanked before comparing, so each issued code can pass only once and
		// a retry needs a new image.
		this.idsCtx.getSSOSessionManager().setVerifyCode(ssoSessionId, "");
		//是否区分大小写
    	if(this.idsCtx.getVerifyCodeManager().getVerifyCodeConfig().isCaseSensitive())
    	{
    		// If no code was stored, the comparison is against null and fails. In the
    		// case-insensitive branch, an input of "ab3k" matches a stored "AB3K".
    		if(inputVerifyCode.equals(ssoSessionVerifyCode))
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else
    	{
    		if(inputVerifyCode.equalsIgnoreCase(ssoSessionVerifyCode))
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
	}
	
	
	public boolean showVeifyCode(HttpServletRequest req,HttpServletResponse resp){
		boolean showVerifiCodeInLoginPage = this.idsCtx.getVerifyCodeManager().getVerifyCodeConfig().isDisplayVerifyCodeLoginPage();
		//判断是否大于系统配置, 超过配置才需要显示
		boolean passwordErrorTimesLargerThanSystemConfig = false;
		
		ISSOSession ssoSession = this.idsCtx.getServer().getSSOSession(req,resp);
		
		int thisSessionPasswordErrorTimes = ssoSession.getPasswordErrorTimes();
		int maxPasswordErrorTimesToShowVerificode = this.idsCtx.getServer().getMaxPasswordErrorTimesToShowVerificode();
		
		// The test is strictly greater. With a limit of 3, three wrong passwords keep the code
		// hidden and the fourth shows it.
		passwordErrorTimesLargerThanSystemConfig = thisSessionPasswordErrorTimes > maxPasswordErrorTimesToShowVerificode;
		LOG.debug("showVerifiCodeInLoginPage: " + showVerifiCodeInLoginPage + 
				"; thisSessionPasswordErrorTimes: " + thisSessionPasswordErrorTimes + 
				"; MaxPasswordErrorTimesToShowVerificode"+ maxPasswordErrorTimesToShowVerificode +
				"; passwordErrorTimesLargerThanSystemConfig:" + passwordErrorTimesLargerThanSystemConfig +
				"; ssoSession: " + ssoSession);
		// Both the page display switch and the exceeded error count are needed; either one alone
		// gives false.
		if (showVerifiCodeInLoginPage && passwordErrorTimesLargerThanSystemConfig) {
			return true;
		}
		return false;
	}
}
