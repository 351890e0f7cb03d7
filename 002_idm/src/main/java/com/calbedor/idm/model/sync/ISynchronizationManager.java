package com.calbedor.idm.model.sync;

/**
 * 同步管理器.
 */
public interface ISynchronizationManager {
}
