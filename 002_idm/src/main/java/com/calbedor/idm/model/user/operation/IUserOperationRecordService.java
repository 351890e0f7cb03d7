package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.bo.UserOperationRecord;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.data.bo.useroperation.UserOperationImporter;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * @Description 用户操作记录服务
 * 
 */

public interface IUserOperationRecordService {
	
	/**
	 * 根据请求上下文以及记录相关信息进行用户操作记录（可根据刷新规则进行更新）
	 * @param requestContext 客户端请求上下文  
	 * @param operatorid 用户操作ID  
	 * @param source 操作来源  
	 * @param destination 操作目的/目标  
	 * @param operatorobject 操作描述  
	 * @param syssourceflag 系统来源标识（同一系统同一用户在时间间隔内具有唯一UserOperationRecord）
	 * @return
	 */
	public boolean record(RequestContext requestContext, String operatorid, String source, 
			String destination, String operatorobject, String syssourceflag);
	
	/**
	 * 记录登录（特指登录操作），登录日期、登录用户名必须设置，若设置了刷新时间间隔，则该时间间隔内不会重复执行记录登录
	 * @param userName 登录用户名  
	 * @param password 密码  
	 * @param ssoSession SSO会话对象  
	 * @param ip 登录IP  
	 * @param source 登录来源  
	 * @return
	 */
	public boolean recordLogin(String userName, String password, ISSOSession ssoSession, 
			String ip, String source);
	
	/**
	 * 记录登录（特指登录操作），登录日期、登录用户名必须设置，若设置了刷新时间间隔，则该时间间隔内不会重复执行记录登录
	 * @param user 登录用户
	 * @param userName 登录用户名  
	 * @param password 密码    
	 * @param ssoSession SSO会话对象   
	 * @param ip 登录IP  
	 * @param source 登录来源  
	 * @return
	 */
	public boolean recordLogin(User user, String userName, String password, 
			ISSOSession ssoSession, String ip, String source);
	
	/**
	 * 根据检索条件封装对象查询列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 */
	public PagedList pagedListOperations(SearchFilter searchFilter);
	
	/**
	 * PLATFORM 新增用户操作描述
	 * @param request 客户端请求上下文注意：新增接口需要调用 getContextUser（）方法，判断用户操作权限）
	 * @param userOperation 用户操作
	 */
	public void addUserOperation(RequestContext request, UserOperation userOperation);
	
	/**
	 * 获取用户操作
	 * @param id 用户操作ID
	 * @return
	 */
	public UserOperation getUserOperation(String id);

	/**
	 * PLATFORM 更新用户操作描述
	 * @param request 客户端请求上下文注意：更新接口需要调用 getContextUser（）方法，判断用户操作权限）
	 * @param userOperation 用户操作
	 */
	public void updateUserOperation(RequestContext request, UserOperation userOperation);
	
	/**
	 * PLATFORM 删除用户操作描述
	 * @param request 客户端请求上下文注意：删除接口需要调用 getContextUser（）方法，判断用户操作权限）
	 * @param id 用户操作ID
	 */
	public void deleteUserOperation(RequestContext request, String id);
	
	/**
	 * 根据检索条件查询分页对象
	 * @param searchFilter 检索条件封装对象
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);
	
	/**
	 * PLATFORM 新增用户操作日志
	 * @param userOperationRecord --用户操作日志（需要设置用户ID（不能为空）、操作时间（年月日缺一不可））
	 */
	public void add(UserOperationRecord userOperationRecord);

	/**
	 * PLATFORM 新增用户操作日志
	 * @param userOperationRecords --用户操作日志（需要设置用户ID（不能为空）、操作时间（年月日缺一不可））
	 */
	public void batchAdd(List<UserOperationRecord> userOperationRecords);
	
	/**
	 * 新增导入处理服务
	 * @param requestContext 客户端请求上下文
	 * @param userOperationImporter 导入处理服务
	 * @throws IdMException
	 */
	public boolean addImporter(RequestContext requestContext, UserOperationImporter userOperationImporter) throws IdMException;
	
