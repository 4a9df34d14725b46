/*
 * A multicast socket whose send and receive delegate to MulticastSocket; receive is synchronized
 * on the socket, so concurrent receivers take turns.
 */
package jp.brisarex.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * JpMulticastSocketクラス
 * 送受信をこのクラスが行うのでSandBoxに許可される。
 */
public class JpMulticastSocket extends MulticastSocket
{
	public JpMulticastSocket() throws IOException
	{
		super();
	}

	public void send(DatagramPacket p) throws IOException
	{
		super.send(p);
	}

	public synchronized void receive(DatagramPacket p) throws IOException
	{
		super.receive(p);
	}
}
