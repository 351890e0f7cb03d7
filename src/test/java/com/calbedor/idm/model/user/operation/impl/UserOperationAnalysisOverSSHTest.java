/*
 * Runs a user-operation analysis job end to end against a HadoopSqoopHost reached over SSH. An
 * Apache SSHD server on a loopback port hands each exec request to that host object, which is
 * built on a temp directory holding the analyser jar. The test registers the Hadoop connection,
 * the analyser, a TRACK data source in an H2 in-memory database and a job with a far-future cron.
 * It then runs the job at once with executeJob and polls until the job stops running. Finally it
 * checks the analyser output, the import log and the host's liveness, and exports the result into
 * TRACK_COPY. CountByUser is packed into the jar from the test's own compiled class.
 */
package com.calbedor.idm.model.user.operation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.model.user.operation.IUserOperationRecordService;
import com.calbedor.idm.util.RequestContext;

import standin.hadoop.HadoopSqoopHost;

/**
 * An analysis job run at once: Sqoop imports a table of the server's database into HDFS and the analyser jar runs on it,
 * each command sent over SSH (an SSH server on a loopback port, named host:port) to the Hadoop/Sqoop host stand-in; the
 * host answers alive and the result is exported back into a table.
 */
public class UserOperationAnalysisOverSSHTest {

