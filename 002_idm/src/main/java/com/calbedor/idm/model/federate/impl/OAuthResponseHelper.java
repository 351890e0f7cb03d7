/*
 * Writes OAuth errors as a JSON body {"error":"..."} with a chosen HTTP status. The IdMException
 * overload picks the status from the exception's cause: a CXFOAuthServiceException supplies its
 * own status and message, a CXF OAuthServiceException gives 401 with its message, and any other
 * cause gives 500 with the caller's default message.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.exception.IdMException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.rs.security.oauth2.provider.OAuthServiceException;

public class OAuthResponseHelper {

	public static void error(HttpServletResponse response, 
			IdMException e, String defaultErrorMessage) throws IOException {
		Throwable cause = e.getCause();
		if(cause instanceof CXFOAuthServiceException) {
			CXFOAuthServiceException cxfoAuthServiceException = 
					(CXFOAuthServiceException) cause;
			error(response, cxfoAuthServiceException.getStatus(), 
					cxfoAuthServiceException.getMessage());
		} else if(cause instanceof OAuthServiceException){
			error(response, HttpServletResponse.SC_UNAUTHORIZED, 
					cause.getMessage());
		} else {
			error(response, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
					defaultErrorMessage);
		}
	}
	
	public static void error(HttpServletResponse response,
			int status, String errorMessage) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(buildErrorJson(errorMessage));
	}

	private static String buildErrorJson(String errorMessage) {
		return new StringBuilder().append("{\"error\":\"")
				.append(escapeJsonString(errorMessage)).append("\"}").toString();
	}

	private static String escapeJsonString(String value) {
		// A null message becomes the text null inside the quotes: {"error":"null"}.
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c < 0x20 || c == '\'' || c == '"' || c == '<'
					|| c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
