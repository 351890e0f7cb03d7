/*
 * String constants used as error texts or message prefixes throughout the exception handling.
 */
package com.calbedor.idm.exception;

/**
 * <p>Description: 系统通用信息</p>
 */
public class IdMSysMsg
{
    /**
     * 装载配置文件信息时发生异常
     */
    public static final String ERR_ONLOADCONFIGS = "[loadConfigs error]: ";

    /**
     * Marker text for a failure while listing.
     */
    public static final String ERR_ON_LIST = "[exception on list!]";

    /**
     * 参数为null！
     */
    public static final String PARAM_ISNULL = "参数为null!";

    /**
     * 查询数据库数据时出错!
     */
    public static final String ERR_ON_FIND = "查询数据库数据时出错!";

    /**
     * id小于零!
     */
    public static final String ID_LESSER_THAN_ZERO = "id小于零!";

    /**
     * 所用字符串未通过基本校验!
     */
    public static final String BAISC_VALIDATE_FAILURE = "所用字符串未通过基本校验!";

    /**
     * Text used when a string is rejected as a user name.
     */
    public static final String NOT_VALID_USERNAME = "不是合法的用户名!";
}
