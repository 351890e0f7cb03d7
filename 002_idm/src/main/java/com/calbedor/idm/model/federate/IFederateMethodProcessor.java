/*
 * Declares the one handler contract for a federate method: serve one HTTP request by writing its
 * response.
 */
package com.calbedor.idm.model.federate;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IFederateMethodProcessor {

	void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

}
