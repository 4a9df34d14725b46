/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.dcc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import f00f.net.irc.martyr.Debug;
import f00f.net.irc.martyr.IRCConnection;
import f00f.net.irc.martyr.commands.CtcpMessage;

/**
 * 接続に届いたDCCの申し出（CTCP DCC）を受け付ける。作るだけで接続に繋がる。
 */
public abstract class AutoDccSetup {

	public AutoDccSetup(IRCConnection connection) {
		connection.addCtcpListener(new IRCConnection.CtcpListener() {
			public void received(final CtcpMessage message) {
				if (!"DCC".equalsIgnoreCase(message.getAction())) {
					return;
				}
				new Thread("DCC") {
					public void run() {
						try {
							handleCtcp(message);
						} catch (Exception e) {
							Debug.println(AutoDccSetup.this, e.toString(), 5);
						}
					}
				}.start();
			}
		});
	}

	protected abstract void handleCtcp(CtcpMessage message) throws DccException, IOException;

	/**
	 * 接続したDCCを種類に合った処理に渡して始める
	 */
	protected void handleDccConnection(Socket socket, DccType type, String argument, int size) {
		Thread handler = DccType.SEND.equals(type) ? (Thread) getDccSendHandler(socket, argument, size) : getDccChatHandler(socket);
		if (handler != null) {
			handler.start();
		}
	}

	protected abstract boolean authorizeConnect(DccType type, String argument, InetAddress address, int port, int size);

	protected abstract Socket makeSocket(InetAddress address, int port) throws IOException;

	protected abstract DccSendHandler getDccSendHandler(Socket socket, String filename, int size);

	protected abstract DccChatHandler getDccChatHandler(Socket socket);
}
