/*
 * Cluster message announcing an update to one SSO session, identified by the id handed to
 * SessionMessage. It also carries an error count, which is 0 through the package-private
 * constructor, and an optional CSRF token. On arrival at another node, onReceived passes the whole
 * message to the synchronizer's update method. toString and sizeof defer to SessionMessage, so the
 * added fields change neither.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 向其他集群服务器发送SessionUpdate, 以便同步更新Session.
 * 
 * 由于SessionUpdate是单个Session的更新, 所以属于heavyLoad.
 * @see HeavyLoad
 *
 */
public class SessionUpdateMessage extends SessionMessage implements HeavyLoad, Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * 错误次数
     */
    private int errorTimes;

    
	/**
	 * Message对象不允许直接new来使用.
	 */
	SessionUpdateMessage(String ssoSessionId) {
		super(ssoSessionId);
	}
	
	/**
	 * 构建一个用于SessionUpdate的消息.
	 */
	public SessionUpdateMessage(String ssoSessionId, int errorTimes){
	    super(ssoSessionId);
	    
	    this.errorTimes = errorTimes;
	}

    /**
     * Starts empty rather than null, so a message built without a token returns an empty string
     * from getCsrftoken.
     */
    private String csrftoken = "";

	public SessionUpdateMessage(String ssoSessionId, int errorTimes, String csrftoken){
        super(ssoSessionId);

        this.errorTimes = errorTimes;
        this.csrftoken  = csrftoken;
    }

    /**
	 * 这里的sessionId对应当前SessionMessage中的身份编码.
	 */
	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
	    database.update(this);
	}

    public String getCsrftoken() {
        return csrftoken;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public int sizeof() {
        return super.sizeof();
    }

    public int getErrorTimes() {
        return errorTimes;
    }
}
