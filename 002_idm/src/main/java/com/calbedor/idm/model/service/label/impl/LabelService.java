/*
 * Manages labels and their attachment to users, groups and co-apps. A label is stored as a record
 * through the label manager. Attaching it writes a label mapping keyed by object type, identifying
 * field, field value and label name, and also appends the name to the object's comma-separated
 * "labels" custom field. deleteLabel removes the record at once and queues the name. A daemon
 * thread started by start() later strips that name from every user's labels and removes the
 * matching mappings. Each change goes to the system event log, with a local "ids" request context
 * used when the caller passes none.
 */
package com.calbedor.idm.model.service.label.impl;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Label;
import com.calbedor.idm.data.bo.LabelMapping;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.label.ILabelManager;
import com.calbedor.idm.model.service.label.ILabelService;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.ArrayUtil;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * 标签管理服务类
 */
public class LabelService implements ILabelService, IContextModule {
    private static final Logger logger = Logger.getLogger(LabelService.class);

    // 上下文
    private IDSContext idsCtx = null;

    /**
     * Both collaborators are taken from the context in the constructor, so every method relies on
     * construction having completed.
     */
    private ILabelManager labelMgr = null;
    private IValidateService validateService = null;

    /**
     * Created and started only in start(); it stays null until then, which stop() checks before
     * interrupting it.
     */
    private Thread cleanLabelOfObjectThread;//清理用户标签的线程
    /**
     * Shared between the threads that call deleteLabel, which add names, and the cleaner thread,
     * which removes them; the concurrent queue lets both sides work without extra locking.
     */
    private Queue<String> queueToDelLabelOfUser = new ConcurrentLinkedQueue<String>();//存放待从用户上清理的标签名称

    /**
     * The context passed here is not used; the service keeps the one given to its constructor, and
     * only the cleaner thread is started.
     */
    @Override
    public void start(IDSContext idsCtx) throws IdMException {
        logger.info("label service is started");
        initCleanLabelThread();
    }

    /**
     * 初始化一个清理用户标签的线程
     */
    private void initCleanLabelThread() {
        this.cleanLabelOfObjectThread = new Thread(new CleanLabelOfObjectsThread());
        // As a daemon thread it does not keep the JVM alive, so label names still waiting in the
        // in-memory queue at shutdown are never processed.
        this.cleanLabelOfObjectThread.setDaemon(true);
        this.cleanLabelOfObjectThread.setName("TRSIDS.Clean.LabelOfObjects");
        this.cleanLabelOfObjectThread.start();
    }

    public LabelService(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
        this.labelMgr = idsCtx.getLabelMgr();
        this.validateService = idsCtx.getServiceContext().getValidateService();
    }

    @Override
    public Label findLabelByName(String labelName) throws IdMException {
        // A null or empty name yields null with an error log instead of an exception; otherwise
        // the manager's lookup result is returned, which is also null when no label matches.
        if (StringHelper.isEmpty(labelName)) {
            logger.error(new StringBuilder("find label failed ! labelName [").append(labelName).append("] , so return null !").toString());
            return null;
        }

        return labelMgr.findLabel(labelName);
    }

