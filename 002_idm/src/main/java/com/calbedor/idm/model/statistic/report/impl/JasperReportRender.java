/*
 * Turns a JasperReports design into a filled report and writes it to an HTTP response as HTML or
 * PDF. build checks its inputs and calls createJasperPrint, which loads the .jasper file
 * (compiling it first if needed), fills it from the given JDBC connection, closes that connection
 * and re-centres frames and rectangles. The result is kept in the jasperPrint field, and show
 * reads that field, so build must run on the same instance first. HTML goes through export to the
 * response writer; PDF goes through pdfReportService, which streams directly or buffers first to
 * learn the length.
 */
package com.calbedor.idm.model.statistic.report.impl;

import org.apache.log4j.Logger;
import com.calbedor.dev4.jdk16.utils.CloseUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.statistic.report.IReportRender;
import com.calbedor.idm.util.RequestContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintRectangle;
import net.sf.jasperreports.engine.util.FileBufferedOutputStream;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.j2ee.servlets.BaseHttpServlet;

/**
 * 基于 JRXML 的报表
 *
 */
public class JasperReportRender extends BaseHttpServlet implements IReportRender{

	private static final Logger logger = Logger.getLogger(JasperReportRender.class);
	/**
	 * Shared state between build and show: each build replaces it, and show exports whatever was
	 * last built, or null if build never succeeded on this instance.
	 */
	JasperPrint jasperPrint = null;
	 
	public JasperReportRender(){
		
	}
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.statistic.report.IReportRender#build(java.sql.Connection, java.lang.String, java.util.Map)
	 */
	@Override
	public void build(Connection connection, String reportPath,Map<String, Object> parameters) throws IdMException{
		// Both checks reject bad input before any work, so the connection is not closed here when
		// they fail, and the empty-path branch of loadJasperReport is not reached from build.
		if(connection == null){
			logger.error(new StringBuilder("get info connection is null,while reportPath[").append(reportPath).append("],parameters[").append(parameters).append("].").toString());
			throw new IdMException("生成报表时数据库连接异常");
		}
		if(StringHelper.isEmpty(reportPath)){
			logger.error(new StringBuilder("get info reportPath is empty,while connection:").append(connection).append("],parameters[").append(parameters).append("].").toString());
			throw new IdMException("生成报表时获取报表路径为空");
		}
		try {
			this.jasperPrint=this.createJasperPrint(reportPath, connection, parameters);
		} catch (Exception e) {
			logger.error("sessionFactoryCoordinator,e",e);
			throw new IdMException("生成报表时数据库连接异常",e);
		}
	}
	
	/** 通过 .jrxml 文件创建 JasperPrint
	 * @param basePath
	 * @param con
	 * @param paraMap
	 * @return
	 * @throws JRException
	 * @throws SQLException
	 */
	public static JasperPrint createJasperPrint(String basePath, Connection con, Map<String, Object> paraMap) throws JRException, SQLException{
		JasperReport jasperReport = loadJasperReport(basePath);
		
		JasperPrint result = null;
		try{
			// The finally closes the caller's connection whether the fill succeeds or throws, so
			// callers must not use it after this call.
			result = JasperFillManager.fillReport(jasperReport, paraMap, con);
		}finally{
			//当生成报表后释放jdbc连接
			CloseUtil.close(con);
		}
		// 报表居中
		result = centralizeCrosstabOnPage(result);
		return result;
	}
	
