/*
 * Takes a multipart upload of an identity-document image for real-name authentication, checks it
 * and stores both the file and the certificate details. A shared handler instance keeps
 * per-request data in fields, so service is synchronized and runs the steps in order: build the
 * upload directory, parse and validate the form, then save. Each step signals failure by setting
 * itemFile to null and printing a JavaScript alert to the response writer; later steps test
 * itemFile to decide whether to continue. start must run before service, because it fills in the
 * manager and service fields that the upload steps call.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.UploadImageFile;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.IAuditItemManager;
import com.calbedor.idm.model.audit.IAuditService;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.model.user.IRealNameAuthenticationManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * 用户实名认证证件上传服务
 */
public class RealNameAuthenticationServiceHandler implements IServiceHandler {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(RealNameAuthenticationServiceHandler.class);
	/**
	 * Only ever holds "start" or "stop", set by start and stop and read back through getStatus.
	 */
	private String status = "stop";
	private String certificateType;
	private String certificateNum;
	private String certificateName;
	/**
	 * The accepted file part of the current request, or null once any check or the write has
	 * failed.
	 */
	private FileItem itemFile;
	private PrintWriter out;
	private String uploadPath;
	private IDSContext idsCtx;
	private IRealNameAuthenticationManager realNameAuthenticationManager;
	private IRealNameAuthenticationService realNameAuthenticationService;
	private IAuditItemManager auditManager;
	private IAuditService auditService;
	private IValidateService validateService;

	/**
	 * Counter appended to new file names in addRealNameInfo; it runs from 0 to 9999 and then wraps
	 * back to 0.
	 */
	private int numAppendedForNewFileName = 0;
	/**
	 * Path relative to uploadPath, in the form month folder, separator, file name; set by
	 * addRealNameInfo or updateRealNameInfo and then used by upload to write the file.
	 */
	private String newFileName = null;
	private String userName = null;
	private String sourceName = null;

