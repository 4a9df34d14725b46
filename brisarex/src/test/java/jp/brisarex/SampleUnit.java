/*
 * Minimal unit that tests pack into jars: it sets its UnitName, counts doAction calls in a static
 * counter and stores the arguments of either take overload in last for a test to read back.
 */
package jp.brisarex;

/**
 * テスト用のユニット（Jarに入れて読み込ませる）
 */
public class SampleUnit extends UnitBaseCtrl {
	public static int intAction = 0;

	public SampleUnit() {
		getUnitDetail().setString("UnitName", "サンプル");
	}

	public void doAction() {
		intAction++;
	}

	public void UnitInterfaceListener(String strEvent) {
	}

	/** 最後に受け取った引数 */
	public static Object[] last;

	public void take(String s, long l, short sh, byte b, int i, char c, float f, double d, boolean z) {
		last = new Object[] {s, l, sh, b, i, c, f, d, z};
	}

	public void take(String s, JpPath p, javax.swing.JComponent nothing) {
		last = new Object[] {s, p, nothing};
	}
}