	/** The analyser the job runs on the host: counts the imported rows of each user. */
	public static class CountByUser {
		/**
		 * args[0] is a directory of imported part files and args[1] the result name. The counts go
		 * to <args[1]>_out/part-r-00000, the file the test reads back.
		 */
		public static void main(String[] args) throws IOException {
			// A TreeMap keeps the users sorted, so the output order is fixed and the whole file
			// can be compared at once.
			Map<String, Integer> counts = new TreeMap<String, Integer>();
			for (File part : new File(args[0]).listFiles()) {
				for (String line : FileUtils.readLines(part, "UTF-8")) {
					// The first tab-separated column is the user name. The rows li/login, li/view
					// and wang/login give li 2 and wang 1.
					String user = line.split("\t")[0];
					counts.put(user, counts.containsKey(user) ? counts.get(user) + 1 : 1);
				}
			}
			StringBuilder out = new StringBuilder();
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				out.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
			}
			FileUtils.writeStringToFile(new File(args[1] + "_out", "part-r-00000"), out.toString(), "UTF-8");
		}
	}

	@Test
	public void jobImportsAnalysesAndExportsThroughTheHost() throws Exception {
		File host = Files.createTempDirectory("hadoop-host").toFile();
		// The jar sits under opt/hadoop of the host directory, matching the Hadoop file path
		// /opt/hadoop and the analyser file name analyser.jar set below.
		writeAnalyserJar(new File(host, "opt/hadoop/analyser.jar"));
		SshServer sshd = startSsh(new HadoopSqoopHost(host));
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		// The same named in-memory database as the data source URL. Without DB_CLOSE_DELAY it
		// lives only while a connection is open, and this one stays open until finally.
		Connection db = DriverManager.getConnection("jdbc:h2:mem:ids", "sa", "sa");
		try {
			Statement st = db.createStatement();
			st.execute("CREATE TABLE TRACK(USER_NAME VARCHAR(50), CODE VARCHAR(50))");
			// Three rows: two for li and one for wang.
			st.execute("INSERT INTO TRACK VALUES('li', 'login'), ('li', 'view'), ('wang', 'login')");
			st.execute("CREATE TABLE TRACK_COPY(USER_NAME VARCHAR(50), CODE VARCHAR(50))");

			IUserOperationRecordService service = server.getModelService().getServiceContext().getUserOperationRecordService();
			RequestContext rc = RequestContext.getLocalRequestContext("admin");
			UserOperationHadoopInfo hadoop = new UserOperationHadoopInfo();
			hadoop.setName("hadoop1");
			// Written as host:port, because the SSH port is chosen at bind time.
			hadoop.setConnectionIP("localhost:" + sshd.getPort());
			hadoop.setConnectionUserName("hadoop");
			hadoop.setConnectionPassword("hadoop-pw");
			hadoop.setFilePath("/opt/hadoop");
			hadoop.setCharset("UTF-8");
			hadoop.setAnalysisProcessorClass(HadoopAnalysisProcessor.class.getName());
			assertTrue(service.addHadoop(rc, hadoop));
			UserOperationAnalyser analyser = new UserOperationAnalyser();
			analyser.setName("countByUser");
			analyser.setFileName("analyser.jar");
			analyser.setMainClass(CountByUser.class.getName());
			service.addUserOperationAnalyser(rc, analyser);
			UserOperationDataSourceConfig source = new UserOperationDataSourceConfig();
			source.setDisplayName("track");
			source.setConnectionUrl("jdbc:h2:mem:ids");
			source.setConnectionUserName("sa");
			source.setConnectionPassword("sa");
			source.setTableName("TRACK");
			source.setColumns("USER_NAME,CODE");
			source.setImporterId(service.getImporterByClassPath(SqoopImportProcessor.class.getName()).getId());
			service.addDataSourceConfig(rc, source);
			UserOperationAnalysisJob job = new UserOperationAnalysisJob();
			job.setDisplayName("countJob");
			// A cron set far in the future keeps the scheduler from starting the job; executeJob
			// below runs it instead.
			job.setCronExpression("0 0 0 1 1 ? 2099");
			job.setHadoopId(hadoop.getId());
			job.setAnalyserId(analyser.getId());
			// A single data source id, given as a string.
			job.setDataSourceIds(String.valueOf(source.getId()));
			job.setExporterClass(SqoopExportProcessor.class.getName());
			// $tableName is passed on literally. The input field separator is a tab, the same
			// separator CountByUser writes.
			job.setExportConfigurations("sqoop export -connect jdbc:h2:mem:ids -username sa -password sa -table TRACK_COPY"
					+ " -export-dir $tableName --input-fields-terminated-by '\\t'");
			service.addAndInitJob(rc, job);

			UserOperationAnalysisResult result = service.executeJob(rc, job);
			// Polls every 100 ms, up to 200 times or about 20 seconds, while the task status
			// reports running.
			for (int i = 0; i < 200 && service.getResult(result.getId()).getTaskStatusEnum().isRunning(); i++) {
				Thread.sleep(100);
			}
			result = service.getResult(result.getId());
			// The remote error log serves as the failure message, so a failed step shows the
			// host's output.
			assertEquals(service.getRemoteErrLog(result), UserOperationAnalysisResult.TaskStatus.ANALYZE_END, result.getTaskStatusEnum());
			assertEquals("li\t2\nwang\t1\n", FileUtils.readFileToString(new File(host, "hdfs/" + result.getName() + "_out/part-r-00000"), "UTF-8"));
			// The import must report 3 records, the row count of TRACK.
			assertTrue(service.getRemoteErrLog(result).contains("Retrieved 3 records."));
			assertTrue(service.isAlive(hadoop.getId()));

			assertTrue(service.export(rc, result));
			// Counted through the test's own connection to the same in-memory database the export
			// configuration names.
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TRACK_COPY WHERE USER_NAME = 'li'");
			rs.next();
			assertEquals(2, rs.getInt(1));
		} finally {
			db.close();
			server.shutdownServer();
			sshd.stop(true);
			FileUtils.deleteQuietly(host);
			new File(webInf).delete();
		}
	}

	private static void writeAnalyserJar(File jar) throws IOException {
		jar.getParentFile().mkdirs();
		// The resource path of the nested class, for example
		// com/calbedor/idm/model/user/operation/impl/UserOperationAnalysisOverSSHTest$CountByUser.class.
		String classFile = CountByUser.class.getName().replace('.', '/') + ".class";
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		try {
			// The jar holds only this one class entry, read from the test class path.
			out.putNextEntry(new ZipEntry(classFile));
			InputStream in = CountByUser.class.getClassLoader().getResourceAsStream(classFile);
			IOUtils.copy(in, out);
			in.close();
		} finally {
			out.close();
		}
	}

	/** An SSH server on a loopback port that runs every exec request on the host stand-in. */
	private static SshServer startSsh(final HadoopSqoopHost host) throws IOException {
		// the JDK's own providers: the server's libraries bring an old BouncyCastle that SSHD would register
		System.setProperty("org.apache.sshd.security.registrars", "none");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		// Port 0 binds a free port, which getPort reports for the connection address.
		sshd.setPort(0);
		// A host key is generated on the fly, so no key file is needed.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String username, String password, ServerSession session) {
				// Accepts only the user name and password the Hadoop connection was registered
				// with.
				return "hadoop".equals(username) && "hadoop-pw".equals(password);
			}
		});
		sshd.setCommandFactory(new CommandFactory() {
			// Each exec request gets a new Command bound to its command line. SSHD hands in the
			// streams and the exit callback before calling start.
			public Command createCommand(ChannelSession channel, final String commandLine) {
				return new Command() {
					private OutputStream out;
					private OutputStream err;
					private ExitCallback exit;

					// Standard input is ignored, so the executed commands read nothing from the
					// client.
					public void setInputStream(InputStream in) {
					}

					public void setOutputStream(OutputStream out) {
						this.out = out;
					}

					public void setErrorStream(OutputStream err) {
						this.err = err;
					}

					public void setExitCallback(ExitCallback exit) {
						this.exit = exit;
					}

					public void start(ChannelSession channel, Environment env) {
						// start must not block the SSH session, so the command runs on its own
						// thread and reports through the exit callback.
						new Thread("ssh-exec") {
							public void run() {
								// Starts at 1, so an IOException still ends the channel with a
								// failing exit status.
								int status = 1;
								try {
									status = host.execute(commandLine, out, err);
									// Both streams are flushed before onExit, so the output
									// reaches the client before the channel closes.
									out.flush();
									err.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
								exit.onExit(status);
							}
						}.start();
					}

					public void destroy(ChannelSession channel) {
					}
				};
			}
		});
		sshd.start();
		return sshd;
	}
}
