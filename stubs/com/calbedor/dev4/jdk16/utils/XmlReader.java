// Stand-in for the maker's library (com.calbedor.dev4): reads values from an XML text by XPath.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlReader {
	private final Document doc;

	/** @throws IllegalArgumentException if the text is not well-formed XML */
	public XmlReader(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid xml: " + xml, e);
		}
	}

	/** text of the first node the expression selects; "" if none */
	public String getStringByXPath(String xpath) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid xpath: " + xpath, e);
		}
	}
}
