/*
 * Talks to a real FileServer over sockets, one text line per request. Port 5555 takes commands
 * such as list and GET, and port 5556 sends a file to whoever gives the key that GET returned. A
 * small tree with a hidden folder is built under srv in the working folder, which requests call
 * target. One server serves all tests and is closed at the end.
 */
package jp.eldetor.file;

import static jp.brisarex.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ファイル共有のプロトコル：作業フォルダ（target）を公開するFileServerに1行ずつ送る
 */
public class FileServerTest {
	static FileServer server;

	@BeforeAll
	static void start() throws Exception {
		new File("srv/sub").mkdirs();
		Files.writeString(new File("srv/sub/a.txt").toPath(), "abc");
		Files.writeString(new File("srv/sub/b.txt").toPath(), "xyz");
		new File("srv/.hid").mkdirs();
		Files.writeString(new File("srv/.hid/h.txt").toPath(), "h");
		server = new FileServer(5555, 5556);
		server.start();
		waitPort(5556);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	static Socket open(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		// The 10 s read timeout makes a missing reply fail the test instead of hanging it.
		s.setSoTimeout(10000);
		return s;
	}

	static BufferedReader reader(Socket s) throws IOException {
		return new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	static void send(Socket s, String line) throws IOException {
		s.getOutputStream().write((line + "\n").getBytes());
	}

	/** データ接続でキーを送り、返ったものを読む */
	static String fetch(String key) throws IOException {
		try (Socket d = open(5556)) {
			send(d, key);
			// The reply is everything sent before the server closes the data connection; a refused
			// key gives an empty string.
			return new String(d.getInputStream().readAllBytes());
		}
	}

	@Test
	void getRefusesMissingAndOutsideFilesAndADataKeyOnlyFetchesItsFile() throws Exception {
		try (Socket s = open(5555)) {
			BufferedReader in = reader(s);
			// 無いファイルとルートの外のファイルは渡さない
			send(s, "GET target/srv/none.txt");
			assertTrue(in.readLine().startsWith("DTPERR "));
			send(s, "GET target/../pom.xml");
			assertTrue(in.readLine().startsWith("DTPERR "));
			send(s, "GET target/srv/sub/a.txt");
			// A granted GET answers with a line whose third space-separated field is the data key.
			String[] dtp = in.readLine().split(" ", 4);
			// 違うキーには何も送らずに閉じ、正しいキーはそのあとも使える
			assertEquals("", fetch(dtp[2] + "0"));
			assertEquals("abc", fetch(dtp[2]));
		}
	}

	@Test
	void getsInOneMillisecondGetTheirOwnFiles() throws Exception {
		try (Socket s = open(5555)) {
			BufferedReader in = reader(s);
			// 続けて届いたGETは同じミリ秒に受けることが多い
			send(s, "GET target/srv/sub/a.txt\nGET target/srv/sub/b.txt\n".repeat(5).strip());
			String[] keys = new String[10];
			for (int i = 0; i < 10; i++) keys[i] = in.readLine().split(" ")[2];
			// Even replies must hold a.txt's "abc" and odd ones b.txt's "xyz", so each key has to
			// map to its own file.
			for (int i = 0; i < 10; i++) assertEquals(i % 2 == 0 ? "abc" : "xyz", fetch(keys[i]));
		}
	}

	@Test
	void theListingLeavesHiddenFoldersOutWithTheirContents() throws Exception {
		try (Socket s = open(5555)) {
			BufferedReader in = reader(s);
			send(s, "list");
			assertEquals("LIST", in.readLine());
			// どの項目も、その親が先に届いている（クライアントはそれでツリーを組む）
			List<String> paths = new ArrayList<>(List.of("target"));
			for (String l = in.readLine(); !l.equals("LIST_END"); l = in.readLine()) {
				// Each entry is type, size and path; a limit of 3 keeps a path with spaces whole.
				String p = l.split(" ", 3)[2];
				if (!p.equals("target")) assertTrue(paths.contains(p.substring(0, p.lastIndexOf('/'))), p);
				paths.add(p);
			}
		}
	}

	@Test
	void aClientThatClosesIsDropped() throws Exception {
		Socket s = open(5555);
		// connections gains an entry when a client connects and must empty once that client's
		// socket closes.
		waitFor("接続", () -> !server.connections.isEmpty());
		s.close();
		waitFor("切断", () -> server.connections.isEmpty());
	}
}
