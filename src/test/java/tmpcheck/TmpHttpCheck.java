package tmpcheck;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import javax.servlet.http.*;
import org.junit.Test;
import static org.junit.Assert.*;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.interact.protocol.*;
import com.calbedor.idm.util.*;
import com.calbedor.idm.admin.service.hanlder.impl.AgentHttpServiceHandler;

public class TmpHttpCheck {
	static ResponsePacket call(AgentHttpServiceHandler h, RequestPacket p) throws Exception {
		final String param = Base64Util.encode(p.toBytes());
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(TmpHttpCheck.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (o, m, a) -> {
			switch (m.getName()) {
			case "getParameter": return "idsRequest".equals(a[0]) ? param : null;
			case "getHeader": return Base64Util.encode("demoApp");
			case "getRemoteAddr": return "127.0.0.1";
			case "getRemotePort": return 5555;
			default: return null;
			}
		});
		final StringWriter sw = new StringWriter();
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(TmpHttpCheck.class.getClassLoader(), new Class[]{HttpServletResponse.class}, (o, m, a) -> {
			if ("getWriter".equals(m.getName())) return new PrintWriter(sw);
			return null;
		});
		h.service(req, resp);
		return (ResponsePacket) PacketUtil.parseFromBytes(Base64Util.decodeBytes(UrlUtil.decode(sw.toString().trim())));
	}

	@Test
	public void http() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		try {
			AgentHttpServiceHandler h = new AgentHttpServiceHandler(server.getModelService());
			ResponsePacket r = call(h, new RequestPacket((byte) 99, new String[]{"demoApp"}, null));
			System.out.println("XX99 " + r);
			assertEquals(-101, r.getErrCode());
			CoApp app = new CoApp(); app.setCoAppName("demoApp"); app.setAllowIPs("*");
			server.getModelService().getUIService().addCoApp(app);
			r = call(h, new RequestPacket((byte) 99, new String[]{"demoApp"}, null));
			System.out.println("XX99 " + r);
			assertEquals(1, r.getErrCode());
			r = call(h, new RequestPacket((byte) 100, new byte[0], (byte) 2, null));
			System.out.println("XX100 " + r);
			assertEquals(1, r.getErrCode());
			r = call(h, new RequestPacket((byte) 105, new String[]{"demoApp"}, null));
			System.out.println("XX105 " + r);
			assertEquals("utf-8", r.getData(0));
			r = call(h, new RequestPacket((byte) 104, new String[]{"demoApp"}, null));
			System.out.println("XX104 " + r);
			assertEquals(1, r.getErrCode());
			r = call(h, new RequestPacket((byte) 1, new String[]{"demoApp", "nosuch"}, null));
			System.out.println("XX1 " + r);
			r = call(h, new RequestPacket((byte) 4, new String[]{"demoApp", "admin", "wrong", "127.0.0.1", "", "co1", "", ""}, null));
			System.out.println("XX4 " + r);
			r = call(h, new RequestPacket((byte) 4, new String[]{"demoApp", "admin", "ChangeMe-1", "127.0.0.1", "", "co1", "", ""}, null));
			System.out.println("XX4b " + r);
			r = call(h, new RequestPacket((byte) 1, new String[]{"demoApp", "co1"}, null));
			System.out.println("XX1b " + r);
			r = call(h, new RequestPacket((byte) 11, new String[]{"demoApp", "nosuchsso", "co2", "", "127.0.0.1"}, null));
			System.out.println("XX11 " + r);
		} finally {
			server.shutdownServer();
		}
	}
}
