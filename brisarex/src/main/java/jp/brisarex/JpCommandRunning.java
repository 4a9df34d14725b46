/*
 * Runs a command string by building a JpCommand and calling its run method, and logs any exception
 * together with its stack trace and cause. The string constructor and the one-argument static
 * method both reach the two-argument method, which returns null on every path.
 */
package jp.brisarex;

public class JpCommandRunning {

	protected JpCommandRunning (String strJpCommand){
		JpCommandRunning(strJpCommand);
	}
	
	protected JpCommandRunning (){
	}
	
	/**
	 * コマンドキーワード発生時コマンド実行メソッド
	 *
	 */
	protected static Object JpCommandRunning (String strJpCommand){
		return JpCommandRunning(strJpCommand, null);
	}

	/**
	 * コマンドキーワード発生時コマンド実行メソッド
	 *
	 */
	protected static Object JpCommandRunning (String strJpCommand, jp.brisarex.UnitBaseCtrl MyUnit){
		JpCommand cmd = null;
		try{
			cmd = new JpCommand(strJpCommand);
			cmd.run();
		}catch(Exception e){
			// The summary goes out at ERR level and each stack frame at DEBUG, tagged with the
			// exception class name. A direct cause gets the same treatment once; deeper causes are
			// not walked.
			LogPrint.setLogPrint(new StringBuffer("コマンドの実行に失敗しました") .append("：") .append(e.getClass().getName()) .append("：") .append(e.getMessage()) .toString(),LogPrint.ERR);
			StackTraceElement[] stack = e.getStackTrace();
			for(int i=0;i<stack.length;i++){
				LogPrint.setLogPrint(e.getClass().getName(),stack[i].toString(),LogPrint.DEBUG);
			}
			if(e.getCause()!=null){
				LogPrint.setLogPrint(new StringBuffer("原因となる例外があります") .append("：") .append(e.getCause().getClass().getName()) .append("：") .append(e.getCause().getMessage()) .toString(),LogPrint.ERR);
				stack = e.getCause().getStackTrace();
				for(int i=0;i<stack.length;i++){
					LogPrint.setLogPrint(e.getCause().getClass().getName(),stack[i].toString(),LogPrint.DEBUG);
				}
			}
		}
		return null;
	}
	
    static protected String getLocalUnitNM(String strUnitNM){
	    // Only the exact name "localunit" is replaced, by the value set through
	    // JpDetailBean.setlocalunit ("common" by default); every other name passes through
	    // unchanged.
	    if ("localunit".equals(strUnitNM)){
	    	strUnitNM=JpDetailBean.getlocalunit();
	    }
	    return strUnitNM;
	  }
	
}
