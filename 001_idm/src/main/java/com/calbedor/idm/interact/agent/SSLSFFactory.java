/*
 * Package-private contract for building an SSLSocketFactory; implementations may throw any
 * exception.
 */
package com.calbedor.idm.interact.agent;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory的创建工厂.
 */
abstract class SSLSFFactory {
    abstract SSLSocketFactory getSocketFactory() throws Exception;
}
