/*
 * Base class for units. It stores the unit's name, path and detail bean, and it runs script
 * commands through JpCommand while logging any failure. `isLocalCommandRunning` inspects the call
 * stack to tell whether the running command came from a jplink reader.
 */
package jp.brisarex;

import java.io.Serializable;

public abstract class UnitBaseCtrl implements Serializable {

	private String strThisJpUnitName = null;

	private String strMyJpPath = null;

	private UnitDetailBean MyUnitUdb = null;


	public void setMyJpPath(final String tmpMyJpPath) {
		strMyJpPath = tmpMyJpPath;
	}

	/**
	 * Returns null in every case. A failure is logged, together with its stack and its cause's
	 * stack, and is never rethrown, so callers cannot tell success from failure.
	 */
	public static String JpCommandRunning(final String strCommand) {
		JpCommand cmd = null;
		try {
			cmd = new JpCommand(strCommand);
			cmd.run();
			return null;
		} catch (Exception e) {
			LogPrint.setLogPrint("コマンドの実行に失敗しました：" + e.getClass().getName() + "：" + e.getMessage(), "E");
			StackTraceElement[] stack = e.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				LogPrint.setLogPrint(e.getClass().getName(), stack[i].toString(), "D");
			}
			if (e.getCause() != null) {
				LogPrint.setLogPrint("原因となる例外があります：" + e.getCause().getClass().getName() + "：" + e.getCause().getMessage(), "E");
				stack = e.getCause().getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					LogPrint.setLogPrint(e.getCause().getClass().getName(), stack[i].toString(), "D");
				}
			}
		}
		return null;
	}

	/**
	 * Prints the stack. The first frame after JpCommand.run that is not a JpCommandRunning
	 * frame is reported as the caller; the outermost command's caller decides. Returns false when
	 * that caller is a jplink reader (jpServ/jpClient), i.e. the command came from another process.
	 */
	public static boolean isLocalCommandRunning() {
		int cmdNum = -1;
		int state = 0;
		StackTraceElement publisher = null;
		StackTraceElement[] st = new Throwable().getStackTrace();
		System.out.println();
		// Frames run innermost first. Example: [isLocalCommandRunning, X.f, JpCommand.run,
		// Y.JpCommandRunning, jpServ.r] sets state to 1 at run, skips JpCommandRunning and records
		// jpServ, so the method returns false. With nested runs, a later (outer) run overwrites
		// `publisher`.
		for (int i = 0; i < st.length; i++) {
			if ("run".equals(st[i].getMethodName())
					&& "jp.brisarex.JpCommand".equals(st[i].getClassName())) {
				System.out.println("[" + i + "] 実行部>>" + st[i]);
				state = 1;
			} else if (state == 1 && "JpCommandRunning".equals(st[i].getMethodName())) {
				System.out.println("[" + i + "] 生成部>>" + st[i].getClassName()
						+ ".JpCommandRunningをスキップ。");
			} else if (state == 1) {
				System.out.println("[" + i + "] 呼出元>>" + st[i]);
				publisher = st[i];
				state = 0;
			} else {
				System.out.println("[" + i + "] " + st[i]);
			}
		}
		System.out.println();
		System.out.println("[呼出元？] " + publisher);
		// If no `JpCommand.run` frame is found, `publisher` stays null and the command counts as
		// local.
		return publisher == null || !(jpServ.class.getName().equals(publisher.getClassName()) || jpClient.class.getName().equals(publisher.getClassName()));
	}

	public static void JpRunning(final String strCommand) {
		JpCommandRunning(strCommand);
	}

	public void setUnitDetail(UnitDetailBean tmpUdb) {
		MyUnitUdb = tmpUdb;
	}

	/**
	 * Created lazily, so this never returns null.
	 */
	public UnitDetailBean getUnitDetail() {
		if (MyUnitUdb == null) {
			MyUnitUdb = new UnitDetailBean();
		}
		return MyUnitUdb;
	}

	/**
	 * Only the first call takes effect; later calls leave the name and the detail bean unchanged.
	 */
	protected void setUnitName(final String tmpUnitname) {
		if (strThisJpUnitName == null) {
			strThisJpUnitName = tmpUnitname;
			getUnitDetail().setUnitNM(tmpUnitname);
		}
	}

	/**
	 * Returns `"noname"` until `setUnitName` has been called.
	 */
	protected String getUnitName() {
		String strReturn = "noname";
		if (strThisJpUnitName != null) {
			strReturn = strThisJpUnitName;
		}
		return strReturn;
	}


	public abstract void doAction();

	public abstract void UnitInterfaceListener(String strEvent);
}
