/*
 * Client side of a line-based link. setGateOpen opens a JpSocket, starts this object's reader
 * thread and sends JOIN. The run loop answers the server's NAME? and PASS? prompts with the stored
 * user and password, and after JPSYSTEM:ENGAGE it passes every received line to
 * jplink.JpCommandRunning. Outgoing text goes through the synchronized sendCommand, which both the
 * caller and the reader thread use.
 */
package jp.brisarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import jp.brisarex.socket.JpSocket;

/**
 * クライアント用のソケット制御
 */
class jpClient extends jpLinkParrent implements Runnable {

	Socket sk = null;
	PrintWriter out;
	BufferedReader in;


	/**
	 * 接続するサーバー名、ポート、ユーザ、パスワードを指定して接続を開始する
	 * @param strServerName String サーバー名
	 * @param intPort int ポート
	 * @param strTmpUsr String ユーザ
	 * @param strTmpPass String パスワード
	 * @return boolean true接続成功 false接続失敗
	 */
	public synchronized boolean setGateOpen( String strServerName, int intPort, String strTmpUsr, String strTmpPass ){
		boolean blnRet = false;
		try {
			strUSER = strTmpUsr;
			strPASS = strTmpPass;
			// ソケット接続
			sk = openConnection( strServerName , intPort );
			LogPrint.setLogPrint("\u30b3\u30cd\u30af\u30b7\u30e7\u30f3\u3092\u78ba\u7acb\u3057\u307e\u3057\u305f", "D");
			// The reader thread is started before JOIN is sent, and the rest of the handshake is
			// carried out inside run.
			new Thread( this ).start();
			// 接続要求
			this.sendCommand( "JOIN" );
			blnRet = true;
		} catch ( Exception e ){
			// 接続できない場合は処理なし
			LogPrint.setLogPrint("\u30b3\u30cd\u30af\u30b7\u30e7\u30f3\u3092\u78ba\u7acb\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", "E");
			// On any failure the socket field is cleared and false is returned.
			sk = null;
		}
		return blnRet;
	}

	/**
	 * These are set by setGateOpen; the user name also serves as the connection name returned by
	 * getUnitName.
	 */
	String strUSER = "";
	String strPASS = "";

	/**
	 * 接続名を返す
	 * @return String
	 */
	public String getUnitName(){
		return this.strUSER;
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
	 *  thread実行
	 */
	public void run(){
		boolean blnRoop = true;
		boolean blnengage = false;
		while( blnRoop ){
			try {
				LogPrint.setLogPrint("Client Waiting ...", "D");
				// A null line means the peer closed the stream; it is turned into an IOException
				// so the catch below ends the loop and removes the connection.
				String strGetMsg = in.readLine();
				// 接続が閉じられた
				if ( strGetMsg == null ) throw new IOException();
				// Until ENGAGE arrives, lines are handshake prompts; after that, every line is a
				// command for jplink.
				if ( blnengage && strGetMsg != null ){
					LogPrint.setLogPrint("JpCommand:" + strGetMsg, "D");
					jplink.JpCommandRunning( strGetMsg );

				} else {

					if ( "NAME?".equals( strGetMsg ) ){
						this.sendCommand( "NAME:" + this.strUSER );
						LogPrint.setLogPrint("NAME:" + this.strUSER, "D");
					} else if ( "PASS?".equals( strGetMsg ) ){
						this.sendCommand( "PASS:" + this.strPASS);
						LogPrint.setLogPrint("PASS:********", "D");
					} else if ( "JOINERR".equals( strGetMsg ) ){
						LogPrint.setLogPrint("\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", "E");
						// JOINERR ends the loop and reports the failure, and the method then falls
						// through to closing the socket.
						blnRoop = false;
						jplink.setConnResult( getUnitName(), false);
					} else if ( "JPSYSTEM:ENGAGE".equals( strGetMsg ) ){
						blnengage = true;
						LogPrint.setLogPrint("\u63a5\u7d9a\u540d[" + this.getUnitName() + "]\u3068\u3057\u3066\u63a5\u7d9a\u306b\u6210\u529f\u3057\u307e\u3057\u305f\u3002", "I");
						// The connection is moved from its toString key to the user name before
						// the result is reported.
						jplink.moveConn( this.toString(), getUnitName() );
						jplink.setConnResult( getUnitName(), true);
					}
				}
			} catch (Exception e) {
				LogPrint.setLogPrint("\u30b3\u30cd\u30af\u30b7\u30e7\u30f3\u304c\u5207\u65ad\u3055\u308c\u307e\u3057\u305fCL", "I");
				blnRoop = false;
				jplink.removeConn( getUnitName() );
			}
		}
		try {
			sk.close();
		} catch (Exception e) {}
	}



  /**
   * サーバに対して接続要求を行う
   */
  public Socket openConnection( String host , int port ) throws IOException,
      UnknownHostException {
    Socket socket = new JpSocket( host, port );
    out = new PrintWriter( socket.getOutputStream() );
    in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
    return socket;
  }

  /**
   * サーバとの接続をクローズする
   */
  public void setCloseConnection() {
    try {
      sk.close();
      LogPrint.setLogPrint("\u63a5\u7d9a\u3092\u5207\u65ad\u3057\u307e\u3057\u305f\u3002\u304a\u3064\u304b\u308c\u3055\u307e\u3002", "D");
    } catch ( IOException e ) {
      e.printStackTrace();
      // An IOException on close ends the whole JVM with status 1, so Close returns false only for
      // other exceptions, such as a null socket.
      System.exit( 1 );
    }
  }

  /**
   * サーバにデータを送信する
   * @param sendData String 送信するデータ
   */
  public synchronized void sendCommand( String sendData ){
    // synchronized keeps each println together with its flush when the caller and the reader
    // thread send at the same time.
    out.println( sendData );
    out.flush();
  }
}
