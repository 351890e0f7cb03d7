/*
 * Runs an optional, pluggable real-name check for users whose certificate type is idcard. After
 * the base validate passes, it reads a class name from the global config key
 * sys.reg.realname.validator and instantiates it through ClassUtil. If the object is an
 * IExtraValidator, it is called with the user, all item values and the context, and each returned
 * message is appended to the base result.
 */
package com.calbedor.idm.model.validator.attribute.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IExtraValidator;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.ClassUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserRealnameValidator extends AbstractAttrValidator {

	private static Logger logger = Logger.getLogger(UserRealnameValidator.class);

	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages msgs = super.validate(item);
		if (!msgs.isEmpty())
			return msgs;

		Map<String, Object> itemValues = item.getItemValues();
		// A missing certificateType counts as idcard, so items without that value still get the
		// extra check.
		String certificateType = itemValues.get("certificateType") != null ? itemValues
				.get("certificateType").toString() : "idcard";
		if (!"idcard".equals(certificateType)) {
			logger.info(new StringBuilder("certificateType [").append(
					certificateType).append(
					"] is not idcard, no need validate .")
					.toString());
			return msgs;
		}

		String className = idsCtx.getGlobalConfigMgr().getConfigValue(
				"sys.reg.realname.validator", "");
		if (StringHelper.isEmpty(className)) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("extraValidator is empty , no need extra validate .");
			}
			return msgs;
		}

		// The class is looked up and instantiated on every validate call; this code keeps no
		// instance between calls.
		IExtraValidator val = getExtraValidator(className);
		if (val == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("validator by class[").append(
						className).append("] is empty , no need extra validate .")
						.toString());
			}
			return msgs;
		}

		List<ActionMessage> valResult = val.validate(item.getUser(),
				itemValues, idsCtx);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("validator [").append(val).append(
					"] by class[").append(className).append(
					"] , result [").append(valResult).append("] .")
					.toString());
		}

		return build(valResult, msgs);
	}

	private ActionMessages build(List<ActionMessage> valResult,
			ActionMessages msgs) {
		// A null or empty result leaves the base messages unchanged.
		if (valResult == null || valResult.size() == 0)
			return msgs;

		for (ActionMessage am : valResult)
			msgs.addActionMessage(am);

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("return messages [")
					.append(msgs).append("] .").toString());
		}

		return msgs;
	}

	private IExtraValidator getExtraValidator(String className) {
		Object obj = null;
		try {
			obj = ClassUtil.getInstanceByClassName(className);
		} catch (Throwable e) {
			logger.error(new StringBuilder("error find validator by className [")
					.append(className).append("]").toString(), e);
		}
		// An object of any other type is ignored in the same way as a failed load.
		if (obj == null || !(obj instanceof IExtraValidator))
			return null;
		return (IExtraValidator) obj;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

	public static final String NAME = "validator_realname";
}
