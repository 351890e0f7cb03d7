/*
 * Turns system events into notifications. As an event listener it accepts any event name that has
 * a definition; for each event it checks the global sys.notify.need_notify switch and whether a
 * template matches, adds SYSNAME, LOGINURL and IDSURL to the event context, builds the
 * notifications and hands them to the notification server. Building walks every matching template
 * and creates one notification per direct email receiver, plus one per entry in either the
 * template's fixed receiver list or the event's user receivers; each template is formatted with
 * the event variables and its sender is checked. start() must run before any event is handled,
 * because it creates the template formatter that building relies on, and stop() shuts that
 * formatter down.
 */
package com.calbedor.idm.model.notification;

import com.calbedor.idm.common.INotificationObject;
import com.calbedor.idm.data.bo.Notification;
import com.calbedor.idm.data.bo.Template;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.event.IEventListener;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.notification.templateformatter.TemplateFormatterManager;
import com.calbedor.idm.util.MapUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotificationCenter implements IEventListener {

    private static final Logger logger = Logger.getLogger(NotificationCenter.class);

    /**
     * Supplies configuration, templates, sender lookup, custom-field defaults and the notification
     * server; set once in the constructor.
     */
    private IDSContext idsCtx;

    /**
     * Created in start() rather than in the constructor, so stop() and event handling depend on
     * start() having run.
     */
    private TemplateFormatterManager templateFormatterManager;

    public NotificationCenter(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void start() {
        this.templateFormatterManager = new TemplateFormatterManager();
        this.templateFormatterManager.start();
    }

    public void stop() {
        this.templateFormatterManager.stop();
    }

    /**
     * 条件判断，并调用generateNotifications为事件生成Notification
     */
    @Override
    public void onEvent(EventContext context) throws Exception {
        // Defaults to true: notifications are sent unless the setting is explicitly false.
        if (!this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.notify.need_notify", true)) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("the config [").append("sys.notify.need_notify").append(
                        "] is false, skip EventContext[").append(context).append("].").toString());
            }
            return;
        }
        logger.debug(new StringBuilder("Received event: ").append(context).toString());
        // Checked before the context is enriched, so an event without a template leaves the
        // context untouched.
        if (!this.idsCtx.getTemplateManager().hasTemplate(context)) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Can not find template by event[").append(context).append(
                        "], so return ;").toString());
            }
            return;
        }
        
        // 将系统名称、登录地址和IDS地址写入context
        context.add("SYSNAME", this.idsCtx.getServer().getSysName());
        context.add("LOGINURL", StringHelper.avoidNull(this.idsCtx.getGlobalConfigMgr()
                .getConfigValue("ssoUrl")));
        context.add("IDSURL", this.idsCtx.getIDSUrl());
        
        List<Notification> notifications = generateNotifications(context);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("notifications [").append(notifications).append(
                    "] , context [").append(context).append("], context.receiver [").append(
                    context.getReceivers()).append("], context.app [").append(context.getCoApp()).append(
                    "]").toString());
        }
        // generateNotifications returns the list it created on every path, so size() here always
        // runs on a list; the route records the count, even when it is zero.
        context.route(this.getClass(), new StringBuilder("generate (").append(notifications.size())
                .append(") notifications").toString());
        if (notifications == null || notifications.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Templates found by Context[").append(context).append(
                        "] is null, so finish").toString());
            }
            return;
        }
        // All notifications for the event are passed to the server in one call.
        this.idsCtx.getNotificationServer().notify(notifications);
        context.route(this.getClass(), new StringBuilder("notify (").append(notifications.size()).append(
                ") notifications").toString());
    }

    /**
     * 为给定Context生成Notification
     * 
     * @param context 事件
     * @throws IdMException
     */
    private List<Notification> generateNotifications(EventContext context) throws IdMException {
        // Every return path hands back this list, possibly empty.
        List<Notification> notifications = new ArrayList<Notification>();
        if (context == null) {
            logger.warn("get eventContext is null!");
            return notifications;
        }
        // Any context variable implementing INotificationObject can veto the whole event here,
        // before any template is looked up.
        if (!allowNotification(context)) {
            return notifications;
        }
        List<Template> templates = this.idsCtx.getTemplateManager().findTemplates(context);
        // Copied into a list of its own; null receivers become an empty list.
        List<User> notificationUsers = new ArrayList<User>();
        if (context.getReceivers() != null) {
            for (User user : context.getReceivers()) {
                notificationUsers.add(user);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("templates [").append(templates).append(
                    "] , notificationUsers [").append(notificationUsers).append("], context [").append(
                    context).append("], context.receiver [").append(context.getReceivers()).append(
                    "], context.app [").append(context.getCoApp()).append("]").toString());
        }
        // 为模板中每个接收者生成一个Notification
        if (templates == null || templates.size() <= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("return [").append(notifications).append(
                        "], context [").append(context).append("], context.app [").append(
                        context.getCoApp()).append("], notificationUsers [").append(
                        notificationUsers).append("]").toString());
            }
            return notifications;
        }
        // For each template, email receivers are handled first and regardless of receiver type,
        // then either the template's fixed receivers or the event's users. Example: one template
        // of specific type with receivers "a;b" and one event email receiver gives three
        // buildNotification calls, each of which may still add nothing; duplicate addresses are
        // not merged.
        for (Template template : templates) {
            // 处理邮件
            if (context.hasEmailReceivers()) {
                for (String emailReceiver : context.getEmailReceivers()) {
                    // Passes the template's own sender name, so the sender lookup matches the
                    // template.
                    buildNotification(template, context, notifications, emailReceiver, template
                            .getSenderName());
                }
            }
            // 发送给指定人
            if (NotifyConst.TEMPLATE_RECEIVER_SCOPE_SPECIFIC.equals(template.getReceiverType())) {
                // The template's receivers field is a semicolon-separated list; each entry may be
                // a literal receiver or a $ expression that formatReceiver resolves.
                String[] adminEmails = StringHelper.split(template.getReceivers(), ";");
                if (adminEmails != null && adminEmails.length > 0) {
                    for (String adminEmail : adminEmails) {
                        buildNotification(template, context, notifications, adminEmail, template
                                .getSenderName());
                    }
                }
            } else {// 默认发送给事件相关人员
                // With no event users, this template yields only the email-receiver notifications,
                // if any.
                if (notificationUsers == null || notificationUsers.size() <= 0) {
                    continue;
                }
                for (User user : notificationUsers) {
                    buildNotification(template, context, notifications, user);
                }
            }
        }// next template
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("return [").append(notifications).append("], context [")
                    .append(context).append("], context.app [").append(context.getCoApp()).append(
                            "], notificationUsers [").append(notificationUsers).append("]").toString());
        }
        return notifications;
    }

    /**
     * 事件notification条件过滤：判断事件的所有属性对象是否允许发送Notification
     * 
     * @param context
     * @return
     */
    protected boolean allowNotification(EventContext context) {
        Map<String, Object> variables = context.getVariables();
        boolean allowNotified = true;
        // Two passes are needed because each object is asked with the complete array of notifiable
        // objects, which exists only after the first pass ends.
        List<INotificationObject> notifiables = new ArrayList<INotificationObject>();
        Iterator iter = variables.values().iterator();
        while (iter.hasNext()) {
            Object contextVar = iter.next();
            // Every variable value must be non-null, since getClass() is called on each one.
            if (INotificationObject.class.isAssignableFrom(contextVar.getClass())) {
                notifiables.add((INotificationObject) contextVar);
            }
        }
        iter = variables.values().iterator();
        while (iter.hasNext()) {
            Object contextVar = iter.next();
            if (INotificationObject.class.isAssignableFrom(contextVar.getClass())) {
                // &= does not short-circuit, so every object is asked even after one refuses; with
                // no notifiable objects the result stays true.
                allowNotified &= ((INotificationObject) contextVar).allowNotification(notifiables
                        .toArray(new INotificationObject[0]));
            }
        }
        if (!allowNotified && logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer(new StringBuilder("EventContext[").append(
                    context).append("] don't notified by objects[").toString());
            for (INotificationObject notifiable : notifiables) {
                buffer.append(notifiable).append(",");
            }
            buffer.append("]");
            logger.debug(buffer.toString());
        }
        return allowNotified;
    }

    /**
     * 为某个指定的接收者生成Notification
     * 
     * @param template
     * @param receiveUser
     *            某个用户
     * @throws IdMException
     */
    protected void buildNotification(Template template, EventContext eventContext,
            List<Notification> notifications, User receiveUser) throws IdMException {
        // The language comes from the user and falls back to the default value of the user custom
        // field named language.
        String lang = receiveUser.getLanguage();
        if (StringHelper.isEmpty(lang)) {
            lang = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class,
                    "language").getFormElementDefaultValueReally();
        }
        // 事件未指定模板名称时，校验用户语言与模板语言是否一致
        if (StringHelper.isEmpty(eventContext.getTemplateName()) && StringHelper.isNotEmpty(lang)) {
            if (!lang.equals(template.getLanguage())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("receiveUser [").append(receiveUser).append("], lang [").append(lang).append(
                            "], template [").append(template).append("], template.language [").append(template.getLanguage()).append("]").toString());
                }
                return;
            }
        }
        // 格式化模板
        template = this.templateFormatterManager.format(template, eventContext.getVariables());
        eventContext.route(this.getClass(), "template_formatted");

        // The sender is looked up by the formatted template's sender name.
        INotificationSender notificationSender = this.idsCtx.getNotificationServer().getSenderManager()
                .getSenderInstance(template.getSenderName());
        if (notificationSender == null) {
            logger.error(new StringBuilder("Fail to generate Notification with event(").append(
                    eventContext).append("): no notificationSender with senderName(").append(
                    template.getSenderName()).append(").").toString());
            return;
        }
        
        if(NotifyConst.SENDER_STATUS_FORBIDDEN.equals(notificationSender.getStatus())){
            logger.warn(new StringBuilder("NotificationSender has forbidden with senderName(").append(
                    template.getSenderName()).append("),so return.").toString());
            return;
        }

        // The sender decides which receiver value to use for this user; an empty answer drops this
        // user.
        String receiver = notificationSender.getReceiver(receiveUser);
        if (StringHelper.isEmpty(receiver)) {
            logger.warn(new StringBuilder("Fail to generate Notification with event(").append(
                    eventContext).append("): no receiver with senderName(").append(
                    template.getSenderName()).append(").").toString());
            return;
        }
        // Title and content come from the formatted template, the sender type from the sender, and
        // the user name from the receiving user.
        Notification notification = new Notification();
        notification.setTitle(template.getNoticeTitle());
        notification.setContent(template.getTemplateContent());
        notification.setSenderName(template.getSenderName());
        notification.setSenderType(notificationSender.getSenderIdentity());
        notification.setReceiver(receiver);
        notification.setUserName(receiveUser.getUserName());
        notifications.add(notification);
        eventContext.route(this.getClass(), new StringBuilder("notification(").append(notification)
                .append(")_generated").toString());
    }
    

    /**
     * 事件中可以直接指定接收人信息
     * 
     * @param template
     * @param receiver  接收人
     * @throws IdMException
     */
    protected void buildNotification(Template template, EventContext eventContext,
            List<Notification> notifications, String receiver, String senderName) throws IdMException {
        // 格式化模板
        template = this.templateFormatterManager.format(template, eventContext.getVariables());
        // 获取发送者
        INotificationSender notificationSender = this.idsCtx.getNotificationServer().getSenderManager()
                .getSenderInstance(senderName);
        // Unlike the User overload, there is no language check and a missing sender is logged only
        // at debug level. The sender is looked up by the senderName argument, which both callers
        // pass as the template's sender name.
        if (notificationSender == null) {
            logger.debug(new StringBuilder("Fail to generate Notification with event(").append(
                    eventContext).append("): no notificationSender with senderName(").append(
                    template.getSenderName()).append(").").toString());
            return;
        }
        if(NotifyConst.SENDER_STATUS_FORBIDDEN.equals(notificationSender.getStatus())){
            logger.warn(new StringBuilder("NotificationSender has forbidden with senderName(").append(
                    senderName).append("),so return.").toString());
            return;
        }
        // This check sees the receiver before formatting; the formatted value is checked again
        // below.
        if (StringHelper.isEmpty(receiver)) {
            logger.debug(new StringBuilder("Fail to generate Notification with event(").append(
                    eventContext).append("): no receiver with senderName(").append(
                    template.getSenderName()).append(").").toString());
            return;
        }
        // Fields are filled before the receiver is resolved, but the object is added only once
        // resolution succeeds, so a rejected receiver leaves nothing in the list.
        Notification notification = new Notification();
        notification.setTitle(template.getNoticeTitle());
        notification.setContent(template.getTemplateContent());
        notification.setSenderName(template.getSenderName());
        notification.setSenderType(notificationSender.getSenderIdentity());
        // 接收人以$开头时，按事件变量格式化
        receiver = formatReceiver(eventContext, receiver);
        // Output that still starts with $ is treated as unformatted, as is an empty result, and
        // the notification is dropped.
        if (StringHelper.isEmpty(receiver) || receiver.startsWith("$")) {
            logger.warn(new StringBuilder("get receiver[").append(receiver).append(
                    "] is not formated by eventContext[").append(eventContext).append(
                    "], eventContext.getVariables[")
                    .append(MapUtil.toString(eventContext.getVariables())).append("]!").toString());
            return;
        }
        notification.setReceiver(receiver);
        // The user name comes from the USERNAME event variable, cast to String.
        notification.setUserName((String)eventContext.get("USERNAME"));
        notifications.add(notification);
    }
    
    /**
     * Only receivers starting with $ are formatted: the text is placed in a throwaway Template's
     * content, so the same formatter and event variables used for templates resolve it. Any other
     * receiver, including null, is returned unchanged.
     */
    private String formatReceiver(EventContext eventContext, String receiver) {
        if(StringHelper.isNotEmpty(receiver) && receiver.startsWith("$")){
            Template receiverTemplate = new Template();
            receiverTemplate.setTemplateContent(receiver);
            receiverTemplate = this.templateFormatterManager.format(receiverTemplate, eventContext.getVariables());
            receiver = receiverTemplate.getTemplateContent();
            if(logger.isDebugEnabled()){
                logger.debug(new StringBuilder("get formatReceiver[").append(receiver).append("] by eventContext[").append(eventContext).append("]").toString());
            }
        }
        return receiver;
    }

    @Override
    public boolean acceptEvent(String eventName) {
        // Accepts exactly the event names for which the event manager has a definition.
        if (this.idsCtx.getEventManager().findEventDefinition(eventName) != null) {
            return true;
        }
        return false;
    }

}
