/*
 * Units implement this so that doQuit runs their cleanup at shutdown.
 */
package jp.brisarex;

/**
 * 終了時(Terminator)に終了処理を行うユニット
 */
public interface Terminable {
	void doQuit();
}
