package com.calbedor.idm.model.domain;

import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.DomainPolicy;
import com.calbedor.idm.data.bo.DomainPolicyType;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * Domain Policy Management
 *
 */
public interface IDomainPolicyManager {


    /**
     * List all policy for the subject
     *
     * @param subject subject
     * @param policy  policy
     * @return List<DomainPolicy>
     * @throws IdMException idm exception
     */
    List<DomainPolicy> list(Domain subject, DomainPolicyType policy) throws IdMException;

    /**
     * Add a new policy
     *
     * @param subject subject
     * @param object  object
     * @param policy  policy
     * @throws IdMException idm exception
     */

    void addPolicy(Domain subject, Domain object, DomainPolicyType policy) throws IdMException;

    /***
     * Clear a certain policy
     * @param subject subject
     * @param policy policy
     * @throws IdMException idm exception
     */
    void clear(Domain subject, DomainPolicyType policy) throws IdMException;

}
