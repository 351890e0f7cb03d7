/*
 * Talks to a mail server over a plain TCP text protocol to add, delete, search and modify user
 * accounts. Each public operation builds a brace-delimited command with buildMessage. request then
 * sends it through sendMessage and checks the first character of the reply. The server settings
 * are read once into EyouMailConfig and reused on every call. Every operation returns true or
 * throws; none returns false.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.SynchronizerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import org.apache.log4j.Logger;

public class EyouMailHelper{
	private static final String EYOUMAIL_MESSAGE_MOD = "mod{";
	private static final String EYOUMAIL_MESSAGE_DEL = "del{";
	private static final String EYOUMAIL_MESSAGE_SEARCH = "search{";
	private static final String EYOUMAIL_MESSAGE_ADD = "add{";
	private static final Logger LOG = Logger.getLogger(EyouMailHelper.class);
	private EyouMailConfig config;
	/**
	 * Settings come from the map under the hyphenated keys EYOU-IP, EYOU-PORT and EYOU-DOMAIN, so
	 * the map must not be null.
	 */
	public EyouMailHelper(Map connections){
		this.config = new EyouMailConfig(connections);
		if(LOG.isDebugEnabled()){
			LOG.debug("EyouMailConfig("+this.config+") with connections("+
					"EYOU_IP,EYOU_PORT,EYOU_DOMAIN"+"):"+
					connections.get("EYOU_IP")+","+
					connections.get("EYOU_PORT")+","+
					connections.get("EYOU_DOMAIN"));
		}
	}
	
	/**
	 * A state other than -1 adds a lockstatus line; the three-argument overload passes 0.
	 */
	public boolean createUser(String userName,String trueName,String password,int state) throws Exception{
		String message = buildMessage(EYOUMAIL_MESSAGE_ADD,userName,trueName,password,state);
		return request(message);
	}
	/**
	 * Builds the header, then CRLF-separated key=value lines, then a closing brace and a lone dot
	 * line. A null trueName, a null password or state -1 drops its line; for example,
	 * deleteUser("bob") with domain d gives del{ CRLF domain=d CRLF uid=bob CRLF } CRLF . CRLF.
	 */
	String buildMessage(String header,String userName,String trueName,
			String password,int state){
		if(header==null||userName==null){
			LOG.error("header == null || userName == null");
			throw new IllegalArgumentException("header == null || userName == null");
		}
		StringBuffer message = new StringBuffer(512);
		message.append(header);
		message.append("\r\ndomain=").append(this.config.getEyouDomain());
		message.append("\r\nuid=").append(userName);
		if(trueName!=null)
			message.append("\r\nusername=").append(trueName);
		if(password!=null)
			message.append("\r\nuserPassword=").append(password);
		if(state!=-1)
			message.append("\r\nlockstatus=").append(String.valueOf(state));

		message.append("\r\n}\r\n.\r\n");
		if(LOG.isDebugEnabled())
			LOG.debug("EYou Message:"+maskPassword(message.toString()));
		return message.toString();
	}

	// hides the password value of a message before it is logged
	private static String maskPassword(String message){
		if(message==null)
			return null;
		// The pattern stops at CR or LF, so only the value changes: userPassword=abc becomes
		// userPassword=******.
		return message.replaceAll("userPassword=[^\r\n]*","userPassword=******");
	}

	public boolean createUser(String username, String truename,String password) throws Exception{
		return createUser(username, truename, password, 0);
	}

	/**
	 * State -1 leaves out lockstatus, so the delete command carries only domain and uid.
	 */
	public boolean deleteUser(String userName) throws Exception{
		return request(buildMessage(EYOUMAIL_MESSAGE_DEL,userName,null,null,-1));
	}

	/**
	 * Any failure, including a reply that does not start with +, reaches the caller as a
	 * SynchronizerException rather than as false.
	 */
	public boolean findUser(String userName) throws SynchronizerException{
		try{
			return request(buildMessage(EYOUMAIL_MESSAGE_SEARCH,userName,null,null,0));
		}catch(Exception e){
			LOG.error(e.getMessage(),e);
			throw new SynchronizerException(e.getMessage(),e);
		}
	}

	/**
	 * Passes state 0, so every update sends lockstatus=0 along with any non-null name or password.
	 */
	public boolean updateUser(String userName,String trueName,String password) throws Exception{
		return request(buildMessage(EYOUMAIL_MESSAGE_MOD,userName,trueName,password,0));
	}
	private boolean request(String message) throws Exception{
		try{
			String result = sendMessage(this.config.getEyouIP(),this.config.getEyouPort(),message);
			LOG.debug("Result("+result+") of Message("+maskPassword(message)+") with ("+
					this.config.getEyouIP()+":"+this.config.getEyouPort()+")");
			// Only the first character decides the outcome; the whole reply becomes the
			// IdMException message, which the catch below logs and rethrows.
			if(!result.substring(0, 1).equals("+")){
				//有-返回码，处理失败
				throw new IdMException(result);
			}else{
				//有+返回码，处理成功
				return true;
			}
		}catch(Exception ex){
			LOG.error("Exception of Message("+maskPassword(message)+") with ("+
					this.config.getEyouIP()+":"+this.config.getEyouPort()+"):"+
					ex.getMessage(),ex);
			throw ex;
		}
	}
	
	private String sendMessage(String serverIP,int serverPort,String message) throws Exception{
		Socket socket = null;
		try{
			socket= new Socket(serverIP,serverPort);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] inbytes = new byte[200];
			// This first read takes the server's greeting and discards it, so the message is
			// written only after the server speaks; until then the read blocks.
			in.read(inbytes);
			byte[] outbytes = message.getBytes();
			out.write(outbytes);
			out.flush();
			// The reply is read once into the same 200-byte buffer, and all of the buffer becomes
			// the returned string, decoded with the platform default charset.
			in.read(inbytes);
			return new String(inbytes);			
		}catch(Exception ex){
			LOG.error("Send message("+maskPassword(message)+") to ("+serverIP+":"+serverPort+")"+
					" error:"+ex.getMessage(),ex);
			throw ex;
		}finally{
			if(socket!=null)
				try{
					socket.close();
				}catch(IOException e){
				}
		}
	}
	public class EyouMailConfig{
		private String eyouIP;
		private int eyouPort;
		private String eyouDomain;
		public EyouMailConfig(Map connections){
			this.eyouIP = (String)connections.get("EYOU-IP");
			this.eyouPort = StringHelper.parseInt((String)connections.get("EYOU-PORT"));
			this.eyouDomain = (String)connections.get("EYOU-DOMAIN");
		}
		public String getEyouIP(){
			return this.eyouIP;
		}
		public int getEyouPort(){
			return this.eyouPort;
		}
		public String getEyouDomain(){
			return this.eyouDomain;
		}
		public String toString(){
			return "EyouMailConfig [eyouIP=" + this.eyouIP + ", eyouPort="
					+ this.eyouPort + ", eyouDomain=" + this.eyouDomain + "]";
		}
	}
}
