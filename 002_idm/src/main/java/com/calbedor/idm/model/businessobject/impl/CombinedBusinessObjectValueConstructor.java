/*
 * Runs an AutomaticBusinessObjectValueConstructor and a TriggeredBusinessObjectValueConstructor
 * together under one definition. start first does the base-class setup. It then creates and starts
 * each inner constructor with the same context and definition, and keeps each one so that stop can
 * stop them in the order they were started.
 */
package com.calbedor.idm.model.businessobject.impl;

import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.businessobject.AbstractBusinessObjectValueConstructor;
import com.calbedor.idm.model.businessobject.IBusinessObjectValueConstructor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 包装了即时触发执行和定期执行两个构造器的wrapper
 * 
 */
public class CombinedBusinessObjectValueConstructor extends AbstractBusinessObjectValueConstructor {

	public static String NAME = "包装了即时触发执行和定期执行的身份来源构造器";

	private static Logger logger = Logger.getLogger(CombinedBusinessObjectValueConstructor.class);

	private List<IBusinessObjectValueConstructor> constructors = new ArrayList<IBusinessObjectValueConstructor>();

	public void start(IDSContext idsCtx, BusinessObjectValueConstructorDefinition definition) throws IdMException {
		logger.info("================================begin to start.============================================");
		super.start(idsCtx, definition);

		// Each inner constructor is added only after its own start returns, so if the second start
		// throws, a later stop reaches just the first one.
		IBusinessObjectValueConstructor auto = new AutomaticBusinessObjectValueConstructor();
		auto.start(idsCtx, definition);
		constructors.add(auto);

		IBusinessObjectValueConstructor triggered = new TriggeredBusinessObjectValueConstructor();
		triggered.start(idsCtx, definition);
		constructors.add(triggered);

		logger.info("================================end to start.============================================");
	}

	public void stop() {
		logger.info("================================begin to stop.============================================");
		for(IBusinessObjectValueConstructor constructor : constructors) {
			constructor.stop();
		}
		logger.info("================================end to stop.============================================");
	}

	public String getDesc() {
		return "包装了即时触发执行和定期执行的BOValueConstructor";
	}

	public void execute() {
		// execute adds nothing to the base-class step, and the inner constructors are not called
		// from here.
		super.execute();
	}
}
