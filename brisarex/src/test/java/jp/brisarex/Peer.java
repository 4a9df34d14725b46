/*
 * Runs in a separate JVM for tests: it starts the program named by args[0] on its own thread, then
 * reads one instruction per line from standard input, performs it in the program's Swing UI with
 * the Gui helpers and prints one result line prefixed with @@. Proc is the controlling side: it
 * launches that JVM with the test classpath, a reader thread copies the child's output and queues
 * the @@ lines, and call writes an instruction and waits for the next queued answer. Answers are
 * matched to instructions only by order, so one instruction must be in flight at a time.
 */
package jp.brisarex;

import static jp.brisarex.Gui.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * テスト用：別プロセスでプログラム（SimplexまたはMain）を起動し、標準入力の指示で利用者と同じ操作をする。
 * 指示は「動作 引数|引数…」の1行で、結果は「@@結果」の1行で返す。
 */
public class Peer {

	public static void main(String[] args) throws Exception {
		// UTF-8 with autoflush, so each result reaches the parent at once and matches the parent's
		// UTF-8 reader.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		new Thread(() -> {
			try {
				// The main method is found by reflection and called with an empty argument array;
				// a failure is printed into the merged output.
				Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] a = line.split(" ", 2);
			// "fill Dlg|0|text" gives action fill and params Dlg, 0, text; the -1 limit keeps
			// trailing empty params, so "fill Dlg|0|" sets an empty text.
			String[] p = a.length > 1 ? a[1].split("\\|", -1) : new String[0];
			try {
				out.println("@@" + act(a[0], p));
			} catch (Throwable t) {
				out.println("@@ERR " + t);
			}
		}
	}

	static String act(String action, String[] p) throws Exception {
		switch (action) {
		case "menu": // メニュー項目を選ぶ
			menu(p[0], false);
			return "";
		case "fill": // ウィンドウ|何番目の文字欄|文字
			Window w = window(p[0]);
			// p[1] indexes the window's text fields in the order all collects them.
			onEdt(() -> all(w, JTextField.class).get(Integer.parseInt(p[1])).setText(p[2]));
			return "";
		case "choose": // ウィンドウ|選ぶ項目
			Window cw = window(p[0]);
			onEdt(() -> find(cw, JComboBox.class, c -> true).setSelectedItem(p[1]));
			return "";
		case "click": // ウィンドウ|ボタン
			click(window(p[0]), p[1]);
			return "";
		case "answer": // ウィンドウ|ボタン → ウィンドウの文字
			// Newlines are flattened because each answer must fit on one line.
			return answer(p[0], p[1]).replace('\n', ' ');
		case "text": // ウィンドウの文字
			return text(window(p[0])).replace('\n', ' ');
		case "close": // ウィンドウを閉じる操作
			Window cl = window(p[0]);
			// A WINDOW_CLOSING event is posted on the event thread so the window's own close
			// handling runs, as when the user closes it.
			SwingUtilities.invokeLater(() -> cl.dispatchEvent(new WindowEvent(cl, WindowEvent.WINDOW_CLOSING)));
			return "";
		case "run": // コマンドを実行する
			UnitBaseCtrl.JpCommandRunning(p[0]);
			return "";
		case "get": // 情報パスの値
			// String.valueOf writes a null value as "null".
			return String.valueOf(new JpPath(p[0]).getDataObject());
		case "links": // 接続の一覧
			List<String> l = new ArrayList<>();
			for (int i = 0; i < jplink.size(); i++) l.add(jplink.get(i));
			return String.join(",", l);
		default:
			return "ERR " + action;
		}
	}

	static <T extends java.awt.Component> List<T> all(java.awt.Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		// Adding to an ArrayList returns true, so the predicate always answers false and accepts
		// nothing; the list collects each component find offers to it.
		find(c, type, t -> !l.add(t));
		return l;
	}

	/** 起動したプロセスを操作する側 */
	public static class Proc {
		final Process process;
		final BufferedWriter to;
		/**
		 * Filled by the reader thread with the text after @@ and drained by call.
		 */
		final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
		/**
		 * Every line of the child's output, kept for failure messages; a StringBuffer because the
		 * reader thread writes it while others read.
		 */
		final StringBuffer output = new StringBuffer();

		public Proc(String mainClass, File dir) throws Exception {
			dir.mkdirs();
			// The child uses the same java and classpath, UTF-8 and a permitted security manager,
			// and gets the upnp.ssdp property passed on, with a default when unset.
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djava.security.manager=allow", "-Dfile.encoding=UTF-8", "-Dupnp.ssdp=" + System.getProperty("upnp.ssdp", "127.0.0.1:1900"),
					"-cp", System.getProperty("java.class.path"), Peer.class.getName(), mainClass);
			// Standard error is merged so stack traces land in output.
			pb.directory(dir).redirectErrorStream(true);
			process = pb.start();
			to = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
			Thread t = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					String s;
					while ((s = r.readLine()) != null) {
						output.append(s).append('\n');
						if (s.startsWith("@@")) answers.add(s.substring(2));
					}
				} catch (Exception e) {
				}
			});
			// Daemon, so a child that is never read to the end does not keep the test JVM alive.
			t.setDaemon(true);
			t.start();
		}

		/** 指示を送り、結果を返す */
		public String call(String line) throws Exception {
			to.write(line + "\n");
			to.flush();
			// No answer within 30 seconds, or an ERR answer, fails with the instruction, the
			// answer and the whole output.
			String a = answers.poll(30, TimeUnit.SECONDS);
			if (a == null || a.startsWith("ERR")) throw new AssertionError(line + " → " + a + "\n" + output);
			return a;
		}

		public String output() {
			return output.toString();
		}

		public int waitExit() throws Exception {
			// Fails if the child is still running after 30 seconds; otherwise returns its exit
			// code.
			if (!process.waitFor(30, TimeUnit.SECONDS)) throw new AssertionError("終了しません\n" + output);
			return process.exitValue();
		}

		public void kill() {
			process.destroyForcibly();
		}
	}
}
