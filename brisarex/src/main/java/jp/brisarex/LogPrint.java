/*
 * Writes log lines tagged with a source, and also acts as a unit whose constructor fills its
 * detail record and enables itself. Lines go to standard output only when blnLog is true, and to
 * NaviGateFrame with their type code when NaviGate.getNgLog() is true. The overloads that take no
 * tag build one from the calling class and method by reading the stack.
 */
package jp.brisarex;

/**
 * JP出力文字列制御部<BR><BR>
 *
 */
public class LogPrint extends UnitBaseCtrl {

  private static boolean blnLog = false;
  /**
   * Static, so it refers to the detail of the LogPrint most recently constructed, or the one whose
   * isEnable ran last; setEnable writes through it.
   */
  private static UnitDetailBean myUdb = null;

  public static String DEBUG="D";
  public static String INFO="I";
  public static String ERR="E";
  public static String FATAL="F";
  public static String WARN="W";

  /**
   * JP出力文字列制御部コンストラクタ<BR><BR>
   */
  public LogPrint() {
    // super() runs first so that getUnitDetail can supply the record, and myUdb is assigned before
    // setEnable, which writes through it.
    super();
    //UnitDetail 情報の設定
	myUdb = this.getUnitDetail();
	myUdb.setString("UnitName", "logprint");
	myUdb.setString("version", "1.0.2");
	myUdb.setString("since", "2006.9.25");
	myUdb.setString("creator", "山田太郎");
	myUdb.setDaemon(true);
    //使用設定の設定
    this.setEnable(true);
  }

 public void doAction() {
 };

 public void UnitInterfaceListener(String strKeyWord) {
 }

  /**
   * LogPrint出力メソッド<BR><BR>
   *
   */
  public static void setLogPrint(String strTarget, Object strOut,String strType){
    // Calls with two String arguments, such as the stack-frame logging in JpCommandRunning, land
    // here, so the tag is printed as given, for example [java.lang.RuntimeException] at ...
    if(blnLog){
      System.out.println(new StringBuffer("[").append(strTarget).append("] ").append(strOut).toString());
    }
    if (NaviGate.getNgLog()){
    	NaviGateFrame.setTxtArea(new StringBuffer("[").append(strTarget).append("] ").append(strOut).toString(),strType);
    }
  }
  
  public static void setLogPrint(String strOut, String strType){
    // Adds the caller's class and method the same way as the (Object, String) overload, so that
    // frame 2 is this method's caller.
    setLogPrint(new StringBuffer(getClassNames()).append(" :: ").append(getMethodNames()).toString(),(Object)strOut, strType);
  }
  
  public static void setLogPrint(Object objOut, String strType){
    setLogPrint(new StringBuffer(getClassNames()).append(" :: ").append(getMethodNames()).toString(),objOut, strType);
  }

  /**
   * LogPrint出力メソッド<BR><BR>
   *
   */
  public static void setLogPrint(Object objTarget, Object objOut,String strType){
	    if(blnLog){
	      // Here the tag is the class name of objTarget rather than its text, and no space follows
	      // the closing bracket.
	      System.out.println(new StringBuffer("[").append(objTarget.getClass().getName()).append("]").append(objOut.toString()) .toString());
	    }
	    if (NaviGate.getNgLog()){
	    	NaviGateFrame.setTxtArea(new StringBuffer("[").append(objTarget.getClass().getName()).append("]").append(objOut.toString()) .toString(), strType);
	    }
  }
  
  private static String getClassNames(){
    Throwable t = new Throwable();
    StackTraceElement[] ste = t.getStackTrace();

    // Index 0 is this method and index 1 is the setLogPrint overload that called it, so index 2 is
    // the code that asked to log. For example, the logging in JpCommandRunning is tagged
    // "JpCommandRunning :: JpCommandRunning".
    StackTraceElement element = ste[2];
    // Drops the package name, e.g. "jp.brisarex.JpCommandRunning" becomes "JpCommandRunning".
    String ClassName = element.getClassName().substring(element.getClassName().lastIndexOf('.') + 1);  
    return ClassName;
  }
  
  private static String getMethodNames(){
    Throwable t = new Throwable();
    StackTraceElement[] ste = t.getStackTrace();

    StackTraceElement element = ste[2];
    String MethodName = element.getMethodName();  
    return MethodName;
  }

  /**
   * JPの有効/無効
   * @return 有効／無効
   */
  public boolean isEnable() {
	  // UnitDetail 情報の取得
	  myUdb = this.getUnitDetail();
	  // Reads the LogPrint.Enable flag stored by setEnable, after first pointing the shared myUdb
	  // at this instance's detail.
	  return myUdb.getboolean("LogPrint.Enable");
  }

  /**
   * JPの有効/無効を設定する
   * @param blnEnable 有効／無効
   */
  public void setEnable(boolean blnEnable) {
    myUdb.setboolean("LogPrint.Enable", blnEnable);
  }

}
