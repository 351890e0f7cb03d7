package com.calbedor.idm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.model.IDSContext;

/**
 * Tests behind the licence gate: a started IdentityServer and, on a loopback port, the web application's pages (JSPs from
 * 002_idm/src/main/webapp under /ids) with the servlets a test registers. No filter is installed: a request reaches the page
 * or servlet directly, as a call on the started server would. A client keeps the cookies (the HTTP session) between calls and
 * does not follow redirects.
 */
public class WebHarness {
	public final IdentityServer server = new IdentityServer();
	private final String webInf;
	private final Server jetty = new Server();
	private final ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private int port;

	public WebHarness() throws Exception {
		this("/ids", "002_idm/src/main/webapp");
	}

	/** The pages of another web root under its context path, e.g. the demo co-application's ("/demo", 003_filter/src/main/webapp), no server started. */
	public WebHarness(String contextPath, String webRoot) throws Exception {
		// Only the "/ids" context gets a temporary WEB-INF and a started IdentityServer. For any
		// other path webInf stays null, and stop() then skips the server shutdown.
		webInf = contextPath.equals("/ids") ? Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath() : null;
		if (webInf != null) {
			// the verify-code image's material, read from WEB-INF at the start
			Files.copy(new File("002_idm/src/main/webapp/WEB-INF/verifyImage.bmp").toPath(), new File(webInf, "verifyImage.bmp").toPath());
			server.startServer(webInf);
			// Code that finds the server through IdmServerFactory instead of the "idmServer"
			// attribute gets this same instance.
			IdmServerFactory.setIdmServer(server);
		}
		ServerConnector connector = new ServerConnector(jetty);
		// With no port set the connector binds an ephemeral port on loopback. The real port is
		// only known after jetty.start().
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ctx.setContextPath(contextPath);
		ctx.setResourceBase(new File(webRoot).getAbsolutePath());
		ctx.setAttribute("idmServer", server);
		// Jasper writes the sources and classes it generates from the JSPs into this directory.
		ctx.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
		// A child of the test class loader, so the JSPs compile and load against the test
		// classpath.
		ctx.setClassLoader(new URLClassLoader(new URL[0], WebHarness.class.getClassLoader()));
		// Jasper takes its InstanceManager from this attribute. Without it, page initialisation
		// has none to use.
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// Added as a managed bean so that it starts, and runs the initializer, with the context.
		ctx.addBean(new JspStarter(), true);
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		// Init order 0 loads the JSP servlet when the context starts, not at its first request.
		jsp.setInitOrder(0);
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		ctx.addServlet(jsp, "*.jsp");
		// Serves the static files of the web root, such as the .html pages.
		ctx.addServlet(new ServletHolder("default", org.eclipse.jetty.servlet.DefaultServlet.class), "/");
		jetty.setHandler(ctx);
		jetty.start();
		port = connector.getLocalPort();
	}

	/** Jasper's initializer, run as the context starts (a web application's container would find it itself). */
	private class JspStarter extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
		protected void doStart() throws Exception {
			ClassLoader old = Thread.currentThread().getContextClassLoader();
			// The initializer runs with the context's class loader as the thread's context loader.
			// The previous loader is restored even if it throws.
			Thread.currentThread().setContextClassLoader(ctx.getClassLoader());
			try {
				new JettyJasperInitializer().onStartup(null, ctx.getServletContext());
			} finally {
				Thread.currentThread().setContextClassLoader(old);
			}
		}
	}

	/** Calls a v5 API by its name on a started server, as the built-in co-application "ids"; parameters as name, value... */
	public static IAPIResponse api(IDSContext ctx, String name, String... nameValues) {
		APIRequest request = new APIRequest();
		request.setAppName("ids");
		// nameValues must alternate name and value. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2)
			request.addParameter(nameValues[i], nameValues[i + 1]);
		return ctx.getApiServer().process(name, request, new APIResponse());
	}

	/** Serves a servlet of the application at the path it has in web.xml. */
	public WebHarness serve(String pathSpec, Servlet servlet) {
		ctx.addServlet(new ServletHolder(servlet), pathSpec);
		return this;
	}

	/** The address of a path of the application, e.g. for a client that calls it itself. */
	public String url(String path) {
		return "http://127.0.0.1:" + port + ctx.getContextPath() + path;
	}

	/** A cookie the client keeps, e.g. the HTTP session's JSESSIONID. */
	public String cookie(String name) {
		return cookies.get(name);
	}

	public Page get(String pathAndQuery) throws Exception {
		return send("GET", pathAndQuery, new LinkedHashMap<String, String>(), null);
	}

	/** Posts the form fields given as name, value, name, value... */
	public Page post(String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			form.append(i > 0 ? "&" : "").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		return send("POST", path, headers, form.toString().getBytes("UTF-8"));
	}

	/** Sends a request with the given headers (a Referer, a multipart Content-Type...) and content (null for none). */
	public Page send(String method, String path, Map<String, String> headers, byte[] content) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		// Redirects are not followed, so a test sees the 3xx status and its Location.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		for (Map.Entry<String, String> e : headers.entrySet())
			c.setRequestProperty(e.getKey(), e.getValue());
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> e : cookies.entrySet())
			cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
		if (cookie.length() > 0)
			c.setRequestProperty("Cookie", cookie.toString());
		if (content != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(content);
			out.close();
		}
		Page page = new Page();
		page.status = c.getResponseCode();
		page.location = c.getHeaderField("Location");
		// Only the "name=value" before the first ';' is kept, so attributes such as Path are
		// dropped. A later cookie of the same name replaces the value.
		List<String> set = c.getHeaderFields().get("Set-Cookie");
		if (set != null)
			for (String s : set) {
				String kv = s.split(";")[0];
				cookies.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
		// For status 400 or above, getInputStream() throws, so the error stream is read. That
		// stream may be null, giving an empty body.
		InputStream in = page.status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
		}
		// The body is always decoded as UTF-8, whatever charset the response declares.
		page.body = body.toString("UTF-8");
		return page;
	}

	public void stop() throws Exception {
		try {
			// Jetty is stopped first. The finally block still shuts down the server and removes
			// the files if that stop throws.
			jetty.stop();
		} finally {
			if (webInf != null) {
				server.shutdownServer();
				// The file goes first because File.delete() removes only an empty directory.
				new File(webInf, "verifyImage.bmp").delete();
				new File(webInf).delete();
			}
		}
	}

	/** A response: its status, its Location header (redirects are not followed) and its body. */
	public static class Page {
		public int status;
		public String location;
		public String body;

		public String toString() {
			return status + " " + (location != null ? location : body);
		}
	}
}
