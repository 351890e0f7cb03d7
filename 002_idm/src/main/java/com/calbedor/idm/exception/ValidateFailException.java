/*
 * Exception that carries a failed validation's message together with the ActionMessages describing
 * it, so a catching caller can read both. Only the three-argument constructor records a numeric
 * error code; with the other, errorCode stays 0. All three values have setters, so a handler may
 * replace them after the exception is built.
 */
package com.calbedor.idm.exception;

import com.calbedor.idm.model.validator.ActionMessages;

public class ValidateFailException extends IdMException {

    private String errorMsg;
    
    private ActionMessages actionMessages;
    
    private int errorCode;
    
    public ValidateFailException(String errorMsg, ActionMessages actionMessages){
        super(errorMsg);
        this.errorMsg = errorMsg;
        this.actionMessages = actionMessages;
    }

    public ValidateFailException(int errorCode, String errorMsg, ActionMessages actionMessages){
        super(errorCode, errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.actionMessages = actionMessages;
    }
    
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public ActionMessages getActionMessages() {
        return actionMessages;
    }

    public void setActionMessages(ActionMessages actionMessages) {
        this.actionMessages = actionMessages;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
