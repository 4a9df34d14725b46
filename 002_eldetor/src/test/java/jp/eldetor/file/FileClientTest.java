package jp.eldetor.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PipedReader;
import java.io.PipedWriter;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/**
 * 一覧の読込み：途中で途切れて届く一覧も、Linuxのフォルダの大きさ（4096）のまま入れ子のツリーになる
 */
public class FileClientTest {

	@Test
	void aListingArrivingInPiecesBuildsTheNestedTree() throws Exception {
		FileClient client = new FileClient("127.0.0.1", 5555, "t");
		PipedWriter w = new PipedWriter();
		BufferedReader in = new BufferedReader(new PipedReader(w));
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
		assertEquals("r/sub/a.txt 3byte　　", m.getRoot() + "/" + sub + "/" + m.getChild(sub, 0));
	}
}
