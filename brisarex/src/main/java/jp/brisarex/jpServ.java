/*
 * Server side of the same line protocol, with one instance per accepted socket, run on its own
 * thread. run walks the handshake: JOIN draws NAME?, NAME:x stores the user and draws PASS?, and
 * PASS:x is checked with jplink.chkAccessUnit and answered with JPSYSTEM:ENGAGE or JOINERR. After
 * engagement each line is passed to jplink.JpCommandRunning. When the loop ends, the socket is
 * closed and the connection is removed under its user name, or under its toString key if it never
 * engaged.
 */
package jp.brisarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * サーバー用の処理
 */
class jpServ
		extends jpLinkParrent
		implements Runnable {

	private Socket socConnection = null;

	PrintWriter out;
	BufferedReader in;

	/**
	 * ソケットを外から接続するコンストラクタ（動作はjplinkが登録の後にスレッドで開始する）
	 * @param sock ソケット
	 */
	public jpServ( Socket sock ){
		this.socConnection = sock;
		// A null socket leaves the streams null, and run then returns immediately.
		if( socConnection == null ) return;
		try {
			out = new PrintWriter( socConnection.getOutputStream() );
			in = new BufferedReader( new InputStreamReader( socConnection.getInputStream() ) );
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	String strUser = "";
	String strPass = "";

	/**
	 * 接続名を返す
	 * @return String
	 */
	public String getUnitName(){
		return strUser;
	}
	

	public boolean Close() {

		boolean blnConn = false;
		try {
			setCloseConnection();
			blnConn = true;
		} catch ( Exception e ){
			blnConn = false;
		}
		return blnConn;
	}

	/**
	 * JpCommandを相手に送信する
	 * @param strCommand String
	 * @return String 
	 */
	public String JpCommandRunning(String strCommand){
		this.sendCommand( strCommand );
		return "";
	}


	/**
	 * サーバ接続時に使用する
	 */
	public void run(){
		boolean blnConn = true;
		boolean blnLink = false;

		//接続待機していないので処理は行わない
		if( socConnection == null ) return;

		LogPrint.setLogPrint( "\u30b3\u30cd\u30af\u30b7\u30e7\u30f3accept", "D" );
		while ( blnConn ){
			try {
				String strLine = in.readLine();
				// 接続が閉じられた
				if ( strLine == null ) throw new IOException();
				if ( strLine != null ){
					if( blnLink ) {
						// JPCommand処理に移行
						LogPrint.setLogPrint("JpCommand:" + strLine, "D");
						jplink.JpCommandRunning( strLine );
						continue;
					} else {
						// The checks use indexOf, so they match anywhere in the line, and one line
						// can trigger more than one branch.
						if ( strLine.indexOf("JOIN") >= 0 ){
							this.sendCommand("NAME?");
						}
						// NAME:xxx
						if ( strLine.indexOf("NAME:") >= 0 ){
							// The text after the marker becomes the user, so NAME:alice gives
							// alice.
							strUser = strLine.substring( strLine.indexOf("NAME:") + "NAME:".length(), strLine.length() );
							this.sendCommand("PASS?");
						}
						// PASS:xxx
						if ( strLine.indexOf("PASS:") >= 0 ){
							// Credentials are checked only when PASS: arrives, against whatever
							// user name was stored last.
							strPass = strLine.substring( strLine.indexOf("PASS:") + "PASS:".length(), strLine.length() );
							// 名称確認を認める
							if( jplink.chkAccessUnit( strUser, strPass ) ) {
								LogPrint.setLogPrint("JPSYSTEM:ENGAGE:Uuit[" + strUser + "]", "I");
								this.sendCommand("JPSYSTEM:ENGAGE");

								// 接続確立の場合はコネクションのリストに登録して使用する
								blnLink = true;
								// リンク用のユニットに接続先を登録
								jplink.moveConn( this.toString(), getUnitName() );
								// The connection is re-keyed from toString to the user name before
								// success is reported.
								jplink.setConnResult( getUnitName(), true );
							} else {
								this.sendCommand("JOINERR");
								// A rejected login ends the loop after JOINERR has been sent.
								blnConn = false;
								jplink.setConnResult( getUnitName(), false);
							}
						}
					}
				}
			} catch ( Exception e ){
				// Any exception, including the IOException raised for a null line, ends the loop.
				blnConn = false;
			}
		}
		try {
			socConnection.close();
		} catch ( Exception e ){}
		LogPrint.setLogPrint("Serv End", "D");
		// 接続が確立していなければ、登録は接続前の名前のまま
		jplink.removeConn( blnLink ? getUnitName() : this.toString() );
	}

	/**
	 * 接続をクローズする
	 */
	public void setCloseConnection() {
		try {
			socConnection.close();
			LogPrint.setLogPrint( "\u63a5\u7d9a\u3092\u5207\u65ad\u3057\u307e\u3057\u305f\u3002\u304a\u3064\u304b\u308c\u3055\u307e\u3002", "I" );
		} catch ( IOException e ) {
			e.printStackTrace();
			// An IOException on close exits the JVM with status 1.
			System.exit( 1 );
		}
	}

	/**
	 * サーバにデータを送信する
	 * @param sendData String 送信するデータ
	 */
	public synchronized void sendCommand( String sendData ){
		// synchronized keeps each line together with its flush when several threads send through
		// this connection.
		out.println( sendData );
		out.flush();
	}
}
