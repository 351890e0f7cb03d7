/*
 * Maps a numeric response code to advice entries using an XML knowledge base read from the
 * classpath. start parses /AnalysisKnowledge.xml into the shared document field. findAdvices
 * queries that document with XPath and turns each matching adviceCode element into an Advice
 * holding the integer code and its desc attribute. stop drops the document. Lookups before start,
 * after stop or after a failed parse return null rather than a list.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.module.analysis.Advice;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.IAdviser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 分析顾问，根据xml中的数据知识库，依据响应码进行分析，并给出建议
 * 实现了 IAdviser
 *
 */
public class XMLAdviser implements IAdviser {

	private static final Logger logger = Logger.getLogger(XMLAdviser.class);

	/**
	 * Shared parse result read by findAdvices; it is null until start succeeds and null again
	 * after stop.
	 */
	private Document document;
	
	/**
	 * 启动操作<br/>
	 * 生成document
	 */
	@Override
	public void start() {
		try {
			document = new SAXReader().read(XMLAdviser.class.getResourceAsStream("/AnalysisKnowledge.xml"));
		} catch (DocumentException e) {
			// A parse failure is only logged: document keeps its earlier value, and the started
			// message below is still written.
			logger.error("Fail to parse analysis Knowledge XML!", e);
		}
		logger.info("XMLAdviser is started, ready for giving advice");
	}
	
	/**
	 * 停止操作<br/>
	 * 置空document
	 */
	@Override
	public void stop() {
		this.document = null;
		logger.info("XMLAdviser is stopped");
	}

	/**
	 * 根据xml中的数据知识库，查询相关的分析数据并返回
	 */
	@Override
	public List findAdvices(int responseCode) throws IdMException {
		if(document == null){
			logger.warn("XML document in XMLAdviser is null, so can not give any advice, return null");
			return null;
		}
		List adviceList = new ArrayList();
		// The code is spliced into the predicate, so 404 selects the analysisKnowledge elements
		// whose responseCode child equals 404.
		List knowledgeList = document.selectNodes("/analysisKnowledges/analysisKnowledge[responseCode=" + responseCode + "]");
		if(knowledgeList == null){
			logger.debug("Can not find knowledge in xml with the responseCode: " + responseCode);
			return adviceList;
		}
		Iterator knowledgeIter = knowledgeList.iterator();
		while(knowledgeIter.hasNext()){
			Element knowledgeEle = (Element)knowledgeIter.next();
			Element adviceCodesEle = knowledgeEle.element("adviceCodes");
			if(adviceCodesEle == null){
				logger.debug("There is no advices for the responseCode[" + responseCode + "]");
				// A matching entry without adviceCodes ends the whole scan, so later matching
				// entries add nothing.
				break;
			}
			Iterator adviceCodeIter = adviceCodesEle.elementIterator("adviceCode");
			while(adviceCodeIter.hasNext()){
				Element adviceCodeEle = (Element)adviceCodeIter.next();
				// Non-numeric text here throws NumberFormatException out of the method.
				int adviceCode = Integer.parseInt(adviceCodeEle.getText());
				String adviceDesc = adviceCodeEle.attribute("desc").getText();
				Advice advice = new Advice();
				advice.setAdviceCode(adviceCode);
				advice.setAdviceDesc(adviceDesc);
				adviceList.add(advice);
				logger.debug("responseCode: " + responseCode + "; adviceCode: " + adviceCode + "; adviceDesc");
			}
		}
		return adviceList;
	}

}
