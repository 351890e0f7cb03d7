/*
 * Finds the notification templates for an event by querying stored templates by event name, and
 * also by template name when the event gives one. When the event also sets a send type, only
 * templates whose sender's type matches are kept. hasTemplate reports whether that result is
 * non-empty.
 */
package com.calbedor.idm.model.notification;

import com.calbedor.idm.data.bo.NotificationSender;
import com.calbedor.idm.data.bo.Template;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知模板(Template)的查找.
 */
public class TemplateManager {

	private final IDSContext idsCtx;

	public TemplateManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public boolean hasTemplate(EventContext context) throws IdMException {
		return !findTemplates(context).isEmpty();
	}

	/** 事件的模板; 事件指定了模板名或发送方式(发送器标识)时只取相符的 */
	public List<Template> findTemplates(EventContext context) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("eventName", context.getEventName());
		if (StringHelper.isNotEmpty(context.getTemplateName())) {
			sf.addEqCondition("name", context.getTemplateName());
		}
		List<Template> templates = new ArrayList<Template>();
		for (Object obj : idsCtx.getDbAccessor().findObjs(Template.class, sf)) {
			Template template = (Template) obj;
			if (StringHelper.isNotEmpty(context.getSendType())) {
				NotificationSender sender = idsCtx.getNotificationServer().getSenderManager()
						.findSender(template.getSenderName());
				// When a send type is requested, a template whose sender name resolves to no
				// configuration is dropped. For example, send type "mobile" skips every template
				// that has no sender.
				if (sender == null || !context.getSendType().equals(sender.getSenderType())) {
					continue;
				}
			}
			templates.add(template);
		}
		return templates;
	}
}
