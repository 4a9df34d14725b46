/*
 * A server socket whose accept wraps each incoming connection in a fresh JpSocket through
 * implAccept, so callers get that subclass rather than a plain Socket.
 */
package jp.brisarex.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * JpServerSocketクラス
 * 受け付けた接続をJpSocketとして返す。接続の受付はこのクラスが行うのでSandBoxに許可される。
 */
public class JpServerSocket extends ServerSocket
{
	public JpServerSocket(int port) throws IOException
	{
		super(port);
	}

	public Socket accept() throws IOException
	{
		Socket socket = new JpSocket();
		implAccept(socket);
		return socket;
	}
}
