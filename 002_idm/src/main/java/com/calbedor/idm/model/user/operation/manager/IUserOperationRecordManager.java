package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.bo.UserOperationRecord;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 操作信息日志
 */
public interface IUserOperationRecordManager {

	/**
	 * 操作记录保存
	 * 
	 * @param analyserId
	 *            分析器ID
	 * @param jobId
	 *            分析任务ID
	 * @param operateTime
	 *            操作时间[毫秒数]
	 * @param user
	 *            用户
	 * @param coApp
	 *            应用
	 * @param operation
	 *            操作
	 * @param location
	 *            访问地址
	 * @param ip
	 *            客户端IP
	 * @param browserInfo
	 *            客户端主机操作系统浏览器等
	 * @param sql
	 *            SQL语句
	 */
	public void save(String analyserId, String jobId, long operateTime,
			User user, CoApp coApp, UserOperation operation, String location,
			String ip, String browserInfo, String sql);

	/**
	 * 根据过滤条件分页(查看)用户操作信息
	 * 
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 添加一条用户操作记录
	 * 
	 * @param record
	 * @throws IdMException
	 */
	public void add(UserOperationRecord record) throws IdMException;

	/**
	 * 批量添加用户操作记录
	 * 
	 * @param records
	 */
	public void batchAdd(List<UserOperationRecord> records);

	/**
	 * 获取一条用户操作记录
	 * 
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationRecord get(int id) throws IdMException;
}
