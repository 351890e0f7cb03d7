package com.calbedor.idm.model.service;

import com.calbedor.idm.model.payment.IPaymentService;
import com.calbedor.idm.model.service.label.ILabelService;
import com.calbedor.idm.model.user.operation.IUserOperationRecordService;
import com.calbedor.idm.model.validator.IValidateService;

/**
 * 服务容器: 持有IDSContext创建的各业务服务. 服务在IDSContext启动时依次放入, 之后只读.
 */
public class ServiceContext {

	private ILabelService labelService;

	private IValidateService validateService;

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
}
