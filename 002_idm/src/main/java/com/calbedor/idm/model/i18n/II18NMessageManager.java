/*
 * Contract for storing, finding and paging localized messages and for resolving text by key and
 * locale. addOrUpdate takes a flag that chooses whether registered listeners are notified, and a
 * request context that describes the caller. getMessage resolves text for a key and locale.
 */
package com.calbedor.idm.model.i18n;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.I18NMessage;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

import java.util.Locale;

/**
 * 功能：国际化管理
 */
public interface II18NMessageManager {
	
	void delete(I18NMessage message) throws IdMException;
	I18NMessage find(int id)throws IdMException;
	I18NMessage find(String key,String locale) throws IdMException;
	PagedList pagedList(SearchFilter sf) throws IdMException;
	String getMessage(String key, Locale locale) throws IdMException;
	void registerListener(II18NMessageListener i18NMessageListener) throws IdMException;
	void addOrUpdate(I18NMessage i18NMessage,boolean isSyncUpdate, RequestContext requestContext) throws IdMException;
}
