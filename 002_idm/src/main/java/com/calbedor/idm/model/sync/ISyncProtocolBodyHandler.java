package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.bo.SynchronizedJob;

import java.util.Map;

/**
 * 同步协议报文构建/解析接口。
 * IDM与协同设备进行交换时，传送的数据串是由目标设备定义的，而这部分动作无法在IDM中实现。
 * 所以通过该接口，编写出相应的转换类对提交的同步JOB或者返回的响应流进行构建和解析。
 */
public interface ISyncProtocolBodyHandler {
	/**
	 * 根据BO构建传输时要使用的报文<br/>
	 * 在指定要传送的同步JOB中，获取指定协同设备的名称以及需要同步的属性
	 * @param job 要同步的JOB，封装了同步的信息
	 * @param connectionInfo 连接信息
	 * @return 将SynchronizedJob中的信息连同coAppName转换成一段串保存在一个Map中，此map将被同步器当作报文参数发送。
	 */
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo);

	/**
	 * 解析响应数据流，检查是否成功或者是否出错<br/>
	 * 某些协同设备有特殊需求时，无法采用框架默认的相应码处理机制，需要自行对返回的响应流进行解析，完成自定义的响应码获取和错误提示的获取
	 * @param responseHeaders 响应头信息，允许根据头信息简单判断是否发送成功或者失败
	 * @param responseBody 响应数据流，来自被同步端的响应主体内容
	 * @return 解析后获取的错误信息。通常情况下返回null，表示一切情况均正常。
	 * 		   若不是由因而产生的失败，建议返回相关错误描述信息。
	 */
	public String parse(Map responseHeaders, String responseBody);
}
