/*
 * Serves the working directory to clients over two ports. FileServer accepts control connections,
 * and each Connection thread reads line commands. LIST returns a tree listing, GET registers a
 * file under a fresh key in the shared task map and replies with the data port and key, CLOSE ends
 * the session with EXIT, and any other line is broadcast. DTPServer accepts on the data port, and
 * each DTPConnection reads one key, streams the matching file and drops the task. The running
 * flag, connections list and task map are shared across these threads.
 */
package jp.eldetor.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.brisarex.socket.JpServerSocket;

/**
 * ユニットファイルサーバー本体
 *
 */
public class FileServer extends Thread {

	boolean running;
	ServerSocket serverSocket;
	List connections;
	/**
	 * Maps a transfer key string to the File that a GET registered; it is synchronized because
	 * control and data threads use it concurrently.
	 */
	Map task;
	
	int port;
	int dtpPort;
	
	DTPServer dtp;
	
	File root;

	/**
	 * コンストラクタ
	 * 
	 * @param port サーバーポートの番号
	 * @param dtpPort DTPポートの番号
	 */
	public FileServer(int port, int dtpPort){
		this.port = port;
		this.dtpPort = dtpPort;
		
		connections = new ArrayList();
		task = Collections.synchronizedMap(new HashMap());
		root = new File(System.getProperty("user.dir"));
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run(){
		try {
			running = true;
			serverSocket = new JpServerSocket(port);
			
			System.out.println("[PI鯖] クライアントからの接続をポート" + port + "で待ちます");
			
			// The data server starts only after the control socket is bound, so a bind failure
			// there never starts it.
			dtp = new DTPServer(this);
			dtp.start();
			
			while(running){
				
				try {
					Socket socket = serverSocket.accept();
					System.out.println("[PI鯖] " + socket.getInetAddress() + "から接続を受付ました");
					// Connection registers and starts itself. Accept failures, including the one
					// close() causes, are swallowed, and the loop then rechecks running.
					new Connection(this, socket);
				} catch (Exception e) {
					//クライアントからの接続エラーは無視する
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			running = false;
			System.out.println("[PI鯖] サーバを閉じます。");
			try {
				serverSocket.close();
			} catch (IOException e1) {
			}
			// running is already false at this point, so the DTPServer loop ends once its accept
			// fails on the closed socket.
			if(dtp != null) dtp.close();
		}
	}
	
	/**
	 * サーバーを停止させる
	 *
	 */
	public void close() {
		// The flag is cleared before the socket is closed, so the accept that then fails finds
		// running false and the loop ends.
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 全員にメッセージを送る
	 * 
	 * @param message String 送るメッセージ
	 * @throws IOException
	 */
	public void sendAll(String message) throws IOException{
		for(int i=0; i < this.connections.size(); i++){
			Connection c = (Connection)connections.get(i);
			// An IOException from one client stops the loop, so the later connections miss the
			// message.
			c.sendReply(message);
		}
	}
	
	
	
	/**
	 * 自分以外全員にメッセージを送る
	 * 
	 * @param message String 送るメッセージ
	 * @param owner Connection 送信者のConnection
	 * @throws IOException
	 */
	public void sendAllWithOutOwner(String message, Connection owner) throws IOException{
		for(int i=0; i < this.connections.size(); i++){
			Connection c = (Connection)connections.get(i);
			// Thread does not override equals, so this skips only the owner instance itself.
			if(c.equals(owner)) continue;
			c.sendReply(message);
		}
	}
	

	/**
	 * 接続受付開始
	 * 
	 * サーバー接続時からコネクション接続を終了するまでのクラス
	 * 
	 */
	public static class Connection extends Thread {
		
		Socket socket;
		BufferedReader in;
		BufferedWriter out;
		
		final FileServer server;
		
		/**
		 * コンストラクタ
		 * 
		 * @param server
		 * @param s
		 * @throws IOException
		 */
		public Connection(FileServer server, Socket s) throws IOException{
			this.server = server;
			
			this.socket = s;
			
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			server.connections.add(this);
			// The connection starts itself from the constructor, so FileServer.run needs no
			// reference to it.
			this.start();
		}
		
		public void run() {
			try {
				// Polls ready() every 100 ms so a cleared running flag is noticed without waiting
				// for input. On shutdown, or after this client's CLOSE, the client is sent EXIT.
				while(server.running && !socket.isInputShutdown()) {
					//メッセージ受信
					if(in.ready()) {
						receiptMessage(in.readLine());
					}else{
						try {
							Thread.sleep(100);
						} catch(InterruptedException e) {
						}
						// 1ミリ秒だけ1文字先読みし、クライアントが閉じた（ストリームの終わり）なら抜ける
						socket.setSoTimeout(1);
						// mark(1) and reset put the peeked character back so the next readLine
						// still sees it; a timeout only means no data has arrived yet.
						in.mark(1);
						try {
							if(in.read() < 0) break;
							in.reset();
						} catch(SocketTimeoutException e) {
						} finally {
							// Restores blocking reads for the readLine above.
							socket.setSoTimeout(0);
						}
					}
				}
				// Reached on shutdown or after this client's CLOSE; if the client has already
				// gone, this write may fail and end up in the catch.
				this.sendReply("EXIT");
			} catch (IOException e1) {
				//ソケット切断検出
			} finally {
				server.connections.remove(this);
				try {
					out.close();
				} catch(IOException e) {
				}
				try {
					in.close();
				} catch(IOException e) {
				}
				try {
					socket.close();
				} catch(IOException e) {
				}
			}
		}
		
		/**
		 * 一覧をクライアントに送信する
		 *
		 */
		private void sendList() throws IOException {
			StringBuffer buffer = new StringBuffer("LIST\n");
			createList(buffer, "", server.root);
			buffer.append("LIST_END\n");
			// The listing goes out in one write, and sendReply adds nothing because the text
			// already ends with a newline.
			sendReply(buffer.toString());
		}
		
		/**
		 * ファイルとその下位を再帰的に一覧へ追加する
		 * 
		 * @param buffer
		 * @param path
		 * @param file
		 */
		private void createList(StringBuffer buffer, String path, File file) {
			if(path.length() > 0) path = path + "/";
			String str = path + file.getName();
			// Entries are written in pre-order, parent before children, with paths joined by '/'
			// and starting at the root's own name. E.g. a root work holding a 12-byte a.txt gives
			// a D line for work, then F 12 work/a.txt. Hidden entries are skipped together with
			// everything under them.
			if(file.isFile() && !file.isHidden()) buffer.append("F " + file.length() + " " + str + "\n");
			else if(file.isDirectory() && !file.isHidden()) buffer.append("D " + file.length() + " " + str + "\n");
			
			if(file.isDirectory() && !file.isHidden()) {
				File[] child = file.listFiles();
				//読めないフォルダは空とする
				if(child == null) child = new File[0];
				for(int i=0; i<child.length; i++) createList(buffer, str, child[i]);
			}
		}
		
		/**
		 * ファイルがルート以下にあるかどうかを返す
		 * 
		 * @param f
		 * @throws IOException
		 */
		private boolean isUnderRoot(File f) throws IOException {
			String rootPath = server.root.getCanonicalPath();
			// The trailing separator stops a sibling such as /srv/app2 from matching the root
			// /srv/app, and canonical paths resolve .. and links before the comparison.
			if(!rootPath.endsWith(File.separator)) rootPath = rootPath + File.separator;
			return f.getCanonicalPath().startsWith(rootPath);
		}
		
		
		
		
		//********************************* ここからメッセージ処理 ********************************//
		
		/**
		 * メッセージ処理
		 * 
		 * @param str
		 */
		public void receiptMessage(String str) {
			try{
				if(str.equalsIgnoreCase("LIST")) {
					//待機：クライアント要求：ツリー表示
					sendList();
				}else if(str.toUpperCase().startsWith("GET")) {
					String[] arg = str.split(" ", 2);
					//@UnitBaseの部分を切り出し
					String path = arg[1].substring(arg[1].indexOf('/')+1);
					File f = new File(server.root, path);
					String key = String.valueOf(System.currentTimeMillis());
					if(f.isFile() && isUnderRoot(f)) {
						synchronized(server.task) {
							//同じミリ秒に受けた別のGETとキーが重ならないようにする
							while(server.task.containsKey(key)) key = String.valueOf(Long.parseLong(key) + 1);
							server.task.put(key, f);
						}
						System.out.println("[DTP鯖処理] タスクを保持" + key + " " + f);
						// The format is DTP, port, key, then the requested path, which the client
						// splits into four fields to locate the matching node.
						sendReply("DTP " + server.dtpPort + " " + key + " " + arg[1]);
					}else{
						sendReply("DTPERR ファイルが見つからないか、キャッシュの必要はありません。");
					}
				}else if(str.equalsIgnoreCase("CLOSE")) {
					//クライアント要求：共有を終了。受信を止めるとループを抜け、EXITを返して閉じる
					socket.shutdownInput();
				}else{
					// Unknown lines go to every connection, including the sender.
					server.sendAll(str);
				}
			} catch(IOException e) {
				//メッセージ送受信エラー
				e.printStackTrace();
			}
		}
		
		/**
		 * メッセージ返信
		 * 
		 * @param message String メッセージ
		 * @throws IOException
		 */
		public void sendReply(String message) throws IOException{
			//改行なし
			if(!message.endsWith("\n")) {
				out.write(message + "\n");
			}
			else {
				out.write(message);
			}
			out.flush();
		}
		
	}
	
	/**
	 * DTP接続受付開始
	 *
	 */
	public static class DTPServer extends Thread {
		
		ServerSocket dtpServerSocket;
		
		final FileServer server;
		
		public DTPServer(final FileServer server) {
			this.server = server;
		}
		
		public void run() {
			try{
				server.running = true;
				dtpServerSocket = new JpServerSocket(server.dtpPort);
				
				System.out.println("[DTP鯖] DTP接続をポート" + server.dtpPort + "で待ちます");
				
				while(server.running){
					
					try {
						Socket dtpSocket = dtpServerSocket.accept();
						System.out.println("[DTP鯖] " + dtpSocket.getInetAddress() + "からDTP接続を受付ました");
						new DTPConnection(server, dtpSocket);
					} catch (Exception e) {
						//クライアントからの接続エラーは無視する
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				System.out.println("[DTP鯖] サーバを閉じます。");
				try {
					dtpServerSocket.close();
				} catch (IOException e) {
				}
			}
		}

		public void close() {
			try {
				dtpServerSocket.close();
			} catch (IOException e1) {
			}
		}
		
	}
	
	/**
	 * DTP接続でデータキーを受け取りファイルを送信する
	 *
	 */
	public static class DTPConnection extends Thread {
		
		Socket dtpSocket;
		BufferedReader dtpIn;
		OutputStream dtpOut;

		private boolean sending;

		final FileServer server;
		
		public DTPConnection(final FileServer server, Socket s) throws IOException {
			this.server = server;
			this.dtpSocket = s;
			dtpOut = dtpSocket.getOutputStream();
			dtpIn = new BufferedReader(new InputStreamReader(dtpSocket.getInputStream()));
			
			this.start();
		}
		
		public void run() {
			sending = true;
			try {
				System.out.println("[DTP鯖] データキーを待ちます。");
				// Reads a single key line, so each data connection serves at most one file.
				receiptKey(dtpIn.readLine());
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally {
				try {
					// Closing the output marks the end of the file for the client, which reads
					// until -1.
					dtpOut.close();
				} catch(IOException e) {
				}
				try {
					dtpIn.close();
				} catch(IOException e) {
				}
				try {
					dtpSocket.close();
				} catch(IOException e) {
				}
			}
		}
		
		public void receiptKey(String str) {
			try {
				System.out.println("[DTP鯖受信] " + str);
				// An unknown key sends nothing; the socket is then closed, and the client sees the
				// end of the stream.
				if(server.task.get(str) != null) {
					File f = (File)server.task.get(str);
					System.out.println("[DTP鯖処理] " + f);
					sendData(f);
					System.out.println("[DTP鯖処理] タスクを削除" + str);
					// The task is removed after sending, so each key works only once.
					server.task.remove(str);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void sendData(File f) throws IOException {
			FileInputStream fis = new FileInputStream(f);
			try {
				int dat;
				while((dat = fis.read()) >= 0) {
					dtpOut.write(dat);
				}
			} finally {
				fis.close();
			}
			System.out.println("データ転送を完了");
			sending = false;
		}
	}
	
	
	
}
