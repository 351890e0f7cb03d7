/*
 * Classifies admin servlet paths using fixed prefix, suffix and exact-match rules. A filter uses
 * these answers to decide which requests skip checks, which belong to the console or the remote
 * API, and which page to forward to for errors, license registration or upgrade notices. All path
 * patterns are fixed fields, and no method changes any state.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.idm.util.StringHelper;

public class IDSAccessHelper {
    private String   errorPage          = "/serverError.jsp";
    private String   registerIDSPagePage = "/admin/sys/license.jsp";
    private String   upgradingInfoPagePage = "/admin/info/upgrading.html";
    private String   upgradePagesPrefix = "/admin/upgrade/";
    private String   debugPagesPrefix   = "/admin/debug/";
    private String   idsConsolePrefix   = "/admin/";
    private String[] registerUserPaths  = {
            "/admin/userhome/select_regType.jsp", "/admin/userhome/regUser.jsp",
            "/admin/userhome/do_regUser.jsp"        };

    /**
     * Debug pages, upgrade pages and the license registration page are exempt. The checks are
     * simply OR-ed together, so their order does not change the result. servletPath must not be
     * null.
     */
    public boolean isShouldIgnorePath(String servletPath){
       if(isDebugPath(servletPath)){
          return true;
       }
       if( isUpgradeGuidePath(servletPath) ) {
           return true;
       }
       if( isRegisterIDSPath(servletPath)){
           return true;
       }
       return false;
    }

    /**
     * Returns false for an empty path or a null prefix array. Otherwise it returns true at the
     * first prefix the path starts with; for example, /admin/debug/x matches the prefix /admin/.
     */
    public boolean isShouldIgnorePath(String servletPath,String[] shouldIgnorePathPrefix){
        if (StringHelper.isEmpty(servletPath)) {
            return false;
        }
        if (shouldIgnorePathPrefix == null) {
            return false;
        }

        for(int i=0;i<shouldIgnorePathPrefix.length;i++){
            final String prefix = shouldIgnorePathPrefix[i];
            if(servletPath.startsWith(prefix)){
                return true;
            }
        }
        return false;
    }

    public boolean isUpgradeGuidePath( String servletPath ) {
		if( servletPath.startsWith( upgradePagesPrefix ) ) {
			return true;
		}
		return false;
	}

    public boolean isApiServicePath(String servletPath){
    	if (servletPath.endsWith( "/ids/service" )) {
        	return true;
        }
    	return false;
    }

    public boolean isDebugPath(String servletPath) {
    	if (servletPath.startsWith( debugPagesPrefix )) {
        	return true;
        }
        return false;
    }

    public boolean isRegisterIDSPath(String servletPath){
    	// This is a suffix match, so any path ending in /admin/sys/license.jsp counts, whatever
    	// precedes it.
    	if (servletPath.endsWith( registerIDSPagePage )) {
        	return true;
        }
        return false;
    }

    public boolean isRegisterUserPath(String servletPath){
    	// Suffix match against each of the three user registration pages in turn.
    	for(int i=0;i<registerUserPaths.length;i++){
    		if (servletPath.endsWith( registerUserPaths[i] )) {
            	return true;
            }
    	}
        return false;

    }

    public boolean isIDSConsolePath(String servletPath){
    	// The /admin/ prefix also matches every debug and upgrade path, because both of those
    	// prefixes start with it.
    	if (servletPath.startsWith( idsConsolePrefix )) {
        	return true;
        }
        return false;
    }

    /**
     * 芝麻开门页面
     */
    public boolean isZhimakaimenPage(String servletPath){
    	// Exact match, unlike the prefix and suffix checks above.
    	if ("/admin/debug/zhimakaimen.jsp".equals(servletPath)) {
    		return true;
    	}
        return false;
    }

    public String getErrorPage() {
        return errorPage;
    }

    public String getRegisterIDSPage() {
        return registerIDSPagePage;
    }

    public String getUpgradingInfoPage() {
    	return upgradingInfoPagePage;
    }

    public boolean isLoginIDSConsolePage(String servletPath) {
        if("/admin/login.jsp".equals(servletPath) || "/admin/do_login.jsp".equals(servletPath))
            return true;
        return false;
    }

    public boolean isRemoteAPIRequest( String servletPath, String idsServiceType ) {
    	// True for a path starting with /api, or when the service type is remoteapi. Calling
    	// equals on the literal keeps a null type from throwing.
    	if( servletPath.startsWith("/api") || "remoteapi".equals(idsServiceType)) {
    		return true;
    	}
    	return false;
    }

}
