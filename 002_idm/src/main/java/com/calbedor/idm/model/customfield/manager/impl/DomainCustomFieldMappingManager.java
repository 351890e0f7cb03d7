/*
 * Stores and queries which domains a custom field is limited to, using one mapping row per
 * field/domain pair held through the injected IDBAccessor. A field is keyed by its field name plus
 * table name, and a domain by its id plus name. assign adds a row, cancel deletes rows matching
 * all four keys, and remove deletes every row for a field. isBelongTo treats a field with no rows
 * as belonging to every domain. list turns the rows back into Domain objects by looking each one
 * up by name. The accessor is the only state; start and stop do no setup or teardown.
 */
package com.calbedor.idm.model.customfield.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.DomainCustomFieldMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.manager.IDomainCustomFieldMappingManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 用于管理用户自定义字段类型(CustomField)与域(Domain)的映射关系
 */
public class DomainCustomFieldMappingManager implements IDomainCustomFieldMappingManager, IContextModule {

    /**
     * logger
     */
    private static Logger logger = Logger.getLogger(DomainCustomFieldMappingManager.class);

    /**
     * dbAccessor
     */
    private IDBAccessor dbAccessor;

    /**
     * Ctor from parameters
     *
     * @param dbAccessor dbAccessor
     */
    public DomainCustomFieldMappingManager(IDBAccessor dbAccessor) {
        // Every read, save and delete in this class goes through this accessor, so it must be
        // usable from construction on.
        this.dbAccessor = dbAccessor;
    }

