/*
 * A Runnable whose run only logs a startup message at level "D" and then returns.
 */
package jp.brisarex;

/**
 * ユニット管理スレッド（Simplex.setUnitdで起動される）
 */
class UnitManager implements Runnable {

	public UnitManager() {
	}

	public void run() {
		LogPrint.setLogPrint("UnitManager起動", "D");
	}
}
