/*
 * Callback for message changes; getType is the registration key, and returning true from onChanged
 * ends the notification pass.
 */
package com.calbedor.idm.model.i18n;

import com.calbedor.idm.data.bo.I18NMessage;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

/**
 * 功能：国际化消息侦听器接口
 */
public interface II18NMessageListener {

	String getType() throws IdMException;

	boolean onChanged(I18NMessage i18NMessage,
			RequestContext requestContext) throws IdMException;

}
