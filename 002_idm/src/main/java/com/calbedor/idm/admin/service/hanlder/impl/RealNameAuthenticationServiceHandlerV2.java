/*
 * Handles a multipart upload for real-name verification. service parses the form fields and the
 * one uploaded file into a map, then validates them, stores the image, saves the real-name record
 * under the stored file's id, adds an audit item and redirects to a result page. When validation
 * fails, the request is forwarded back to the form and the attribute under CODE_ATTR is set to
 * "failed"; service checks that attribute and stops. start must run before service, because it
 * fetches the four services this handler calls from the context.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.data.bo.UploadImageFile;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.UploadFileSizeExceedLimitException;
import com.calbedor.idm.exception.UploadFileSuffixNotAllowException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.IAuditService;
import com.calbedor.idm.model.service.user.IImageFileService;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class RealNameAuthenticationServiceHandlerV2 implements IServiceHandler {

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = Logger
			.getLogger(RealNameAuthenticationServiceHandlerV2.class);
	
	/**
	 * Reported by getStatus. Only start and stop change it, moving it between "stop" and "start".
	 */
	private String status = "stop";
	
	private IRealNameAuthenticationService realNameAuthenticationService;
	
	private IDSContext idsCtx;
	
	private IImageFileService imageFileService;
	
	private IValidateService validateService;
	
	private IAuditService auditService;

	/**
	 * The request attribute key is built from the class name, so it cannot clash with attributes
	 * named after form fields. validateRealNameInfo sets it to "failed", and service reads it back
	 * to learn that the response has already been forwarded.
	 */
	private static final String CODE_ATTR = RealNameAuthenticationServiceHandlerV2.class.getName() + ".code";
	
	public RealNameAuthenticationServiceHandlerV2(IDSContext idsCtx){
		this.idsCtx = idsCtx;
	}
	
	@Override
	public Object getManagedInstance() {
		return realNameAuthenticationService;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Fields of a multipart form are read from the map built by parsing the request body, not
		// through getParameter.
		Map requestParamMap = getInfoFromRequest(request, response);
		String userName = (String) requestParamMap.get("userName");
		String sourceName = (String) requestParamMap.get("sourceName");
		String isUserMain = (String) requestParamMap.get("isUserMain");
		validateRealNameInfo(requestParamMap,request,response);
		// On a validation failure the forward has already produced the response, so nothing more
		// is sent here.
		if ("failed".equals(request.getAttribute(CODE_ATTR))) {
			return;
		}
		UploadImageFile uploadImageFile = null;
		try {
			// upload receives the whole map. Among other keys, it carries the uploaded FileItem
			// under "fileItem".
			uploadImageFile = imageFileService.upload(requestParamMap);
		} catch (Exception e) {
			LOG.error("exception while search for database,error: "
					+e.getMessage(), e);
			response.sendRedirect("admin/userhome/uploadAuthInfoResult.jsp?code=failed");
			return;
		}
		// A null result is handled like a thrown exception: it is logged and the user is
		// redirected with code=failed.
		if (uploadImageFile == null) {
			LOG.error("add uploadImageFile failed.");
			response.sendRedirect("admin/userhome/uploadAuthInfoResult.jsp?code=failed");
			return;
		}
		try {
			// The saved record refers to the image by its upload id, so the image must be stored
			// first. The audit item is created only after the save returns without an
			// IdMException.
			realNameAuthenticationService.saveRealNameInfo(requestParamMap,uploadImageFile.getUploadFileId());
			auditService.createApplyRealNameAuditItem(userName,sourceName);
			LOG.debug("user: "+userName+"'s realName infomation upload successful!");
		} catch (IdMException e) {
			LOG.error("error while upload the realName info, error :"+e.getMessage(), e);
			response.sendRedirect("admin/userhome/uploadAuthInfoResult.jsp?code=failed");
			return;
		}
		// isUserMain is passed through unchanged, so the result page receives the same flag the
		// form sent.
		response.sendRedirect("admin/userhome/uploadAuthInfoResult.jsp?code=ok&isUserMain="
				+isUserMain);
	}

	private Map getInfoFromRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		// Only the recognised field names are copied into the map. Unknown fields are ignored, and
		// a repeated field keeps its last value.
		Map requestParamMap = new Hashtable();
		response.setContentType("text/html; charset=UTF-8");
		request.setCharacterEncoding("UTF-8");
		
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		try {
			List fileItems = upload.parseRequest(request);
			LOG.debug("fileItems are: "+fileItems);
			Iterator iter = fileItems.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem)iter.next();
				if(item.isFormField()) {
					if (item.getFieldName().equals("userName")) {
						String userName = item.getString();
						// Without a charset, getString decodes the part as ISO-8859-1. Encoding
						// back to ISO-8859-1 therefore recovers the raw bytes, and decoding those
						// as UTF-8 rebuilds the text. For example, a character sent as two UTF-8
						// bytes arrives as two Latin-1 characters and becomes one character again.
						// Only userName and certificateName are treated this way.
						userName = new String(userName.getBytes("ISO-8859-1"), "UTF-8");
						requestParamMap.put("userName",userName);
						// sourceName is derived through UserCreator.getSourceName. type is fixed
						// to "card" whenever a userName field is present.
						requestParamMap.put("sourceName", UserCreator.getSourceName(item.getString()));
						requestParamMap.put("type", "card");
					} else if (item.getFieldName().equals("nickName")) {
						requestParamMap.put("nickName",item.getString());
						
					} else if (item.getFieldName().equals("certificateType")) {
						requestParamMap.put("certificateType",item.getString());
						
					} else if (item.getFieldName().equals("certificateNum")) {
						requestParamMap.put("certificateNum",item.getString());
						
					} else if (item.getFieldName().equals("certificateName")) {
						String certificateName = item.getString();
						certificateName = new String(certificateName.getBytes("ISO-8859-1"), "UTF-8");
						requestParamMap.put("certificateName",certificateName);
						
					} else if (item.getFieldName().equals("uploadPath")) {
						requestParamMap.put("uploadPath",item.getString());
						
					} else if (item.getFieldName().equals("isUserMain")){
						requestParamMap.put("isUserMain",item.getString());
						
					}
				} else {
					if (!item.isFormField()) {
						// Each file part overwrites the one before it, so when several files are
						// sent only the last one's name, size and item remain.
						requestParamMap.put("fileName", item.getName());
						// getSize returns a long, so it is stored as a boxed Long;
						// validateRealNameInfo unboxes it later.
						requestParamMap.put("size", item.getSize());
						requestParamMap.put("fileItem", item);
					}
				}
			}
			return requestParamMap;
		} catch (FileUploadException e) {
			LOG.error("parse request failed!", e);
			response.sendRedirect("admin/userhome/uploadAuthInfoResult.jsp?code=failed");
		}
		return requestParamMap;	
	}

	private void validateRealNameInfo(Map requestParamMap,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (requestParamMap == null) {
			request.setAttribute(CODE_ATTR, "failed");
			request.getRequestDispatcher("./admin/userhome/uploadAuthInfo.jsp").forward(
							request,response);
			return;
		}
		String userName = (String)requestParamMap.get("userName");
		String nickName = (String)requestParamMap.get("nickName");
		String fileName = (String)requestParamMap.get("fileName");
		String isUserMain = (String)requestParamMap.get("isUserMain");
		String certificateName = (String)requestParamMap.get("certificateName");
		String certificateType = (String)requestParamMap.get("certificateType");
		String certificateNum = (String)requestParamMap.get("certificateNum");
		
		ValidateItems item = new ValidateItems();
		item.addItem(new ValidateItem("validator_trueName","certificateName","证件真名",certificateName));
		// The validator_creditID check on certificateNum is added only when certificateType is
		// "idcard". Every other type gets only the empty check below.
		if (certificateType.equals("idcard")) {
			item.addItem(new ValidateItem("validator_creditID","certificateNum","证件号码",certificateNum));
		}
		// The empty checks are added to the messages returned by the validator, so one submission
		// can report several problems at once.
		ActionMessages messages = validateService.validate(item);
		
		if(StringHelper.isEmpty(certificateNum)) {
			messages.addActionMessage(new ActionMessage("certificateNum",certificateNum,"证件号码不允许为空"));
		}
		if(StringHelper.isEmpty(fileName)) {
			messages.addActionMessage(new ActionMessage("uploadfile",fileName,"上传照片不允许为空"));
		}
		long fileSize = (Long)requestParamMap.get("size");
		// The configured limit is divided by 1024 with integer division only to build the message
		// text. With the default of 1024000, the message names 1000k.
		long maxSize = idsCtx.getGlobalConfigMgr().getConfigValueAsLong(
				"sys.reg.realname.upload.maxsize", 1024000l) / 1024l;
		try {
			// canUpload reports the reason for a rejection through the exception type. A size or
			// suffix failure becomes a message for the uploadfile field; any other IdMException
			// adds no message.
			imageFileService.canUpload(fileName,fileSize);
		} catch(UploadFileSizeExceedLimitException e) {
			messages.addActionMessage(new ActionMessage("uploadfile",fileName,"上传文件的大小超出限制,请上传小于" + maxSize + 
					"k的文件"));
		} catch(UploadFileSuffixNotAllowException e) {
			messages.addActionMessage(new ActionMessage("uploadfile",fileName,"上传的文件类型不被允许"));
		} catch(IdMException e) {
			
		}
		// If there is any message, the submitted values are put back on the request so the form is
		// shown filled in again. The form chosen depends on whether isUserMain equals "true".
		if (!messages.isEmpty()) {
			LOG.debug("The infomation of realName is wrong!");
			request.setAttribute(CODE_ATTR, "failed");
			request.setAttribute("com.calbedor.idm.action_messages",messages);
			request.setAttribute("userName",userName);
			request.setAttribute("nickName",nickName);
			request.setAttribute("certificateName",certificateName);
			request.setAttribute("certificateNum",certificateNum);
			if (isUserMain.equals("true")) {
				request.getRequestDispatcher("./account/uploadAuthInfo.jsp").forward(
						request,response);
			} else {
				request.getRequestDispatcher("./admin/userhome/uploadAuthInfo.jsp").forward(
						request,response);
			}
			return;
		}
	}
	@Override
	public void start() {
		// The services are fetched once here and reused by every later call to service.
		this.realNameAuthenticationService = idsCtx.getServiceContext()
			.getRealNameAuthenticationService();
		this.imageFileService = idsCtx.getServiceContext().getImageFileService();
		this.validateService = idsCtx.getServiceContext().getValidateService();
		this.auditService = idsCtx.getServiceContext().getAuditService();
		status = "start";
		LOG.info(new StringBuilder("RealNameAuthenticationServiceHandlerV2 init successfully, ")
			.append("idsCtx: ").append(idsCtx).append(";").toString());
	}

	@Override
	public void stop() {
		status = "stop";
		LOG.info("realNameAuthenticationServiceHandlerV2 stopped successfully!");
	}
}
