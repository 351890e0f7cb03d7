package com.calbedor.idm.model.domain;

import com.calbedor.idm.data.bo.Domain;

/**
 * 所有需要受到Domain控制的对象需要实现IDomainable接口
 */
public interface IDomainable {
    /**
     * set the belongs to domain
     *
     * @param domain domain
     */
    void setDomain(Domain domain);

    /**
     * get the belongs to domain
     *
     * @return Domain
     */
    Domain getDomain();

    /**
     * get object name
     *
     * @return String
     */
    String getObjectName();

    /**
     * get object id of which domain belongs to
     *
     * @return int
     */
    int getObjectId();
}
