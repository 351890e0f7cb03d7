/*
 * Plain holder of business service instances. Each service has a private field with a getter and
 * setter, and there is no logic, locking or null check. A getter therefore returns null until its
 * setter has been called. The class does not enforce any order of setting: whoever fills it must
 * set every service that later code will read.
 */
package com.calbedor.idm.model.service;

import com.calbedor.idm.model.permission.service.IRoleService;
import com.calbedor.idm.model.permission.service.IUserRoleService;
import com.calbedor.idm.model.audit.IAuditService;
import com.calbedor.idm.model.changelog.IChangeLogService;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.domain.IDomainService;
import com.calbedor.idm.model.oauth.IOAuthSiteService;
import com.calbedor.idm.model.payment.IPaymentService;
import com.calbedor.idm.model.service.coapp.ICoAppService;
import com.calbedor.idm.model.service.group.IGroupService;
import com.calbedor.idm.model.service.user.IImageFileService;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.model.service.user.IRegisterService;
import com.calbedor.idm.model.service.user.IResetPwdService;
import com.calbedor.idm.model.service.user.IUserGatewayService;
import com.calbedor.idm.model.service.user.IUserTemplateService;
import com.calbedor.idm.model.service.user.UserSearchService;
import com.calbedor.idm.model.service.label.ILabelService;
import com.calbedor.idm.model.service.user.IPwdCheckService;
import com.calbedor.idm.model.service.user.IUserRestrictionPolicyService;
import com.calbedor.idm.model.service.user.IUserService;
import com.calbedor.idm.model.user.operation.IUserOperationRecordService;
import com.calbedor.idm.model.validator.IValidateService;

/**
 * 服务容器: 持有IDSContext创建的各业务服务. 服务在IDSContext启动时依次放入, 之后只读.
 */
public class ServiceContext {

	/**
	 * The label and validate fields are declared here, but their accessors appear further down;
	 * the order of declarations carries no meaning.
	 */
	private ILabelService labelService;

	private IValidateService validateService;

	/**
	 * UIService.updateUserExactlyWithCoAppName reads this to save a user, so it must be set before
	 * that call is made.
	 */
	private IUserService userService;

	public IUserService getUserService() {
		return userService;
	}

	/**
	 * The argument is not checked; passing null makes every later getUserService call return null.
	 */
	public void setUserService(IUserService userService) {
		this.userService = userService;
	}

	private IPwdCheckService passWordCheckService;

	public IPwdCheckService getPassWordCheckService() {
		return passWordCheckService;
	}

	public void setPassWordCheckService(IPwdCheckService passWordCheckService) {
		this.passWordCheckService = passWordCheckService;
	}

	private IUserRestrictionPolicyService userRestrictionPolicyService;

	public IUserRestrictionPolicyService getUserRestrictionPolicyService() {
		return userRestrictionPolicyService;
	}

	public void setUserRestrictionPolicyService(IUserRestrictionPolicyService userRestrictionPolicyService) {
		this.userRestrictionPolicyService = userRestrictionPolicyService;
	}

	public IValidateService getValidateService() {
		return validateService;
	}

	public void setValidateService(IValidateService validateService) {
		this.validateService = validateService;
	}

	private IPaymentService paymentService;

	private IUserOperationRecordService userOperationRecordService;

	public ILabelService getLabelService() {
		return labelService;
	}

	public void setLabelService(ILabelService labelService) {
		this.labelService = labelService;
	}

	public IPaymentService getPaymentService() {
		return paymentService;
	}

	public void setPaymentService(IPaymentService paymentService) {
		this.paymentService = paymentService;
	}

	public IUserOperationRecordService getUserOperationRecordService() {
		return userOperationRecordService;
	}

	public void setUserOperationRecordService(IUserOperationRecordService userOperationRecordService) {
		this.userOperationRecordService = userOperationRecordService;
	}

	private IGroupService groupService;

	public IGroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	/**
	 * Its contract covers application lookup and federated client checks. UIService's application
	 * methods use the context's CoApp manager instead of this service.
	 */
	private ICoAppService coAppService;

