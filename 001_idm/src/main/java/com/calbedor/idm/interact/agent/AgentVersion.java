/*
 * Reports the implementation version from the manifest of the package that holds Agent, caching
 * the first non-null result. Also reports where Agent was loaded from.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.util.ClassUtil;

import org.apache.log4j.Logger;

public class AgentVersion {
	private static final Logger LOG = Logger.getLogger(AgentVersion.class);
	private static String releaseInfo;
    public static String getReleaseInfo() {
        if(releaseInfo == null) {
            releaseInfo = getImplementVersion();
        }
        return releaseInfo;
    }
    
    public static String getSourceLocation() {
        return ClassUtil.getSourceLocation(Agent.class);
    }
    
    /**
     * On any Throwable, the error text is returned as the version and gets cached.
     */
    private static String getImplementVersion() {
        try {
            return Agent.class.getPackage().getImplementationVersion();
        } catch (Throwable e) {
            LOG.error("fail to getClass().getPackage().getImplementationVersion()!", e);
            return e.toString();
        }
    }
}
