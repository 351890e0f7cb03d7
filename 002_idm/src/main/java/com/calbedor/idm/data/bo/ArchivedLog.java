/*
 * Represents one archived log record, with its type, result, user, host and session details, and
 * can seal it with a signature. sign() builds a fixed-order string from the message, user, host,
 * session and application fields plus type and result, then stores what the given IDataSecurity
 * returns. logId, logTime, caller and detail are not part of that string. Equality and hashing use
 * logId alone, while getPrimaryKey also needs logTime.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.IDataSecurity;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;

public class ArchivedLog {
    private int logId;
    private Date logTime;
    private byte logType;
    private String userName;
    private String msg;

    private String hostIP;
    private String idsSess;
    private String coApp;
    private String coSess;

    private int result;
    private String signature;
    private String caller;
    private String detail;

    public void sign(IDataSecurity dataSecurity) {
    	this.signature = dataSecurity.sign(this.originInfos());
    }

    /**
     * The append order is part of the signed content, so reordering it changes the string for the
     * same record. A null msg, userName, hostIP or idsSess is appended as the text "null", while
     * getCoApp turns a null coApp into "". logType and result are appended as decimal numbers.
     */
    private String originInfos() {
    	StringBuffer sb = new StringBuffer(256);
        sb.append(msg).append(userName)
        	.append(hostIP).append(idsSess)
            .append(getCoApp()).append(getCoSess())
            .append(logType).append(result);
        return sb.toString();
    }

    /**
     * Maps type codes 1 to 4 to the login, user, application and system category labels; any other
     * code returns an empty string.
     */
    public String getLogTypeAsStr() {
        switch (this.logType) {
            case 1:
                return "登录类";
            case 2:
                return "用户类";
            case 3:
                return "应用类";
            case 4:
                return "系统类";
            default:
                return "";
        }
    }

    /**
     * @return Returns the logTime.
     */
    public Date getLogTime() {
        return logTime;
    }


    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }
    
    /**
     * Takes milliseconds since the epoch.
     */
    public void setLogTimeByLong(long logTime) {
    	this.logTime = new Date(logTime);
    }

    /**
     * Joins logId and logTime in milliseconds with no separator: logId 12 at 1000 ms gives
     * "121000". logTime must be set first.
     */
    public Object getPrimaryKey() {
        return new StringBuilder().append(this.logId).append(this.logTime.getTime()).toString();
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }


    public byte getLogType() {
        return logType;
    }

    public void setLogType(byte logType) {
        this.logType = logType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public boolean passValidate() throws IdMException {
        return true;
    }

    public void setResult(int nResult) {
		this.result = nResult;
	}

	public int getResult() {
		return result;
	}

	/**
	 * Compares logId only, matching hashCode. Two records with the same id but different times are
	 * equal here, though their primary keys differ.
	 */
	public boolean equals(Object obj) {
        if (obj instanceof ArchivedLog) {
            if (this.logId == ((ArchivedLog) obj).logId)
                return true;
            else
                return false;
        } else
            return false;
    }

    public int hashCode() {
        return this.logId;
    }

    /**
     * Prints a short form such as "<logId=5,logType=1,userName=u1,result=0>".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<logId=").append(this.logId);
        sb.append(",logType=").append(this.logType);
        sb.append(",userName=").append(this.userName);
        sb.append(",result=").append(this.result);
        sb.append('>');
        return sb.toString();
    }

	/**
	 * @return Returns the coApp.
	 */
	public String getCoApp() {
		// Never returns null, which keeps the text "null" out of the signed string for this field.
		return this.coApp == null ? "" : coApp;
	}

	/**
	 * @param coApp The coApp to set.
	 */
	public void setCoApp(String coApp) {
		this.coApp = coApp;
	}

	/**
	 * @return Returns the coSess.
	 */
	public String getCoSess() {
		return StringHelper.avoidNull(this.coSess);
	}

	/**
	 * @param coSess The coSess to set.
	 */
	public void setCoSess(String coSess) {
		this.coSess = coSess;
	}


	/**
	 * @return Returns the hostIP.
	 */
	public String getHostIP() {
		return hostIP;
	}

	/**
	 * @param hostIP The hostIP to set.
	 */
	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	/**
	 * @return Returns the idsSess.
	 */
	public String getIdsSess() {
		return idsSess;
	}

	/**
	 * @param idsSess The idsSess to set.
	 */
	public void setIdsSess(String idsSess) {
		this.idsSess = idsSess;
	}

	
	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getCaller() {
		return this.caller;
	}
	
	public String getDetail() {
		return StringHelper.avoidNull(this.detail);
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
