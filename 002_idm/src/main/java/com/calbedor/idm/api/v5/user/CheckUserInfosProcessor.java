/*
 * Answers availability checks for one user attribute, chosen by checkName as "userName",
 * "nickName" or "email". process refuses an empty checkName with -6 and then runs the matching
 * private check. Each check either throws IdMException or sets a success code and description on
 * the response. The user name check rejects the reserved "admin", an existing name (-13) and
 * anything the "validator_userName" validator flags. The nickname check applies ValidateNameValue
 * and then searches for a user with that nickname, using 1101 for failures and 1100 for success.
 * The email check only validates the format. A non-empty checkName matching none of the three
 * leaves the response untouched.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.common.EmailAttrValidator;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 校验用户信息
 */
public class CheckUserInfosProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger LOG = Logger
			.getLogger(CheckUserInfosProcessor.class);
	private static final String NAME = "userInfoVerify,userCheck";

	/**
	 * 构造方法
	 * 
	 * @param ctx
	 */
	public CheckUserInfosProcessor(IDSContext ctx) {
		this.idsCtx = ctx;
	}

	/*
	 * (非 Javadoc) <p>Title: process</p> <p>Description: </p>
	 * 
	 * @param apiRequest
	 * 
	 * @param apiResponse
	 * 
	 * @throws IdMException
	 * 
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#process(com.calbedor.idm.api.v5.IAPIRequest,
	 *      com.calbedor.idm.api.v5.IAPIResponse)
	 */
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		String checkName = apiRequest.getParameter("checkName", null);
		String checkValue = apiRequest.getParameter("checkValue", null);

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("verify user info，the ")
					.append("checkName=[").append(checkName).append("],")
					.append("checkValue=[").append(checkValue).append("]!")
					.toString());
		}
		if (StringHelper.isEmpty(checkName)) {
			throw new IdMException(-6,
					"非法检测,检查项不存在");
		}
		// The three tests are separate ifs, but checkName can equal only one literal, so at most
		// one check runs.
		if ("userName".equals(checkName)) {// 用户名
			// 校验用户名是否可用
			checkUserName(checkValue, apiResponse, idsCtx);
			
		} if("nickName".equals(checkName)){
			//校验昵称是否能使用
			checkNickName(checkValue,apiResponse,idsCtx);
		}
		if ("email".equals(checkName)) {// 邮箱
			// 1.检查是否合法
			checkEmail(checkValue, apiResponse, idsCtx);

		}
	}

	/**
	 * <p>
	 * Title: checkUserName
	 * </p>
	 * <p>
	 * Description: 校验用户名是否可用
	 * </p>
	 * 
	 * @param checkValue
	 * @param apiResponse
	 * @param ids
	 * @throws IdMException
	 */
	private void checkUserName(String checkValue, IAPIResponse apiResponse,
			IDSContext ids) throws IdMException {

		//admin为保留字，不允许使用
		if ("admin".equals(checkValue) ) {
			// The comparison is exact, so "Admin" or " admin" is not caught here and moves on to
			// the later checks.
			throw new IdMException(
					-6,
					"用户名admin为保留字,不允许使用!");

		}
		//判断用户名是否存在
		if(isExist(checkValue)) {
			// Existence is tested before format, so a name that is taken reports -13 even if it
			// would also fail the validator.
			throw new IdMException(
					-13,
					"用户名[" + checkValue + "]已经存在！");
		}
		
		ValidateItem item = new ValidateItem("User-uerName",
				"userName", "用户名", checkValue);
		// The validator is fetched from the registry by key, and every returned message is joined
		// into the -6 text.
		ActionMessages errs = ids.getValidatorMgr().getValidator(
				"validator_userName").validate(item);
		
		if (!errs.isEmpty()) {
			throw new IdMException(
					-6,
					errs.getMessageString());
		}
		
		
		LOG.info(new StringBuilder().append(
				"verify userName successfully!").append("email=[")
				.append(checkValue).append("]!").toString());
		
		apiResponse.setCode(0);
		apiResponse.setDescription("用户名[" + checkValue + "]可用！");
		
		
	}

	/**
	 * <p>
	 * Title: checkEmail
	 * </p>
	 * <p>
	 * Description: 校验邮箱是否合法
	 * </p>
	 * 
	 * @param checkValue
	 * @param apiResponse
	 * @param ids
	 * @throws IdMException
	 */
	private void checkEmail(String checkValue, IAPIResponse apiResponse,
			IDSContext ids) throws IdMException {

		// The address is checked only by a fresh EmailAttrValidator; no lookup is made for an
		// existing user with the same email.
		ValidateItem item = new ValidateItem(null, "email", "邮箱", checkValue);
		ActionMessages errs = new EmailAttrValidator().validate(item);
		if (!errs.isEmpty()) {

			LOG.error(new StringBuilder().append("the email[").append(checkValue)
					.append("]is not valid!").toString());
			throw new IdMException(
					-6,
					errs.getMessageString());

		}
		
		LOG.info(new StringBuilder().append(
				"verify email successfully!").append("email=[")
				.append(checkValue).append("]!").toString());
		
		apiResponse.setCode(0);
		apiResponse.setDescription("邮箱[" + checkValue + "]可用！");
	}

	/*
	 * (非 Javadoc) <p>Title: getServiceName</p> <p>Description: </p>
	 * 
	 * @return
	 * 
	 * @throws IdMException
	 * 
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#getServiceName()
	 */
	public String getServiceName() throws IdMException {

		return NAME;
	}
	
	/**
	 * <p>Title: checkNickName</p>
	 * <p>Description:校验昵称是否可用</p>
	 */
	private void checkNickName(String checkValue, IAPIResponse apiResponse,
			IDSContext ids) throws IdMException {
		ValidateNameValue(checkValue,"用户昵称");
		SearchFilter sf = new SearchFilter();
		// ValidateNameValue has already thrown on an empty value, so this condition is always
		// added when this line is reached.
		if (!StringHelper.isEmpty(checkValue))
			sf.addCondition("=", "nickName",
					checkValue);
		try {
			List localistUserList = idsCtx.getUserManager().findByFilter(sf);
			if(localistUserList!=null && localistUserList.size()>0){
				throw new IdMException(1101,
						"昵称已经存在");
			}
		} catch (IdMException e) {
			if(LOG.isDebugEnabled()){
				LOG.debug(e);
			}
			throw new IdMException(1101,"Exception:"+e.getMessage());
		}
		apiResponse.setCode(1100);
		apiResponse.setDescription("用户昵称可用");
	}
	
	/*
	 * 用户名是否存在
	 * @param userName
	 * @return
	 * @throws IdMException
	 */
	private boolean isExist(String userName)throws IdMException {
		
		// The null source passed here differs from the "ids_internal" source used by
		// ChangeGroupsForUserProcessor.
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, null);
		return user != null;
	}
	/**
	 * <p>Title: ValidateNameValue</p>
	 * <p>Description: 验证用户名和昵称是否符合规则</p>
	 * @param checkValue
	 * @throws IdMException
	 */
	private void ValidateNameValue(String checkValue,String name) throws IdMException {
		if(StringHelper.isEmpty(checkValue)){
			throw new IdMException(1101,"请输入"+name);
		}
		// Only leading or trailing whitespace is detected: " abc" has length 4 against a trimmed
		// length of 3 and is rejected, while "a bc" passes.
		if (checkValue.length() != checkValue.trim().length()) {
			throw new IdMException(1101, name+"不能含有空格");
		}
		// The allowed length is 3 to 15 chars inclusive: "ab" fails here, a 15-char value passes,
		// and a 16-char value fails below.
		if (checkValue.length() < 3) {
			throw new IdMException(1101, "不能小于3个字符");
		}
		if (checkValue.length() > 15) {
			throw new IdMException(1101, "不能超过15个字符");
		}
	}
}