    /**
     * 添加标签
     *
     * @param label
     * @param requestContext
     * @throws IdMException 如果标签名称为空,或标签已经存在则抛出异常
     */
    @Override
    public void addLabel(Label label, RequestContext requestContext) throws IdMException {
        // A null label is rejected with code 1038 before any validation, so the later steps can
        // dereference it.
        if (label == null) {
            logger.error("to add Label failed , label is null !");
            throw new IdMException(1038, idsCtx.getMessage("trsids.label.service_exception_lbale_is_null"));
        }

        // All problems are gathered into one ActionMessages before failing: the base validator's
        // result, then the length rule, then the existence check. A single exception therefore
        // reports every reason at once.
        ValidateItems items = new ValidateItems();
        String labelName = label.getLabelName();
        items.addItem(new ValidateItem("validator_base", "labelName", idsCtx.getMessage("trsids.label.label_name"), labelName));
        ActionMessages messages = validateService.validate(items);

        // The name must be 1 to 10 characters: "abcdefghij" passes, while an 11-character name or
        // an empty one adds a message.
        if (StringHelper.isEmpty(labelName) || labelName.length() > 10) {
            messages.addActionMessage(new ActionMessage("labelName", labelName, idsCtx.getMessage("trsids.label.service_exception_labelname_length_illegal")));
        }

        if (isExist(labelName)) {
            messages.addActionMessage(new ActionMessage("labelName", labelName, idsCtx.getMessage("trsids.label.service_exception_lbale_exists")));
        }

        // The default context is set before any logging, because sysEventLog reads the user and
        // co-app names from it.
        if (requestContext == null) {
            requestContext = RequestContext.getLocalRequestContext("ids");
        }

        // On any message the failure is logged with result -1 and an exception carrying all
        // messages is thrown, so labelMgr.add is never reached.
        if (!messages.isEmpty()) {
            sysEventLog(new StringBuilder("添加标签[").append(labelName).append("]失败").toString(), -1, new StringBuilder("添加标签失败，失败原因：").append(messages.toString()).toString(), requestContext);
            throw new IdMException(messages.getMessageString());
        }

        labelMgr.add(label);

        sysEventLog(new StringBuilder("添加标签[").append(labelName).append("]成功").toString(), 0, new StringBuilder("添加标签[").append(labelName).append("]成功").toString(), requestContext);

    }

    @Override
    public void updateLabel(String labelName, String desc, RequestContext requestContext) throws IdMException {
        // A missing label ends the call silently, with no exception and no event log entry; only
        // the description changes, and the name stays the lookup key.
        Label label = labelMgr.findLabel(labelName);
        if (label == null) {
            logger.error("label is null failed to update !");
            return;
        }

        if (requestContext == null) {
            requestContext = RequestContext.getLocalRequestContext("ids");
        }

        label.setLabelDesc(desc);
        labelMgr.updateLabel(label);

        sysEventLog(new StringBuilder("修改标签[").append(label.getLabelName()).append("]成功").toString(), 0, new StringBuilder("修改标签[").append(label.getLabelName()).append("]成功").toString(), requestContext);
    }

    /**
     * 根据标签名称,判断标签是否存在
     *
     * @param labelName
     * @return 存在返回true ,否则返回false
     * @throws IdMException
     */
    @Override
    public boolean isExist(String labelName) throws IdMException {
        // Existence is simply a non-null lookup by name through the label manager.
        Label label = labelMgr.findLabel(labelName);
        return label != null;
    }

    @Override
    public boolean deleteLabel(String labelName, RequestContext requestContext) throws IdMException {
        // Returns false without throwing when no label has this name, so callers must check the
        // result.
        Label label = labelMgr.findLabel(labelName);
        if (label == null) {
            logger.error(new StringBuilder("to delete label [").append(labelName).append("] failed , because label is null ！").toString());
            return false;
        }
        if (requestContext == null) {
            requestContext = RequestContext.getLocalRequestContext("ids");
        }

        // Only the label record goes away here. Users keep the name in their labels field, and
        // their mappings survive, until the cleaner thread polls the queued name a few seconds
        // later.
        labelMgr.delete(label);
        //异步进程删除用户的标签
        queueToDelLabelOfUser.add(labelName);

        sysEventLog(new StringBuilder("删除标签[").append(labelName).append("]成功").toString(), 0, new StringBuilder("删除标签[").append(labelName).append("]成功").toString(), requestContext);
        return true;
    }

