package com.calbedor.idm.model.customfield.manager;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用于管理用户自定义字段类型(CustomField)与域(Domain)的映射关系
 */
public interface IDomainCustomFieldMappingManager {

    /**
     * 将domain分配给customField,当customField为空或domain为空，直接返回
     *
     * @param customField CustomField
     * @param domain      Domain
     * @throws IdMException idm exception
     */
    void assign(CustomField customField, Domain domain) throws IdMException;

    /**
     * 取消customField与domain的对应关系,当customField为空或domain为空，直接返回
     *
     * @param customField CustomField
     * @param domain      Domain
     * @throws IdMException idm exception
     */
    void cancel(CustomField customField, Domain domain) throws IdMException;

    /**
     * 将指定customField的所有domain对应关系都取消
     *
     * @param customField CustomField
     * @throws IdMException 　
     */
    void remove(CustomField customField) throws IdMException;

    /**
     * 判断customField是否属于domain
     *
     * @param customField CustomField
     * @param domain      Domain
     * @return boolean
     * @throws IdMException 　
     */
    boolean isBelongTo(CustomField customField, Domain domain) throws IdMException;

    /**
     * 获取customField拥有的所有domain
     *
     * @param customField CustomField
     * @return List<Domain>
     * @throws IdMException 　
     */
    List<Domain> list(CustomField customField) throws IdMException;

}
