/*
 * Counts doQuit calls and prints the unit's MyJpPath on standard output.
 */
package jp.brisarex;

/**
 * テスト用：終了処理を標準出力に知らせるユニット
 */
public class QuitUnit extends SampleUnit implements Terminable {
	public static int intQuit = 0;

	public void doQuit() {
		intQuit++;
		System.out.println("doQuit:" + getUnitDetail().getString("MyJpPath"));
	}
}