	/**
	 * 新增hadoop信息（并初始化分析服务程序）
	 * @param requestContext 客户端请求上下文
	 * @param userOperationHadoopInfo
	 * @throws IdMException
	 */
	public boolean addHadoop(RequestContext requestContext, UserOperationHadoopInfo userOperationHadoopInfo) throws IdMException;
	
	/**
	 * 根据指定hadoop信息获取文件
	 * @param hadoopId
	 * @return
	 * @throws IdMException
	 */
	public String getHdfsFiles(int hadoopId) throws IdMException;
	
	/**
	 * 判断指定hadoop是否存活（可用）
	 * @param hadoopId
	 * @return
	 * @throws IdMException
	 */
	public boolean isAlive(int hadoopId) throws IdMException;

	/**
	 * SETTINGS
     * 新增并初始化定时任务
	 * @param request 客户端请求上下文
	 * @param analysisJob
	 * @throws IdMException
	 */
	public void addAndInitJob(RequestContext request, UserOperationAnalysisJob analysisJob) throws IdMException;
	
	/**
	 * SETTINGS
     * 启动定时任务
	 * @param request 客户端请求上下文
	 * @param analysisJob
	 * @throws IdMException
	 */
	public boolean startJob(RequestContext request, UserOperationAnalysisJob analysisJob) throws IdMException;
	
	/**
	 * 根据指定定时任务执行分析
	 * @param context 客户端请求上下文
	 * @param job --指定分析任务
	 * @throws IdMException
	 */
	public UserOperationAnalysisResult executeJob(RequestContext context, UserOperationAnalysisJob job) throws IdMException;
	
	/**
	 * STATISTICS 导出指定分析结果
	 * @param context 客户端请求上下文
	 * @param result
	 * @throws IdMException
	 */
	public boolean export(RequestContext context, UserOperationAnalysisResult result) throws IdMException;

	/**
	 * 根据分析结果id获取分析结果（任务）
	 * 
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisResult getResult(int id) throws IdMException;

	/**
	 * 根据分析结果名称获取分析结果（任务）
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisResult getResultByName(String name) throws IdMException;
	
	/**
	 * 根据id获取hadoop信息
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationHadoopInfo getHadoop(int id) throws IdMException;

	/**
	 * 根据hadoop名称获取hadoop信息
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationHadoopInfo getHadoop(String name) throws IdMException;
	
	/**
	 * 根据指定id更新hadoop信息
	 * @param context 客户端请求上下文
	 * @param hadoop
	 * @throws IdMException
	 */
	public void updateHadoop(RequestContext context, UserOperationHadoopInfo hadoop) throws IdMException;
	
	/**
	 * 删除指定id的hadoop信息
	 * @param context 客户端请求上下文
	 * @param id
	 * @throws IdMException
	 */
	public void deleteHadoop(RequestContext context, int id) throws IdMException;
	
	/**PLATFORM
	 * 根据指定id删除分析服务
	 * @param context 客户端请求上下文
	 * @param id
	 * @throws IdMException
	 */
	public void deleteAnalyser(RequestContext context, int id) throws IdMException;
	
	/**PLATFORM
	 * 根据指定id删除定时任务
	 * @param context 客户端请求上下文
	 * @param id
	 * @throws IdMException
	*/
	public void deleteJob(RequestContext context, int id) throws IdMException;

	/**
	 * 列出所有hadoop信息
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationHadoopInfo> listHadoops() throws IdMException;
	
	/**
	 * 根据检索条件封装对象查询hadoop列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 */
	public PagedList pagedListHadoops(SearchFilter searchFilter);

	/**
	 * 根据id获取导入处理服务配置
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationImporter getImporter(int id) throws IdMException;

	/**
	 * 根据展示名称获取导入处理服务配置
	 * @param displayName 导入处理服务展示名称（别名）
	 * @return
	 * @throws IdMException
	 */
	public UserOperationImporter getImporter(String displayName) throws IdMException;
	
