/*
 * Session message recording that a single sign-on session is now bound to a given client
 * application session. Only the id is set by the constructor; coSessionId and coAppName come from
 * setters. The receiver forwards the message to coBind.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 用户改变绑定客户端消息.
 */
public class SessionCoBindMessage extends SessionMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 客户端应用存储的会话信息 */
	private String coSessionId;

	/** 客户端应用名称 */
	private String coAppName;

	/**
	 * 客户端应用绑定构造函数
	 * @param ssoSessionId idm系统端产生的sessions id
	 */
	public SessionCoBindMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	public String getCoSessionId() {
		return coSessionId;
	}

	public void setCoSessionId(String coSessionId) {
		this.coSessionId = coSessionId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.coBind(this);
	}

public String toString(){
		
		StringBuffer sb = new StringBuffer(200);
		sb.append(super.toString());
		sb.append(";coAppName=").append(this.coAppName);
		sb.append(";coSessionId=").append(this.coSessionId);
		sb.append(".");
		return sb.toString();
	}
	public int sizeof() {
		// Byte count of the id plus the two client fields; with all three set to "abc" the result
		// is 9, and unset fields add 0.
		return super.sizeof()+super.byteLen(coSessionId)+super.byteLen(coAppName);
	}

}
