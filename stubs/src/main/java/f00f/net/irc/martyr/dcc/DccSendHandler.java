/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.dcc;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import f00f.net.irc.martyr.Debug;

/**
 * DCC SENDでファイルを受け取るスレッド。受け取るたびに受け取った合計を4バイトで返す。
 */
public class DccSendHandler extends Thread {
	private final Socket socket;
	private final String filename;
	private final int size;

	public DccSendHandler(Socket socket, String filename, int size) {
		this.socket = socket;
		this.filename = filename;
		this.size = size;
	}

	public void run() {
		try {
			handleDccSend(socket, filename, size);
		} catch (IOException e) {
			Debug.println(this, e.toString(), 10);
		}
	}

	protected OutputStream getStreamForReceive(String filename, int size) throws IOException {
		return new FileOutputStream(filename);
	}

	/**
	 * 合計がsizeになるまで（sizeが-1なら接続が閉じるまで）受け取る
	 */
	protected void handleDccSend(Socket socket, String filename, int size) throws IOException {
		OutputStream dest = getStreamForReceive(filename, size);
		InputStream in = socket.getInputStream();
		DataOutputStream ack = new DataOutputStream(socket.getOutputStream());
		byte[] buffer = new byte[4096];
		int total = 0;
		try {
			int n;
			while (total != size && (n = in.read(buffer)) >= 0) {
				dest.write(buffer, 0, n);
				total += n;
				ack.writeInt(total);
			}
		} finally {
			dest.close();
			socket.close();
		}
	}
}
