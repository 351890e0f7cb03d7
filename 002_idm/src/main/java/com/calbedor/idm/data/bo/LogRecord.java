/*
 * Holds one audit log entry and protects part of its fields with a signature. sign first trims
 * detail, msg and caller through StringHelper.adjustLength with a limit of 255, then has the given
 * IDataSecurity sign the string that originInfos builds. verify rebuilds that string and checks it
 * against the stored signature. Changing msg, userName, hostIP, idsSess, coApp, coSess, logType or
 * result after signing changes the rebuilt string, while logTime, detail, caller, proxyIPs and
 * userAgent are not part of it. Identity rests on logId alone.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.common.IObject;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.IDataSecurity;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;

import org.apache.log4j.Logger;

public class LogRecord implements IObject {
	private final static Logger LOG = Logger.getLogger(LogRecord.class);

	/**
	 * Used as the sole key in equals and hashCode and as the first part of the primary key.
	 */
	private int logId;//Java层序列号

	private Date logTime;

	private byte logType;

	private String userName;

	private String msg;

	private String hostIP;

	private String idsSess;

	private String coApp;

	private String coSess;

	/**
	 * Part of the signed data, appended as a decimal number.
	 */
	private int result;
	
	/**
	 * 安全校验信息
	 */
	private String signature;
	
	private String caller;
	
	private String detail;
	
	/**
	 * 代理的IP列表
	 */
	private String proxyIPs;
	
	/**
	 * 客户端标识
	 */
	private String userAgent;
	
	public String getProxyIPs() {
		return proxyIPs;
	}

	public void setProxyIPs(String proxyIPs) {
		this.proxyIPs = proxyIPs;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * 创建并设置日志时间
	 * 
	 * @param logTime 日志时间
	 */
	public LogRecord(Date logTime)
	{
		this.logTime = logTime;
	}

	/**
	 * 创建并设置日志时间为当前时间
	 */
	public LogRecord()
	{
		// Chains through the long constructor, which wraps the current millisecond time in a Date.
		this(System.currentTimeMillis());
	}

	/**
	 * 创建并设置日志时间
	 * 
	 * @param logTime 日志时间
	 */
	public LogRecord(long logTime)
	{
		this(new Date(logTime));
	}

	public void sign(IDataSecurity dataSecurity)
	{
		// Trimming runs before signing, so the signature covers the stored, possibly shortened
		// msg; trimming after signing would change signed data.
		adjustLength();
		this.signature = dataSecurity.sign(originInfos());
	}
	private void adjustLength()
	{
		// detail and caller are trimmed as well but are not part of the signed string.
		int maxLen = 255;
		//调整串的长度
		this.detail = StringHelper.adjustLength(this.detail, maxLen);
		this.msg = StringHelper.adjustLength(msg, maxLen);
		this.caller = StringHelper.adjustLength(caller, maxLen);
	}
	public boolean verify(IDataSecurity security)
	{
		// A record that was never signed verifies as false with a warning, without calling the
		// security object.
		if (this.signature == null)
		{
			LOG.warn("signature==null! return false!");
			return false;
		}
		return security.verifySign(this.originInfos(), this.signature);
	}

	/**
	 * 根据所有数据生成待签名数据：
	 * 按顺序拼接具体信息，整形转换为字符串。没有额外的分割字符！
	 */
	private String originInfos()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append(this.msg);
		sb.append(this.userName);
		sb.append(this.hostIP);
		sb.append(this.idsSess);
		sb.append(this.getCoApp());
		sb.append(this.getCoSess());
		sb.append(this.logType);
		sb.append(this.result);
		return sb.toString();
	}
	
	public String getLogTypeAsStr(){
		// Code 6 and any unlisted value reach the default branch, e.g. logType 6 returns "未定类6".
		switch(logType){
			case 1: 
				return "登录类";
			case 2: 
				return "用户类";
			case 3: 
				return "应用类";
			case 4:
				return "系统类";
			case 5: 
				return "审核类";
			case 7: 
				return "机构类";
			case 8: 
				return "集群类";
			case 9: 
				return "同步类";
			case 10: 
				return "系统通知类";
			default:
				return new StringBuilder("未定类").append(this.logType).toString();
		}
	}

	/**
	 * @return the logTime
	 */
	public Date getLogTime()
	{
		return logTime;
	}

	/**
	 * @param logTime the logTime to set
	 */
	public void setLogTime(Date logTime)
	{
		this.logTime = logTime;
	}

	public void setLogTimeByLong(long logTime){
		this.logTime = new Date(logTime);
	}
	
	public Object getPrimaryKey()
	{
		// Concatenates the decimal logId and the epoch milliseconds of logTime, e.g. logId 12 at
		// time 5000 gives "125000".
		return this.logId + "" + this.logTime.getTime();
	}

	/**
	 * @return the logId
	 */
	public final int getLogId()
	{
		return logId;
	}

	/**
	 * @param logId the logId to set
	 */
	public final void setLogId(int logId)
	{
		this.logId = logId;
	}

	/**
	 * @return the logType
	 */
	public byte getLogType()
	{
		return logType;
	}

	/**
	 * @param logType the logType to set
	 */
	public void setLogType(byte logType)
	{
		this.logType = logType;
	}

	/**
	 * @return the msg
	 */
	public String getMsg()
	{
		return msg;
	}

	/**
	 * @param msg the msg to set
	 */
	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public boolean passValidate() throws IdMException
	{
		return true;
	}

	/**
	 * 设置操作状态
	 * 
	 * @param nResult
	 *            操作状态
	 */
	public void setResult(int nResult)
	{
		this.result = nResult;
	}

	/**
	 * 获取操作状态
	 * 
	 * @return 操作状态
	 */
	public int getResult()
	{
		return this.result;
	}

	
	public boolean equals(Object obj)
	{
		if(obj instanceof LogRecord)
		{
			// Compares logId only; two records with equal ids but different content are equal.
			return this.logId == ((LogRecord) obj).logId ? true : false;
		}
		return false;
	}

	public int hashCode()
	{
		return this.logId;
	}

	/**
	 * 覆盖父类的方法，如果必要实现打印用户名/Id
	 * 
	 * @return String
	 */
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<logId=").append(this.logId);
		sb.append(",logType=").append(this.logType);
		sb.append(",userName=").append(this.userName);
		sb.append(",result=").append(this.result);
		sb.append('>');
		return sb.toString();
	}

	/**
	 * Getter of coApp
	 * 
	 * @return coApp
	 */
	public String getCoApp() {
		// Returns an empty string for null, so a null coApp and an empty coApp produce the same
		// signed string.
		return coApp == null?"":coApp;
	}

	/**
	 * Setter of coApp
	 * 
	 * @param coApp
	 */
	public void setCoApp(String coApp) {
		this.coApp = coApp;
	}

	/**
	 * Getter of coSess
	 * 
	 * @return coSess
	 */
	public String getCoSess() {
		return StringHelper.avoidNull(coSess);
	}

	/**
	 * Setter of coSess
	 * 
	 * @param coSess
	 */
	public void setCoSess(String coSess) {
		this.coSess = coSess;
	}

	public String getHostIP() {
		return hostIP;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public String getIdsSess() {
		return idsSess;
	}

	public void setIdsSess(String idsSess) {
		this.idsSess = idsSess;
	}
	public void setCaller(String caller){
		this.caller = caller;
	}

	public String getCaller() {
		return caller;
	}

	public String getDetail() {
		return StringHelper.avoidNull(this.detail);
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}


}
