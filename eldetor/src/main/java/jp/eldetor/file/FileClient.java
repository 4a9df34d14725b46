package jp.eldetor.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import jp.brisarex.socket.JpSocket;

/**
 * ファイルクライアントと同期通信をするソケット・クラス
 * 実態はThreadである
 *
 */
public class FileClient extends Thread {
	
	String host;
	int port;
	String name;
	Socket socket;
	BufferedReader in;
	BufferedWriter out;

	JTree tree;

	private int mode = 0;
	
	private static final int MODE_LIST = 1;
	
	/**
	 * クライアントを作成する
	 * 
	 * @param host
	 * @param port
	 * @param name
	 */
	public FileClient(String host, int port, String name){
		this.host = host;
		this.port = port;
		this.name = name;
		
		tree = new RemoteFileViewTree(name);
		tree.setCellRenderer(new RemoteFileTreeCellRenderer());
	}
	
	/**
	 * このクラスのホスト名を返す
	 * 
	 * @return
	 */
	public String getHost() {
		return host;
	}
	
	/*
	 * (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run(){
		// Asks for the listing, then handles server lines: LIST (tree entries up to LIST_END),
		// EXIT (end of session) and "DTP port key path" (start a file transfer). Anything else is
		// only logged.
		try {
			socket = new JpSocket(host, port);
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			send("list");
			
			// Blocks until a character or the end of the stream arrives, then polls ready() every
			// 100 ms until the line can be read.
			for(;;) {
				//メッセージ受信
				// 1文字先読みし、サーバがEXITを送らずに閉じた（ストリームの終わり）なら抜ける
				in.mark(1);
				if(in.read() < 0) break;
				in.reset();
				while(in.ready() == false) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
					}
				}
				String str = in.readLine();
				if(str.equals("LIST")){
					cleateModel(in);
				}else if(str.equals("EXIT")) {
					break;
				}else if(str.startsWith("DTP ")) {
					System.out.println("[受信] " + str);
					// Limit 4 keeps spaces inside the path: "DTP 5001 1700 @u/a b.txt" gives
					// args[3] = "@u/a b.txt".
					String[] args = str.split(" ", 4);
					int dtpPort = Integer.parseInt(args[1]);
					
					// Prefixing "F * " gives the line the same "F size path" shape as a listing
					// entry, with * in the size position.
					RemoteFile file = RemoteFile.getInstance(this, "F * " + args[3]);
					
					DTPConnection dtpConnection = new DTPConnection(this, dtpPort, args[2], file);
					dtpConnection.start();
				}else{
					System.out.println("[受信] " + str);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs however the loop ends, on EXIT, at the end of the stream or on an IOException, so
			// the close command for name is always issued.
			FileUnit.JpCommandRunning("jp.gt.file.closeConnection('" + name + "');");
		}
	}
	
	/**
	 * 受信したリストからツリーモデルを生成してTreeに設定する
	 *
	 */
	public DefaultTreeModel cleateModel(BufferedReader in) throws IOException{
		//今生成しているモデル
		DefaultTreeModel model = null;
		
		//ルート．ツリーモデルを生成する時に利用
		RemoteFile root = null;
		
		//直前に作成したRemoteFileオブジェクト
		RemoteFile prev = null;
		
		//現在処理中の親
		RemoteFile parent = null;
		
		// Entries must arrive parent-first, as the server's pre-order listing sends them. Each
		// line is attached by climbing from the last created node until an ancestor equals the new
		// file's parent. Reading stops at LIST_END, even when the listing arrives in pieces.
		while(true){
			String str = in.readLine();
			
			if(str.equals("LIST_END")) {
				model = new DefaultTreeModel(root.getNode());
				tree.setModel(model);
				break;
			}
			
			
			if(root == null) {
				parent = root = RemoteFile.getInstance(this, str);
				// 前の一覧で付けた子を外し、この一覧の項目だけを付け直す
				root.children.clear();
				root.getNode().removeAllChildren();
			} else {
				RemoteFile file = RemoteFile.getInstance(this, str);
				file.children.clear();
				file.getNode().removeAllChildren();
				
				for(;;) {
					if(parent == null) {
						parent = root;
						break;
					}
					
					if(file.getParent().equals(parent)) {
						parent.addChild(file);
						parent.getNode().add(file.getNode());
						// The new entry becomes the first candidate parent for the next line, so a
						// directory's contents nest under it.
						parent = file;
						break;
					}
					if(parent.equals(root)) break;
					parent = parent.getParent();
				}
			}
		}
		return null;
	}
	
	/**
	 * メッセージ送信
	 * 
	 * @param str String
	 * @throws IOException
	 */
	public void send(String str) throws IOException {
		// Null and empty messages are dropped. The newline ends the line the server reads with
		// readLine, and flush sends it at once.
		if(str == null || str.length() <= 0) return;
		System.out.println("[送信] " + str);
		out.write(str + "\n");
		out.flush();
	}

	/**
	 * 関連付けられたTree
	 * 
	 * @return JTree
	 */
	public JTree getJTree() {
		return this.tree;
	}
	
	/**
	 * DTP接続でファイルを受信してキャッシュファイルに書き込む
	 *
	 */
	private static class DTPConnection extends Thread {
		
		String key;
		RemoteFile file;
		int dtpPort;
		Socket dtpSocket;
		BufferedInputStream dtpIn;
		BufferedWriter dtpOut;
		BufferedOutputStream fos;
		
		final FileClient client;
		
		public DTPConnection(FileClient client, int port, String key, RemoteFile file) {
			this.client = client;
			this.dtpPort = port;
			this.file = file;
			this.key = key;
		}
		
		public void run() {
			try {
				dtpSocket = new JpSocket(client.host, dtpPort);
				System.out.println("[DTP接続] データ接続を開始 " + client.host + "@" + dtpPort);
				dtpIn = new BufferedInputStream(dtpSocket.getInputStream(), 1024);
				dtpOut = new BufferedWriter(new OutputStreamWriter(dtpSocket.getOutputStream()));
				fos = new BufferedOutputStream(new FileOutputStream(file.getCacheFile()), 1024);
				
				//データキーを送ってから受信を始める
				System.out.println("[DTP受信] データキー送信 " + key);
				// The key line must come first. The server answers it with the raw file bytes and
				// then closes, which ends the read loop at -1.
				dtpOut.write(key + "\n");
				dtpOut.flush();
				
				System.out.println("[DTP受信] データ受信を開始");
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
				}
				
				int buffered = 0;
				byte[] buf = new byte[1024];
				int dat;
				while((dat = dtpIn.read(buf, 0, buf.length)) != -1) {
					fos.write(buf, 0, dat);
					// Progress is a percentage of the expected size, e.g. 512 of 2048 bytes gives
					// 25.
					buffered += dat;
					if(file != null) {
						//受信済みの割合を表示に反映
						file.setBufferState((int)(buffered * 100L / file.size));
						client.getJTree().repaint();
					}
				}
				System.out.println("[DTP受信] データ受信を完了");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				System.out.println("[DTP接続] データ接続を閉じます");
				try {
					if(fos != null) fos.close();
				} catch(IOException e) {
				}
				try {
					if(dtpOut != null) dtpOut.close();
				} catch(IOException e) {
				}
				try {
					if(dtpIn != null) dtpIn.close();
				} catch(IOException e) {
				}
				try {
					if(dtpSocket != null) dtpSocket.close();
				} catch(IOException e) {
				}
			}
			client.tree.repaint();
		}
	}
}
