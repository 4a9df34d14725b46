/*
 * A Socket whose constructors all pass their arguments straight to java.net.Socket; the only
 * changed behavior is that each getInputStream call wraps the underlying stream in a new
 * MonitoringInputStream.
 */
package jp.brisarex.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/**
 * JpSocketクラス
 * 入力ストリームをMonitoringInputStreamでラップして返す。
 *
 */
public class JpSocket extends Socket
{
	public JpSocket()
	{
		super();
	}
	public JpSocket(String host, int port)
		 throws UnknownHostException, IOException
	{
		super(host, port);
	}
	public JpSocket(String host, int port, boolean stream)
		throws IOException
	{
		super(host, port, stream);
	}
	public JpSocket(InetAddress address, int port)
			throws IOException
	{
		super(address, port);
	}
	public JpSocket(InetAddress host, int port, boolean stream)
			throws IOException
	{
		super(host, port, stream);
	}
	public JpSocket(SocketImpl impl)
			throws SocketException
	{
		super(impl);
	}
	public JpSocket(String host, int port, InetAddress localAddr,
			int localPort) throws IOException
	{
		super(host, port, localAddr, localPort);
	}
	public JpSocket(InetAddress address, int port, InetAddress localAddr,
			int localPort) throws
			IOException
	{
		super(address, port, localAddr, localPort);
	}

	public InputStream getInputStream() throws IOException
	{
		InputStream in = super.getInputStream();
		// Wrapping happens on every call, so two calls return two separate MonitoringInputStream
		// objects over the same underlying stream.
		if(in != null)
			return new MonitoringInputStream(in);
		return null;
	}

	/**
	 * Delegates unchanged to Socket.getLocalAddress.
	 */
	public InetAddress getLocalAddress()
	{
		return super.getLocalAddress();
	}
}
