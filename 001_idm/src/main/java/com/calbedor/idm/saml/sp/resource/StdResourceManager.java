/*
 * Decides whether a request URI must be protected by the service provider, based on a
 * semicolon-separated list that start() reads from the SP configuration. Each entry goes into one
 * of two sets: entries with a '.' after the first character are matched exactly, and all others
 * are matched as path prefixes. The entry "*.*" also turns on protectAll. isProtectResource first
 * normalizes the URI and exempts paths under "/idsSPPages", then checks protectAll, the prefix set
 * and the exact set, in that order. start() must run before isProtectResource, because the sets
 * are created there.
 */
package com.calbedor.idm.saml.sp.resource;

import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.StringHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 资源管理器标准实现
 * 
 */
public class StdResourceManager implements IResourceManager {

    private static final Logger LOG = Logger.getLogger(StdResourceManager.class);

    private IServiceProvider sp;

    /**
     * Holds entries with no '.' after the first character. A URI is protected if it equals any
     * entry or starts with one, so "/admin" matches "/admin/list" and also "/adminx".
     */
    private Set proPathSet;

    /**
     * Holds configured entries that contain a '.' after the first character. They match by exact
     * value only, with any query string ignored.
     */
    private Set proFileSet;

    /**
     * Set to true by initProSet when the configuration contains "*.*". When true, every URI that
     * is not exempt is protected, whatever the sets hold.
     */
    private boolean protectAll;

