// Stand-in for the maker's library (com.calbedor.dev4): request wrapper of the anti-XSS filter. The project
// only tests for this type, so it holds no members beyond wrapping the request.
package com.calbedor.dev4.jdk16.xss;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AntiXSSRequest extends HttpServletRequestWrapper {

	public AntiXSSRequest(HttpServletRequest request) {
		super(request);
	}
}
