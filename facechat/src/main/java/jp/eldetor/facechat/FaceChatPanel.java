/*
 * A chat panel with a face label on each side and two VoiceBaloons stacked between them. setVoice
 * fills the two balloons in turn. It points each balloon at the face showing its speaker, and
 * takes a face slot for a new speaker. Each balloon's arrow is centred when the other one is
 * empty. The nextIsUpperBaloon flag is the state shared across calls; it decides which balloon
 * takes the next line.
 */
package jp.eldetor.facechat;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Grid: column 0 and column 2 hold the faces, spanning 3 rows. Column 1 holds the upper balloon in
 * row 0 and the lower one in row 1. Only column 1 has weightx, so it takes the extra width.
 */
public class FaceChatPanel extends JPanel {
	private VoiceBaloon voiceBaloon = null;
	private VoiceBaloon voiceBaloon1 = null;
	private JLabel leftFace = null;
	private JLabel rightFace = null;
    boolean nextIsUpperBaloon = true;
    boolean nextIsLeftFace = true;
	/**
	 * This is the default constructor
	 */
	public FaceChatPanel() {
		super();
		initialize();
		this.setMinimumSize(new Dimension(200, 100));
	}
	/**
	 * This method initializes this
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints1.gridy = 1;
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.gridheight = 3;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.weighty = 1.0;
		gridBagConstraints3.gridy = 0;
		rightFace = new JLabel();
		rightFace.setText("");
		rightFace.setHorizontalTextPosition(SwingConstants.CENTER);
		rightFace.setVerticalTextPosition(SwingConstants.BOTTOM);
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridheight = 3;
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.weighty = 1.0;
		gridBagConstraints2.gridy = 0;
		leftFace = new JLabel();
		leftFace.setText("");
		leftFace.setVerticalTextPosition(SwingConstants.BOTTOM);
		leftFace.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridy = 0;
		this.setLayout(new GridBagLayout());
		this.setSize(715, 200);
		this.add(getVoiceBaloon(), gridBagConstraints);
		this.add(leftFace, gridBagConstraints2);
		this.add(rightFace, gridBagConstraints3);
		this.add(getVoiceBaloon1(), gridBagConstraints1);
	}
	/**
	 * This method initializes voiceBaloon	
	 * 	
	 * @return the upper VoiceBaloon	
	 */
	private VoiceBaloon getVoiceBaloon() {
		// Created on first call and then reused. initialize depends on this to add the same
		// instance that setVoice later uses.
		if (voiceBaloon == null) {
			voiceBaloon = new VoiceBaloon();
			voiceBaloon.setMonologe(false);
			voiceBaloon.setText("");
			voiceBaloon.setVoiceOwner("");
			voiceBaloon.setArrowDirection(SwingConstants.BOTTOM);
		}
		return voiceBaloon;
	}
	/**
	 * This method initializes voiceBaloon1	
	 * 	
	 * @return the lower VoiceBaloon	
	 */
	private VoiceBaloon getVoiceBaloon1() {
		if (voiceBaloon1 == null) {
			voiceBaloon1 = new VoiceBaloon();
			voiceBaloon1.setMonologe(false);
			// The lower balloon starts with its pointer on the left. The upper one keeps the RIGHT
			// position from VoiceBaloon's constructor. On the first setVoice, the new speaker
			// therefore gets the right face.
			voiceBaloon1.setArrowDirection(SwingConstants.TOP);
			voiceBaloon1.setText("");
			voiceBaloon1.setVoiceOwner("a");
			voiceBaloon1.setArrowPosition(SwingConstants.LEFT);
		}
		return voiceBaloon1;
	}
	/**
	 * The locals shadow the field, so the upper balloon is reached as this.voiceBaloon.
	 */
	public void setVoice(String character, String str){
		VoiceBaloon voiceBaloon = null;
		VoiceBaloon oppositeBaloon = null;
		if(nextIsUpperBaloon){
			voiceBaloon = this.voiceBaloon;
			oppositeBaloon = voiceBaloon1;
		}else{
			voiceBaloon = voiceBaloon1;
			oppositeBaloon = this.voiceBaloon;
		}
		voiceBaloon.setVoiceOwner(character);
		// A leading full-width "＃" marks a monologue; it is stripped and the balloon is drawn as a
		// thought bubble.
		if(str.startsWith("＃")){
			voiceBaloon.setMonologe(true);
			voiceBaloon.setText(str.substring(1));
		}else{
			voiceBaloon.setMonologe(false);
			voiceBaloon.setText(str);
		}
		// A face label's name records which character it shows. The names start unset, so they
		// match no character until one is assigned below.
		if(character.equals(rightFace.getName())){
			voiceBaloon.setArrowPosition(SwingConstants.RIGHT);
		}else
		if(character.equals(leftFace.getName())){
			voiceBaloon.setArrowPosition(SwingConstants.LEFT);
		}else{
			// A new speaker takes the face that the other balloon is not pointing at, replacing
			// that face's icon and name. Example: the first speaker goes in the upper balloon; the
			// lower one points LEFT, so the right face is used. A second new speaker goes in the
			// lower balloon; the upper one now points RIGHT, so the left face is used.
			JLabel face = null;
			int direction = SwingConstants.LEFT;
			if(oppositeBaloon.getArrowPosition() == SwingConstants.RIGHT){
				face = leftFace;
				direction = SwingConstants.LEFT;
			}else{
				face = rightFace;
				direction = SwingConstants.RIGHT;
			}
			// A character with no image registered by FaceChat.setFace gets a null icon here.
			face.setIcon((Icon)FaceChat.images.get(character));
			face.setName(character);
			voiceBaloon.setArrowPosition(direction);
		}
		// VoiceBaloon.isVisible is false while a balloon has no text. The other balloon's arrow
		// then moves to the middle of its side instead of pointing toward the empty one.
		if(!this.voiceBaloon.isVisible()){
			voiceBaloon1.setArrowDirection(SwingConstants.CENTER);
		}else
		voiceBaloon1.setArrowDirection(SwingConstants.TOP);
		if(!voiceBaloon1.isVisible()){
			this.voiceBaloon.setArrowDirection(SwingConstants.CENTER);
		}else
		this.voiceBaloon.setArrowDirection(SwingConstants.BOTTOM);
		// Lines alternate between the two balloons whoever the speaker is.
		nextIsUpperBaloon = !nextIsUpperBaloon;
	}
}
