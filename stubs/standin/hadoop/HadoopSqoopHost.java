/*
 * Runs each command line inside this process against local directories, where a real Hadoop or
 * Sqoop host would stream output as the command runs; here stdout and stderr are buffered and
 * written out, or appended to the 1>> and 2>> files, only after the command ends.
 */
package standin.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 替身: 用户轨迹分析经SSH(util.SSHUtil)登录的Hadoop/Sqoop主机. 它执行HadoopAnalysisProcessor、SqoopImportProcessor、
 * AbstractSSHExportProcessor和UserOperationRecordService发出的命令行: 以本机目录root为该主机的"/",
 * root/hdfs为SSH用户在HDFS上的主目录(相对的HDFS路径在其下).
 * <ul>
 * <li>{@code .../bin/hadoop fs -ls [路径]}: 列出HDFS目录</li>
 * <li>{@code ls 目录 |grep 文字}: 列出主机目录中含该文字的文件名; {@code cat 文件}: 输出主机上的文件</li>
 * <li>{@code .../bin/sqoop import -connect URL -username 用户 -password 口令 -target-dir 目录 -table 表 -columns 列
 * --fields-terminated-by 分隔符}: 经JDBC读出表的这些列, 写入HDFS目录下的part-m-00000</li>
 * <li>{@code .../bin/sqoop export -connect URL -username 用户 -password 口令 -table 表 -export-dir 目录
 * --input-fields-terminated-by 分隔符}: 把HDFS目录中各文件的行插入表中</li>
 * <li>{@code .../bin/hadoop jar 程序jar 主类 参数...}: 在本进程中运行jar的主类, 参数作为HDFS路径换成本机路径</li>
 * </ul>
 * 词法同shell的单引号与反斜杠; {@code 1>>文件}和{@code 2>>文件}把标准输出、标准错误追加到主机上的文件.
 */
public class HadoopSqoopHost {
	private final File root;
	private final File hdfs;

	public HadoopSqoopHost(File root) {
		this.root = root;
		this.hdfs = new File(root, "hdfs");
	}

	/** 执行一条命令行, 返回退出码(0为成功) */
	public int execute(String commandLine, OutputStream out, OutputStream err) throws IOException {
		List<String> args = new ArrayList<String>();
		File stdoutFile = null;
		File stderrFile = null;
		for (String word : words(commandLine)) {
			if (word.startsWith("1>>")) {
				stdoutFile = new File(root, word.substring(3));
			} else if (word.startsWith("2>>")) {
				stderrFile = new File(root, word.substring(3));
			} else {
				args.add(word);
			}
		}
		List<String> grep = null;
		int pipe = args.indexOf("|");
		if (pipe >= 0) {
			grep = args.subList(pipe + 1, args.size());
			args = args.subList(0, pipe);
		}
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		PrintStream errPrinter = new PrintStream(stderr, true, "UTF-8");
		int status;
		try {
			status = run(args, new PrintStream(stdout, true, "UTF-8"), errPrinter);
		} catch (Exception e) {
			e.printStackTrace(errPrinter);
			status = 1;
		}
		if (grep != null) {
			StringBuilder matched = new StringBuilder();
			for (String line : stdout.toString("UTF-8").split("\n")) {
				// Only the first word after grep is used as the pattern, and it is matched as a
				// plain substring rather than as the regular expression real grep takes, so a grep
				// option would be taken as the pattern.
				if (line.length() > 0 && line.contains(grep.get(1))) {
					matched.append(line).append('\n');
				}
			}
			stdout.reset();
			stdout.write(matched.toString().getBytes("UTF-8"));
			status = matched.length() == 0 ? 1 : 0;
		}
		write(stdout, stdoutFile, out);
		write(stderr, stderrFile, err);
		return status;
	}

