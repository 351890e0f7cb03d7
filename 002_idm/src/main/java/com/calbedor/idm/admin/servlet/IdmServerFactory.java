package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;

public class IdmServerFactory {
    /**
     * This is a static field with no synchronization; IdSInitServlet sets it after startServer
     * succeeds.
     */
    private static IdentityServer idmServer;

    /**
     * Gets the IdentityServer instance for use by others.  This may return null
     * if the IdentityServer has not been set yet.
     *
     * @return The associated IdentityServer instance.
     */
    public static IdentityServer getIdmServer() {
        return idmServer;
    }

    /**
     * Sets the IdentityServer instance for this web application.
     */
    public static void setIdmServer(IdentityServer aIds) {
    	idmServer = aIds;
    }
}
