package com.calbedor.idm.ha.message;

/**
 * 大容量Session信息传送接口. 
 * <br>继承该接口的类意味着其传送需要大量的通信，也代表这网络的负担较大。<br>
 * <br>标记接口，本身不含方法.
 */
public interface HeavyLoad {
}
