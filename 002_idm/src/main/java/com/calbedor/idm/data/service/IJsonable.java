/*
 * Contract for objects that can render themselves as a JSON string through toJson.
 */
package com.calbedor.idm.data.service;

/**
 * 实现此接口的类具备转换为Json形式对象字符串功能！
 **/
public interface IJsonable {
    
    String toJson();
    
}