    /**
     * @param customField CustomField
     * @param domain      Domain
     * @throws IdMException idmException
     */
    public void assign(CustomField customField, Domain domain) throws IdMException {
        // A null field or domain is silently ignored rather than raising IdMException, so callers
        // get no signal that nothing was saved.
        if (customField == null) {
            logger.debug(new StringBuilder("customField is null while assign domain [").append(domain).append("] for it, so return .").toString());
            return;
        }
        if (domain == null) {
            logger.debug(new StringBuilder("domain is null while assign it for customField[").append(customField).append("] , so return .").toString());
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("assign domain[").append(domain).append("] for customField [").append(customField).append("]").toString());
        }
        // No existing-row check is made here, so whether assigning the same pair twice stores two
        // rows depends on the accessor and table.
        DomainCustomFieldMapping mapping = new DomainCustomFieldMapping();
        mapping.setDomainId(domain.getId());
        mapping.setDomainName(domain.getName());
        mapping.setFieldName(customField.getFieldName());
        mapping.setTableName(customField.getTableName());
        dbAccessor.save(mapping);
    }

    /**
     * @param customField CustomField
     * @param domain      Domain
     */
    public void cancel(CustomField customField, Domain domain) {
        if (customField == null) {
            logger.debug(new StringBuilder("customField is null while cancel domain [").append(domain).append("] for it, so return .").toString());
            return;
        }
        if (domain == null) {
            logger.debug(new StringBuilder("domain is null while cancel it for customField[").append(customField).append("] , so return .").toString());
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("cancel domain[").append(domain).append("] from customField [").append(customField).append("]").toString());
        }
        // All four keys must match, so a row whose stored domain name differs from the domain's
        // current name is not deleted.
        SearchFilter sf = new SearchFilter();
        sf.addEqCondition("fieldName", customField.getFieldName());
        sf.addEqCondition("tableName", customField.getTableName());
        sf.addEqCondition("domainName", domain.getName());
        sf.addEqCondition("domainId", domain.getId());
        dbAccessor.bulkDelete(DomainCustomFieldMapping.class, sf);
    }

    /**
     * @param customField CustomField
     */
    public void remove(CustomField customField) {
        // There is no null guard here, so customField must not be null. Only field name and table
        // name are matched, removing the field's rows for every domain.
        SearchFilter sf = new SearchFilter();
        sf.addEqCondition("fieldName", customField.getFieldName());
        sf.addEqCondition("tableName", customField.getTableName());
        dbAccessor.bulkDelete(DomainCustomFieldMapping.class, sf);
    }

    /**
     * @param customField CustomField
     * @param domain      Domain
     * @return boolean
     * @throws IdMException idmException
     */
    public boolean isBelongTo(CustomField customField, Domain domain) throws IdMException {
        // A null argument means "not a member", while a field with no mappings at all means
        // "member of every domain".
        if (customField == null || domain == null) {
            logger.debug(new StringBuilder("customField [").append(customField).append("] or domain [").append(domain).append("] is null, so return false directly .").toString());
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("begin to Judge wheather customField [").append(customField).append("] belong to domain [").append(domain).append("] .").toString());
        }
        SearchFilter sf = new SearchFilter();
        sf.addEqCondition("fieldName", customField.getFieldName());
        sf.addEqCondition("tableName", customField.getTableName());
        List<DomainCustomFieldMapping> results = dbAccessor.findObjs(DomainCustomFieldMapping.class, sf);
        // Example: a field that was never assigned returns true for any domain; once one domain is
        // assigned, every other domain returns false.
        if (results == null || results.size() == 0) {
            logger.debug(new StringBuilder("customField [").append(customField).append("] has no domain, so return true as it's belong to every domain .").toString());
            return true;
        }

        for (Object object : results) {
            if (object == null) {
                continue;
            }
            DomainCustomFieldMapping mapping = (DomainCustomFieldMapping) object;
            //只要有一个符合，就是属于
            if (mapping.getDomainId() == domain.getId() && mapping.getDomainName().equals(domain.getName())) {
                return true;
            }
        }
        // Mappings exist but none matches both id and name.
        return false;
    }

    /**
     * @param customField CustomField
     * @return List<Domain>
     * @throws IdMException idmException
     */
    public List<Domain> list(CustomField customField) throws IdMException {

        // Like remove, this needs a non-null customField. An empty list here means either no
        // mappings or no resolvable domains, and does not mean "all domains" as it does in
        // isBelongTo.
        SearchFilter sf = new SearchFilter();
        sf.addEqCondition("fieldName", customField.getFieldName());
        sf.addEqCondition("tableName", customField.getTableName());
        List<DomainCustomFieldMapping> results = dbAccessor.findObjs(DomainCustomFieldMapping.class, sf);
        if (results == null || results.size() == 0) {
            logger.debug(new StringBuilder("customField [").append(customField).append("] has no domain, so return false directly .").toString());
            return new ArrayList<Domain>();
        }
        List<Domain> list = new ArrayList<Domain>();
        for (Object object : results) {
            if (object == null) {
                continue;
            }
            DomainCustomFieldMapping mapping = (DomainCustomFieldMapping) object;
            String domainName = mapping.getDomainName();
            // The Domain is resolved by the stored name, not the stored id, so the current name of
            // the domain decides the lookup.
            Domain domain = (Domain) dbAccessor.findObj(Domain.class, "name", domainName);
            // A mapping whose name no longer resolves to a Domain is skipped, so the list can be
            // shorter than the number of mapping rows.
            if (domain == null) {
                logger.debug(new StringBuilder("domain is null by domainName [").append(domainName).append("] .").toString());
                continue;
            }
            list.add(domain);
        }
        return list;
    }

    /**
     * start from ctx
     *
     * @param ctx IDSContext
     * @throws com.calbedor.idm.exception.IdMException idmException
     */
    public void start(IDSContext ctx) throws IdMException {

        // Only logs; the context is not used because the accessor was already given to the
        // constructor.
        logger.info(new StringBuilder("DomainCustomFieldMappingManager [").append(this).append("] start .").toString());
    }

    /**
     * @return String
     */
    public String getConsoleName() {
        // A fixed name for this module, independent of the instance.
        return "DomainCustomFieldMappingManager";
    }

    /**
     * Nothing to release: no sessions or resources are held between calls.
     */
    public void stop() {
    }

}
