/*
 * A URL class loader whose public setURL exposes addURL, so more jars can join one loader after it
 * is created.
 */
package jp.brisarex;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 同じグループ(Jp-Unit-Group)のJarで共有するクラスローダ
 */
public class URLUnitLoader extends URLClassLoader {

	public URLUnitLoader(URL[] urls) {
		super(urls);
	}

	/**
	 * グループにJarを追加する
	 */
	public void setURL(URL url) {
		addURL(url);
	}
}
