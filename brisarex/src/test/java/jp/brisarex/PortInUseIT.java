/*
 * Holds port 10412 on another local address, starts Simplex, answers the startup Error dialog and
 * waits for the log to report that the jp link cannot listen. The port is released when the try
 * block closes the socket.
 */
package jp.brisarex;

import static jp.brisarex.Gui.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JFrame;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

/**
 * P1の起動（B1）：jplinkのポート10412が使われていれば、待ち受けられないことがログに出る
 */
public class PortInUseIT {

	@Test
	void b01_aListenPortInUseIsLogged() throws Exception {
		// 別のプログラムが127.0.0.2:10412で待ち受けている（127.0.0.1への接続は拒まれる）
		try (ServerSocket held = new ServerSocket(10412, 1, InetAddress.getByName("127.0.0.2"))) {
			new Thread(() -> Simplex.main(new String[0])).start();
			answer("Error", "OK");
			JFrame frame = (JFrame) window("なびGate");
			waitFor("ログ", () -> find(frame, JTextPane.class, p -> true).getText().contains("jp接続の待ち受けができません"));
		}
	}
}
