/*
 * Gives group synchronization its own type over SynchronizerWrapper, adding no fields or
 * behaviour.
 */
package com.calbedor.idm.model.sync.impl.group;

import com.calbedor.idm.data.bo.ObjectSynchronizer;
import com.calbedor.idm.model.sync.ISynchronizedJobManager;
import com.calbedor.idm.model.sync.ISynchronizerWrapperListener;
import com.calbedor.idm.model.sync.impl.ISynchronizableProvider;
import com.calbedor.idm.model.sync.impl.SynchronizerWrapper;

/**
 * 组对象同步包装器
 */
public class GroupSynchronizerWrapper extends SynchronizerWrapper {

	public GroupSynchronizerWrapper(ISynchronizerWrapperListener listener,
			ObjectSynchronizer objectSynchronizer,
			ISynchronizedJobManager jobManager, String currentNode,
			ISynchronizableProvider provider) {
		// Forwards listener, synchronizer configuration, job manager, currentNode and provider
		// unchanged to the base constructor.
		super(listener, objectSynchronizer, jobManager, currentNode, provider);
	}
}
