/*
 * Turns SQL text that holds ${name} placeholders into PreparedStatement form. The constructor
 * parses at once: each closed ${...} becomes "?" and its name is recorded in order of appearance.
 * For example, "select * from t where id=${id} and n=${name}" becomes "select * from t where id=?
 * and n=?" with names ["id","name"]. The setters overwrite the results without parsing again, so
 * the names and the SQL can drift apart.
 */
package com.calbedor.idm.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 表现形式: ${xxx}
 * 转换成PreparedStatement的形式(${xxx} => ?)
 * 以便执行PreparedStatement
 */
class SQLStatementParser {
	private static final Logger LOG = Logger.getLogger(SQLStatementParser.class);
	private String statement;//原始sql
	private String[] parameterNames;//预留参数(${xxx})
	private String preparedStatement;//转换后PreparedStatement的形式(${xxx} => ?)
	
	public SQLStatementParser(String statement){
		this.statement = statement;
		parse();
	}
	
	private void parse(){
		List parameters = new ArrayList();
		StringBuffer sb = new StringBuffer(statement.length());
		int indexBegin = 0;//新的sql语句起始位置
		int indexNext = 0;//预留参数后花括号开始位置(用于提取预留字段)
		
		// The next search starts at indexBegin, just past the previous closing brace, so text
		// already consumed is never scanned again.
		for(int index = statement.indexOf("${");index != -1; index = statement.indexOf("${", indexBegin)){//找到预留参数${xxx}的开始位置
			indexNext = statement.indexOf("}", index + 1);
			// With an unclosed "${", the loop stops and the text from indexBegin onward, "${"
			// included, is copied unchanged by the final append.
			if(indexNext == -1)//找不到花括号结束位置，终止转换
				break;
			String parameter = statement.substring(index, indexNext);
			// The parameter substring starts at "${" and ends before "}", so dropping two
			// characters leaves just the name; "${}" gives an empty name.
			parameters.add(parameter.substring(2, parameter.length()));
			sb.append(statement.substring(indexBegin, index)).append("?");
			indexBegin = indexNext+1;
		}

		this.parameterNames = (String[])parameters.toArray(new String[0]);
		// Copies the text after the last placeholder, or the whole statement when none was found.
		sb.append(statement.substring(indexBegin));
		this.preparedStatement = sb.toString();
		if(LOG.isDebugEnabled())
			LOG.debug(new StringBuilder("SQL transfer:").append(statement).append(" => ").append(preparedStatement).toString());
	}
	
	/**
	 * 获取预留参数集合(${xxx})
	 * @return
	 */
	public String[] getParameterNames() {
		return parameterNames;
	}
	/**
	 * 设置预留参数集合
	 * @param parameterNames
	 */
	public void setParameterNames(String[] parameterNames) {
		this.parameterNames = parameterNames;
	}
	/**
	 * 获取PreparedStatement形式的SQL
	 * @return
	 */
	public String getPreparedStatement() {
		return preparedStatement;
	}
	/**
	 * 设置PreparedStatement形式的SQL
	 * @param preparedStatement
	 */
	public void setPreparedStatement(String preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

}
