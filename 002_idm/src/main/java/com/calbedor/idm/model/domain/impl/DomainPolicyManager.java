package com.calbedor.idm.model.domain.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.DomainPolicy;
import com.calbedor.idm.data.bo.DomainPolicyType;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.domain.IDomainPolicyManager;

import java.util.List;

/**
 * DomainPolicyManager
 */
public class DomainPolicyManager implements IDomainPolicyManager, IContextModule {
    /**
     * IDBAccessor dbAccessor
     */
    private IDBAccessor dbAccessor;

    /**
     * Default constructor
     *
     * @param dbAccessor dbAccessor
     */
    public DomainPolicyManager(IDBAccessor dbAccessor) {
        this.dbAccessor = dbAccessor;
    }

    /**
     * stop DomainPolicyManager
     */
    public void stop() {
    }

    /**
     * list DomianPolicy
     *
     * @param subject subject
     * @param policy  policy
     * @return List<DomainPolicy>
     * @throws IdMException idmException
     */
    public List<DomainPolicy> list(Domain subject, DomainPolicyType policy) throws IdMException {
        SearchFilter sf = new SearchFilter();
        // subject and policy must not be null; both are dereferenced without checks.
        sf.addEqCondition("subjectId", subject.getId());
        sf.addEqCondition("policy", policy.getDomainPolicyType());
        return dbAccessor.findObjs(DomainPolicy.class, sf);
    }

    /**
     * add Policy
     *
     * @param subject subject
     * @param object  object
     * @param policy  policy
     * @throws IdMException idmException
     */
    public void addPolicy(Domain subject, Domain object, DomainPolicyType policy) throws IdMException {
        DomainPolicy domainPolicy = new DomainPolicy();
        // object must not be null. Ids and names of both domains are stored next to each other,
        // and no duplicate check is done before saving.
        domainPolicy.setObjectId(object.getId());
        domainPolicy.setObjectName(object.getName());
        domainPolicy.setSubjectId(subject.getId());
        domainPolicy.setSubjectName(subject.getName());
        domainPolicy.setPolicyType(policy);
        dbAccessor.save(domainPolicy);
    }

    /**
     * clear
     *
     * @param subject subject
     * @param policy  policy
     * @throws IdMException idmException
     */
    public void clear(Domain subject, DomainPolicyType policy) throws IdMException {
        SearchFilter sf = new SearchFilter();
        // subject must not be null.
        sf.addEqCondition("subjectId", subject.getId());
        // A null policy widens the delete to every policy held by this subject.
        if (policy != null)
            sf.addEqCondition("policy", policy.getDomainPolicyType());
        // Removes all matching rows in one bulk statement.
        dbAccessor.bulkDelete(DomainPolicy.class, sf);
    }

    /**
     * start from ctx
     *
     * @param ctx IDSContext
     * @throws com.calbedor.idm.exception.IdMException exception
     */
    public void start(IDSContext ctx) throws IdMException {
    }

    /**
     * getConsoleName
     *
     * @return String
     */
    public String getConsoleName() {
        return "DomainPolicyManager";
    }
}
