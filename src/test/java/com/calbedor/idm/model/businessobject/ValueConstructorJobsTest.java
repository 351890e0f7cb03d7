/*
 * Starts a server harness, stores an enabled definition whose constructor class is the automatic
 * value constructor, and activates it. It then looks for that constructor's loop thread by the
 * class's simple name among all live threads, deactivates the definition, and waits up to ten
 * seconds for the thread to end.
 */
package com.calbedor.idm.model.businessobject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.model.businessobject.impl.AutomaticBusinessObjectValueConstructor;

import org.junit.Test;

/** Identity-source value constructors, as the manager activates and deactivates a stored definition. */
public class ValueConstructorJobsTest {

	/** Deactivating the periodic constructor ends its loop thread. */
	@Test
	public void deactivatedPeriodicConstructorEndsItsThread() throws Exception {
		WebHarness web = new WebHarness();
		try {
			IBusinessObjectValueConstructorManager manager = web.server.getModelService().getBusinessObjectValueConstructorManager();
			BusinessObjectValueConstructorDefinition definition = new BusinessObjectValueConstructorDefinition();
			definition.setName("periodic");
			definition.setConstructorClass(AutomaticBusinessObjectValueConstructor.class.getName());
			definition.setEnable(true);
			manager.add(definition);
			manager.activate(definition);
			Thread loop = null;
			// The thread is matched by the constructor class's simple name. If several threads
			// match, the last one enumerated is kept; if none matches, the next assertion fails.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals(AutomaticBusinessObjectValueConstructor.class.getSimpleName()))
					loop = thread;
			assertNotNull(loop);
			manager.deactivate(definition);
			loop.join(10000);
			assertFalse(loop.isAlive());
		} finally {
			web.stop();
		}
	}
}
