/*
 * Protocol tests against an in-process jplink unit on port 10412. Clients send JOIN, NAME and PASS
 * lines over JpSocket and read back NAME?, PASS?, and then JPSYSTEM:ENGAGE or JOINERR. One test
 * acts as the server on port 10413 to check that a client link ends when the peer closes.
 */
package jp.brisarex;

import static jp.brisarex.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import jp.brisarex.socket.JpServerSocket;
import jp.brisarex.socket.JpSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * jplinkの接続手順（JOIN・NAME・PASS）と接続の終わり
 */
public class JpLinkTest {

	@BeforeAll
	static void units() throws Exception {
		System.setSecurityManager(SandBox.getInstance());
		JpDetailBean.setInstance(common.setUnit("brisarex", "jp.brisarex.common"));
		UnitBaseCtrl.JpCommandRunning("jp.brisarex.setUnit('jplink','jp.brisarex.jplink','jp.brisarex');");
		// Runs the jplink unit's action; the next line then waits until port 10412 accepts
		// connections.
		UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink;");
		waitPort(10412);
	}

	/** 1回の書き込みで手順を送り、サーバの返答を返す */
	static String[] join(Socket s, String name, String pass, String more) throws Exception {
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		// All handshake lines go out in a single write, so the server has to split lines that
		// arrive together.
		out.print("JOIN\nNAME:" + name + "\nPASS:" + pass + "\n" + more);
		out.flush();
		String[] r = {in.readLine(), in.readLine(), in.readLine(), null};
		// 拒否されたら接続は閉じられる
		if ("JOINERR".equals(r[2])) r[3] = String.valueOf(in.readLine());
		return r;
	}

	@Test
	void linesArrivingTogetherAreAllHandledAndClosingRemovesTheLink() throws Exception {
		Socket s = new JpSocket("127.0.0.1", 10412);
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		// A command follows the handshake in the same write and must still run once the link is
		// accepted.
		out.print("JOIN\nNAME:x\nPASS:anonymous\njp.brisarex.setString('k','v');\n");
		out.flush();
		assertEquals("NAME?", in.readLine());
		assertEquals("PASS?", in.readLine());
		assertEquals("JPSYSTEM:ENGAGE", in.readLine());
		waitFor("命令", () -> "v".equals(common.getUnit("jp.brisarex").getUnitDetail().get("k")));
		assertTrue(links().contains(",x,"));
		s.close();
		waitFor("開放", () -> !links().contains(",x,"));
	}

	@Test
	void aRegisteredPasswordLinksOnceAtATime() throws Exception {
		// With anonymous off, only the registered y/pw account can link; the finally block turns
		// anonymous back on for other tests.
		jplink.setAnonymous(false);
		try {
			jplink.setNewAccessUnit("y", "pw");
			try (Socket s = new JpSocket("127.0.0.1", 10412)) {
				assertEquals("JPSYSTEM:ENGAGE", join(s, "y", "pw", "")[2]);
				try (Socket t = new JpSocket("127.0.0.1", 10412)) {
					// A second join with the same account is refused while the first one is
					// linked.
					assertEquals("JOINERR", join(t, "y", "pw", "")[2]);
				}
				// 拒否された接続は、リンク中の同じ名前の接続を閉じない
				Thread.sleep(500);
				assertTrue(links().contains(",y,"));
			}
			// Closing the socket frees the name, so the same account can link again.
			waitFor("開放", () -> !links().contains(",y,"));
			try (Socket s = new JpSocket("127.0.0.1", 10412)) {
				assertEquals("JPSYSTEM:ENGAGE", join(s, "y", "pw", "")[2]);
			}
		} finally {
			jplink.setAnonymous(true);
		}
	}

	@Test
	void aLocalListenPasses() throws Exception {
		// Opening and closing an ephemeral listener has to succeed under the installed SandBox.
		new java.net.ServerSocket(0).close();
	}

	@Test
	void clientLinkEndsWhenThePeerCloses() throws Exception {
		try (JpServerSocket server = new JpServerSocket(10413)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Plays the server's side of the handshake, answering each client line in
					// turn, then holds the link open for one second before the socket closes.
					in.readLine();
					out.println("NAME?");
					in.readLine();
					out.println("PASS?");
					in.readLine();
					out.println("JPSYSTEM:ENGAGE");
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}).start();
			// setGateOpen connects as a client named z with password anonymous and must return
			// true.
			assertTrue(jplink.setGateOpen("127.0.0.1", 10413, "z", "anonymous"));
			waitFor("接続", () -> links().contains(",z,"));
			// Once the fake server closes, z must disappear from the link list.
			waitFor("開放", () -> !links().contains(",z,"));
		}
	}
}
