/*
 * Shows an incoming DCC SEND request (sender, file name, size) and, once the user presses the
 * receive button, connects to the announced address and port and writes the incoming bytes to a
 * file in the receive directory. The six-argument constructor works out the target file and stores
 * the address and port. The receive button copies that target into currentFile and starts the
 * nested SendHandler. Its handleDccSend reads the socket, writes the file, moves the progress bar
 * and reports the outcome in the top message label. The progress bar's maximum also carries the
 * expected file size into the handler.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.Debug;
import f00f.net.irc.martyr.dcc.DccSendHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import jp.brisarex.LogPrint;
import jp.brisarex.socket.JpSocket;

/**
 * DCC SEND に対応できる受信用ダイアログ
 */
public class DCCSendReceiverDialog extends JDialog {

	private JPanel jContentPane = null;

	private JProgressBar progressBar = null;

	private JLabel jLabel = null;

	private JLabel jLabel1 = null;

	private JLabel jLabel2 = null;

	private JLabel jLabel3 = null;

	private JLabel sizeLabel = null;

	private JLabel nameLabel = null;
	
	private JLabel senderLabel = null;

	private JLabel jLabel5 = null;

	private JButton saveButton = null;

	private JButton cancellButton = null;

	/**
	 * defaultFile is the target path worked out in the constructor; currentFile stays null until
	 * the receive button is pressed, and it is both what getFile returns and the file the output
	 * stream is opened on.
	 */
	private File defaultFile;
	private File currentFile;
	
	private DccSendHandler dsh;
	/**
	 * Address and port of the sender's listening socket as given by the request; SendHandler's
	 * constructor connects to them.
	 */
	private InetAddress address;
	private int port;

	/**
	 * This is the default constructor
	 */
	public DCCSendReceiverDialog() {
		super();
		initialize();
		pack();
	}
	
	/**
	 * filesize becomes the progress bar maximum, which SendHandler later reads back as the
	 * expected byte count; -1 means the request carried no size.
	 */
	public DCCSendReceiverDialog(File rootDir,String filename,String sender, int filesize,InetAddress addr, int port) {
		this();
		senderLabel.setText(sender);
		nameLabel.setText(filename);
		sizeLabel.setText(String.valueOf(filesize)+" byte");
		progressBar.setMaximum(filesize);
		// 送信側から渡されたパスは使わず、ファイル名部分だけを保存先に使う
		String localName = new File(filename).getName();
		if (rootDir == null) {
			// 受信先がnull →カレントディレクトリに生成
			defaultFile = new File(localName);
		} else if(rootDir.isFile()) {
			// 受信先がファイルならシェアディレクトリ/ファイル名
			LogPrint.setLogPrint("IRCUnitファイル受信", "指定された受信先はディレクトリではありません。", LogPrint.ERR);
			// When a plain file was given as the receive directory, the relative directory "share"
			// is used instead; the command string stores that value under SEND_DIR, the same key
			// DccSetup reads for the directory.
			IRCUnit.JpCommandRunning("jp.gt.irc.setString('SEND_DIR','share')");
			rootDir = new File("share");
			defaultFile = new File(rootDir, localName);
		} else if(!rootDir.exists()) {
			// 受信先が無いならディレクトリ作成してから
			LogPrint.setLogPrint("IRCUnitファイル受信", "指定された受信先がありません。ディレクトリを作成します。", LogPrint.WARN);
			rootDir.mkdirs();
			defaultFile = new File(rootDir, localName);			
		} else {
			// 受信先あり
			defaultFile = new File(rootDir, localName);
		}	
		setVisible(true);
		this.port = port;
		this.address = addr;
	}


