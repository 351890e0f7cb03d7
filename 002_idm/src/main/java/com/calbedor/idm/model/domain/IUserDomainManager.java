package com.calbedor.idm.model.domain;

import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserDomain;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * IUserDomainManager
 */
public interface IUserDomainManager {
    /**
     * 列出用户属于哪些域
     *
     * @param user user
     * @return List<UserDomain>
     * @throws IdMException idm exception
     */
    List<UserDomain> list(User user) throws IdMException;

    /**
     * 将用户添加到域中
     *
     * @param user   user
     * @param domain domain
     * @throws IdMException idm exception
     */
    void add(User user, Domain domain) throws IdMException;

    /***
     * 确定用户属于该域
     * @param user user
     * @param domain domain
     * @return boolean
     * @throws IdMException idm exception
     */
    boolean isConfirm(User user, Domain domain) throws IdMException;

    /**
     * 将用户从域中移除
     *
     * @param user   user
     * @param domain domain
     * @throws IdMException idm exception
     */
    void remove(User user, Domain domain) throws IdMException;
}
