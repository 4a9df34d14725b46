/*
 * Runs the UPnP unit against stub router processes, each answering discovery on a local port and
 * printing the port mappings it holds. Tests run in name order and share state: u1 discovers the
 * first router, later tests map ports through it, u3 and u4 start further processes, and v2 points
 * discovery at a second port where a PPP-only router runs. Assertions read the unit's detail bean
 * and the router's latest 'マッピング：' line.
 */
package jp.eldetor.upnp;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.brisarex.Peer;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;
import jp.brisarex.socket.JpSocket;
import jp.eldetor.docking.Workspace;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * P2のUPnPユニット（jp.gt.upnp）で、別プロセスのルータの代役を相手にジョブU1〜U4を行う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class UpnpIT {
	static Stand router, ppp;
	static Peer.Proc p2, second;

	/** 別プロセスのルータの代役。出力の最後の「マッピング：」行が、いま保持しているマッピング */
	static class Stand {
		final Process process;
		/**
		 * A StringBuffer, because the reader thread appends while test threads read.
		 */
		final StringBuffer output = new StringBuffer();

		Stand(int port, String service) throws Exception {
			// Starts jp.stubs.upnp.Router on the same JVM and class path with stderr merged into
			// stdout; a reader thread appends every line to output.
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
					System.getProperty("java.class.path"), "jp.stubs.upnp.Router", String.valueOf(port), service).redirectErrorStream(true).start();
			new Thread(() -> {
				try (BufferedReader r = process.inputReader(StandardCharsets.UTF_8)) {
					for (String s; (s = r.readLine()) != null;) output.append(s + "\n");
				} catch (Exception e) {
				}
			}).start();
			// The constructor returns only after the router has printed its ready line.
			waitFor("ルータの代役", () -> output.indexOf("ルータの代役：") >= 0);
		}

		String held() {
			int at = output.lastIndexOf("マッピング：");
			// Takes the text after the last 'マッピング：' up to the end of its line, for example
			// {5555/TCP=...:5555 FileUnitPI}; before any such line has been printed, the result is
			// {}.
			return at < 0 ? "{}" : output.substring(at + "マッピング：".length(), output.indexOf("\n", at));
		}

		void waitHeld(String regex) {
			// The whole output is part of the wait's label, so a failure shows everything the
			// router printed.
			waitFor(regex + "\n" + output, () -> held().matches(regex));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Discovery is pointed at the local router's port before the workspace starts.
		System.setProperty("upnp.ssdp", "127.0.0.1:1900");
		router = new Stand(1900, "WANIPConnection");
		Workspace.start();
	}

	@AfterAll
	static void stop() {
		router.process.destroy();
		if (ppp != null) ppp.process.destroy();
		if (p2 != null) p2.kill();
		if (second != null) second.kill();
	}

	static UnitDetailBean udb() {
		return common.getUnit("jp.gt.upnp").getUnitDetail();
	}

	@Test
	void u1_routerIsFoundAndItsExternalAddressAsked() {
		script("jp.gt.upnp;");
		waitFor("WANIPAddress", () -> udb().getString("WANIPAddress"));
		assertEquals("203.0.113.1", udb().getString("WANIPAddress"));
		assertEquals("ルータの代役", udb().getString("DeviceName"));
		assertTrue(udb().getString("WANIPConnection").matches("http://127\\.0\\.0\\.1:\\d+/ctl"), udb().getString("WANIPConnection"));
		// Only the IP connection service exists on this router, so the PPP entry holds the string
		// null.
		assertEquals("null", udb().getString("WANPPPConnection"));
		// Passing jp.gt stores the external address in that unit's bean as well.
		script("jp.gt.upnp.getExternalIPAddress(jp.gt);");
		waitFor("jp.gt::WANIPAddress", () -> "203.0.113.1".equals(common.getUnit("jp.gt").getUnitDetail().getString("WANIPAddress")));
	}

	@Test
	void u2_portIsMappedAndUnmapped() {
		script("jp.gt.upnp.addPortMapping(5555,true,'FileUnitPI');");
		// Each entry reads <port>/<protocol>=<client>:<port> <description>; true selects TCP and
		// false selects UDP, as in v2.
		router.waitHeld("\\{5555/TCP=.+:5555 FileUnitPI\\}");
		script("jp.gt.upnp.deletePortMapping(5555,true);");
		router.waitHeld("\\{\\}");
		// ファイルを公開すると制御とデータの両方のポートを、中止すると両方を外す
		menu("操作", "ファイル共有", "ファイルを公開する");
		// Publishing files maps both the control port and the data port, and stopping removes
		// both.
		router.waitHeld("\\{5555/TCP=.+ FileUnitPI, 5556/TCP=.+ FileUnitDTP\\}");
		menu("操作", "ファイル共有", "ファイル公開を中止する");
		router.waitHeld("\\{\\}");
	}

	@Test
	void u3_mappingsAreRemovedOnExit() throws Exception {
		// A separate process in folder u3, polled through its control link until jp.gt::BOOT is
		// true; call errors during startup count as not ready.
		p2 = new Peer.Proc("jp.eldetor.docking.Main", new File("u3"));
		waitFor("起動", () -> {
			try {
				return "true".equals(p2.call("get jp.gt::BOOT"));
			} catch (Throwable e) {
				return null;
			}
		});
		p2.call("run jp.gt.upnp;");
		p2.call("run jp.gt.upnp.addPortMapping(6000,true,'try');");
		router.waitHeld("\\{6000/TCP=.+:6000 try\\}");
		// Closing the docking unit ends that process, and the router must then hold no mappings.
		p2.call("close DockingUnit");
		p2.waitExit();
		router.waitHeld("\\{\\}");
	}

	@Test
	void u4_commandFromALinkedProcessIsRefused() throws Exception {
		// A second process links to this one over JpLink and sends the mapping command remotely;
		// the command must be refused with the warning and never reach the router.
		second = new Peer.Proc("jp.brisarex.Simplex", new File("second"));
		second.call("answer Error|OK");
		second.call("menu JpLinkの作成");
		second.call("fill |0|127.0.0.1");
		second.call("fill |2|second");
		second.call("click |実行");
		waitFor("接続", () -> jp.brisarex.jplink.getAccess("second"));
		second.call("run jp.brisarex.jplink.sendUnit.second.gt.upnp.addPortMapping(6002,true,'remote');");
		waitFor("警告", () -> log().contains("UPnP操作はネットワーク経由で行う事はできません。"));
		assertFalse(router.held().contains("6002/"), router.held());
	}

	@Test
	void v1_aMappingTheRouterRefusesIsNotKept() throws Exception {
		// 別の機器（192.168.0.9）が先に7000を使っている
		URL ctl = new URL(udb().getString("WANIPConnection"));
		// An AddPortMapping for port 7000 to another client is posted straight to the router's
		// control URL, so the port is already taken when the unit asks for it.
		String soap = "<u:AddPortMapping xmlns:u=\"" + UPnP.ST_WANIPCONNECTION + "\"><NewExternalPort>7000</NewExternalPort><NewProtocol>TCP</NewProtocol>"
				+ "<NewInternalPort>7000</NewInternalPort><NewInternalClient>192.168.0.9</NewInternalClient><NewPortMappingDescription>other</NewPortMappingDescription></u:AddPortMapping>";
		try (Socket s = new JpSocket(ctl.getHost(), ctl.getPort())) {
			s.getOutputStream().write(("POST /ctl HTTP/1.1\r\nSoapAction: " + UPnP.ST_WANIPCONNECTION + "#AddPortMapping\r\nContent-Length: " + soap.length() + "\r\n\r\n" + soap).getBytes());
			s.getInputStream().readAllBytes();
		}
		// 718の失敗は追加されたことにならず、削除も送られない
		script("jp.gt.upnp.addPortMapping(7000,true,'mine');");
		script("jp.gt.upnp.deletePortMapping(7000,true);");
		// Because the refused add was never recorded, the delete is refused locally, and the other
		// client's mapping stays in place.
		waitFor("削除できない", () -> log().contains("自分が開いたポートしか閉じられません。"));
		assertTrue(router.held().contains("7000/TCP=192.168.0.9:7000 other"), router.held());
	}

	@Test
	void v2_wanPppIsSearchedWhenWanIpGetsNoAnswer() throws Exception {
		// Nothing answers on 1901 yet, so the first search finds no device.
		System.setProperty("upnp.ssdp", "127.0.0.1:1901");
		script("jp.gt.upnp.searchInternetGatewayDevice();");
		waitFor("見つからない", () -> log().contains("UPnP対応のデバイスを発見出来ませんでした。"));
		ppp = new Stand(1901, "WANPPPConnection");
		script("jp.gt.upnp.searchInternetGatewayDevice();");
		waitFor("PPP", () -> !"null".equals(udb().getString("WANPPPConnection")));
		// Only the PPP service is found on this router, so the IP connection entry is null.
		assertEquals("null", udb().getString("WANIPConnection"));
		script("jp.gt.upnp.addPortMapping(6001,false,'ppp');");
		ppp.waitHeld("\\{6001/UDP=.+:6001 ppp\\}");
		script("jp.gt.upnp.deletePortMapping(6001,false);");
		ppp.waitHeld("\\{\\}");
	}
}
