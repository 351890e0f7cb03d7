/*
 * Parses an auto-login token of the form userInfo_sign. The sign must equal the MD5 of userInfo,
 * and userInfo DES-decrypts to five underscore-separated fields: offset user id, expiry millis,
 * hashed password, random offset and hashed user agent. The constructor does all the parsing and
 * sets isValid. authenticate later checks validity, expiry, the supplied password and the current
 * request's user agent. The decoded user id is the login key.
 */
package com.calbedor.idm.model.auth.request;

import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.util.DesEncryptUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 自动登录(用户域)
 * 
 * 
 */
public class AutoLoginAuthnRequest extends AbstractAuthnRequest {
	private static Logger logger = Logger
			.getLogger(AutoLoginAuthnRequest.class);

	private int userId;
	private int randomNum;
	private String autoLoginInfo;
	private String sign;
	/**
	 * False after any parse failure or sign mismatch; authenticate refuses the login whenever this
	 * is false.
	 */
	private boolean isValid;
	private long expiryTime;

	private String userAgent;

	private String encryptPwd;

	private RequestContext requestContext;

	/**
	 * @param sourceName
	 *            登陆的来源，标识这个用户从哪里来的
	 * @param destCoApp
	 *            目标应用,标识这个用户要登陆到的应用，如果destCoApp为空或null，则认为登陆到通用应用
	 * @param authClientIP
	 *            登陆的客户端ip
	 * @param autoLoginInfo
	 *            自动登录验证的信息，需要检查的加密信息
	 * @param requestContext
	 *            这里主要用来获取userAgent，代替客户端信息
	 */
	public AutoLoginAuthnRequest(String sourceName, String destCoApp,
			String authClientIP, String autoLoginInfo,
			RequestContext requestContext) {
		super(sourceName, destCoApp, authClientIP);
		// The request context is kept so that authenticate can read the user agent later.
		setRequestCotext(requestContext);
		initParams(autoLoginInfo);
	}

	/**
	 * 初始化自动登录的相关参数。
	 * 
	 * @param autoLoginInfo
	 *            原始待检查的自动登录信息。
	 */
	private void initParams(String autoLoginInfo) {
		if (StringHelper.isEmpty(autoLoginInfo)
				|| (!autoLoginInfo.contains("_"))) {
			logger.info("invalid autoLoginInfo[" + autoLoginInfo
					+ "] , return.");
			isValid = false;
			return;
		}
		// Only the first two parts are used, so anything after a second underscore is ignored.
		String[] encodeInfo = StringHelper.split(autoLoginInfo, "_");
		if (encodeInfo == null || encodeInfo.length < 2
				|| StringHelper.isEmpty(encodeInfo[0])
				|| StringHelper.isEmpty(encodeInfo[1])) {
			logger.info("encodeInfo [" + encodeInfo
					+ "] is empty or not right size from orignalInfo ["
					+ autoLoginInfo + "], return.");
			isValid = false;
			return;
		}
		String userInfo = encodeInfo[0];
		String originalSign = encodeInfo[1];

		if (StringHelper.isEmpty(userInfo) || StringHelper.isEmpty(originalSign)) {
			logger
					.info("userInfo [" + userInfo + "] or signInfo ["
							+ originalSign + "]"
							+ " is empty from orignalInfo [" + autoLoginInfo
							+ "], return.");
			isValid = false;
			return;
		}

		MD5Encryption md5Encryption = new MD5Encryption();
		String sign = md5Encryption.encrypt(userInfo);
		// A sign mismatch clears isValid, but parsing still continues. The fields may therefore be
		// filled for a token that authenticate will reject.
		isValid = (originalSign.equals(sign));
		this.sign = originalSign;

		try {
			this.autoLoginInfo = DesEncryptUtil.decrypt(userInfo);
		} catch (Throwable e) {
			logger.error("failed to decrypt userInfo [" + userInfo + "] .", e);
		}
		String[] userInfos = StringHelper.split(this.autoLoginInfo, "_");
		if (userInfos == null || userInfos.length < 5) {
			logger.info("userInfos is null by " + autoLoginInfo
					+ " , original [" + this.autoLoginInfo + "] .");
			isValid = false;
			return;
		}
		String userIdAsStr = userInfos[0];
		String expiryTimeAsStr = userInfos[1];
		encryptPwd = userInfos[2];
		String randomAsStr = userInfos[3];
		userAgent = userInfos[4];
		randomNum = StringHelper.parseInt(randomAsStr);
		// The id is stored offset by the random number. For example, fields 1042 and 42 give
		// randomNum 42 and userId 1000. If parsing stops earlier, userId stays 0.
		userId = StringHelper.parseInt(userIdAsStr) - randomNum;
		expiryTime = StringHelper.parseLong(expiryTimeAsStr);
	}

	@Override
	public int getAuthBy() {
		return 0;
	}

	@Override
	public String getLoginType() {
		return "userId";
	}

	@Override
	public Object getLoginKey() {
		return userId;
	}

	/**
	 * 是否仍在有效期内。
	 * 
	 * @return 未过期返回true,否则，返回false。
	 */
	private boolean isExpiry() {
		// Returns true while the current time is still before expiryTime, so authenticate accepts
		// only unexpired tokens.
		if (System.currentTimeMillis() < expiryTime) {
			return true;
		}
		return false;
	}

	@Override
	public void setRequestCotext(RequestContext requestContext) {
		super.setRequestCotext(requestContext);
		this.requestContext = requestContext;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * 检验自动登录信息。
	 * 
	 * @param encryptPwd
	 *            加密后的密码。
	 * @return 登录成功，返回true,否则，返回false。
	 */
	public boolean authenticate(String encryptPwd) {
		if ((isValid && isExpiry())== false) {
			logger.info("originalInfo["
					+ autoLoginInfo + "] is invalid or isExpiry , sign ["
					+ sign + "] return false.");
			return false;
		}
		if (StringHelper.isEmpty(encryptPwd)) {
			logger.info("input encryptPwd [" + encryptPwd
					+ "] is null, return false.");
			return false;
		}
		MD5Encryption md5Encryption = new MD5Encryption();
		String newUserAgent = requestContext.getUserAgent();
		String encryptUserAgent = md5Encryption
				.encrypt((newUserAgent));
		// The supplied password loses its first randomNum characters before hashing. With
		// randomNum 3, abcXYZ becomes XYZ, whose MD5 must equal the stored hash.
		String pwdSubStr = StringHelper.substring(encryptPwd, randomNum,
				encryptPwd.length());
		// The stored user agent must equal the MD5 of the current request's user agent, so a
		// different user agent fails even with the right password.
		if (this.encryptPwd.equals(md5Encryption.encrypt(pwdSubStr))
				&& userAgent.equals(encryptUserAgent)) {
			return true;
		}
		return false;

	}

}
