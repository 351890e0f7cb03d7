package com.calbedor.idm.common;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 应用接入时的安全控制器接口：接收请求前的校验与发送数据前的处理
 *
 */
public interface ISecurityController {

	/**
	 * 接收应用请求前进行验证
	 * 
	 * @param appid
	 *            指定的应用ID
	 * @param appkey
	 *            指定的应用密钥
	 * @param type
	 *            签名验证算法方式
	 * @return 通过验证的客户端应用
	 */
	public CoApp beforeAccept(String appid, String appkey, int type) throws IdMException;

	/**
	 * 接收应用请求前进行验证
	 * 
	 * @param appid
	 *            指定的应用ID
	 * @param appkey
	 *            指定的应用密钥
	 * @return 通过验证的客户端应用
	 */
	public CoApp beforeAccept(String appid, String appkey) throws IdMException;

	/**
	 * 接收应用请求前进行验证并处理上传的数据
	 * 
	 * @param data
	 *            加密的数据
	 * @param signature
	 *            签名验证的签名值
	 * @param appid
	 *            指定的应用ID
	 * @param appkey
	 *            指定的应用密钥
	 * @param type
	 *            签名验证算法方式
	 * @return 处理后的数据内容
	 * @throws IdMException
	 */
	public String beforeAccept(String data, String signature, String appid, String appkey, int type) throws IdMException;

	/**
	 * 接收应用请求前进行验证并处理上传的数据
	 * 
	 * @param data
	 *            加密的数据
	 * @param signature
	 *            签名验证的签名值
	 * @param appid
	 *            指定的应用ID
	 * @param appkey
	 *            指定的应用密钥
	 * @return 处理后的数据内容
	 * @throws IdMException
	 */
	public String beforeAccept(String data, String signature, String appid, String appkey) throws IdMException;

	/**
	 * 接收应用请求前进行验证并处理上传的数据
	 * 
	 * @param data
	 *            加密的数据
	 * @param signature
	 *            签名验证的签名值
	 * @param appid
	 *            指定的应用ID
	 * @param appkey
	 *            指定的应用密钥
	 * @param nonce
	 *            随机数
	 * @param type
	 *            签名验证算法方式
	 * @return 处理后的数据内容
	 * @throws IdMException
	 */
	public String beforeAccept(String data, String signature, String appid, String appkey, String nonce, int type) throws IdMException;

	/**
	 * 接收应用请求前进行验证并处理上传的数据
	 * 
	 * @param data
	 *            加密的数据
	 * @param signature
	 *            签名验证的签名值
	 * @param appid
	 *            指定的应用ID
	 * @param appkey
	 *            指定的应用密钥
	 * @param nonce
	 *            随机数
	 * @return 处理后的数据内容
	 * @throws IdMException
	 */
	public String beforeAccept(String data, String signature, String appid, String appkey, String nonce) throws IdMException;

	/**
	 * 向应用发送数据前对数据进行处理
	 * 
	 * @param data
	 *            返回的数据
	 * @param appid
	 *            应用ID
	 * @return 处理后的返回值数据
	 * @throws IdMException
	 */
	public String[] beforeSend(String data, String appid) throws IdMException;

	/**
	 * 启动安全控制器
	 */
	public void start();

	/**
	 * 停止
	 */
	public void stop();
	
	/**
	 * 返回服务器的公钥
	 * @return 服务器端的公钥对象
	 * @throws IdMException 
	 */
	public PublicKey getServerPublicKey() throws IdMException ;
	
	/**
	 * 返回服务器的实际公钥内容（以编码字符串的形式）
	 * @return 服务器端的公钥对象的字符串内容
	 */
	public String getServerPublicKeyData();
	
	/**
	 * 返回服务器的私钥
	 * @return 服务器端的私钥对象
	 * @throws IdMException 
	 */
	public PrivateKey getServerPrivateKey() throws IdMException ;
	
	/**
	 * 判断当前是否已经开启了
	 * @return 当前安全控制器是否已经开启(true:开始；false:未开启)
	 */
	public boolean isStarted();
}
