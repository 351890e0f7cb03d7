/*
 * OAuth service exception that also carries an integer status, kept separate from the OAuth error
 * it wraps.
 */
package com.calbedor.idm.model.federate.impl;

import org.apache.cxf.rs.security.oauth2.common.OAuthError;
import org.apache.cxf.rs.security.oauth2.provider.OAuthServiceException;

public class CXFOAuthServiceException extends OAuthServiceException {

    private static final long serialVersionUID = 2337297105260754643L;

    /**
     * Constructors without a status leave it at 401, while the data provider passes 500 for
     * backend lookup failures.
     */
    private int status = 401;

    public CXFOAuthServiceException(OAuthError error) {
        super(error);
    }

    public CXFOAuthServiceException(OAuthError error, Throwable cause) {
        super(error, cause);
    }

    public CXFOAuthServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CXFOAuthServiceException(String message) {
        super(message);
    }

    public CXFOAuthServiceException(int status, OAuthError error) {
        super(error);
        this.status = status;
    }

    public CXFOAuthServiceException(int status, OAuthError error, Throwable cause) {
        super(error, cause);
        this.status = status;
    }

    public CXFOAuthServiceException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public CXFOAuthServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
