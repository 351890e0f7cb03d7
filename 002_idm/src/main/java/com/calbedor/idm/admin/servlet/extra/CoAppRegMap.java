/*
 * Keeps one process-wide Properties table that maps a registration source to comma-separated
 * application names; init replaces the whole table and getMapCoApps splits one entry on commas.
 */
package com.calbedor.idm.admin.servlet.extra;

import com.calbedor.idm.util.PropertyUtil;

import java.util.Properties;

/**
 * 注册来源与协作应用的映射配置
 */
public class CoAppRegMap {
    
    private static Properties props; 

    /**
     * 加载配置文件信息
     * @param propFilePath 文件绝对路径
     */
    public static void init(String propFilePath) {
        props = PropertyUtil.loadProperties(propFilePath);
    }
    
    /**
     * 获取映射应用信息
     */
    public static String[] getMapCoApps(String regFrom){
        if (regFrom == null) {
            // A null regFrom returns null without reading the table.
            return null;
        }
        return PropertyUtil.getPropertyAsStrAry(props, regFrom, ",");
    }
    
}
