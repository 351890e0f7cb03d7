/*
 * Contract for supplying per-job synchronizable properties, the running state, a root URL per
 * application, and the failure, retry and load thresholds.
 */
package com.calbedor.idm.model.sync.impl;

import java.util.Map;

public interface ISynchronizableProvider {
    public Map getSynchronizableProperties(String jobDN, String coAppName, String operation);

    public Map getSynchronizableProperties(String jobDN, String coAppName, String operation, String dn);

    public boolean isRunning();

    public int getFailedCountThreshold();

    public String getRootUrl(String coAppName);

    public int getRetriedThreshold();

    public int getLoadThreshold();

}
