/*
 * Holds an event implementation class name and a message; both are set once in the constructor and
 * are only read afterwards, since no setters exist.
 */
package com.calbedor.idm.event;

/**
 * 封装事件相关联的数据：事件实现类名及消息。
 **/
public class EventContextRouter {
    private String clazzName;
    private String message;
    
    public EventContextRouter(String clazzName, String message){
        this.clazzName = clazzName;
        this.message = message;
    }
    
    public String getClazzName() {
        return clazzName;
    }
    
    public String getMessage() {
        return message;
    }
}
