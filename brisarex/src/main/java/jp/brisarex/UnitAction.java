/*
 * Runs a UnitBaseCtrl's `doAction` on a new thread. `ctrlAct` must be set before `run`, or `run`
 * fails.
 */
package jp.brisarex;

public class UnitAction implements Runnable{
	
	private UnitBaseCtrl ctrlAct = null;

	public UnitAction(UnitBaseCtrl tmpAct) {
		ctrlAct = tmpAct;
	}
	
	private UnitAction() {
	}
	
	public void doAction() {
		new Thread(this).start();
	}
	
	public void setUnitBaseCtrl(UnitBaseCtrl tmpAct){
		ctrlAct = tmpAct;
	}
	
	public void run() {
		LogPrint.setLogPrint("Unit Actipn", "D");
		ctrlAct.doAction();
	}

}