	public RealNameAuthenticationServiceHandler(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public synchronized void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 初始化上传文件信息全局参数
		initUploadFile(request);
		// 对上传的实名信息进行验证
		validateUploadFileInfo(request, response);
		// Null here means validation already printed an alert or forwarded to the form page, so
		// nothing more may be written.
		if (itemFile == null) {
			return;
		}
		try {
			// 上传文件
			upload(itemFile, out);
			// upload sets the itemFile field to null when writing the file fails, which suppresses
			// this success alert.
			if (itemFile != null) {
				out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"您的证件上传成功,请等待管理员审核.\");window.close();</SCRIPT>");
			}
		} catch (IdMException e) {
			LOG.error("upload file failed!", e);
			out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"上传文件失败，失败原因:" + e.getMessage() + "\");history.go(-1);</SCRIPT>");
		}
	}

	/**
	 * 对上传的实名信息进行验证
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	private void validateUploadFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The content type must be set before getWriter so the writer encodes the Chinese alert
		// text as UTF-8.
		response.setContentType("text/html; charset=UTF-8");
		out = response.getWriter();

		// 按UTF-8解析请求参数
		request.setCharacterEncoding("UTF-8");

		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// The limit is in bytes. With the default of 1024000, the alert below reports 1024000 /
		// 1024 = 1000k.
		upload.setSizeMax(idsCtx.getGlobalConfigMgr().getConfigValueAsLong("sys.reg.realname.upload.maxsize", 1024000));

		// Reset before parsing, so a size or parse failure leaves itemFile null and service stops.
		itemFile = null;
		try { /* 读取并解析出表单中的字段项 */
			List fileItems = upload.parseRequest(request);
			/* 获取上传的文件 */
			itemFile = getRealNameInfoFromRequest(fileItems, out);
			/* 对上传文件中的输入项数据进行验证 */
			validateRealNameInfo(request, response);

			LOG.debug("fileItems are: " + fileItems);
		} catch (FileUploadBase.SizeLimitExceededException s) {
			LOG.error("SizeLimitExceededException message:", s);
			out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"上传文件的大小超出限制,请上传小于" + idsCtx.getGlobalConfigMgr().getConfigValueAsLong("sys.reg.realname.upload.maxsize", 1024000) / 1024 + "k的文件！\");history.go(-1);</SCRIPT>");
			return;
		} catch (FileUploadException e) {
			LOG.error("parse requestuest failed!", e);
			out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"上传文件失败，失败原因：" + e.getMessage() + "\");history.go(-1);</SCRIPT>");
		}
	}

	/**
	 * 获取需要上传用户的真实姓名认证信息
	 * 
	 * @param fileItems
	 * @param out
	 * @return
	 */
	private FileItem getRealNameInfoFromRequest(List fileItems, PrintWriter out) {
		// If there are several file parts, the last one processed decides the result; an earlier
		// rejected part does not stop a later accepted one.
		FileItem itemFile = null;

		Iterator iter = fileItems.iterator();
		while (iter.hasNext()) {
			FileItem item = (FileItem) iter.next();

			// Form values are stored in instance fields, which the later steps and the saved
			// record read.
			if (item.isFormField()) {
				if (item.getFieldName().equals("userName"))
					userName = item.getString();
				if (item.getFieldName().equals("certificateType"))
					certificateType = item.getString();
				if (item.getFieldName().equals("certificateNum"))
					certificateNum = item.getString();
				if (item.getFieldName().equals("certificateName"))
					certificateName = item.getString();
			}
			if (!item.isFormField()) {
				itemFile = item;

				String name = itemFile.getName();
				boolean isAllowed = true;
				try {
					// The image file service signals a disallowed name by throwing IdMException,
					// which is turned into isAllowed = false.
					idsCtx.getServiceContext().getImageFileService().canUpload(name, 0);
				} catch (IdMException e) {
					isAllowed = false;
				}
				LOG.debug("file name: " + name);

				if (!isAllowed) {
					LOG.info("upload file is irregular!");
					out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"上传的文件类型：" + FileUtil.getFiletype(name) + "不被允许!\");history.go(-1);</SCRIPT>");
					itemFile = null;
				}
			}
		}

		return itemFile;
	}

	/**
	 * 主要功能是通过 ValidatorService 的验证，对用户输入的条目信息进行相应的验证
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void validateRealNameInfo(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 将证件姓名从ISO-8859-1重新按UTF-8解码
		certificateName = new String(certificateName.getBytes("ISO-8859-1"), "UTF-8");

		// Expects the certificateName and certificateType form fields to be present, since both
		// are dereferenced without a null check.
		ValidateItems items = new ValidateItems();

		items.addItem(new ValidateItem("validator_trueName", "certificateName", "证件姓名", certificateName));
		// The ID-number check is added only when the certificate type is exactly "idcard"; for
		// other types only the name is validated.
		if (certificateType.equals("idcard")) {
			items.addItem(new ValidateItem("validator_creditID", "certificateNum", "证件号码", certificateNum));
		}
		ActionMessages messages = validateService.validate(items);
		if (!messages.isEmpty()) {
			// 非法处理
			request.setAttribute("com.calbedor.idm.action_messages", messages);
			// Forwarding hands the response to the form page, and clearing itemFile afterwards
			// keeps service from writing more output.
			request.getRequestDispatcher("admin/userhome/uploadAuthInfo.jsp?userName=" + userName).forward(request, response);
			itemFile = null;
		}
	}

	/**
	 * 初始化应用服务器上文件上传路径
	 * 
	 * @param request
	 */
	private void initUploadFile(HttpServletRequest request) {
		// The base directory is the web application's root, then "private", then the configured
		// subpath; the uploaded file is later placed under a month folder inside it.
		uploadPath = new File(request.getSession().getServletContext().getRealPath("/"), "private").getPath() + File.separator + idsCtx.getGlobalConfigMgr().getConfigValue("sys.reg.realname.upload.filepath");
		try {
			if (!new File(uploadPath).isDirectory()) {
				new File(uploadPath).mkdirs();
			}
			// Creates the yyyyMM subfolder now, because newFileName begins with that folder and
			// itemFile.write needs it to exist.
			initCurrentFilePath(uploadPath);
		} catch (SecurityException e) {
			LOG.error("fail to create upload or uploadtemp diretory,", e);
		}

	}

	private void upload(FileItem itemFile, PrintWriter out) throws IdMException {
		// sourceName is derived from the user name and is used both for the pass check and for the
		// stored and audit records.
		sourceName = UserCreator.getSourceName(userName);
		try {
			// An existing application is overwritten and a new one is added; a user who has
			// already passed gets only a refusal alert.
			if (!realNameAuthenticationService.isPassed(userName, sourceName)) {
				if (realNameAuthenticationService.isApply(userName)) {
					out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\" 该用户认证信息已经提交!将覆盖原来提交的实名信息!\");</SCRIPT>");
					updateRealNameInfo(itemFile);
				} else if (!realNameAuthenticationService.isApply(userName)) {
					addRealNameInfo(itemFile);
				}

				try {
					// 上传文件
					File file = new File(uploadPath + File.separator + newFileName);
					// The file is written after the database record has been added or updated, so
					// a failed write still leaves that record changed.
					itemFile.write(file);
				} catch (Exception e) {
					LOG.error("upload files to server failed!", e);
					out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"上传文件到服务器失败，系统内部异常:" + e.getMessage() + "\");history.go(-1);</SCRIPT>");
					this.itemFile = null;
					return;
				}

				// 如果审核表中已经存在此用户的审核项，则更新已存在的审核项，否则创建实名申请审核项
				List auditItems = auditManager.findAuditItemByProperty("userName", userName, 0, -1);
				if (auditItems.size() == 0) {
					auditService.createApplyRealNameAuditItem(userName, sourceName);
				} else {
					AuditItem auditItem = (AuditItem) auditItems.get(0);
					auditItem.setAction(4);
					auditManager.updateAuditItem(auditItem);
				}
			} else if (realNameAuthenticationService.isPassed(userName, sourceName)) {
				out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"已经通过了实名认证，实名信息不可更改!\");history.go(-1);</SCRIPT>");
			}

		} catch (IdMException e) {
			LOG.error("Error when system get the user " + userName + "'s authentication . ");
			out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert(\"确认用户是否已经提交实名信息失败，失败原因:" + e.getMessage() + "\");history.go(-1);</SCRIPT>");
		}

	}

	/**
	 * 往真实姓名认证表中添加相应的用户信息
	 * 
	 * @param itemFile
	 * @throws IdMException
	 */
	private void addRealNameInfo(FileItem itemFile) throws IdMException {
		String fileType = FileUtil.getFiletype(itemFile.getName());
		// SSSSS pads milliseconds to five digits, so names sort by time. Two uploads in the same
		// millisecond are told apart only by the counter suffix.
		SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmssSSSSS");

		UploadImageFile uploadFile = new UploadImageFile();
		UserRealNameInfo uRealNameInfo = new UserRealNameInfo();

		// The counter's read and increment are done together. For example, with the counter at
		// 9999 the name ends in _9999 and the counter goes back to 0.
		synchronized (this) {
			uploadFile.setNewFileName(sdfTime.format(new Date()) + "_" + Integer.toString(numAppendedForNewFileName) + "." + fileType);
			if (numAppendedForNewFileName >= 9999) {
				numAppendedForNewFileName = 0;
			} else {
				numAppendedForNewFileName++;
			}
		}
		uploadFile.setUploadTime(System.currentTimeMillis());
		uploadFile.setOriginalFileName(itemFile.getName());
		uploadFile.setFileSize(itemFile.getSize());
		uploadFile.setImageUrl(uploadPath);
		// Prefixes the month folder so the name matches the folder created by initCurrentFilePath,
		// giving names such as yyyyMM/timestamp_3.jpg.
		uploadFile.setNewFileName(getCurrentDate() + File.separator + uploadFile.getNewFileName());

		uRealNameInfo.setUserName(userName);
		uRealNameInfo.setSourceName(sourceName);
		uRealNameInfo.setCertificateName(certificateName);
		uRealNameInfo.setCertificateNum(certificateNum);
		uRealNameInfo.setCertificateType(certificateType);
		uRealNameInfo.setUploadFileId(uploadFile.getUploadFileId());

		realNameAuthenticationManager.add(uRealNameInfo);
		newFileName = uploadFile.getNewFileName();
		LOG.debug("User realName authentication infomation :" + uRealNameInfo);
	}

	/**
	 * 如果用户真实姓名认证表中已经存在此用户，更新已存在的信息
	 * 
	 * @param itemFile
	 * @throws IdMException
	 */
	private void updateRealNameInfo(FileItem itemFile) throws IdMException {
		UserRealNameInfo uRealNameInfo = null;
		UploadImageFile uploadFile = new UploadImageFile();
		uRealNameInfo = realNameAuthenticationManager.find(userName);
		// The name here has no counter suffix, only the month folder, the timestamp and the
		// original extension.
		uploadFile.setNewFileName(getCurrentDate() + File.separator + new SimpleDateFormat("yyyyMMddHHmmssSSSSS").format(new Date()) + "." + FileUtil.getFiletype(itemFile.getName()));
		uploadFile.setUploadTime(System.currentTimeMillis());
		uploadFile.setOriginalFileName(itemFile.getName());
		uploadFile.setFileSize(itemFile.getSize());
		uploadFile.setImageUrl(uploadPath);
		// The stored record is updated only with the certificate fields; uploadFile supplies just
		// the new file name used for the write.
		realNameAuthenticationManager.update(userName, sourceName, certificateType, certificateName, certificateNum);
		newFileName = uploadFile.getNewFileName();
		LOG.debug("User realName authentication infomation :" + uRealNameInfo);

	}

	/**
	 * 根据日期生成相应的子文件夹
	 * 
	 * @param uploadPath
	 * @return uploadPath
	 */
	private String initCurrentFilePath(String uploadPath) {
		String date = getCurrentDate();

		uploadPath = checkDatePath(uploadPath, date);
		LOG.debug("Current uploadPath is: " + uploadPath);
		return uploadPath;
	}

	/**
	 * 检查日期子文件夹是否存在，如果不存在就生成相应的子文件夹
	 * 
	 * @param uploadPath
	 * @param date
	 * @return uploadPath
	 */
	private String checkDatePath(String uploadPath, String date) {
		// Uses "/" rather than File.separator, while the name written later joins the month folder
		// with File.separator.
		uploadPath = uploadPath + "/" + date;
		try {
			if (!new File(uploadPath).isDirectory()) {
				new File(uploadPath).mkdirs();
			}
		} catch (SecurityException e) {
			LOG.error("fail to create upload or uploadtemp diretory,", e);
		}
		return uploadPath;
	}

	/**
	 * 获取yyyyMM格式的当前日期
	 * 
	 * @return date
	 */
	private String getCurrentDate() {
		// Month granularity, so all uploads in one calendar month share a folder.
		String date = DateUtil.timeMillisToString(System.currentTimeMillis(), "yyyyMM");
		return date;
	}

	/**
	 * Looks up the collaborators from the context. service depends on every one of them, so it
	 * must not run before this.
	 */
	public void start() {
		this.status = "start";
		realNameAuthenticationManager = idsCtx.getRealNameAuthenticationManager();
		realNameAuthenticationService = idsCtx.getServiceContext().getRealNameAuthenticationService();
		auditManager = idsCtx.getAuditItemManager();
		auditService = idsCtx.getServiceContext().getAuditService();
		validateService = idsCtx.getServiceContext().getValidateService();
		LOG.info("RealNameAuthenticationServiceHandler init, idsCtx: " + idsCtx + ";");
	}

	public void stop() {
		this.status = "stop";
	}

	/**
	 * Exposes the real-name authentication service as the object this handler manages.
	 */
	public Object getManagedInstance() {
		return realNameAuthenticationService;
	}

	public String getStatus() {
		return status;
	}

}
