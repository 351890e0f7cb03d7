package com.calbedor.idm.client;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.DefaultDataSignaturer;
import com.calbedor.idm.security.IDataEncrypter;
import com.calbedor.idm.security.IDataSignaturer;
import com.calbedor.idm.security.SymmetricEncrypter;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 客户端用户认证模块安全操作类。<br>
 * 支持两种安全策略：加密和签名。加密用于保证业务数据的私密性，
 * 签名在加密基础上保证业务数据的完整性。
 */
public class ClientSecurityController {
	private static final Logger LOG =
		Logger.getLogger(ClientSecurityController.class);
		
	private IDataSignaturer clientSignaturer;
	private IDataSignaturer serverSignaturer;
	private String clientName;
	private IDataEncrypter encrypter;

	/**
	 * 用于服务器端应用申请认证之前的相关信息校验
	 * @param machineIP 服务器端应用IP地址
	 * @exception IdMException 如果校验失败,抛出该异常
	 */
	public void beforeAccept(String machineIP) throws IdMException{
		if(machineIP==null){
			throw new IdMException("applicatioName == null || machineIP == null");
		}
	}

	/**
	 * 用于在服务器端应用申请认证之前对传输数据进行解密和验证签名。 
	 * @param machineIP 服务器端应用IP地址
	 * @param data 原始数据(签名和加密处理后的)
	 * @param signature 数字签名
	 * @return 解密后数据
	 * @exception IdMException 如果验签失败或者解密失败,抛出该异常
	 */
	public String beforeAccept(String machineIP, String data, String signature) throws IdMException {
		// Only a null IP fails this check; the check always runs before any decoding.
		beforeAccept(machineIP);
		byte[] byteData = Base64Util.decodeBytes(data);
		byte[] byteSignature = Base64Util.decodeBytes(signature);
		if (LOG.isDebugEnabled()){
			LOG.debug("byteData:" + StringHelper.toString(byteData));
			LOG.debug("byteSignature:" + StringHelper.toString(byteSignature));
		}
		// The signature is checked over the still-encrypted bytes, so decryption runs only after
		// verification succeeds.
		boolean signed = serverSignaturer.verifySign(byteData, byteSignature);
		if (!signed){//未通过验证签名
			throw new IdMException("Verification failed,Maybe data("+
					StringHelper.toString(byteData) +
					") isn't signed with this signature(" +
					StringHelper.toString(byteSignature) + ")!");
		}
		// The decrypted bytes are turned into text with the platform default charset, matching
		// data.getBytes() in beforeSend.
		return new String(encrypter.decrypt(byteData));
	}
	
	/**
	 * 在向服务器端应用申请认证之前设置数字签名并进行加密。 
	 * @param data 原始数据
	 * @return 用于传输的加密后数据
	 * @exception IdMException 如果签名或者加密失败,抛出该异常
	 */
	public String[] beforeSend(String data) throws IdMException {
		// Before load has built the encrypter, both slots stay null and nothing is signed.
		String[] sendData = new String[2];
		if (this.encrypter != null){
			byte[] byteData = this.encrypter.encrypt(data.getBytes());
			sendData[0] = Base64Util.encode(byteData);
			// The signature covers the Base64 text of the ciphertext, not the raw bytes.
			sendData[1] = Base64Util.encode(
				clientSignaturer.sign(sendData[0].getBytes()));
		}
		return sendData;
	}
	
	/**
	 * 用于初始化该控制器
	 */
	public void start() {
		// The Properties read by loadProperties are passed to load.
		File propFile = new File("/trsids-security.properties");
		Properties properties = PropertyUtil.loadProperties(propFile);
		load(properties);
	}
	
	public void load(Properties properties) {
		String serverPublicKey = properties.getProperty("serverKey");
		String clientPrivateKey = properties.getProperty("clientKey");
		String signatureAlgorithm = properties.getProperty("signatureAlgorithm");
		/* 初始化客户端签名器 */
		clientSignaturer = new DefaultDataSignaturer(signatureAlgorithm, clientPrivateKey, null);
		/* 初始化服务器端证书，用于验签*/
		serverSignaturer = new DefaultDataSignaturer("DSA", null, serverPublicKey);
		/*
		 *  获取对称数据加密的算法、密钥和密码算法。
		 */
		String keyAlgorithm = properties.getProperty("keyAlgorithm");
		String keyData = properties.getProperty("keyData");
		String cipherAlgorithm = properties.getProperty("cipherAlgorithm");
		// A failed SymmetricEncrypter construction fails the load, as beforeAccept and stop need the encrypter.
		try {
			encrypter = new SymmetricEncrypter(keyAlgorithm, keyData, cipherAlgorithm);
		} 
		catch(IdMException ids){
			throw new IllegalStateException("fail to create SymmetricEncrypter by keyAlgorithm[" + keyAlgorithm + "]", ids);
		}
		this.clientName = properties.getProperty("clientName");
	}
	
	/**
	 * 用于停止该服务类的运行。
	 */
	public void stop(){
		encrypter.close();
	}
	
	public String getClientName(){
		return clientName;
	}
	
}
