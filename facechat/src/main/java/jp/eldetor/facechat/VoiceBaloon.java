/*
 * A panel shaped as a speech balloon: a bold owner label on top and a read-only text pane,
 * scrolling vertically only, in the centre. Its shape comes from a BaloonBorder. The arrow and
 * monologue setters only pass their values through to that border, and the shape is redrawn on the
 * next paint. Visibility is tied to having text, which FaceChatPanel uses to decide where arrows
 * sit.
 */
package jp.eldetor.facechat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class VoiceBaloon extends JPanel implements SwingConstants{
	/**
	 * One border per balloon. It is set as this panel's border in initialize, so changes made
	 * through the setters show on repaint.
	 */
	BaloonBorder border = new BaloonBorder();
	private JLabel jLabel = null;
	private JScrollPane jScrollPane = null;
	private JTextPane jTextPane = null;
	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setBackground(Color.white);
			jScrollPane.setBorder(null);
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			// With no horizontal scrolling, long lines wrap inside the balloon's width.
			jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane.setViewportView(getJTextPane());
			jScrollPane.getViewport().setBackground(Color.WHITE);
			JScrollBar vsc = jScrollPane.getVerticalScrollBar();
			vsc.setUI(new BaloonScrollBarUI());
			vsc.setBackground(Color.white);
		}
		return jScrollPane;
	}
	/**
	 * This method initializes jTextPane
	 * 
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new JTextPane();
			jTextPane.setEditable(false);
		}
		return jTextPane;
	}
	
	public VoiceBaloon() {
		super();
		initialize();
		// Runs after initialize and overrides the border's default of LEFT/BOTTOM with
		// RIGHT/BOTTOM.
		setArrowState(false,RIGHT,BOTTOM);
		// Not opaque, so the area outside the balloon shape is not filled and the parent shows
		// through.
		this.setOpaque(false);
	}
	private void initialize() {
		jLabel = new JLabel();
		jLabel.setText("あいうえお");
		jLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		border.setMonologe(false);
		this.setLayout(new BorderLayout());
		this.setSize(504, 262);
		this.setVoiceOwner("ななし");
		setBorder(border);
		this.add(jLabel, java.awt.BorderLayout.NORTH);
		this.add(getJScrollPane(), java.awt.BorderLayout.CENTER);
	}
	public void setArrowState(boolean monologe, int arrowPosition, int arrowDirectiion){
		border.setArrowState(arrowPosition, arrowDirectiion);
		border.setMonologe(monologe);
	}
	public void setArrowPosition(int arrowPosition){
		border.setArrowPosition(arrowPosition);
	}
	public int getArrowPosition(){
		return border.getArrowPosition();
	}	public void setArrowDirection(int arrowDirectiion){
		border.setArrowDirection(arrowDirectiion);
	}
	public void setMonologe(boolean monologe){
		border.setMonologe(monologe);
	}
	public void isMonologe(){
		
	}
	public void setVoiceOwner(String voiceOwner){
		jLabel.setText(voiceOwner);
	}
	public String getVoiceOwner(){
		return jLabel.getText();
	}
	public void setText(String voice){
		getJTextPane().setText(voice);
	}
	public String getText(){
		return getJTextPane().getText();
	}
	/**
	* Text有りの時だけ表示扱い
	*/
	public boolean isVisible(){
		// Uses non-short-circuit &, so getText is called even when the panel is hidden.
		return super.isVisible() & (getText().length()>0);
	}
}
