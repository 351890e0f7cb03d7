/*
 * Stores and queries user restriction policies held as UserRestrictionPolicy rows, with
 * operatorType telling the kind of policy. USERBINDIP rows bind the IP address kept in
 * policyContent to the user named in operatorName. USERCOAPPAUTHBY rows hold content per user and
 * per cooperating application. Lookups build a SearchFilter of equality conditions and take the
 * first matching row.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRestrictionPolicy;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IUserRestrictionPolicyService;

import java.util.List;

/**
 * 用户访问限制策略的存取, 策略存于UserRestrictionPolicy.
 */
public class UserRestrictionPolicyService implements IUserRestrictionPolicyService {

	private static final String BIND_IP = "USERBINDIP";

	private static final String COAPP_AUTH_BY = "USERCOAPPAUTHBY";

	private final IDSContext idsCtx;

	public UserRestrictionPolicyService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public List list(SearchFilter sf) throws IdMException {
		return idsCtx.getDbAccessor().findObjs(UserRestrictionPolicy.class, sf);
	}

	/**
	 * The duplicate check compares type, operator, application and the authorisation period.
	 * policyContent is not compared, so two rows that differ only in content count as the same.
	 */
	public boolean exist(UserRestrictionPolicy policy) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("operatorType", policy.getOperatorType());
		sf.addEqCondition("operatorName", policy.getOperatorName());
		sf.addEqCondition("coAppId", policy.getCoAppId());
		sf.addEqCondition("authBeginTime", policy.getAuthBeginTime());
		sf.addEqCondition("authEndTime", policy.getAuthEndTime());
		return idsCtx.getDbAccessor().getCount(UserRestrictionPolicy.class, sf) > 0;
	}

	public void addPolicy(UserRestrictionPolicy policy) throws IdMException {
		// The creation time is stamped here, replacing any value the caller set.
		policy.setCreatedTime(System.currentTimeMillis());
		idsCtx.getDbAccessor().save(policy);
	}

	private UserRestrictionPolicy find(SearchFilter sf) throws IdMException {
		List policies = list(sf);
		// With several matches, the first row the query returns wins, since no ordering is added
		// to the filter.
		return policies == null || policies.isEmpty() ? null : (UserRestrictionPolicy) policies.get(0);
	}

	private UserRestrictionPolicy findBindIp(String ipAddress) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("operatorType", BIND_IP);
		sf.addEqCondition("policyContent", ipAddress);
		return find(sf);
	}

	public boolean isBindedUserIpAddress(String ipAddress) throws IdMException {
		return findBindIp(ipAddress) != null;
	}

	public User findUserByBindedIpAddress(String ipAddress) throws IdMException {
		UserRestrictionPolicy policy = findBindIp(ipAddress);
		// The bound user is looked up by name only, without a source name.
		return policy == null ? null : idsCtx.getUserManager().findByName(policy.getOperatorName());
	}

	public String getUserCoappAuthBy(User user, CoApp coApp) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("operatorType", COAPP_AUTH_BY);
		sf.addEqCondition("operatorName", user.getUserName());
		sf.addEqCondition("coAppId", coApp.getCoAppId());
		UserRestrictionPolicy policy = find(sf);
		// Null when the user has no such policy for this application.
		return policy == null ? null : policy.getPolicyContent();
	}
}
