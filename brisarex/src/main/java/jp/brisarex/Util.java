/*
 * Static helpers that read a class's jar manifest into Properties, create directory trees and copy
 * a file. Reading the manifest and copying log their failures through LogPrint instead of
 * throwing, so callers see null or missing output.
 */
package jp.brisarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSource;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * マニフェストの取得、ファイル操作のユーティリティ
 */
public class Util {

	public Util() {
	}

	/**
	 * クラスを含むJarのマニフェストのメイン属性を返す。Jarに含まれていなければnull
	 */
	public static Properties getJarManfest(Class cls) {
		try {
			CodeSource cs = cls.getProtectionDomain().getCodeSource();
			// For a class loaded from a jar, the code source location is the jar file itself; for
			// a class from a directory, isFile is false and the method returns null.
			File file = new File(cs.getLocation().toURI());
			if (file.isFile()) {
				JarFile jarFile = new JarFile(file);
				try {
					Manifest manifest = jarFile.getManifest();
					// The jar is closed in the finally block even when reading the manifest
					// throws.
					return manifest == null ? null : getManifestProperties(manifest);
				} finally {
					jarFile.close();
				}
			}
		} catch (Exception e) {
			LogPrint.setLogPrint("マニフェストを取得できません：" + e, "D");
		}
		return null;
	}

	/**
	 * マニフェストのメイン属性を、名前の大文字小文字をそのままにして返す
	 */
	public static Properties getManifestProperties(Manifest manifest) {
		Properties prty = new Properties();
		Attributes attr = manifest.getMainAttributes();
		for (Iterator it = attr.keySet().iterator(); it.hasNext();) {
			Attributes.Name name = (Attributes.Name) it.next();
			// Attribute names keep their manifest spelling, such as "Jp-Unit-Group", so lookups in
			// the result must use the same case.
			prty.setProperty(name.toString(), attr.getValue(name));
		}
		return prty;
	}

	/**
	 * ディレクトリ全体の作成
	 */
	public static void mkdir(String strDir) {
		new File(strDir).mkdirs();
	}

	/**
	 * ファイルのコピー。コピー先のディレクトリが無ければ作成する
	 */
	public static void cp(String strSrc, String strDest) {
		File dest = new File(strDest);
		// A bare file name has no parent, so no directories are created.
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		try {
			InputStream in = new FileInputStream(strSrc);
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// Any I/O failure, including a missing source file, is only logged at level "E"; the
			// method never throws.
			LogPrint.setLogPrint("ファイルをコピーできません：" + strSrc + " → " + strDest, "E");
		}
	}
}
