/*
 * Exposes AutoLoginServletV2's behaviour unchanged under this class name.
 */
package com.calbedor.idm.admin.servlet;

public class AutoLoginServlet extends AutoLoginServletV2 {

	private static final long serialVersionUID = 1L;
 
}
