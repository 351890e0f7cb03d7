/*
 * Builds the XML reply strings that remote actions send back to calling applications. Each public
 * builder makes a response body element whose type attribute marks its kind (error, entry or
 * simple), then passes it to getResponseXML. That method wraps the body in an idsResponse document
 * and returns the serialized text. When an action is supplied, the document also gets type and
 * schema attributes and a head taken from that action. Query actions use buildXMLData to add the
 * child fields of an entry body.
 */
package com.calbedor.idm.api.remote;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 用户输出给应用返回结果的帮助类
 */
public class ActionResponseHelper {
	private static final Logger LOG = Logger.getLogger(ActionResponseHelper.class);
	
	/**
	 * 生成错误信息的xml字符串
	 * @param errCode 错误代码
	 * @param errMsg 错误提示
	 * @param errClass 错误发生的文件
	 * @param action 请求的事件
	 * @return xml字符串
	 */
	public static final String getErrorResponseXML(int errCode, String errMsg, Class errClass, GenericAction action) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "error");
		
		Element codeElement = rootElement.addElement("code");
		codeElement.setText(String.valueOf(errCode));
		Element descElement = rootElement.addElement("desc");
		// A null message becomes empty text, so an error reply always carries a desc element.
		descElement.setText(errMsg==null? "":errMsg);
		Element classElment = rootElement.addElement("errClass");
		// errClass must not be null; only its fully qualified name is written.
		classElment.setText(errClass.getName());
		
		return getResponseXML(rootElement, action);
	}
	/**
	 * 生成空返回信息的xml字符串<br>
	 * 主要情况是在查询用户时用
	 * @param action Action对象
	 * @return xml字符串
	 */
	public static final String getEmptyResponseXML(GenericAction action) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		// The entry type with no children is how a query reports that nothing was found; query
		// actions add child entries under the same type.
		rootElement.addAttribute("type", "entry");
		return getResponseXML(rootElement, action);
	}
	/**
	 * 生成结果code号和描述的xml字符串
	 * @param action Action对象
	 * @return xml字符串
	 */
	public static final String getSimpleResponseXML(int code, String desc, GenericAction action) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "simple");
		
		Element codeElement = rootElement.addElement("code");
		codeElement.setText(String.valueOf(code));
		// Unlike the error body, a null description leaves the desc element out entirely.
		if (desc != null) {
			Element descElement = rootElement.addElement("desc");
			descElement.setText(desc);
		}
		return getResponseXML(rootElement, action);
	}
	/**
	 * 返回Action处理的结果
	 * @param response 需要转换的信息
	 * @param errorInfo 是否是错误信息，如果是，则在返回的时候加上错误前缀
	 * @param action Action对象
	 * @return
	 */
	public static final String getResponse(String response, boolean errorInfo,
			GenericAction action) {
		// A normal reply passes through unchanged; an error reply gets a leading hash, so "bad"
		// becomes "#bad".
		if (errorInfo == false) return response;
		return "#" + response;
	}
	/**
	 * 以json格式返回
	 * @param action Action对象
	 * @return
	 */
	public static final String getJsonResponse(GenericAction action) {
		return null;
	}
	/**
	 * 产生返回事件的XML头部<br>
	 * 每个result都以本方法产生
	 * @param bodyElement 返回的信息的主体
	 * @param action Action对象
	 * @return xml字符串
	 */
	protected static final String getResponseXML(Element bodyElement, GenericAction action) {
		// The guard skips serializing the body when info logging is off.
		if (LOG.isInfoEnabled()) {
			LOG.info("getResponseXML-bodyElement:" + bodyElement.asXML());
		}
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("idsResponse");
		// With a null action the reply is only idsResponse around the body, with no attributes and
		// no head.
		if (action != null) {
			rootElement.addAttribute("type", action.getServiceType());
			// The version attribute is fixed here rather than read from the action.
			rootElement.addAttribute("version", "3.5");
			rootElement.addAttribute("schema", action.getServiceSchema());
			Element headElement = rootElement.addElement("head");
			headElement.addElement("timestamp", "");
			// The sequence text comes from the action, so an action returning "" yields an empty
			// sequence element.
			headElement.addElement("sequence").setText(action.getSequenceId());
		}
		rootElement.add(bodyElement);
		return document.asXML();
	}
	/**
	 * 建立Element的Data域
	 * @param itemName
	 * @param itemValue
	 * @param element
	 */
	public static final void buildXMLData(String itemName, String itemValue, Element element)  {
		// A null value still adds an empty element, so every named field appears in the output.
		if (itemValue != null) {
			element.addElement(itemName).setText(itemValue);
		} else {
			element.addElement(itemName);
		}
	}
}