    /**
     * 构造函数，初始化sp
     * 
     */
    public StdResourceManager(IServiceProvider sp) {
        this.sp = sp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.idm.saml.sp.resource.IResourceManager#isProtectResource(java.lang.String)
     */
    public boolean isProtectResource(String fullTargetURI) {
        // Input that StringHelper reports as empty is treated as not protected.
        if (StringHelper.isEmpty(fullTargetURI)) {
            LOG.warn("targetURI is null , return null");
            return false;
        }
        LOG.debug(new StringBuilder("fullTargetURI: ").append(fullTargetURI).toString());
        String relativeTargetURI = normalizeTargetURI(fullTargetURI);

        // The exemption is tested on the normalized form, so "/a/../idsSPPages/x" counts as an SP
        // page. A URI that failed normalization never gets the exemption.
        if (relativeTargetURI != null && relativeTargetURI.startsWith("/idsSPPages")) {
            LOG.debug(new StringBuilder("[").append(relativeTargetURI).append("] is sp self page, is not protected resource").toString());
            return false;
        }
        if (relativeTargetURI == null) {
            relativeTargetURI = fullTargetURI;
        }

        // This is checked after the exemption, so SP pages stay unprotected even when "*.*" is
        // configured.
        if (protectAll) {
            LOG.debug("protect all resource!");
            return true;
        }
        // Both sets are empty when the configured value was empty or contained only blank entries,
        // and then nothing is protected.
        if ((proPathSet.size() == 0) && (proFileSet.size() == 0)) {
            LOG.debug(new StringBuilder("proPathSet.size(): ").append(proPathSet.size()).append("; proFileSet.size(): ")
                    .append(proFileSet.size()).toString());
            return false;
        }
        // Prefix matches are tried before exact file matches, and the first hit returns true.
        if (isProPath(relativeTargetURI)) {
            LOG.debug(new StringBuilder("relativeTargetURI[").append(relativeTargetURI).append("] is proPath").toString());
            return true;
        }
        if (isProFile(relativeTargetURI)) {
            LOG.debug(new StringBuilder("relativeTargetURI[").append(relativeTargetURI).append("] is proFile").toString());

            return true;
        }
        return false;
    }

    /**
     * 解码并规范化路径部分(去除.和..段及重复的/), 查询串保持不变
     */
    private static String normalizeTargetURI(String uri) {
        int queryIndex = uri.indexOf('?');
        String path = queryIndex >= 0 ? uri.substring(0, queryIndex) : uri;
        String query = queryIndex >= 0 ? uri.substring(queryIndex) : "";
        if (!path.startsWith("/")) {
            return uri;
        }
        try {
            // getPath() decodes percent escapes, and normalize() drops "." and ".." segments.
            // Example: "/a//%2e%2e/b" collapses to "/a/%2e%2e/b", decodes to "/a/../b", and
            // normalizes to "/b". The second collapse removes double slashes that only appear
            // after decoding an escaped "/".
            String decoded = new URI(path.replaceAll("/{2,}", "/")).getPath();
            String normalized = new URI(null, null, decoded.replaceAll("/{2,}", "/"), null).normalize().getPath();
            return normalized + query;
        } catch (URISyntaxException e) {
            // If the value cannot be parsed, null is returned; the caller then matches the raw URI
            // as is, without the SP page exemption.
            LOG.warn(new StringBuilder("can not normalize targetURI[").append(uri).append("]").toString());
            return null;
        }
    }

    /**
     * Tries a direct set lookup first, then scans every entry as a string prefix.
     */
    private boolean isProPath(String relativeTargetURI) {
        if (StringHelper.isEmpty(relativeTargetURI))
            LOG.warn("relativeTargetURI is null, return false");
        if (proPathSet.contains(relativeTargetURI)) {
            LOG.debug(new StringBuilder(String.valueOf(relativeTargetURI)).append("is proteced").toString());
            return true;
        }
        boolean isProPath = false;
        for (Iterator iterator = proPathSet.iterator(); iterator.hasNext();) {
            String proPath = (String) iterator.next();
            if (relativeTargetURI.startsWith(proPath)) {
                isProPath = true;
                break;
            }
        }
        return isProPath;
    }

    /**
     * Checks the value both with and without its query, so a configured "/report.jsp" matches
     * "/report.jsp?id=1".
     */
    private boolean isProFile(String relativeTargetURI) {
        if (StringHelper.isEmpty(relativeTargetURI))
            LOG.warn("relativeTargetURI is null, return false");
        String filePath = relativeTargetURI;
        int queryIndex = filePath.indexOf('?');
        if (queryIndex >= 0) {
            filePath = filePath.substring(0, queryIndex);
        }
        if (proFileSet.contains(relativeTargetURI) || proFileSet.contains(filePath)) {
            LOG.debug(new StringBuilder(String.valueOf(relativeTargetURI)).append("is proteced").toString());
            return true;
        }
        return false;
    }

    /**
     * Example: "/admin; /doc/r.pdf; *.*" gives proPathSet {"/admin"}, proFileSet {"/doc/r.pdf",
     * "*.*"} and protectAll true. Duplicate entries collapse inside the sets, and an entry like
     * ".x" (dot at index 0) goes into proPathSet.
     */
    private void initProSet(String allProtectedResource) {
        if (StringHelper.isEmpty(allProtectedResource)) {
            LOG.warn("protectedResource Set init faile! ");
            return;
        }
        String[] protectedResources = StringHelper.splitAndTrim(allProtectedResource, ";");

        for (int i = 0; i < protectedResources.length; i++) {
            String singleProtectedResource = protectedResources[i];

            if (StringHelper.isEmpty(singleProtectedResource)) {
                LOG.warn(new StringBuilder("meaningless space found in allProtectedResource{").append(allProtectedResource)
                        .append("}").toString());
            } else {
                if ("*.*".equals(singleProtectedResource)) {
                    protectAll = true;
                }
                // 含有.则判断是文件，否则判断为目录
                if (singleProtectedResource.indexOf(".") > 0)
                    proFileSet.add(singleProtectedResource);
                else
                    proPathSet.add(singleProtectedResource);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.idm.saml.sp.resource.IResourceManager#start()
     */
    public void start() {
        // The sets are rebuilt on each start, so a restart rereads the configuration. "*.*" is the
        // fallback value passed to getConfig.
        proFileSet = new HashSet();
        proPathSet = new HashSet();
        String allProtectedResource = sp.getConfig().getConfig(SPConfig.BASIC_RESOURCE_PROTECTED, "*.*");

        initProSet(allProtectedResource);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.idm.saml.sp.resource.IResourceManager#stop()
     */
    public void stop() {
        // Once the sets are null, start() must run again before isProtectResource reaches the set
        // checks.
        proFileSet = null;
        proPathSet = null;

    }

    public boolean isProtectAll() {
        return protectAll;
    }
}
