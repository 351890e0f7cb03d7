package com.calbedor.idm.ha.message;

/**
 * 简短信息传送接口. <br>
 * <br>
 * <br>
 * 标记接口，本身不含方法.
 */
public interface LightLoad {
}
