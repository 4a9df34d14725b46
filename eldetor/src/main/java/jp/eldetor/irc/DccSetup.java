/*
 * Handles incoming CTCP DCC requests on an IRC connection. handleCtcp parses the request and
 * connects to the host of the message's source instead of the address written in the message. For
 * SEND it opens a DCCSendReceiverDialog aimed at the directory from the SEND_DIR setting and
 * leaves the connecting to that dialog. Every other type is connected at once and handed to the
 * inherited handleDccConnection, and chat connections get a ChatHandler.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.Debug;
import f00f.net.irc.martyr.IRCConnection;
import f00f.net.irc.martyr.commands.CtcpMessage;
import f00f.net.irc.martyr.dcc.AutoDccSetup;
import f00f.net.irc.martyr.dcc.DccChatHandler;
import f00f.net.irc.martyr.dcc.DccException;
import f00f.net.irc.martyr.dcc.DccSendHandler;
import f00f.net.irc.martyr.dcc.DccType;
import f00f.net.irc.martyr.dcc.UnauthorizedDccException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import jp.brisarex.UnitDetailBean;
import jp.brisarex.socket.JpSocket;

public class DccSetup
    extends AutoDccSetup implements ActionListener
{
	/**
	 * Settings bean from which the receive directory is read under the key SEND_DIR.
	 */
	UnitDetailBean ircUdb;
	
	public DccSetup(
		IRCConnection conn,UnitDetailBean udb) {
		super(conn);
		ircUdb = udb;
	}

	protected void handleCtcp(CtcpMessage ctcpMsg)
		throws DccException, IOException
	{
		Debug.println(this, ctcpMsg.getMessage(), 20);
		// Tokens are expected in the order type, argument, address, port and an optional size; a
		// missing required token makes nextToken throw NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(ctcpMsg.getMessage());
		String typeStr = tokens.nextToken();
		String argument = tokens.nextToken();
		String addressStr = tokens.nextToken();
		String portStr = tokens.nextToken();
		String fileSizeStr = tokens.hasMoreTokens()
		  ? tokens.nextToken() : null;
			
		// The address token is consumed only to reach the port; the connection always goes to the
		// sender's IRC host.
		addressStr = ctcpMsg.getSource().getHost();

		InetAddress netaddr = InetAddress.getByName(addressStr);
		int port = Integer.parseInt(portStr);
		// -1 marks a request without a size; a non-numeric value throws NumberFormatException.
		int fileSize = fileSizeStr==null ? -1 : Integer.parseInt(fileSizeStr);

		DccType type = DccType.getInstance(typeStr);

		if(!authorizeConnect(type, argument, netaddr, port, fileSize)) {
			throw new UnauthorizedDccException("Denied.");
		}
    // SEND opens no socket here; DCCSendReceiverDialog connects only after the user accepts.
    if(DccType.SEND.equals(type)) {
			// シェアディレクトリ作成からファイル受信ダイアログ呼び出し
			File file = new File(ircUdb.getString("SEND_DIR"));
			DCCSendReceiverDialog dialog = new DCCSendReceiverDialog(
					file,argument,ctcpMsg.getSource().getNick(),fileSize,netaddr,port);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
    } else {
      // All other DCC types connect immediately through makeSocket.
      Socket socket = makeSocket(netaddr, port);
      handleDccConnection(socket, type, argument, fileSize);
    }
	}
	
	protected boolean authorizeConnect(
		DccType type, String argument, InetAddress netaddr, int port, int filesize)
	{
		return true;
	}

	protected Socket makeSocket(InetAddress dest, int port)
		throws IOException
	{
		return new JpSocket(dest, port);
	}

	protected DccSendHandler getDccSendHandler(Socket socket,
		String filename, int size)
	{
		return null;
	}

	protected DccChatHandler getDccChatHandler(Socket socket) {
		return new ChatHandler(this, socket);
	}


	public void actionPerformed(ActionEvent arg0) {
	}

	
	static class SendHandler extends DccSendHandler {
		final DccSetup setup;

		public SendHandler(
			DccSetup setup, Socket socket, String filename, int filesize)
		{
			super(socket, filename, filesize);
			this.setup = setup;
		}

		   /** 出力ストリームを返し、30秒後に強制的に閉じるタイマーを仕掛ける。 */
		   protected OutputStream getStreamForReceive(String filename, int filesize) throws IOException {
		     // The filename is resolved as given, relative to the working directory when it is not
		     // absolute.
		     File file = new File(filename);
		     file.exists();

		     final FileOutputStream os = new FileOutputStream(file);
		     
		     // new Timer() starts a background thread that runs the task once, 30000 ms after the
		     // stream is opened.
		     Timer timer = new Timer();
		     timer.schedule(new TimerTask() {
		     	public void run() {
			     	try {
						os.close();
						System.out.println("DccSend is timeout!!");
			     	} catch (IOException e) {
						e.printStackTrace();
			     	}
				}
		     }, 30000L);
		     return os;
		   }
	}


	private static class ChatHandler extends DccChatHandler {
		final DccSetup setup;

		public ChatHandler(DccSetup setup, Socket socket) {
			super(socket);
			this.setup = setup;
		}
	}
}
