/*
 * Places a JTaskPane inside a borderless scroll pane that fills the panel's centre and always
 * shows a vertical scrollbar. getJTaskPane is public, so callers get the same instance that is
 * displayed here.
 */
package jp.eldetor.docking;

import com.l2fprod.common.swing.JTaskPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class TaskViewPane extends JPanel {
	
	private javax.swing.JScrollPane jScrollPane = null;
	private JTaskPane jTaskPane = null;

	public TaskViewPane() {
		super();
		initialize();
		// This must come after initialize, because jTaskPane is first created there through
		// getJScrollPane; before that it is null.
		jTaskPane.setBorder(new EmptyBorder(10,10,10,10));
	}

	private void initialize() {
		
		this.setLayout(new BorderLayout());
		this.setSize(300, 200);
		this.add(getJScrollPane(), "Center");
	}

	public JTaskPane getJTaskPane() {
		if (jTaskPane == null) {
			jTaskPane = new JTaskPane();
			jTaskPane.setOpaque(false);
		}
		return jTaskPane;
	}
	
	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jScrollPane.setViewportView(getJTaskPane());
			jScrollPane.setBorder(null);
			jScrollPane.getViewport().setOpaque(false);
		}
		return jScrollPane;
	}

}
