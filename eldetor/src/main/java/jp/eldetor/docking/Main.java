/*
 * Sets the Swing look and feel before startup: the InfoNode gray theme except on PowerPC or Mac OS
 * X, plus the Aqua task-pane addon and a task-pane background colour. It then passes a new Main to
 * Simplex.main.
 */
package jp.eldetor.docking;

import com.l2fprod.common.swing.plaf.LookAndFeelAddons;
import com.l2fprod.common.swing.plaf.aqua.AquaLookAndFeelAddons;

import java.awt.SystemColor;

import javax.swing.UIManager;

import jp.brisarex.Simplex;

import net.infonode.gui.laf.InfoNodeLookAndFeel;
import net.infonode.gui.laf.InfoNodeLookAndFeelThemes;

/**
 * Infonoted_docking メイン <br>
 */
public class Main extends Simplex {

	/**
	 * メイン
	 * @param args なし
	 */
	public static void main(String[] args) {
		try {
			System.out.println(System.getProperty("os.name"));
			if ( System.getProperty("os.arch").equals("ppc") || System.getProperty("os.name").equals("Mac OS X") == true) {
				// Macでは標準のLook&Feelのまま
			} else {
				UIManager.setLookAndFeel(new InfoNodeLookAndFeel(InfoNodeLookAndFeelThemes.getGrayTheme()));
			}
			LookAndFeelAddons.setAddon(AquaLookAndFeelAddons.class);

			UIManager.put("TaskPaneGroup.background", SystemColor.text);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failure in any look-and-feel step above is only printed, so startup still reaches here
		// with whatever settings were applied before the failure.
		Main util = new Main();
		Simplex.main(util);
	}
}
