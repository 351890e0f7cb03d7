/*
 * Builds an ID on save: a prefix taken from the business object's IDSEXT_USER_TYPE custom field,
 * followed by the next value of the database sequence SEQ_XINHUAID, zero-padded to at least eight
 * digits. Only getValueForSave produces a value; getValueForForm and generateValue always return
 * null. start must run before getValueForSave, because the context it stores supplies both the
 * custom-field metadata lookup and the Hibernate session. A failure in the metadata lookup or in
 * reading the sequence makes getValueForSave return null instead of throwing.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * This class implement ICustomFieldValueGenerator
 */
public class XinhuaHRIDDefaultValueGenerator implements ICustomFieldValueGenerator {
    /**
     * idsCtx
     */
    private IDSContext idsCtx;

    /**
     * logger
     */
    private static final Logger logger = Logger.getLogger(XinhuaHRIDDefaultValueGenerator.class);

    /**
     * sequence name in DB
     */
    private static final String XINHUAHRID_SEQUENCE = "SEQ_XINHUAID";

    /**
     * @param ctx IDSContext
     */
    public void start(IDSContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("XinhuaHRIDDefaultValueGenerator is started.");
        }
        // getValueForSave reads this context for the metadata manager and for opening and closing
        // the session, so it fails until start has been called.
        this.idsCtx = ctx;
    }

    /**
     * stop XinhuaHRIDDefaultValueGenerator
     */
    public void stop() {
        if (logger.isDebugEnabled()) {
            logger.debug("XinhuaHRIDDefaultValueGenerator is stopped.");
        }
    }

    /**
     * @param requestContext RequestContext
     * @param customField    CustomField
     * @return String
     */
    public String getValueForForm(RequestContext requestContext, CustomField customField) {
        // No value is offered when the form is shown; the ID is only produced at save time.
        return null;
    }

    /**
     * @param requestContext RequestContext
     * @param customField    CustomField
     * @param businessObject ICustomFieldBusinessObject
     * @return String
     */
    public String getValueForSave(RequestContext requestContext, CustomField customField, ICustomFieldBusinessObject businessObject) {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("input info customField:").append(customField).append(",businessObject:").append(businessObject).append(",requestContext:").append(requestContext).toString());
        }
        String defaultValue = "1";
        try {
            //get CustomFieldWithUserType
            CustomField customFieldWithUserType = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(ClassUtil.getClassByName("com.calbedor.idm.data.bo.User"), "IDSEXT_USER_TYPE");
            // Without the user-type metadata there is no prefix, so no ID is built and the
            // sequence is not touched.
            if (customFieldWithUserType == null) {
                logger.error(new StringBuilder("get customFieldWithUserType  is null ,while businessObject").append(businessObject.toString()).append(" ,so return null.").toString());
                return null;
            }
            // An empty user type takes the field's default value as the prefix.
            String customFieldValue = businessObject.getProperty(customFieldWithUserType);
            defaultValue = StringHelper.isEmpty(customFieldValue) ? customFieldWithUserType.getFormElementDefaultValueReally() : customFieldValue;
        } catch (Exception e) {
            // Any exception in the lookup, including from reading the property, is logged with the
            // business object and turned into a null result.
            logger.error(new StringBuilder("fail to get generate value ,while businessObject").append(businessObject.toString()).toString(), e);
            return null;
        }

        Session session = null;
        // Only replaced when the sequence is read; every failure path returns null, so -1 never
        // reaches the output.
        int maxXinhuaId = -1;
        try {
            session = idsCtx.getDbAccessor().openHibernateSession();
            // Each call draws a fresh sequence value, so every saved object gets a different
            // numeric part even with the same prefix.
            String sqlToGenMaxID = "select " + XINHUAHRID_SEQUENCE + ".nextval from DUAL";
            SQLQuery query = session.createSQLQuery(sqlToGenMaxID);
            // The query's single result is converted through its string form, so the numeric type
            // the driver returns does not matter here.
            maxXinhuaId = StringHelper.parseInt(query.uniqueResult().toString());
        } catch (Throwable e1) {
            logger.error(new StringBuilder("get next value from sequence ").append(XINHUAHRID_SEQUENCE).append(" failed, Throwable:").append(e1).append(",customField:").append(customField).append(",businessObject:").append(businessObject).append(",requestContext:").append(requestContext).toString());
            return null;
        } finally {
            // The session is released on both the success and the failure path; the null check
            // covers a failure inside openHibernateSession itself.
            if (session != null) {
                idsCtx.getDbAccessor().closeHibernateSession(session);
            }
        }
        String maxXinhuaIdAsString = String.valueOf(maxXinhuaId);
        // Appends one zero per missing digit below eight. Example: prefix "2" and sequence value
        // 345 (three digits) give five zeros, so "200000". A value of eight or more digits adds no
        // zeros, e.g. 123456789 gives "2" followed directly by the digits.
        for (int i = 0; i < (8 - maxXinhuaIdAsString.length()); i++) {
            defaultValue = new StringBuilder(String.valueOf(defaultValue)).append("0").toString();
        }
        // Completes the example: "200000" + "345" = "200000345".
        defaultValue = new StringBuilder(String.valueOf(defaultValue)).append(maxXinhuaIdAsString).toString();

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get defaultValue:").append(defaultValue).append(",while customField：").append(customField).append(",businessObject:").append(businessObject).toString());
        }
        return defaultValue;
    }

    /**
     * @param requestContext RequestContext
     * @param customField    CustomField
     * @param businessObject ICustomFieldBusinessObject
     * @return String
     */
    public String generateValue(RequestContext requestContext, CustomField customField, ICustomFieldBusinessObject businessObject) {
        // No generated value is provided through this path; the ID comes only from
        // getValueForSave.
        return null;
        //doNohing now
    }
}
