package com.calbedor.idm.model.sync;

import java.util.Hashtable;

/**
 * 好吧，其实这东西就是一个Map
 * @see Hashtable
 */
public class ConnectionInfo extends Hashtable {
    /**
     * Serialization of this subclass depends on this fixed id staying unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * <h2>获取配置信息</h2>
     * @param key 配置项的键
     * @return 获取的结果
     * @see Hashtable#get(Object)
     */
    public String getConfiguration(String key) {
        // The cast throws ClassCastException if a non-String value was stored under the key; a
        // missing key returns null.
        return (String) super.get(key);
    }
}
