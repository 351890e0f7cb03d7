package com.calbedor.idm.model.relationship;

import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Relationship;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.user.ICustomFieldOperator;

import java.util.List;

/**
 * Stores and reads typed relationships keyed by the subject object's class simple name and object
 * id.
 */
public interface IRelationshipManager {
    /**
     * 保存关系类
     *
     * @param relationship
     */
    public void saveRelationship(Relationship relationship) throws IdMException;

    /**
     * 查找关系
     *
     * @param obj          用户实例或者组织实例
     * @param relationName 关系名称
     * @return 关系list
     */
    public java.util.List<Relationship> findRelationShip(ICustomFieldBusinessObject obj, java.lang.String relationName) throws IdMException;

    /**
     * 清除对象的所有关系
     *
     * @param obj
     * @throws IdMException
     */
    public void clear(ICustomFieldBusinessObject obj) throws IdMException;

    /**
     * 构建关系，返回JSON数组字符串
     *
     * @param obj
     * @param relationName
     * @param operator
     * @param operation
     * @return
     */
    public java.lang.String buildRelationShip(ICustomFieldBusinessObject obj, String relationName, ICustomFieldOperator operator, CustomFieldOperationType operation);

    /**
     * 刷新关系
     *
     * @param relationships
     * @param obj
     * @throws IdMException
     */
    public void refresh(List<Relationship> relationships, ICustomFieldBusinessObject obj) throws IdMException;
}