	/**
	 * 根据类名获取导入处理服务配置
	 * @param classPath 导入处理服务全类名
	 * @return
	 * @throws IdMException
	 */
	public UserOperationImporter getImporterByClassPath(String classPath) throws IdMException;
	
	/**
	 * 更新导入处理服务配置
	 * @param request 客户端请求上下文
	 * @param userOperationImporter
	 * @throws IdMException
	 */
	public void updateImporter(RequestContext request, UserOperationImporter userOperationImporter) throws IdMException;
	
	/**PLATFORM
	 * 删除指定id的导入处理服务配置
	 * @param requestContext 客户端请求上下文
	 * @param id 指定id
	 * @throws IdMException
	 */
	public void deleteImporter(RequestContext requestContext, int id) throws IdMException;
	
	/**
	 * 获取所有的导入处理服务配置
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationImporter> listImporters() throws IdMException;
	
	/**
	 * 根据检索条件封装对象查询导入处理服务列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 */
	public PagedList pagedListImporters(SearchFilter searchFilter);
	

	/**
	 * 根据jobId获取分析任务信息
	 * @param jobId
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisJob getJob(int jobId) throws IdMException;
	
	/**
	 * 根据jobName获取分析任务信息
	 * @param jobName
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisJob getJob(String jobName) throws IdMException;
	
	/**
	 * 更新分析任务
	 * @param context 客户端请求上下文
	 * @param job
	 * @throws IdMException
	 */
	public void updateJob(RequestContext context, UserOperationAnalysisJob job) throws IdMException;
	
	/**
	 * 获取所有分析任务信息
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationAnalysisJob> listJobs() throws IdMException;
	
	/**
	 * 根据检索条件封装对象查询分析任务列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 */
	public PagedList pagedListJobs(SearchFilter searchFilter);
	
	/**
	 * 根据分析服务id获取分析服务配置
	 * @param id 分析服务id
	 * @throws IdMException
	 */
	public UserOperationAnalyser getAnalyser(int id) throws IdMException;

	/**
	 * 根据分析服务名称获取分析服务配置
	 * @param name 分析服务名称
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalyser getAnalyser(String name) throws IdMException;

	/**
	 * 新增分析服务配置 SETTINGS 
	 * @param context 客户端请求上下文
	 * @param analyser
	 * @throws IdMException
	 */
	public void addUserOperationAnalyser(RequestContext context, UserOperationAnalyser analyser) throws IdMException;

	/**
	 * 根据id更新分析服务配置 SETTINGS 
	 * @param context 客户端请求上下文
	 * @param analyser
	 * @throws IdMException
	 */
	public void updateAnalyser(RequestContext context, UserOperationAnalyser analyser) throws IdMException;
	
	/**
	 * 列出所有分析服务配置信息 
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationAnalyser> listAnalysers() throws IdMException;
	
	/**
	 * 根据检索条件封装对象查询分析服务配置列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 */
	public PagedList pagedListAnalysers(SearchFilter searchFilter);

	
	/** ============用户操作分析结果（任务）============ */
	
	/**
	 * 新增用户操作分析结果
	 * @param context 客户端请求上下文
	 * @param userOperationAnalysisResult
	 * @throws IdMException
	 */
	public void addResult(RequestContext context, UserOperationAnalysisResult userOperationAnalysisResult) throws IdMException;
	
	/**
	 * 根据id获取用户分析结果
	 * @param id 用户分析结果id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisResult getUserOperationAnalysisResult(int id) throws IdMException;
	
	/**
	 * 列出所有的用户操作分析结果
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationAnalysisResult> listResults() throws IdMException;
	
	/**
	 * 根据检索条件封装对象查询分析结果列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListResult(SearchFilter searchFilter) throws IdMException;
	
	/**
	 * 根据id更新用户操作分析结果
	 * @param context 客户端请求上下文
	 * @param userOperationAnalysisResult
	 * @throws IdMException
	 */
	public void updateResult(RequestContext context, UserOperationAnalysisResult userOperationAnalysisResult) throws IdMException;
	
