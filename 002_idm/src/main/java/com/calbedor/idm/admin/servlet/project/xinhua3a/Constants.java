/*
 * Holds the string keys and result codes used by a servlet in this package: request parameter
 * names, ticket and cookie names, the Action values that select an operation, and the codes
 * written back as the response body.
 */
package com.calbedor.idm.admin.servlet.project.xinhua3a;

public class Constants {
	public static final String REQ_PARM_ACT = "Action" ;
	public static final String REQ_PARM_USER = "SecUser" ;
	public static final String REQ_PARM_PWD = "AuthPwd" ;
	
	public static final String SSO_TICKET_UNIQ = "UniqTicket" ;
	public static final String SSO_TICKET_AUTH = "AuthTicket" ;
	public static final String SSO_TICKET_COOKIE = "CookieTicket" ;
	
	public static final String COOKIE_AUTH = "Auth" ;
	public static final String COOKIE_KEEP = "Keep" ;	 
	public static final String COOKIE_EXIT = "Exit" ;

	/**
	 * E_RESP_SUCCESS and E_AUTH_SUCCESS share the same value, so a client cannot tell them apart
	 * by code alone.
	 */
	public static final String E_RESP_SUCCESS = "000000" ;
	public static final String E_CONN_ERROR = "300101" ;
	public static final String E_INVALID_ACT = "300104" ;
	public static final String E_INVALID_PARM = "300105" ;
	public static final String E_INVALID_TICKET = "300106";
	
	public static final String E_AUTH_SUCCESS = "000000" ;
	public static final String E_AUTH_FAILURE = "300201" ;
	public static final String E_AUTH_MIS_UID = "300202" ;
	public static final String E_AUTH_MIS_PWD = "300203" ;
}