	public ICoAppService getCoAppService() {
		return coAppService;
	}

	public void setCoAppService(ICoAppService coAppService) {
		this.coAppService = coAppService;
	}

	private IDomainService domainService;

	public IDomainService getDomainService() {
		return domainService;
	}

	public void setDomainService(IDomainService domainService) {
		this.domainService = domainService;
	}

	private IAuditService auditService;

	public IAuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(IAuditService auditService) {
		this.auditService = auditService;
	}

	private IRealNameAuthenticationService realNameAuthenticationService;

	public IRealNameAuthenticationService getRealNameAuthenticationService() {
		return realNameAuthenticationService;
	}

	public void setRealNameAuthenticationService(IRealNameAuthenticationService realNameAuthenticationService) {
		this.realNameAuthenticationService = realNameAuthenticationService;
	}

	private IImageFileService imageFileService;

	public IImageFileService getImageFileService() {
		return imageFileService;
	}

	public void setImageFileService(IImageFileService imageFileService) {
		this.imageFileService = imageFileService;
	}

	private IOAuthSiteService oAuthSiteService;

	public IOAuthSiteService getOAuthSiteService() {
		return oAuthSiteService;
	}

	public void setOAuthSiteService(IOAuthSiteService oAuthSiteService) {
		this.oAuthSiteService = oAuthSiteService;
	}

	private ICustomFieldService customFieldService;

	public ICustomFieldService getCustomFieldService() {
		return customFieldService;
	}

	public void setCustomFieldService(ICustomFieldService customFieldService) {
		this.customFieldService = customFieldService;
	}

	private IUserGatewayService userGatewayService;

	public IUserGatewayService getUserGatewayService() {
		return userGatewayService;
	}

	public void setUserGatewayService(IUserGatewayService userGatewayService) {
		this.userGatewayService = userGatewayService;
	}
	private IRegisterService registerService;

	public IRegisterService getRegisterService() {
		return registerService;
	}

	public void setRegisterService(IRegisterService registerService) {
		this.registerService = registerService;
	}

	private IUserTemplateService userTemplateService;

	public IUserTemplateService getUserTemplateService() {
		return userTemplateService;
	}

	public void setUserTemplateService(IUserTemplateService userTemplateService) {
		this.userTemplateService = userTemplateService;
	}

	/**
	 * Backs isUserHasRole. With RoleManager behind it, level 0 marks only the built-in
	 * administrator.
	 */
	private IRoleService roleService;

	/**
	 * Kept apart from roleService. With RoleManager behind roleService, assigning manageable
	 * applications does not change the role level reported there.
	 */
	private IUserRoleService userRoleService;

	public IRoleService getRoleService() {
		return roleService;
	}

	/**
	 * Replaces any instance set before; code that already fetched the old reference keeps using
	 * it.
	 */
	public void setRoleService(IRoleService roleService) {
		this.roleService = roleService;
	}

	public IUserRoleService getUserRoleService() {
		return userRoleService;
	}

	public void setUserRoleService(IUserRoleService userRoleService) {
		this.userRoleService = userRoleService;
	}
	private IChangeLogService changeLogService;

	public IChangeLogService getChangeLogService() {
		return changeLogService;
	}

	public void setChangeLogService(IChangeLogService changeLogService) {
		this.changeLogService = changeLogService;
	}

	private IResetPwdService resetPwdService;

	public IResetPwdService getResetPwdService() {
		return resetPwdService;
	}

	public void setResetPwdService(IResetPwdService resetPwdService) {
		this.resetPwdService = resetPwdService;
	}
	/**
	 * Unlike the other services, this field is typed as the concrete UserSearchService class
	 * rather than an interface, so any replacement must be that class or a subclass of it.
	 */
	private UserSearchService userSearchService;

	public UserSearchService getUserSearchService() {
		return userSearchService;
	}

	public void setUserSearchService(UserSearchService userSearchService) {
		this.userSearchService = userSearchService;
	}
}