    @Override
    public List<String> getLabelNames(ICustomFieldBusinessObject businessObject, RequestContext requestContext) throws IdMException {
        // A new, empty list is returned for a null object, for a class without "labels" metadata,
        // and for an empty field value.
        List<String> labelNames = new ArrayList<String>();

        if (businessObject == null) {
            logger.warn("businessObject is null , so return empty labelNames !");
            return labelNames;
        }

        // The "labels" metadata is resolved by the object's runtime class, so each business object
        // class needs its own definition.
        CustomField labelField = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(businessObject.getClass(), "labels");
        if (labelField == null) {
            logger.warn(new StringBuilder("find label customField is null by businessObject [").append(businessObject).append("] and name [labels]  , so renturn emtpy labelNames").toString());
            return labelNames;
        }
        //取出所有标签
        String labelNameStr = businessObject.getProperty(labelField);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("original value from businessObject [").append(businessObject).append("] is ").append(labelNameStr).toString());
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("after uncompress value is ").append(labelNameStr).toString());
        }

        if (StringHelper.isEmpty(labelNameStr)) {
            logger.warn("labelNameStr is empty , so so renturn emtpy labelNames !");
            return labelNames;
        }

        // The stored value is split on commas, e.g. "vip,beta" becomes ["vip", "beta"].
        return StringHelper.StringArrayToList(StringHelper.split(labelNameStr, ","));
    }

    @Override
    public String getConsoleName() {
        return "LabelService";
    }

    /**
     * 分页返回标签
     *
     * @param operatorUser
     * @param sf
     * @param requestContext
     * @return
     * @throws IdMException
     */
    @Override
    public PagedList pagedLabels(User operatorUser, SearchFilter sf, RequestContext requestContext) throws IdMException {
        // A null filter becomes a default SearchFilter, so its max results can size the empty page
        // returned on the fallback paths.
        if (sf == null) {
            sf = new SearchFilter();
        }

        // A null operator gets an empty page rather than an error; any non-null operator is
        // accepted.
        if (operatorUser == null) {
            logger.warn("operatorUser is null , return empty list !");
            return new PagedList(0, sf.getMaxResults(), 0, new ArrayList());
        }

        // A null result from the manager is also turned into an empty page, so callers never
        // receive null.
        PagedList pl = labelMgr.pagedLabels(sf);
        if (pl == null) {
            logger.warn(new StringBuilder("list labels is null by sf [").append(sf).append("] , so return empty list !").toString());
            return new PagedList(0, sf.getMaxResults(), 0, new ArrayList());
        }

        return pl;
    }

    @Override
    public PagedList pagedLabelMappings(User operatorUser, SearchFilter sf, RequestContext requestContext) throws IdMException {
        // Same defaults as pagedLabels, but the query runs over label mappings instead of labels.
        if (sf == null) {
            sf = new SearchFilter();
        }

        if (operatorUser == null) {
            logger.warn("operatorUser is null , return empty list !");
            return new PagedList(0, sf.getMaxResults(), 0, new ArrayList());
        }

        PagedList pl = labelMgr.pagedLabelMappings(sf);
        if (pl == null) {
            logger.warn(new StringBuilder("list labels is null by sf [").append(sf).append("] , so return empty list !").toString());
            return new PagedList(0, sf.getMaxResults(), 0, new ArrayList());
        }

        return pl;
    }

    /**
     * 记录系统日志信息
     *
     * @param msg
     * @param result
     * @param detail
     * @param requestContext
     */
    private void sysEventLog(String msg, int result, String detail, RequestContext requestContext) {
        //记录系统日志信息
        idsCtx.getLogManager().log(msg, requestContext.getUserName(), (byte) 4, requestContext.getCoAppName(), result, detail, LogUtil.getCaller(), requestContext);
    }

    @Override
    public void assignLabel(String labelName, ICustomFieldBusinessObject businessObject,
                            User operatorUser, CoApp operatorCoApp, RequestContext requestContext) throws IdMException {

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("to assign businessObject [").append(businessObject).append("] , labelName [").append(labelName).append("] , operatorUser [").append(operatorUser).append("] , operatorCoApp [").append(operatorCoApp).append("]").toString());
        }

        // Rejecting a null object first lets every later step call getClass and getProperty on it.
        if (businessObject == null) {
            logger.warn("businessObject is null , so assign label failed !");
            throw new IdMException(-6, idsCtx.getMessage("trsids.label.service_exception_type_ille"));
        }

        //operatorCoApp 为null情况,默认为ids
        if (operatorCoApp == null) {
            // Both the co-app and the request context fall back to defaults. Unlike the other
            // methods, this request context is named after the operator, or "" when there is no
            // operator.
            operatorCoApp = idsCtx.getCoAppManager().findCoAppByName("ids");
        }

        //默认注册用户与操作员相同
        String createUser = operatorUser == null ? "" : operatorUser.getUserName();
        String coAppName = operatorCoApp.getCoAppName();

        if (requestContext == null) {
            requestContext = RequestContext.getLocalRequestContext(createUser);
        }

        // A label that does not exist yet is created through addLabel, using the "labelDesc"
        // request parameter as its description. Its validation can throw, for example on a name
        // over 10 characters, and then no mapping is written.
        Label label = labelMgr.findLabel(labelName);
        if (label == null) {
            label = new Label(labelName, createUser, coAppName);
            label.setLabelDesc(requestContext.getParameter("labelDesc"));
            addLabel(label, requestContext);
        }

        /**
         * 将标签名称添加到用户的Labels属性
         */
        @SuppressWarnings("unchecked")
        Class<? extends ICustomFieldBusinessObject> clazz = (Class<? extends ICustomFieldBusinessObject>)businessObject.getClass();
        if (clazz == null) {
            logger.error(new StringBuilder("clazz [").append(clazz).append("] is null , so assign label failed !").toString());
            throw new IdMException(-6, idsCtx.getMessage("trsids.label.service_exception_object_not_exist"));
        }

        // The simple class name becomes the object type, e.g. a User instance gives "User", which
        // maps to the identifying field "userName".
        String objectType = businessObject.getClass().getSimpleName();//User,Group..
        String businessUniqueName = getBussinessUniqueName(objectType);//唯一标识businessObject的字段名称
        CustomField uniquefield = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(clazz, businessUniqueName);
        CustomField labelField = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(clazz, "labels");

        String attributeValue = businessObject.getProperty(uniquefield);
        if (uniquefield != null && labelField != null) {

            // A mapping with the same type, field, value and label counts as already assigned; the
            // failure is logged and code 1013 is thrown with the value and label name as
            // arguments.
            if (labelMgr.isExistLabelMapping(objectType, labelName, businessUniqueName, attributeValue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("label mapping is exist , so not add mapping again !").toString());
                }
                //记录系统日志信息
                sysEventLog(new StringBuilder("为[").append(attributeValue).append("]分配标签[").append(labelName).append("]失败").toString(), -1, new StringBuilder("为[").append(attributeValue).append("]分配标签[").append(labelName).append("]失败！失败原因：[").append(objectType).append("]已存在标签[").append(labelName).append("]").toString(), requestContext);
                throw new IdMException(1013, "trsids.label.service_exception_labelmapping_already_exist", "标签已存在", new String[]{attributeValue, labelName});
            }

            // The mapping stores the same four key fields that removeObjectLabel filters on and
            // that the cleaner thread queries with for users.
            LabelMapping labelMapping = new LabelMapping();
            labelMapping.setObjectType(objectType);
            labelMapping.setAttributeName(businessUniqueName);
            labelMapping.setAttributeValue(attributeValue);
            labelMapping.setLabelName(labelName);
            labelMapping.setCreateUser(createUser);
            labelMapping.setCreateCoApp(coAppName);
            labelMgr.addLabelMapping(labelMapping);

            // The new labels value is only set on the object. It is persisted, and co-apps
            // notified, only for User; for groups and co-apps this method does not save the
            // change.
            String labelNames = addLabelToObject(labelName, labelField, businessObject);
            businessObject.setProperty(labelField, labelNames);
            if ("User".equals(objectType)) {
                //更新用户并通知应用
                idsCtx.getUserManager().updateAndNotifyCoApp((User) businessObject);
            }

            //记录系统日志信息
            sysEventLog(new StringBuilder("为[").append(attributeValue).append("]分配标签成功！").toString(), 0, new StringBuilder("为类型[").append(objectType).append("]的对象，[").append(attributeValue).append("]分配标签[").append(labelName).append("]成功！").toString(), requestContext);

            return;
        } else {
            // This branch is taken when either the identifying field or the "labels" field has no
            // metadata for the class; nothing is written.
            logger.error(new StringBuilder("uniquefield [").append(uniquefield).append("] or labelField [").append(labelField).append("] is  null , by businessUniqueName [").append(businessUniqueName).append("], so assign label failed !").toString());
            //记录系统日志信息
            sysEventLog(new StringBuilder("为[").append(attributeValue).append("]分配标签[").append(labelName).append("]失败").toString(), -1, new StringBuilder("为[").append(attributeValue).append("]分配标签[").append(labelName).append("]失败！失败原因：所需元数据对象不存在！").toString(), requestContext);
            throw new IdMException(-6, idsCtx.getMessage("trsids.label.service_exception_customField_not_exist"));
        }
    }

    /**
     * 将标签追加到对象labels属性的值中
     */
    private String addLabelToObject(String toAddLabelName, CustomField labelField, ICustomFieldBusinessObject businessObject) {
        // Builds the new field value: empty plus "vip" gives "vip", and "vip" plus "beta" gives
        // "vip,beta". The string itself is not checked for duplicates; assignLabel relies on its
        // mapping check for that.
        String userLabels = businessObject.getProperty(labelField);
        if (StringHelper.isEmpty(userLabels)) {
            userLabels = toAddLabelName;
        } else {
            userLabels = new StringBuilder(String.valueOf(userLabels)).append(",").append(toAddLabelName).toString();
        }

        return userLabels;
    }

    /**
     * Maps a simple class name to the field that identifies an instance; any type other than Group
     * or CoApp falls back to "userName".
     */
    private String getBussinessUniqueName(String objectType) {
        if ("Group".equals(objectType)) {
            return "groupName";
        }
        if ("CoApp".equals(objectType)) {
            return "coAppName";
        }
        if ("User".equals(objectType)) {
            return "userName";
        }

        return "userName";
    }

    @Override
    public void stop() {
        logger.info("lable service is stopping ...");
        // Only interrupts the cleaner thread; the service has no other resources to release.
        if (this.cleanLabelOfObjectThread != null) {
            this.cleanLabelOfObjectThread.interrupt();
        }
    }

    /**
     * 删除该object的该标签
     *
     * @param labelName
     * @param businessObject
     * @param requestContext
     * @throws IdMException
     */
    @Override
	public void removeObjectLabel(String labelName, ICustomFieldBusinessObject businessObject, RequestContext requestContext) throws IdMException {
        // The label name and the object are checked first and reported as exceptions, before any
        // metadata lookup or logging.
        if (StringHelper.isEmpty(labelName)) {
            logger.error(new StringBuilder("can not to remove businessObject [").append(businessObject).append("] label [").append(labelName).append("] , labelName is empty !").toString());
            throw new IdMException(-6, idsCtx.getMessage("trsids.label.service_exception_labelname_empty"));
        }

        if (businessObject == null) {
            logger.error(new StringBuilder("can not to remove businessObject [").append(businessObject).append("] label [").append(labelName).append("] , businessObject is null !").toString());
            throw new IdMException(-6, idsCtx.getMessage("trsids.label.service_exception_type_ille"));
        }

        if (requestContext == null) {
            requestContext = RequestContext.getLocalRequestContext("ids");
        }

        String objectType = businessObject.getClass().getSimpleName();//User,Group..
        String attributeName = getBussinessUniqueName(objectType);//唯一标识businessObject的字段名称
        CustomField uniqueField = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(businessObject.getClass(), attributeName);
        CustomField labelField = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(businessObject.getClass(), "labels");

        if (uniqueField != null && labelField != null) {
            String attributeValue = businessObject.getProperty(uniqueField);

            // An empty identifying value is rejected because the mapping filter below needs it to
            // pick out this single object's mapping.
            if (StringHelper.isEmpty(attributeValue)) {
                logger.error(new StringBuilder("failed to remove objectType [").append(objectType).append("] labelName[").append(labelName).append("] , because  attributeValue [").append(attributeValue).append("] is empty !").toString());
                //记录系统日志信息
                sysEventLog(new StringBuilder("移除[").append(attributeValue).append("]标签[").append(labelName).append("]失败").toString(), -1, new StringBuilder("移除[").append(attributeValue).append("]标签[").append(labelName).append("]失败！失败原因：attributeValue为空！").toString(), requestContext);
                throw new IdMException(-6, "属性值不允许为空");
            }

            // Filtering on all four key fields removes only this object's mapping for this label.
            // A count of 0 does not stop the method, so the name is still stripped from the field.
            SearchFilter sf = new SearchFilter();
            sf.addEqCondition("objectType", objectType);
            sf.addEqCondition("attributeName", attributeName);
            sf.addEqCondition("labelName", labelName);
            sf.addEqCondition("attributeValue", attributeValue);
            int count = labelMgr.remove(sf);

            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("remove [").append(attributeValue).append("] label mapping count [").append(count).append("] , sf [").append(sf).append("]").toString());
            }

            // The field is re-read and split, and one entry is removed, e.g. ["vip", "beta"] minus
            // "vip" is written back as "beta". As in assignLabel, only users are saved and their
            // co-apps notified.
            List<String> labelNamesList = getLabelNames(businessObject, requestContext);
            String labelNames = removeLabelFromObject(labelName, labelNamesList);
            businessObject.setProperty(labelField, labelNames);
            if ("User".equals(objectType)) {
                idsCtx.getUserManager().updateAndNotifyCoApp((User) businessObject);
            }
            //记录系统日志信息
            sysEventLog(new StringBuilder("移除[").append(attributeValue).append("]标签[").append(labelName).append("]成功").toString(), 0, new StringBuilder("移除[").append(attributeValue).append("]标签[").append(labelName).append("]成功！移除标签数量[").append(count).append("]").toString(), requestContext);
            return;
        } else {
            logger.error(new StringBuilder("find uniqueField [").append(uniqueField).append("] or labelField [").append(labelField).append("] is null , filedNames is [").append(attributeName).append(" , labels] !").toString());
            throw new IdMException(-6, idsCtx.getMessage("trsids.label.service_exception_customField_not_exist"));
        }
    }

    /**
     * 删除对象标签列表中的指定标签
     *
     * @param toRemoveLabelName
     * @param labelNamesList
     * @return
     */
    private String removeLabelFromObject(String toRemoveLabelName, List<String> labelNamesList) {
        // List.remove(Object) drops only the first matching entry, so a name stored twice keeps
        // one copy. A name that is absent leaves the list unchanged before it is passed to
        // ArrayUtil.toString with a comma separator.
        if (labelNamesList.contains(toRemoveLabelName)) {
            labelNamesList.remove(toRemoveLabelName);
        }

        String labelNames = ArrayUtil.toString(labelNamesList, ",");
        return labelNames;
    }

    /**
     * 根据id删除标签映射,并更新对应用户的标签
     */
    @Override
    public boolean removeMappingById(int mappingId, RequestContext requestContext) throws IdMException {
        // Returns false when the id matches no mapping, before anything is changed.
        LabelMapping mapping = labelMgr.findLabelMappingById(mappingId);
        if (mapping == null) {
            logger.error("to remove mapping is null !");
            return false;
        }

        // The mapping is removed before the object is resolved. The later false returns, for an
        // unknown class or a missing object, therefore still leave the mapping deleted.
        labelMgr.remove(mapping);

        String objectType = mapping.getObjectType();
        String attributeName = mapping.getAttributeName();
        String attributeValue = mapping.getAttributeValue();

        // The stored object type must be a simple class name in the bo package, e.g. "User"
        // resolves to com.calbedor.idm.data.bo.User.
        Class clazz = ClassUtil.getClassByName("com.calbedor.idm.data.bo." + objectType);
        if (clazz == null) {
            logger.error(new StringBuilder("class is null by com.calbedor.idm.data.bo.[").append(objectType).append("] !").toString());
            return false;
        }

        // The object is loaded by the mapping's field and value, e.g. "userName" and that user's
        // name, through the generic DB accessor.
        ICustomFieldBusinessObject businessObject = (ICustomFieldBusinessObject) idsCtx.getDbAccessor().findObj(clazz, attributeName, attributeValue);
        if (businessObject == null) {
            logger.error(new StringBuilder("find businessObject is null by attributeName , attributeValue = (").append(attributeName).append(",").append(attributeValue).append(")  !").toString());
            return false;
        }

        String labelName = mapping.getLabelName();
        String labels = removeLabelFromObject(labelName, getLabelNames(businessObject, requestContext));
        // Only users get their labels field updated and saved; for any other type the method
        // returns true with the object's field unchanged.
        if ("User".equals(objectType)) {
            User user = (User) businessObject;
            user.setLabels(labels);
            idsCtx.getUserManager().updateAndNotifyCoApp(user);
        }

        return true;
    }

    /**
     * 后台线程，从用户上清理已删除的标签
     */
    class CleanLabelOfObjectsThread implements Runnable {

        @Override
        public void run() {
            logger.info("clean label of object thread is started !");

            // Each pass handles at most one queued label and then sleeps 3000 ms, so five deleted
            // labels take at least five passes, about 15 seconds, to clear.
            while (true) {

                try {

                    if (!queueToDelLabelOfUser.isEmpty()) {
                        doCleanUserLabel();
                    }

                } catch (Throwable e) {
                    // Catching Throwable keeps the thread running after a failure. The failing
                    // label name has already been polled, so its users are not retried.
                    logger.error(e.getMessage(), e);
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    logger.error("run error to clean label objects", e);
                }
            }
        }

        /**
         * 删除所有用户上的指定标签
         */
        private void doCleanUserLabel() throws IdMException {
            // The name is polled inside this call, and the caller has just seen a non-empty queue,
            // so it is not null here.
            String labelName = queueToDelLabelOfUser.poll();
            int startPos = 0;
            int maxResult = 500;
            PagedList pl = null;
            int thisPage = 0;
            List<User> userList = null;
            SearchFilter sf = new SearchFilter();
            // Only user mappings identified by userName are cleaned; group and co-app mappings of
            // the deleted label are not touched by this thread.
            sf.addEqCondition("labelName", labelName);
            sf.addEqCondition("objectType", "User");
            sf.addEqCondition("attributeName", "userName");

            // Pages of 500 mappings are read at offsets 0, 500, 1000 and so on; with 1200 mappings
            // and 3 pages the loop runs three times. The do-while reads at least one page even
            // when the page total is 0.
            do {
                sf.setStartPos(startPos);
                sf.setMaxResults(maxResult);
                pl = labelMgr.pagedLabelMappings(sf);
                userList = thisPagedUsers(labelName, pl.getItems());

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("startPos , maxResult , thisPage = (").append(startPos).append(",").append(maxResult).append(",").append(thisPage).append(") Label Mapping result = ").append(pl).append(" ! user list [").append(userList).append("] !").toString());
                }

                // Users are saved in bulk through the DB accessor instead of updateAndNotifyCoApp,
                // so co-apps are not notified of this change.
                idsCtx.getDbAccessor().bulkSaveOrUpdate(userList);
                thisPage++;
                startPos += maxResult;
            } while (thisPage < pl.getPageTotal());
            // Mappings are removed only after paging ends, so offsets stay stable while reading.
            // The same filter is reused with its start position and page size reset for the
            // removal.
            sf.setStartPos(0);
            sf.setMaxResults(-1);
            labelMgr.remove(sf);
        }

        private List<User> thisPagedUsers(String toRemoveLabelName, List<LabelMapping> items) throws IdMException {
            List<User> userList = new ArrayList<User>();
            // Each mapping's field value is treated as a user name; users that cannot be found are
            // skipped.
            for (LabelMapping mapping : items) {
                String userName = mapping.getAttributeValue();
                User user = idsCtx.getUserManager().findByName(userName, null);
                // The contains check keeps a user who appears in several mappings from being
                // edited and saved more than once in the same page.
                if (user == null || userList.contains(user)) continue;
                // The label is removed from the user's current labels value, read through
                // getLabelNames, and the result is written back before the user is added to the
                // batch.
                String labels = removeLabelFromObject(toRemoveLabelName, getLabelNames(user, null));
                user.setLabels(labels);
                userList.add(user);
            }

            return userList;
        }
    }
}
