/*
 * Runs a shell command or uploads a file on a remote host over SSH with password login, using
 * JSch. Both public operations open a fresh session through openSession, use one channel, and
 * disconnect the channel then the session in finally. Nothing stays open between calls. Failures
 * are logged and turned into a false result rather than thrown.
 */
package com.calbedor.idm.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * 通过SSH(口令认证, 默认端口22)在远程主机上执行命令或上传文件
 */
public class SSHUtil {
	private static final Logger LOG = Logger.getLogger(SSHUtil.class);
	/**
	 * In milliseconds; used for both the session connect and the channel connect.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * 命令执行结果: 退出码为0即成功, 以及标准输出内容
	 */
	public static class SSHResponse {
		private final boolean success;
		private final String stdOutput;

		SSHResponse(boolean success, String stdOutput) {
			this.success = success;
			this.stdOutput = stdOutput;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getStdOutputString() {
			return stdOutput;
		}
	}

	public static SSHResponse executeCmd(String host, String user, String password, String cmd) {
		return executeCmd(host, user, password, cmd, "UTF-8");
	}

	/**
	 * 执行命令并等待其结束; 连接或执行出错时返回失败且输出为空串. 命令本身不记入日志(可能含口令).
	 * @param charset 标准输出的字符集
	 */
	public static SSHResponse executeCmd(String host, String user, String password, String cmd, String charset) {
		Session session = null;
		ChannelExec channel = null;
		try {
			session = openSession(host, user, password);
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(cmd);
			// stderr is gathered in memory only for the failure log line; it is not part of the
			// returned response.
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setErrStream(err);
			InputStream in = channel.getInputStream();
			channel.connect(TIMEOUT);
			// Reads stdout until the remote side closes it, so this blocks while the command keeps
			// writing, and the whole output is held in memory.
			String out = new String(IOUtils.toByteArray(in), charset);
			// JSch reports an exit status of -1 until the channel is closed, so the loop polls
			// every 50 ms before reading it.
			while (!channel.isClosed()) {
				Thread.sleep(50);
			}
			int exitStatus = channel.getExitStatus();
			if (exitStatus != 0) {
				LOG.warn("ssh command on [" + user + "@" + host + "] exit with " + exitStatus + ", stderr: " + err);
			}
			// Only exit code 0 counts as success; the output is returned either way.
			return new SSHResponse(exitStatus == 0, out);
		} catch (Exception e) {
			LOG.error("fail to execute ssh command on [" + user + "@" + host + "]", e);
			// Any failure, including a non-numeric port in host, gives failure with empty output.
			return new SSHResponse(false, "");
		} finally {
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
		}
	}

	/**
	 * 以SFTP上传本地文件到远程目录(文件名不变), 成功返回true
	 */
	public static boolean upload(String host, String user, String password, String localFile, String remoteDir) {
		Session session = null;
		ChannelSftp channel = null;
		try {
			session = openSession(host, user, password);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT);
			// With a directory as the target, put keeps the local file name.
			channel.put(localFile, remoteDir);
			return true;
		} catch (Exception e) {
			LOG.error("fail to upload [" + localFile + "] to [" + user + "@" + host + ":" + remoteDir + "]", e);
			return false;
		} finally {
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
		}
	}

	/** host可带端口(host:port), 未带时连22端口 */
	private static Session openSession(String host, String user, String password) throws Exception {
		// lastIndexOf splits "host1:2222" into host "host1" and port 2222; with no colon, port 22
		// is used.
		int colon = host.lastIndexOf(':');
		Session session = colon < 0 ? new JSch().getSession(user, host, 22)
				: new JSch().getSession(user, host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(TIMEOUT);
		return session;
	}
}
