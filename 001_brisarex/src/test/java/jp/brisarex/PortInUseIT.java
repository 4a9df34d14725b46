package jp.brisarex;

import static jp.brisarex.Gui.*;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

/**
 * P1の起動（B1）：jplinkのポート10412が使われていれば、待ち受けられないことがログに出る
 */
public class PortInUseIT {

	@Test
	void b01_aListenPortInUseIsLogged() throws Exception {
		try (Socket held = new Socket()) {
			held.bind(new InetSocketAddress(10412));
			new Thread(() -> Simplex.main(new String[0])).start();
			answer("Error", "OK");
			JFrame frame = (JFrame) window("なびGate");
			waitFor("ログ", () -> find(frame, JTextPane.class, p -> true).getText().contains("jp接続の待ち受けができません"));
		}
	}
}
