/*
 * Turns a SynchronizedJob into a generic XML message: a UserInfo root with a Method child for the
 * operation, then one child element per job property, named after its key. Entries with an empty
 * key or a null value are skipped with a warning. Element order follows the iteration order of the
 * properties map.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.util.StringHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLProtocolBodyHandler implements ISyncProtocolBodyHandler {

	private static final Logger logger = Logger
			.getLogger(XMLProtocolBodyHandler.class);

	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		final Map map = job.getPropertiesMap();
		final Document document = DocumentHelper.createDocument();
		final Element rootElement = document.addElement("UserInfo");
		final Element operation = rootElement.addElement("Method");
		operation.setText(extractMethod(job));
		// With no properties the message holds only the Method element.
		if (map == null || map.isEmpty()) {
			return document.asXML();
		}
		final Set keys = map.keySet();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Object keyAsObject = iterator.next();
			String key = keyAsObject.toString();
			if (StringHelper.isEmpty(key)) {
				logger.warn("key is empty from keys[" + keys + "] in map ["
						+ map + "], continue next .");
				continue;
			}
			Object value = map.get(key);
			if (value == null) {
				logger.warn("value is empty by key [" + key + "] from keys["
						+ keys + "] in map [" + map + "], continue next .");
				continue;
			}
			// The property key is used as written for the element name.
			Element element = rootElement.addElement(key);
			element.setText(value.toString());
		}
		return document.asXML();
	}

	/**
	 * An empty operation is sent as ACTION_ADDNEW, so Method always has text.
	 */
	private String extractMethod(SynchronizedJob job) {
		String method = job.getOperation();
		if (StringHelper.isEmpty(method)) {
			return SynchronizedJobManager.ACTION_ADDNEW;
		}
		return method;
	}

	@Override
	public String parse(Map responseHeaders, String responseBody) {
		return null;
	}

}