	/** 通过 .jrxml 文件创建 JasperReport
	 * @param basePath
	 * @return
	 * @throws JRException
	 */
	private static JasperReport loadJasperReport(String basePath) throws JRException{
		if(StringHelper.isEmpty(basePath)){
			logger.error("get info statistic report is empty, so return.");
			return null;
		}
		JasperReport result = null;
		// Removing the .jrxml text lets callers pass either the base name or the .jrxml path; for
		// example reports/a.jrxml and reports/a both resolve to reports/a.jasper.
		basePath = StringHelper.replaceAll(basePath, ".jrxml", "");
		File reportFile = new File(new StringBuilder(basePath).append(".jasper").toString());
		// Compiles only when no .jasper exists yet; an existing compiled file is loaded as is, so
		// edits to the .jrxml take effect only after that .jasper file is removed.
		if(!reportFile.exists()){
			JasperCompileManager.compileReportToFile(new StringBuilder(basePath).append(".jrxml").toString(), new StringBuilder(basePath).append(".jasper").toString());
		}
		result = (JasperReport) JRLoader.loadObject(reportFile);
		return result;
	}
	private static JasperPrint centralizeCrosstabOnPage(JasperPrint jp) {
		for (JRPrintPage page : jp.getPages()) {
			// Only x changes: each top-level frame or rectangle is moved so its left and right
			// margins are equal, using integer division. For an 842-wide page and a 600-wide
			// frame, x becomes (842 - 600) / 2 = 121; elements wider than the page get a negative
			// x.
			int pageWidth = jp.getPageWidth();
			for (JRPrintElement element : page.getElements()) {
				if(element instanceof JRTemplatePrintFrame){
					JRTemplatePrintFrame frame = (JRTemplatePrintFrame) element;
					frame.setX((pageWidth - frame.getWidth()) / 2);
				}else if(element instanceof JRTemplatePrintRectangle){
					JRTemplatePrintRectangle rectanle = (JRTemplatePrintRectangle)element;
					rectanle.setX((pageWidth-rectanle.getWidth())/2);
				}
			}
		}
		return jp;
	}
	

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.statistic.report.IReportRender#show(com.calbedor.idm.util.RequestContext, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	@Override
	public void show(RequestContext requestContext,HttpServletResponse response, String showType) throws IdMException {
		// Values other than html and pdf write nothing and raise no error, and the comparison is
		// exact and case sensitive.
		if ("html".equals(showType)) {
			try {
				// The print is published under BaseHttpServlet's default print attribute name, the
				// key the JasperReports image servlet reads, so image requests from the exported
				// page can find it.
				requestContext.setAttribute(BaseHttpServlet.DEFAULT_JASPER_PRINT_SESSION_ATTRIBUTE, jasperPrint);
				requestContext.setResponseContentType("text/html;charset=UTF-8");
				export(requestContext.getRepsonseWriter(), jasperPrint);
			} catch (Exception e) {
				logger.error("export html report  failed.",e);
				throw new IdMException("html报表显示异常",e);
			}
		}
		if ("pdf".equals(showType)) {
			try {
				response.setContentType("application/pdf");
				// show always passes false, so the PDF is streamed straight to the response and no
				// content length is set.
				pdfReportService(Arrays.asList(jasperPrint),false,response);
			} catch (Exception e) {
				logger.error("create pdf JasperPrint failed.",e);
				throw new IdMException("pdf报表显示异常",e);
			}
		}
	}
	
	/**
	 * @param out
	 * @param jasperPrint
	 * @throws JRException
	 * @throws IdMException
	 */
	private static void export(PrintWriter out, JasperPrint jasperPrint)
			throws JRException, IdMException {
		JRHtmlExporter exporter = new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, out);
		// Image links in the HTML are written as this relative prefix followed by the image name,
		// so they resolve two levels above the page's own URL.
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,
				"../../imageReport?image=");
		exporter.exportReport();
	}
	
	/**
	 * @param jasperPrintList
	 * @param isBuffered
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	 public void pdfReportService(List<JasperPrint> jasperPrintList,boolean isBuffered,HttpServletResponse response) throws IOException, ServletException{
	    if ( jasperPrintList == null) {
	      throw new ServletException("No JasperPrint documents.");
	    }
	    if (isBuffered) {
	      this.bufferOutputStream(jasperPrintList, response);
	    }else{
	    	JRPdfExporter exporter = new JRPdfExporter(DefaultJasperReportsContext.getInstance());
	    	exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrintList);
		    // The response stream is closed in the finally, so nothing more can be written to the
		    // response after the export, even after a failure.
		    OutputStream ouputStream = response.getOutputStream();
		    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, ouputStream);
		    try{
		    	exporter.exportReport();
		    } catch (JRException e) {
		        throw new ServletException(e);
		    }finally{
		    	CloseUtil.close(ouputStream);
		    }
	    }
	  }
	 
	private void bufferOutputStream(List<JasperPrint> jasperPrintList,HttpServletResponse response) throws IOException, ServletException {
	  FileBufferedOutputStream fbos = new FileBufferedOutputStream();
	  JRPdfExporter exporter = new JRPdfExporter(DefaultJasperReportsContext.getInstance());
	  exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrintList);
	  exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,fbos);
	  try{
	      exporter.exportReport();
	      CloseUtil.close(fbos);
	      // The buffer is closed before size() is read so the whole PDF is counted; a zero-size
	      // export writes no body and sets no content length.
	      if (fbos.size() > 0) {
	    	  response.setContentLength(fbos.size());
	    	  ServletOutputStream outputStream = response.getOutputStream();
	    	  try{
	    		  fbos.writeData(outputStream);
	    		  fbos.dispose();
	    		  outputStream.flush();
	    	  }finally{
	    		  CloseUtil.close(outputStream);
	    	  }
	      }
	  } catch (JRException e) {
		  logger.error("output pdf error,e",e);
	      throw new ServletException(e);
	  }finally {
		  CloseUtil.close(fbos);
	      fbos.dispose();
	  }
	}
	
}
