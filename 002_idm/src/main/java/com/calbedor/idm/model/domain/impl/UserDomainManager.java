package com.calbedor.idm.model.domain.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserDomain;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.domain.IUserDomainManager;

import java.util.List;

/**
 * UserDomainManager
 */
public class UserDomainManager implements IUserDomainManager, IContextModule {
    /**
     * IDBAccessor dbAccessor
     */
    private IDBAccessor dbAccessor;

    /**
     * User Defin Consturctor
     *
     * @param dbAccessor dbAccessor
     */
    public UserDomainManager(final IDBAccessor dbAccessor) {
        this.dbAccessor = dbAccessor;
    }

    /**
     * stop UserDomainManager
     */
    public void stop() {

    }

    /**
     * list UserDomain
     *
     * @param user user
     * @return List UserDomain
     * @throws IdMException idmException
     */
    public List<UserDomain> list(final User user) throws IdMException {
        final SearchFilter sf = new SearchFilter();
        // Matches on both user id and user name, so rows written under an older name are not
        // listed.
        sf.addEqCondition("userId", user.getUserId());
        sf.addEqCondition("userName", user.getUserName());
        return dbAccessor.findObjs(UserDomain.class, sf);
    }

    /**
     * UserDomain Add Domain
     *
     * @param user   User
     * @param domain Domain
     * @throws IdMException idmException
     */
    public void add(final User user, final Domain domain) throws IdMException {
        // Null user or domain is silently ignored. Repeated calls add duplicate rows.
        if (user == null || domain == null) {
            return;
        }
        final UserDomain userDomain = new UserDomain();
        userDomain.setDomainId(domain.getId());
        userDomain.setDomainName(domain.getName());
        userDomain.setUserId(user.getUserId());
        userDomain.setUserName(user.getUserName());
        userDomain.setCreatedTime(System.currentTimeMillis());

        dbAccessor.save(userDomain);
    }

    /**
     * remove
     *
     * @param user   user
     * @param domain domain
     * @throws IdMException idmException
     */
    public void remove(final User user, final Domain domain) throws IdMException {
        // Each null argument drops its condition: a null domain removes the user from every
        // domain, a null user removes all users from the domain, and both null leaves the filter
        // with no condition at all.
        final SearchFilter sf = new SearchFilter();
        if (user != null) {
            sf.addEqCondition("userId", user.getUserId());
        }
        if (domain != null) {
            sf.addEqCondition("domainId", domain.getId());
        }
        dbAccessor.bulkDelete(UserDomain.class, sf);
    }

    /**
     * start from ctx
     *
     * @param ctx IDSContext
     * @throws IdMException idmException
     */
    public void start(IDSContext ctx) throws IdMException {
    }

    /**
     * return name
     *
     * @return String
     */
    public String getConsoleName() {
        return "UserDomainManager";
    }

    /**
     * isConfirm
     *
     * @param user   user
     * @param domain domain
     * @return boolean
     * @throws IdMException idm exception
     */
    public boolean isConfirm(User user, Domain domain) throws IdMException {
        // As in remove, a null argument drops its condition, so a null domain asks whether the
        // user is in any domain at all.
        SearchFilter sf = new SearchFilter();
        if (user != null) {
            sf.addEqCondition("userId", user.getUserId());
        }
        if (domain != null) {
            sf.addEqCondition("domainId", domain.getId());
        }
        if (this.dbAccessor.getCount(UserDomain.class, sf) > 0) {
            return true;
        }
        return false;
    }
}
