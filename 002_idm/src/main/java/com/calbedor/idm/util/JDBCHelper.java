/*
 * Runs a semicolon-separated batch of parameterized SQL statements in one JDBC transaction,
 * binding values from a map by parameter name. executeCommands opens a connection through
 * getConnection and splits the text with parseStatement. SQLStatementParser turns each piece into
 * placeholder SQL and a list of names, and buildProperties binds them. The four connection
 * settings are checked once in the constructor and reused for every connection.
 */
package com.calbedor.idm.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class JDBCHelper {
	private static final Logger LOG = Logger.getLogger(JDBCHelper.class);
	private String jdbcDriver;
	private String jdbcUrl;
	private String userName;
	private String passWord;
	public JDBCHelper(Map connectionInfo){
		this.jdbcDriver = (String)connectionInfo.get("jdbcDriver");
		this.jdbcUrl = (String)connectionInfo.get("jdbcUrl");
		this.userName = (String)connectionInfo.get("userName");
		this.passWord = (String)connectionInfo.get("password");
		if(LOG.isDebugEnabled())
			LOG.debug("jdbcDriver:"+this.jdbcDriver+",jdbcUrl:"+
					this.jdbcUrl+",userName:"+this.userName+",password:"+(this.passWord==null?null:"******"));
		// All four settings are required; the error text masks the password.
		if (this.jdbcDriver == null ||this.jdbcUrl==null||this.userName==null||this.passWord==null) {
			throw new IllegalArgumentException("jdbcDriver:"+this.jdbcDriver+
					",jdbcUrl:"+this.jdbcUrl+",userName:"+this.userName+
					",passWord:"+(this.passWord==null?null:"******"));
		}
	}
	public boolean executeCommands(String statement, String userName,Map properties,Map parameterNames)
	            throws ClassNotFoundException, SQLException{
		Connection connection = getConnection();
		boolean executed = true;
		try{
			// Auto-commit is off so that all pieces commit together or not at all.
			connection.setAutoCommit(false);
			String[] statements=parseStatement(statement);
			for(int i=0;i<statements.length;i++){
				if(LOG.isDebugEnabled())
					LOG.debug("synchroniz... user("+userName+") by statement("+statements[i]+").");
				SQLStatementParser parser = new SQLStatementParser(statements[i]);
				PreparedStatement actionStatement = connection.prepareStatement(parser.getPreparedStatement());
				buildProperties(actionStatement, parser.getParameterNames(), properties,parameterNames);
				// execute returns true only when a statement yields a result set, so a batch of
				// updates returns false even when it succeeds.
				executed &= actionStatement.execute();
			}
			connection.commit();
			return executed;
		}catch(SQLException exception){
			LOG.error(exception.getMessage(), exception);
			throw exception;
		}finally{
			if(connection!=null){
				try{
					// Rollback runs on every exit. After a commit it has nothing to undo; on any
					// exception it discards the pieces that already ran.
					connection.rollback();
				}catch(SQLException sqle){
				}
				try{
					connection.close();
				}catch(SQLException sqle){
				}
			}
		}
	}

	private void buildProperties(PreparedStatement actionStatement, String[] parameters,Map properties,Map parameterNames) throws SQLException{
		for (int i = 0; i < parameters.length; i++) {
			try {
				if(LOG.isDebugEnabled())
					LOG.debug("Name:"+parameters[i]
					          +",Value:"+properties.get(parameters[i]));
				// JDBC parameters are 1-based, so the i-th parsed name binds to placeholder i+1; a
				// name that is absent from properties binds null.
				actionStatement.setObject(i+1,properties.get(parameters[i]));
				// Each bound name is recorded in the caller's parameterNames map, mapped to
				// itself.
				parameterNames.put(parameters[i],parameters[i]);
			}catch(SecurityException securityException){
				LOG.error(securityException.getMessage(), securityException);
			}catch (IllegalArgumentException illegalArgumentException) {
				LOG.error(illegalArgumentException.getMessage(), illegalArgumentException);
			}
		}
	}

	private String[] parseStatement(String statement) {
		// StringTokenizer drops empty pieces, so a;;b; yields two statements.
		StringTokenizer st = new StringTokenizer(statement, ";");
		String[] statements = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			statements[i] = st.nextToken();
		}
		return statements;
	}
	public Connection getConnection() throws ClassNotFoundException, SQLException {
		if(LOG.isDebugEnabled())
			LOG.debug("jdbcDriver:"+this.jdbcDriver+",jdbcUrl:"+
					this.jdbcUrl+",userName:"+this.userName+",password:"+(this.passWord==null?null:"******"));
		// The driver class is loaded on every call, and each call opens a new connection that the
		// caller must close.
		Class.forName(this.jdbcDriver);
		return DriverManager.getConnection(this.jdbcUrl,this.userName,this.passWord);
	}
}