	private int run(List<String> args, PrintStream out, PrintStream err) throws Exception {
		String program = args.get(0).substring(args.get(0).lastIndexOf('/') + 1);
		if ("ls".equals(program)) {
			String[] names = new File(root, args.get(1)).list();
			if (names == null) {
				err.println("ls: cannot access " + args.get(1) + ": No such file or directory");
				return 2;
			}
			for (String name : names) {
				out.println(name);
			}
			return 0;
		}
		if ("cat".equals(program)) {
			File file = new File(root, args.get(1));
			if (!file.isFile()) {
				err.println("cat: " + args.get(1) + ": No such file or directory");
				return 1;
			}
			FileUtils.copyFile(file, out);
			return 0;
		}
		if ("hadoop".equals(program) && "fs".equals(args.get(1)) && "-ls".equals(args.get(2))) {
			File dir = args.size() > 3 ? new File(hdfs, args.get(3)) : hdfs;
			File[] files = dir.listFiles();
			if (files == null) {
				err.println("ls: `" + (args.size() > 3 ? args.get(3) : ".") + "': No such file or directory");
				return 1;
			}
			if (files.length > 0) {
				out.println("Found " + files.length + " items");
			}
			for (File file : files) {
				// Each listing line shows only the file name and has no modification date and
				// time, where real hadoop fs -ls prints the date, the time and the path.
				out.println((file.isDirectory() ? "drwxr-xr-x   - " : "-rw-r--r--   1 ") + "hadoop supergroup "
						+ (file.isDirectory() ? 0 : file.length()) + " " + file.getName());
			}
			return 0;
		}
		if ("hadoop".equals(program) && "jar".equals(args.get(1))) {
			String[] programArgs = new String[args.size() - 4];
			for (int i = 0; i < programArgs.length; i++) {
				// Every argument after the main class becomes a path under the HDFS folder, while
				// real hadoop jar passes the arguments to the program unchanged.
				programArgs[i] = new File(hdfs, args.get(4 + i)).getPath();
			}
			URLClassLoader loader = new URLClassLoader(new URL[] { new File(root, args.get(2)).toURI().toURL() },
					getClass().getClassLoader());
			try {
				Method main = loader.loadClass(args.get(3)).getMethod("main", String[].class);
				main.invoke(null, (Object) programArgs);
			} finally {
				loader.close();
			}
			return 0;
		}
		if ("sqoop".equals(program) && args.size() > 1) {
			Map<String, String> options = new HashMap<String, String>();
			for (int i = 2; i + 1 < args.size(); i += 2) {
				options.put(args.get(i).replaceFirst("^-+", ""), args.get(i + 1));
			}
			if ("import".equals(args.get(1))) {
				return sqoopImport(options, err);
			}
			if ("export".equals(args.get(1))) {
				return sqoopExport(options, err);
			}
		}
		err.println(args.get(0) + ": command not found");
		return 127;
	}

	private int sqoopImport(Map<String, String> options, PrintStream err) throws Exception {
		File targetDir = new File(hdfs, options.get("target-dir"));
		if (targetDir.exists()) {
			err.println("ERROR tool.ImportTool: Output directory " + options.get("target-dir") + " already exists");
			return 1;
		}
		String separator = unescape(options.get("fields-terminated-by"));
		Connection conn = DriverManager.getConnection(options.get("connect"), options.get("username"), options.get("password"));
		StringBuilder lines = new StringBuilder();
		int records = 0;
		try {
			ResultSet rs = conn.createStatement().executeQuery(
					"SELECT " + options.get("columns") + " FROM " + options.get("table"));
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= columns; i++) {
					lines.append(i > 1 ? separator : "").append(rs.getString(i));
				}
				lines.append('\n');
				records++;
			}
		} finally {
			conn.close();
		}
		// All rows go to a single part-m-00000 file and no _SUCCESS marker is written, while a
		// real Sqoop import with several mappers writes one part file per mapper plus _SUCCESS.
		FileUtils.writeStringToFile(new File(targetDir, "part-m-00000"), lines.toString(), "UTF-8");
		err.println("INFO mapreduce.ImportJobBase: Retrieved " + records + " records.");
		return 0;
	}

	private int sqoopExport(Map<String, String> options, PrintStream err) throws Exception {
		File[] parts = new File(hdfs, options.get("export-dir")).listFiles();
		if (parts == null) {
			err.println("ERROR tool.ExportTool: Input path " + options.get("export-dir") + " does not exist");
			return 1;
		}
		String separator = unescape(options.get("input-fields-terminated-by"));
		Connection conn = DriverManager.getConnection(options.get("connect"), options.get("username"), options.get("password"));
		int records = 0;
		try {
			for (File part : parts) {
				for (String line : FileUtils.readLines(part, "UTF-8")) {
					String[] values = line.split(java.util.regex.Pattern.quote(separator), -1);
					StringBuilder sql = new StringBuilder("INSERT INTO ").append(options.get("table")).append(" VALUES (");
					for (int i = 0; i < values.length; i++) {
						sql.append(i > 0 ? ",?" : "?");
					}
					PreparedStatement ps = conn.prepareStatement(sql.append(')').toString());
					for (int i = 0; i < values.length; i++) {
						ps.setString(i + 1, values[i]);
					}
					ps.executeUpdate();
					ps.close();
					records++;
				}
			}
		} finally {
			conn.close();
		}
		err.println("INFO mapreduce.ExportJobBase: Exported " + records + " records.");
		return 0;
	}

	/** sqoop的分隔符写法: \t为制表符 */
	private static String unescape(String separator) {
		return separator == null ? "," : separator.replace("\\t", "\t");
	}

	private static void write(ByteArrayOutputStream bytes, File appendTo, OutputStream out) throws IOException {
		if (appendTo == null) {
			bytes.writeTo(out);
			return;
		}
		appendTo.getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream(appendTo, true);
		try {
			bytes.writeTo(file);
		} finally {
			IOUtils.closeQuietly(file);
		}
	}

	/** 按shell的规则切分命令行: 单引号内原样, 引号外反斜杠转义下一字符, 空白分词, 竖线单独成词 */
	static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		// Double quotes have no special meaning here and stay in the word, unlike in a shell.
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '\'') {
					quoted = false;
				} else {
					word.append(c);
				}
			} else if (Character.isWhitespace(c) || c == '|') {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
				if (c == '|') {
					words.add("|");
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				if (c == '\'') {
					quoted = true;
				} else if (c == '\\' && i + 1 < line.length()) {
					word.append(line.charAt(++i));
				} else {
					word.append(c);
				}
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
