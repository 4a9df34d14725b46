/*
 * A plugin controller that puts a FaceChatPanel into a docking view and feeds it chat lines.
 * onBoot subscribes to keys and adds the view; after that, UnitInterfaceListener handles each
 * PRIVMSG. It splits off a "speaker：text" part and passes it to the panel. setFace loads a face
 * image into the static images map, which FaceChatPanel reads by character name when it gives that
 * speaker a face label.
 */
package jp.eldetor.facechat;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import jp.eldetor.docking.UnitBaseCtrlEx;

/**
 * FaceChat Plugin
 *
 */
public class FaceChat extends UnitBaseCtrlEx{
	public final static String VERSION = "3.0.0a";
	public final static String CREATOER = "ななし";
	public final static String SINCE = "2006 12/30";
	/**
	 * Maps a character name to an ImageIcon. It is shared with FaceChatPanel and filled only by
	 * setFace.
	 */
	final static HashMap images = new HashMap();
	private Image img;

	public FaceChat() {
		this("フェイスチャット");
	}

	public FaceChat(String title) {
		super(title);
		// MAINPANEL is stored before boot, so onBoot's view command and the listener can find the
		// panel.
		myUdb.set("MAINPANEL", new FaceChatPanel());
        myUdb.setString("version", VERSION);
        myUdb.setString("since", SINCE);
        myUdb.setString("creator", CREATOER);
	}

	public void UnitInterfaceListener(String key) {
		// Events that arrive before boot are dropped.
		if(!isBooted()){
			return;
		}
		Object obj = myUdb.get(key);
		String value = obj.toString();
		if("PRIVMSG".equals(key)){
			// The value must hold at least three space-separated fields; only the third, the
			// message body, is used. Example: "a b nick：hi" yields params[2]="nick：hi", then talk
			// = ["nick", "hi"].
			String [] params = value.split(" ",3);
			// The split is on the full-width colon. A body without one repaints but shows nothing
			// new.
			if(params[2].indexOf('：') != -1){
				String [] talk = params[2].split("：",2);
				FaceChatPanel panel = (FaceChatPanel)(myUdb.get("MAINPANEL"));
				panel.setVoice(talk[0],talk[1]);
			}
			JComponent component = (JComponent) myUdb.get("MAINPANEL");
			// The repaint covers the parent, since the balloon outlines are painted as borders.
			component.getParent().repaint();
		}
	}

	protected void onBoot() {
		// Each listener is paired with a setReply command below for the same key.
		myUdb.addUnitListener("nickname");
		myUdb.addUnitListener("MYROOM");
		myUdb.addUnitListener("PRIVMSG");
		myUdb.addUnitListener("CharacterNames");
		JpCommandRunning("jp.gt.irc.setReply('nickname','jp.facechat','nickname');");
		JpCommandRunning("jp.gt.irc.setReply('MYROOM','jp.facechat','MYROOM');");
		JpCommandRunning("jp.gt.irc.setReply('PRIVMSG','jp.facechat','PRIVMSG');");
		JpCommandRunning("jp.gt.irc.setReply('CharacterNames','jp.facechat','CharacterNames');");
		JpCommandRunning(
					"jp.gt.addView("
					+"'FaceChatMain','フェイスチャット',"
					+"(javax.swing.Icon)jp.facechat::ICON,"
					+"(javax.swing.JComponent)jp.facechat::MAINPANEL,'GTMAIN','',0f);");
	}

	protected void onCall() {
	}

	protected void onQuit() {
		JpCommandRunning("jp.gt.removeView('FaceChatMain');");
	}
	public void setFace(String character, String path){
		this.setFace(character, new File(path));
	}
	/**
	 * Failures are printed and swallowed. The character is then not mapped and no name is
	 * announced.
	 */
	public void setFace(String character, File file){
		if(file != null){
			file.exists();
		}
		try {
			BufferedImage image = ImageIO.read(file);	
			// 読める画像形式でなければnullが返るので、読込みエラーとして扱う
			if(image == null){
				throw new IOException("画像として読めないファイルです：" + file);
			}
	        // Registering the same character again replaces its icon.
	        images.put(character, new ImageIcon(image));
	        JpCommandRunning("jp.gt.irc.addCharacterName('"+ character +"');");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
