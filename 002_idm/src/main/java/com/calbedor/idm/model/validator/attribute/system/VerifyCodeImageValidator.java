/*
 * Checks a verify-code image width or height. The value must be non-empty and parse as an integer,
 * and for the two known attribute keys it must fall inside a range read from global configuration.
 * Its message is appended to those from the base validate.
 */
package com.calbedor.idm.model.validator.attribute.system;

import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * @Description:该校验器主要用于校验验证码图片的宽高是否合法
 */
public class VerifyCodeImageValidator extends AbstractAttrValidator {
	/**
	 * Context passed to the constructor; validateInternal reads the size limits from its global
	 * config manager.
	 */
	private IDSContext idsCtx;

	public VerifyCodeImageValidator(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages result = super.validate(item);
		String imageLength = item.getItemValue();
		ActionMessage msg = validateInternal(item.getItemKey(),
				item.getItemDisName(), imageLength);
		if (null == msg) {
			return result;
		}
		result.addActionMessage(msg);
		return result;
	}

	private ActionMessage validateInternal(String attrName,
			String attrDispayName, String imgLen) {
		if (StringHelper.isEmpty(imgLen)) {
			return new ActionMessage(attrName, imgLen,
					new StringBuilder(String.valueOf(attrDispayName)).append("不允许为空")
							.toString());
		}

		// 获取图形验证码相关属性
		int verifyCodeImgWidthMaxLen = idsCtx
				.getGlobalConfigMgr().getConfigValueAsInt(
						"sys.verifyCode.mix_width_length_max", 180);
		// Limits are fetched from configuration on each call; 180, 75, 50 and 30 are the fallback
		// values passed to the config manager, giving a width range of 75 to 180 and a height
		// range of 30 to 50.
		int verifyCodeImgWidthMinLen = idsCtx
				.getGlobalConfigMgr().getConfigValueAsInt(
						"sys.verifyCode.mix_width_length_min", 75);
		int verifyCodeImgHeigthMaxLen = idsCtx
				.getGlobalConfigMgr().getConfigValueAsInt(
						"sys.verifyCode.mix_heigth_length_max", 50);
		int verifyCodeImgHeigthMinLen = idsCtx
				.getGlobalConfigMgr().getConfigValueAsInt(
						"sys.verifyCode.mix_heigth_length_min", 30);
		int imgLenVal = 0;
		try {
			// new Integer rejects decimals and surrounding spaces, so "120.5" or " 120" yields the
			// not-a-number message; values beyond the int range fail the same way.
			imgLenVal = new Integer(imgLen);
		} catch (NumberFormatException e) {
			return new ActionMessage(attrName, imgLen, new StringBuilder(
					String.valueOf(attrDispayName)).append("必须是数字，格式不合法").toString());
		}

		// 严格控制验证码图片的宽高必须在配置属性maxLen和minLen之间
		if ("verifyCodeImageLength".equals(attrName)) {
			// Example: width "200" with the fallback limits fails 200 > 180 and reports the range
			// 75 to 180. The bounds themselves pass, since both comparisons are strict.
			if (imgLenVal < verifyCodeImgWidthMinLen
					|| imgLenVal > verifyCodeImgWidthMaxLen) {
				return new ActionMessage(attrName, imgLen, new StringBuilder(
						String.valueOf(attrDispayName)).append("的值必须在")
						.append(verifyCodeImgWidthMinLen).append("和")
						.append(verifyCodeImgWidthMaxLen).append("之间")
						.toString());
			}
		}
		// Any other attribute key skips both range checks and passes once it parses.
		if ("verifyCodeImageHeight".equals(attrName)) {
			if (imgLenVal < verifyCodeImgHeigthMinLen
					|| imgLenVal > verifyCodeImgHeigthMaxLen) {
				return new ActionMessage(attrName, imgLen, new StringBuilder(
						String.valueOf(attrDispayName)).append("的值必须在")
						.append(verifyCodeImgHeigthMinLen).append("和")
						.append(verifyCodeImgHeigthMaxLen).append("之间")
						.toString());
			}
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

	public static final String NAME = "validator_verifyCode";
}
