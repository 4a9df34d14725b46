/*
 * Shows only directories and files whose name ends in ".jar", in any letter case, so the user can
 * still browse folders in a Swing file chooser.
 */
package jp.brisarex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * ファイル選択でJarファイルだけを表示するフィルタ
 */
public class JarFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".jar");
	}

	public String getDescription() {
		return "Jarファイル (*.jar)";
	}
}
