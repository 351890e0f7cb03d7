/*
 * Wraps an HTTP request so parameter lookups read a table parsed from the given form string, split
 * on "&" and "=", not the wrapped request's own parameters.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.util.StringHelper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityHttpServletRequest extends HttpServletRequestWrapper {
	private Hashtable properties = new Hashtable();

	public SecurityHttpServletRequest(HttpServletRequest request,
			String formData) {
		super(request);
		// The cast requires String2Map to return a Hashtable; anything else throws
		// ClassCastException.
		properties = (Hashtable) StringHelper.String2Map(formData, "&", "=");
	}

	public String getParameter(String name) {
		return (String) properties.get(name);
	}

	public Map getParameterMap() {
		return Collections.unmodifiableMap(properties);
	}

	public Enumeration getParameterNames() {
		return properties.keys();
	}

	public String[] getParameterValues(String name) {
		String value = (String) properties.get(name);
		// Each name holds one value, so the array has one element; unknown names give null.
		return value == null ? null : new String[] { value };
	}
}