	/**
	 * 
	 * 获取数据源配置
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationDataSourceConfig getDataSourceConfig(int id) throws IdMException;
	
	/**
	 * 根据名称获取数据源配置
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationDataSourceConfig getDataSourceConfig(String name) throws IdMException;
	
	/**
	 * 列出所有的用户操作日志数据源配置
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationDataSourceConfig> listUserOperationDataSourceConfigs() throws IdMException;
	
	/**
	 * 根据检索条件封装对象查询数据源配置列表（分页）
	 * @param searchFilter 检索条件封装对象  
	 * @return
	 */
	public PagedList pagedListDataSourceConfigs(SearchFilter searchFilter);

	/**PLATFORM 判断依赖
	 * 根据id删除数据源配置（若有导入处理服务依赖，则不可删除）
	 * @param context 客户端请求上下文
	 * @param id 数据源id
	 * @throws IdMException
	 */
	public void deleteDataSourceConfig(RequestContext context, int id) throws IdMException;
	
	/**
	 * 更新用户操作日志数据源配置信息
	 * @param context 客户端请求上下文
	 * @param config 配置信息对象
	 * @throws IdMException
	 */
	public void updateDataSourceConfig(RequestContext context, UserOperationDataSourceConfig config) throws IdMException;
	
	/**
	 * 新增用户操作日志数据源配置信息
	 * @param context 客户端请求上下文
	 * @param config 配置信息对象
	 * @throws IdMException
	 */
	public void addDataSourceConfig(RequestContext context, UserOperationDataSourceConfig config) throws IdMException;
	
	/**
	 * 根据定时任务获取数据源配置
	 * @param job --定时任务
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationDataSourceConfig> getUserOperationDataSourceConfigs(UserOperationAnalysisJob job) throws IdMException;

	/**
	 * 根据结果查询远端err日志
	 * @param result 分析结果对象
	 * @return
	 * @throws IdMException
	 */
	public String getRemoteErrLog(UserOperationAnalysisResult result) throws IdMException;

	/**
	 * 根据结果查询远端std日志
	 * @param result 分析结果对象
	 * @return
	 * @throws IdMException
	 */
	public String getRemoteStdLog(UserOperationAnalysisResult result) throws IdMException;
	
	/**
	 * 加载IUserOperationImportProcessor实现类
	 * @return
	 */
	public List<Class<? extends IUserOperationImportProcessor>> listIUserOperationImportProcessorClasses();
	
	/**
	 * 加载IUserOperationResultExportProcessor实现类
	 * @return
	 */
	public List<Class<? extends IUserOperationResultExportProcessor>> listIUserOperationExportProcessorClasses();
	
	/**
	 * 根据hadoop id从缓存中判断是否可用，可用等价于服务器可用并且分析程序已经上传（不会进行重新上传）
	 * @param hadoopId
	 * @return
	 */
	public boolean isAliveFromCache(int hadoopId);

	/**
	 * 加载IUserOperationAnalysisProcessor实现类
	 * @return
	 */
	public List<Class<? extends IUserOperationAnalysisProcessor>> listIUserOperationAnalysisProcessorClasses();
	
	/**
	 * 根据id获取用户操作日志
	 * @param id 用户操作日志id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationRecord getRecord(int id) throws IdMException;
	
	/**
	 * 根据id获取对应可视化显示ID
	 * @param context 上下文对象
	 * @param response 响应对象
	 * @param id 用户操作分析结果id
	 * @return
	 */
	public String show(RequestContext context, HttpServletResponse response, int id) throws IdMException;
	
	/**
	 * 获取日志文件上传（导入）路径
	 * @return
	 */
	public String getUploadPath();
}