	/**
	 * This method initializes this
	 * 
	 * 
	 * @return void
	 */
	private void initialize() {
		// pack() in the default constructor runs after this and resizes the dialog to the layout's
		// preferred size.
		this.setSize(438, 221);
		// Closing the window disposes the dialog, while the cancel button only hides it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		this.setTitle("ファイル受信");
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Grid: row 0 holds the message across columns 1 to 5; rows 1 to 4 hold a caption in
		// column 1 and its value (sender, name, size, progress) across columns 2 to 5; row 5 holds
		// cancel in column 2 and receive in column 5.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
			gridBagConstraints23.gridx = 2;
			gridBagConstraints23.insets = new Insets(5, 0, 5, 5);
			gridBagConstraints23.gridy = 5;
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 5;
			gridBagConstraints21.insets = new Insets(5, 5, 5, 0);
			gridBagConstraints21.gridy = 5;
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			gridBagConstraints19.gridx = 1;
			gridBagConstraints19.gridwidth = 5;
			gridBagConstraints19.fill = GridBagConstraints.BOTH;
			gridBagConstraints19.insets = new Insets(5, 0, 5, 0);
			gridBagConstraints19.gridy = 0;
			// jLabel5 is the message line that receve and SendHandler later overwrite with
			// progress, success or error text.
			jLabel5 = new JLabel();
			jLabel5.setText("<html><body><nobr>以下のようなファイル受信要求（DCC SEND）を受信しました。</nobr><br>このファイルを受信しますか?</body></html>");
			GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
			gridBagConstraints18.gridx = 2;
			gridBagConstraints18.fill = GridBagConstraints.BOTH;
			gridBagConstraints18.insets = new Insets(5, 5, 5, 0);
			gridBagConstraints18.gridwidth = 4;
			gridBagConstraints18.gridy = 1;
			senderLabel = new JLabel();
			senderLabel.setText("noname");
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 2;
			gridBagConstraints17.fill = GridBagConstraints.BOTH;
			gridBagConstraints17.insets = new Insets(5, 5, 5, 0);
			gridBagConstraints17.gridwidth = 4;
			gridBagConstraints17.gridy = 2;
			nameLabel = new JLabel();
			nameLabel.setText("fileName");
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.gridx = 2;
			gridBagConstraints14.fill = GridBagConstraints.BOTH;
			gridBagConstraints14.gridwidth = 4;
			gridBagConstraints14.insets = new Insets(5, 5, 5, 0);
			gridBagConstraints14.gridy = 3;
			sizeLabel = new JLabel();
			sizeLabel.setText("0 byte");
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 1;
			gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints13.gridy = 1;
			jLabel3 = new JLabel();
			jLabel3.setText("送信者");
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 1;
			gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints12.gridy = 2;
			jLabel2 = new JLabel();
			jLabel2.setText("ファイル名");
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 3;
			jLabel1 = new JLabel();
			jLabel1.setText("サイズ");
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints1.gridy = 4;
			jLabel = new JLabel();
			jLabel.setText("進行状況");
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridwidth = 4;
			gridBagConstraints.insets = new Insets(5, 5, 5, 0);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 4;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			jContentPane.add(getProgressBar(), gridBagConstraints);
			jContentPane.add(jLabel, gridBagConstraints1);
			jContentPane.add(jLabel1, gridBagConstraints2);
			jContentPane.add(jLabel2, gridBagConstraints12);
			jContentPane.add(jLabel3, gridBagConstraints13);
			jContentPane.add(sizeLabel, gridBagConstraints14);
			jContentPane.add(nameLabel, gridBagConstraints17);
			jContentPane.add(senderLabel, gridBagConstraints18);
			jContentPane.add(jLabel5, gridBagConstraints19);
			jContentPane.add(getSaveButton(), gridBagConstraints21);
			jContentPane.add(getCancellButton(), gridBagConstraints23);
		}
		return jContentPane;
	}
	
	/**
	 * This method initializes progressBar	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
		}
		return progressBar;
	}

	/**
	 * This method initializes saveButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSaveButton() {
		// Built lazily, but getJContentPane creates it during construction, so addActionListener
		// can rely on it being non-null.
		if (saveButton == null) {
			saveButton = new JButton();
			saveButton.setText("受信");
			saveButton.setActionCommand("SAVE");
			saveButton.setPreferredSize(new Dimension(100,26));
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// currentFile must be set before receve, because
					// SendHandler.getStreamForReceive opens exactly this file.
					currentFile = defaultFile;
					receve();
				}
			});
		}
		return saveButton;
	}

	/**
	 * This method initializes cancellButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancellButton() {
		if (cancellButton == null) {
			cancellButton = new JButton();
			cancellButton.setText("キャンセル");
			cancellButton.setActionCommand("CANCELL");
			cancellButton.setPreferredSize(new Dimension(100, 26));
			cancellButton
					.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Hides the dialog without disposing it.
							setVisible(false);
						}
					});
		}
		return cancellButton;
	}
	
	/**
	 * Extra listeners are attached to the receive button only, so they fire when the user accepts
	 * the transfer.
	 */
	public void addActionListener(ActionListener listener) {
		saveButton.addActionListener(listener);
	}
	
	public void removeActionListener(ActionListener listener) {
		saveButton.removeActionListener(listener);
	}
	
	/**
	 * Returns null until the receive button has been pressed.
	 */
	public File getFile() {
		return currentFile;
	}

	/**
	 * The IOException can only come from SendHandler's constructor, which opens the connection, so
	 * a failed connect shows the error in red while the receive button stays disabled.
	 */
	private void receve() {
		try {
			jLabel5.setText("<html><body>現在ファイルを受信中です。<br>" +
					"受信完了までお待ちください。" +
					"</body></html>");
			saveButton.setEnabled(false);
			new SendHandler(this).start();
		} catch (IOException e) {
			jLabel5.setText("<html><body><font color=red>ファイル受信中にエラーが発生しました。<br>"+e.getClass().getName()+":" +e.getLocalizedMessage()+
					"</body></html>");
			e.printStackTrace();
		}
	}
	
	/**
	 * status is the cumulative byte count received, shown against the maximum set from the
	 * announced file size.
	 */
	public void setStatus(int status) {
		progressBar.setValue(status);
	}
	
	/**
	 * Keeps the dialog to read its address, port, target file and expected size and to report
	 * progress and results into it.
	 */
	private static class SendHandler extends DccSendHandler {
		
		final DCCSendReceiverDialog dialog;

		public SendHandler(DCCSendReceiverDialog dialog) throws IOException {
			// The socket is opened here, so connection failures reach receve as an IOException
			// before anything is written; the expected size is taken back from the progress bar
			// maximum.
			super(new JpSocket(dialog.address, dialog.port), dialog.defaultFile.toString(), dialog.progressBar.getMaximum());
			this.dialog = dialog;
		}


		   /** ダイアログで選択されたファイルへの出力ストリームを返す。 */
		   protected OutputStream getStreamForReceive(String filename, int filesize) throws IOException {
		     // The filename argument is ignored; the stream goes to the file chosen in the dialog,
		     // and FileOutputStream truncates an existing file.
		     File file = dialog.currentFile;
		     file.exists();

		     return new FileOutputStream(file);
		   }
		  
		   /** This implementation reads bytes from the socket until the total
		    * number have been received, and then closes the connection. */
		   protected void handleDccSend(Socket socket, String filename, int filesize) throws IOException {
		     OutputStream dest = getStreamForReceive(filename, filesize);
		     InputStream incoming = socket.getInputStream();
		     DataOutputStream outgoing = new DataOutputStream(socket.getOutputStream());
		     		     
		     // Each read may return fewer than 5000 bytes.
		     byte[] buffer = new byte[5000];
		     
		     int totalin = 0;
		     boolean blnDone = false;
		     try {
		       // Example: with 12000 announced bytes and full reads, totalin goes 5000, 10000,
		       // 12000 and the loop stops at exactly 12000.
		       do {
		         int recvd = incoming.read(buffer);
		         System.out.println("受信>>" + recvd);
		         // A read of -1 means the sender closed the connection; when the size is -1,
		         // totalin can never equal it, so this is the only normal way out.
		         if(recvd < 0) {
		           break;
		         }
		         dest.write(buffer, 0, recvd);
		         totalin += recvd;
		         dialog.setStatus(totalin);
		         // DCC acknowledgement: after each chunk the receiver sends its running total as a
		         // 4-byte big-endian integer, which is what writeInt writes.
		         outgoing.writeInt(totalin);
		       }  while (totalin != filesize);
		       // 大きさが知らされていなければ接続が閉じるまでを全部とする
		       blnDone = filesize < 0 || totalin == filesize;
		     } finally {
		       // The file is closed even when a read or write throws; the completion text is shown
		       // only when every announced byte arrived, else the failure.
		       dest.close();
		       if (blnDone) {
		       dialog.jLabel5.setText("<html><body>受信を完了しました。<br>" 
		       		+"自動で閉じない場合は閉じるボタンを押してください。"
		       		+"</body></html>");
		       } else {
		         dialog.jLabel5.setText("<html><body><font color=red>ファイル受信中にエラーが発生しました。<br>"
		         		+ totalin + " / " + filesize + " byte で受信が止まりました。</body></html>");
		       }
		     }
		     // Debug level 15 controls whether these lines are printed.
		     Debug.println(this, "Done writing file: " + filename, 15);
		     Debug.println(this, "Total bytes: " + totalin, 15);
		     socket.close();
		     
		     // 受信完了したらダイアログを閉じる
		     if (blnDone) {
		       // On failure the dialog stays open so the red message with the byte count remains
		       // visible.
		       dialog.setVisible(false);
		     }

		   }

	}
}
