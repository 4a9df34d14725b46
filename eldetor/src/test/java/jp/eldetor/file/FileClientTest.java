/*
 * Checks the file-sharing client with no server. cleateModel is fed listing lines from a reader,
 * and the JTree model it builds is read back as text. Each line is a type letter, a size and a
 * slash path, and LIST_END ends the listing. Other tests check that a socket closed by the server
 * ends the client thread, and that a cached file renders at a steady width.
 */
package jp.eldetor.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/**
 * クライアント側：一覧の読込み（途中で途切れて届く一覧も、Linuxのフォルダの大きさ（4096）のまま入れ子のツリーになる）、
 * 接続の終わり、キャッシュしたファイルの表示
 */
public class FileClientTest {

	@Test
	void aListingArrivingInPiecesBuildsTheNestedTree() throws Exception {
		FileClient client = new FileClient("127.0.0.1", 5555, "t");
		PipedWriter w = new PipedWriter();
		BufferedReader in = new BufferedReader(new PipedReader(w));
		// Only the folders arrive at first; the file and LIST_END follow 300 ms later from another
		// thread, so cleateModel has to keep reading until LIST_END.
		w.write("D 4096 r\nD 4096 r/sub\n");
		new Thread(() -> {
			try {
				Thread.sleep(300);
				w.write("F 3 r/sub/a.txt\nLIST_END\n");
			} catch (Exception e) {
			}
		}).start();
		client.cleateModel(in);
		TreeModel m = client.getJTree().getModel();
		Object sub = m.getChild(m.getRoot(), 0);
		// Each node prints as the last part of its path; a file adds its size in bytes and two
		// trailing full-width spaces.
		assertEquals("r/sub/a.txt 3byte　　", m.getRoot() + "/" + sub + "/" + m.getChild(sub, 0));
	}

	@Test
	void relistingShowsTheListedFilesUnderTheCachedFolder() throws Exception {
		FileClient client = new FileClient("127.0.0.1", 5555, "t");
		String d = "D 4096 q\nD 4096 q/sub\n";
		client.cleateModel(new BufferedReader(new StringReader(d + "F 3 q/sub/a.txt\nF 5 q/sub/b.txt\nLIST_END\n")));
		// a.txtが消えc.txtが増えてから情報を更新
		client.cleateModel(new BufferedReader(new StringReader(d + "F 5 q/sub/b.txt\nF 1 q/sub/c.txt\nLIST_END\n")));
		TreeModel m = client.getJTree().getModel();
		Object sub = m.getChild(m.getRoot(), 0);
		assertEquals(2, m.getChildCount(sub));
		assertEquals("b.txt 5byte　　/c.txt 1byte　　", m.getChild(sub, 0) + "/" + m.getChild(sub, 1));
		// キャッシュのフォルダはツリーにあるものと同じ
		assertSame(sub, RemoteFile.getInstance(client, "D 4096 q/sub").getNode());
	}

	@Test
	void aServerClosingWithoutExitEndsTheClient() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket ss = new ServerSocket(0)) {
			FileClient client = new FileClient("127.0.0.1", ss.getLocalPort(), "t");
			client.start();
			try (Socket s = ss.accept()) {
				// The client's first line is the list request; the socket is then closed with no
				// exit, and the client thread must end within 5 seconds.
				assertEquals("list", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			}
			client.join(5000);
			assertFalse(client.isAlive());
		}
	}

	@Test
	void aCachedTwoLetterFileIsDrawnAtOneWidth() throws Exception {
		FileClient client = new FileClient("127.0.0.1", 5555, "t");
		RemoteFile f = RemoteFile.getInstance(client, "F 3 p/ab");
		Files.write(f.getCacheFile().toPath(), new byte[3]);
		JTree tree = client.getJTree();
		RemoteFileTreeCellRenderer r = new RemoteFileTreeCellRenderer();
		// The same node is rendered twice; both layouts must report the same preferred width.
		int w = r.getTreeCellRendererComponent(tree, f.getNode(), false, false, true, 0, false).getPreferredSize().width;
		assertEquals(w, r.getTreeCellRendererComponent(tree, f.getNode(), false, false, true, 0, false).getPreferredSize().width);
	}
}
