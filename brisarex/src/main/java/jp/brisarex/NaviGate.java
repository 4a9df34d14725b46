/*
 * Acts as a unit controller that shows one shared window, routes typed messages to its dialogs,
 * refreshes the window when unit-listener keywords arrive, and turns call text such as
 * run('a',1,2.5f) into reflective method calls. The static fields hold the window, the unit detail
 * bean and two flags, so show and doAction set state that setString, getString and the listener
 * read later. A call string goes through getBefore for the name, getParenthesis for the argument
 * text, getLstPram to split arguments and getObjectValue to type each one. The static setRunMethod
 * then looks up and invokes the method, and getParamWord produces the text form of a single value.
 */
package jp.brisarex;

import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedList;
import java.util.Vector;

public class NaviGate extends UnitBaseCtrl {

	/**
	 * One window shared by all instances; show or setMassage creates it on first need and later
	 * calls reuse it.
	 */
	private static NaviGateFrame NgFrame = null;
	/**
	 * Becomes true once show has run; getNgLog exposes it.
	 */
	private static boolean blnNgLog = false;
	/**
	 * Stays true until doAction first finds a unit detail, so listener registration and reply
	 * commands happen only once per class load.
	 */
	private static boolean blnUnitFarst = true;
	/**
	 * Bean that the static setString and getString go through; while it is still null, setString
	 * does nothing and getString returns null because the exception is caught.
	 */
	private static UnitDetailBean myUdb = null;

	public void show() {

		// The bean must be stored before the setString calls below, since the static setString
		// writes through myUdb.
		myUdb = getUnitDetail();
		myUdb.setString("UnitName","なびGate");
		setString("version","1.3.7");
		setString("creator","山田　花子&たろう");
		setString("since","2005.5.23");

		if(NgFrame == null){

			NgFrame = new NaviGateFrame();

			// The icon is resolved relative to the Util class's package; if lookup fails getImage
			// returns null.
			Image NaviLogoImage = getImage("navigate.png", new Util());
			NgFrame.setIconImage( NaviLogoImage );
		}

		NgFrame.setVisible(true);

		blnNgLog = true;
	}

	public void show(String strMsg) {

		// show runs first so the window exists and is visible before the error dialog is raised.
		show();

		NgFrame.setShowErrorMsgDialog(strMsg);
	}

	public void show(String strMsg,String strMsgType) {

		show();

		setMassage(strMsg,strMsgType);

	}

	public void setMassage(String strMsg,String strMsgType){

		// Same lazy creation as in show, so a message can be shown even if show was never called.
		if(NgFrame == null){

			NgFrame = new NaviGateFrame();

			Image NaviLogoImage = getImage("navigate.png", new Util());
			NgFrame.setIconImage( NaviLogoImage );
		}

		if("E".equals(strMsgType) || "e".equals(strMsgType)){

			NgFrame.setShowErrorMsgDialog(strMsg);

		} else if("I".equals(strMsgType) || "i".equals(strMsgType)){

			NgFrame.setShowInformationMsgDialog(strMsg);

		} else if("W".equals(strMsgType) || "w".equals(strMsgType)){

			NgFrame.setShowWarningMsgDialog(strMsg);
		}
	}

	public static void setString(String strKey, String strValue){
		try{
			// Any exception, including the one from a still-null bean, is discarded, so a failed
			// write is silent.
			myUdb.setString(strKey,strValue);
        }catch(Exception e){
        }
	}

	public static Object getString(String strKey){

		Object objRet = null;	//戻り値オブジェクト

		try{

			objRet = myUdb.getString(strKey);

        }catch(Exception e){
        }

		return(objRet);
	}

	/**
	 * Hands the bean's list vector to the window's static tree root once per entry in the bean; an
	 * empty bean leaves the tree untouched.
	 */
	public static void setTreeRepaint() {

		JpDetailBean JpUnit = JpDetailBean.getInstance();
		for(int i=0; i < JpUnit.size(); i++){
			Vector vecNode = JpUnit.getVecJpList();
			NaviGateFrame.setRootNode(vecNode);
		}
	}
	/**
	* 画像の取得
	* @param  tmpImagePath イメージへのパス
	* @param  objTmp       リソース検索の基準となるオブジェクト
	* @return              イメージ（取得失敗時はnull）
	*/
	//プロテクテッドメソッド
	protected static Image getImage(String tmpImagePath , Object objTmp ) {
		Image retImage = null;
		URL resourceURL = null;
		try {
			// getResource looks up the path relative to objTmp's class; a null objTmp or failed
			// lookup ends in the catch and returns null.
			resourceURL = objTmp.getClass().getResource(tmpImagePath);
			retImage = Toolkit.getDefaultToolkit().getImage(resourceURL);
		} catch (Exception e) {
		}
		return retImage;
	}

	/**
	* メソッドの取得
	* @param  Class クラス情報
	* @return 	Vector メソッド名を戻す
	*/
	//プロテクテッドメソッド
	protected static Vector getMethod(Class cls) {
		Vector UnitMethod = new Vector();
		try {
			cls.getSuperclass();
			// getMethods yields public methods, inherited ones included, and each is stored as its
			// full signature text.
			Method[] methods = cls.getMethods();
			for (int i = 0; i < methods.length; i++) {
				UnitMethod.add(methods[i].toString());
			}
			return UnitMethod;
		} catch (Exception e) {
		}
		return UnitMethod;
	}

	protected static boolean getNgLog(){
		return (blnNgLog);
	}

	@Override
	public void doAction(){

		// Runs the setup only on the first action that has a unit detail; later actions do nothing
		// here.
		if(getUnitDetail() != null && blnUnitFarst){

			myUdb = getUnitDetail();

			// These three keys are the ones UnitInterfaceListener dispatches on.
			myUdb.addUnitListener("JarRootUnitList");
			myUdb.addUnitListener("JarUnitNameList");
			myUdb.addUnitListener("ConnList");

			// The reply commands name the same keys that the listener checks for.
			JpCommandRunning("jp.brisarex.setReply('JarRootUnitList','jp.brisarex.navigate','JarRootUnitList');");

			JpCommandRunning("jp.brisarex.setReply('JarUnitNameList','jp.brisarex.navigate','JarUnitNameList');");

			blnUnitFarst = false;

		}

	}

	/* (非 Javadoc)
	 * @see jp.brisarex.UnitInterfaceListener#UnitInterfaceListener(java.lang.String)
	 */
	@Override
	public void UnitInterfaceListener(String strKeyWord) {

		if("JarRootUnitList".equals(strKeyWord)){

			String strJarUnitList = myUdb.getString(strKeyWord.trim());

			// Example: "a,b" splits into a and b and becomes the root list; a value without any
			// comma yields one piece, fails the length check and leaves the vector empty.
			String[] strSuper = strJarUnitList.split("[,]");

			Vector vecPlugInName = new Vector();

			if (strSuper.length > 1){
				for (int intCount = 0; intCount < strSuper.length; intCount++) {
					String strPlugName = strSuper[intCount];
					vecPlugInName.add(strPlugName);
				}
			}

			NaviGateFrame.setRootNode(vecPlugInName);

		}else if("JarUnitNameList".equals(strKeyWord)){

			String JarUnitNameList = myUdb.getString(strKeyWord.trim());

			String[] strSuper = JarUnitNameList.split("[,]");

			if (strSuper.length > 1){
				for (int intCount = 0; intCount < strSuper.length; intCount++) {
					String strPlugName = strSuper[intCount];
					String[] strUnitName = strPlugName.split("[:]");
					int intUnitNameLength =strUnitName.length;
				}
			}
		}
		else if("ConnList".equals(strKeyWord)){

			// The refresh is skipped if no window has been created yet.
			if(NgFrame != null){
				NgFrame.setUnitViewUpdate();
			}
		}
	}

	////////////////////////////////

	private String strMethodName = "";
	/**
	 * Holds the argument list from the most recent instance setRunMethod call.
	 */
	private LinkedList lstKeepPram = new LinkedList();

	/**
	 * @return strMethodName を戻します。
	 */
	protected String getMethodName() {
		return strMethodName;
	}

	/**
	 * @param tmpMethodName strMethodName を設定。
	 */
	protected void setMethodName(String tmpMethodName) {
		strMethodName = tmpMethodName;
	}

	/**
	 * @return lstKeepPram を戻します。
	 */
	protected LinkedList getLstKeepPram() {
		return lstKeepPram;
	}
	/**
	 * @param tmpLstKeepPram lstKeepPram を設定。
	 */
	protected void setLstKeepPram(LinkedList tmpLstKeepPram) {
		lstKeepPram = tmpLstKeepPram;
	}

	/**
	 * リフレクションメソッド
	 *
	 * @param objUnit	呼び出し元のオブジェクト
	 * @param strCode	呼び出し先のメソッド(, は使えないので注意)
	 * @return			実行結果
	 */
	protected Object setRunMethod(Object objUnit,String strCode)throws Exception{

		Object objRet = null;

		try{
			// Example: "add(1,'x')" gives the name "add", the inner text "1,'x'" and the list
			// [Integer 1, String x].
			String strMethodName = getBefore(strCode);

			setMethodName(strMethodName);

			String strInCode = getParenthesis(strCode);

			LinkedList lstPram = getLstPram(strInCode);

			setLstKeepPram(lstPram);

			// A null list means an unclosed quote or an argument that could not be typed; the
			// inner text goes into the exception message.
			if(lstPram == null){
				throw new Exception("パラメータエラー："+strInCode);
			}

			objRet = NaviGate.setRunMethod(objUnit, strMethodName, lstPram);

			return objRet;

		} catch (Exception e){
			throw e;

		}

	}

	/**
	 * パラメータとして渡ってきたデータを切り出してリストにした返す
	 *
	 * @param strCode	パラメータとして渡ってきたデータ、これがリストになって帰る
	 */
	protected static LinkedList getLstPram(String strCode){

		// Empty or blank argument text gives an empty list, which selects a method with no
		// parameters.
		if("".equals(strCode) || "".equals(strCode.trim())){
			return(new LinkedList());
		}

		LinkedList lstPram = new LinkedList();

		String strSeperator = ",";
		String strApostrophe = "'";

		strCode.split("[,]");

		String strValue = null;
		boolean blnLoop = true;
		// 区切り文字と引用符の位置から、先頭の引数を一つずつ切り出す
		while(blnLoop){

			int intSepFirst = strCode.indexOf(strSeperator);

			int intApoFirst = strCode.indexOf(strApostrophe);

			int intApoSecond = strCode.indexOf(strApostrophe, intApoFirst + strApostrophe.length());

			int intSepApoAfter = strCode.indexOf(strSeperator, intApoSecond + strApostrophe.length());

			// The rest holds quotes and no comma at all, so it is taken whole as the last value.
			if((intSepFirst < 0) & (intSepApoAfter < 0) & (intApoFirst >= 0) & (intApoSecond >= 0)){
				strValue = strCode;
			}
			else if((intApoFirst > intSepFirst) & (intSepFirst >= 0)){
				strValue = strCode.substring(0, intSepFirst);
			}
			else if((intApoFirst >= 0) & (intApoSecond == -1)){
				// 閉じる引用符がない
				return(null);
			}
			else if(intApoSecond < intSepFirst){
				strValue = strCode.substring(0, intSepFirst);
			}
			else if((intApoSecond > intSepFirst) & (intSepApoAfter > 0)){
				strValue = strCode.substring(0, intSepApoAfter);
			}
			else if(intApoFirst > intSepFirst){
				strValue = strCode.substring(0, intSepFirst);
			}
			else if((intApoSecond > intSepFirst) & (intSepApoAfter < 0)){
				strValue = strCode;
			}
			else if(intSepFirst < 0){
				strValue = strCode;
			}
			else{
				return(null);
			}

			// Each piece is typed on its own; one untypable piece discards the whole list.
			Object objRet = getObjectValue(strValue);
			if(objRet == null){
				return(null);
			}

			lstPram.add(objRet);

			// When the value used up the rest of the text, parsing ends; otherwise the value and
			// its comma are dropped and the loop runs again.
			if(strValue.equals(strCode)){
				strCode = "";
				break;
			}
			strCode = strCode.substring(strValue.length() + strSeperator.length(), strCode.length());
		}

    	return(lstPram);
	}


	/**
	 * 引数に渡ってきた文字列をキリわけるそれぞれの型に合わせて型をセットしてオブジェクトに渡す
	 *
	 * @param strValue	文字列の変数オプジェクト？
	 */
	protected static Object getObjectValue(String strValue){

		Object objRet = null;

		// Quoted text wins as a String; the checks below only run while objRet is still null.
		objRet = getApostrophe(strValue);
		if(strValue !=null){
			strValue = strValue.trim();
		}

		if("true".equals(strValue.trim())){
			objRet = new Boolean(true);
		}
		else if("false".equals(strValue.trim())){
			objRet = new Boolean(false);
		}

		// Float needs a dot after the first character and the first f as the last character:
		// "1.5f" gives 1.5.
		if(objRet == null && strValue.trim().length() > 1 && strValue.indexOf(".") > 0
				&& strValue.indexOf("f") + 1 == strValue.length()){

			strValue = strValue.substring(0, strValue.length() - 1);

			try{
				objRet = new Float(strValue.trim());
			} catch(Exception e){
				objRet = null;
			}
		}

		// Text with a dot after the first character becomes a Double, so "1.5" gives 1.5, while
		// ".5" skips this and later yields null.
		if(objRet == null && strValue.trim().length() > 1 && strValue.indexOf(".") > 0){
			try{
				objRet = new Double(strValue.trim());
			} catch(Exception e){
				objRet = null;
			}
		}

		// Long needs the first l as the last character: "10l" gives 10.
		if(objRet == null && strValue.trim().length() > 1 && strValue.indexOf("l") + 1 == strValue.length()){

			strValue = strValue.substring(0, strValue.length() - 1);

			try{
				objRet = new Long(strValue.trim());
			} catch(Exception e){
				objRet = null;
			}
		}

		// The last fallback is Integer, so "7" gives 7 and text like abc gives null.
		if(objRet == null){			
			try{
				objRet = new Integer(strValue.trim());
			} catch(Exception e){
				objRet = null;
			}
		}

    	return(objRet);

	}

	/**
	 * 文字列の中の'〜'を戻す
	 *
	 * @param strCode	文字列内から'〜'を消して返す
	 */
	protected static String getApostrophe(String strCode){
    	return(getSandwich(strCode, "'", "'"));
    }

	/**
	 * 文字列の中の(〜)を戻す
	 *
	 * @param strCode	文字列内から(〜)を消して返す
	 */
	protected static String getParenthesis(String strCode){
    	return(getSandwich(strCode, "(", ")"));
    }

	/**
	 * 文字列の中の指定された文字で囲んである文字列を抜き出して返す
	 *
	 * @param strCode	文字列
	 * @param strFirst	最初の文字
	 * @param strEnd	最後の文字
	 */
	protected static String getSandwich(String strCode, String strFirst, String strEnd){

		if(strCode == null){
			return(null);
		}

		// The opener is the first match and the closer the last, so "f(a(b))" with parentheses
		// gives "a(b)"; a missing mark gives null.
		int intFirst = strCode.indexOf(strFirst);
		int intLast = strCode.lastIndexOf(strEnd);

		String strRet = null;

		if((intFirst >= 0) & (intLast >= 0) & (intLast >= intFirst)){
			// Skipping one character after the opener assumes the opener is a single character.
			strRet = strCode.substring(intFirst + 1, intLast);
		}

		return(strRet);
	}

	/**
	 * 文字列の中の()を抜いた時、この(の前にある文字列を抽出して戻す
	 *
	 * @param strCode	文字列
	 */
	protected static String getBefore(String strCode){
    	return(getBefore(strCode, "("));
    }

	/**
	 * 文字列の中の指定の文字よりも前にある文字列を返す
	 *
	 * @param strCode	文字列
	 * @param strFirst	制限する文字
	 */
	public static String getBefore(String strCode, String strFirst){

		if(strCode == null){
			return(null);
		}

		int intFirst = strCode.indexOf(strFirst);

		String strRet = null;

		// The mark must sit after position 0, so "run(1)" gives "run", while a leading or absent
		// mark gives null.
		if((intFirst > 0) & (strCode.length() >= intFirst)){
			strRet = strCode.substring(0, intFirst);
		}

		return(strRet);
	}

	/**
	 * 文字列の中の指定の文字よりも後ろにある文字列を返す
	 *
	 * @param strCode	文字列
	 * @param strFirst	制限する文字
	 */
	public static String getAfter(String strCode, String strFirst){

		if(strCode == null){
			return(null);
		}

		int intFirst = strCode.indexOf(strFirst);

		String strRet = null;

		// Example: "a=b" with "=" gives "b"; a separator at position 0 or an absent one gives
		// null, and the one-character skip assumes a single-character separator.
		if((intFirst > 0) & (strCode.length() >= intFirst + 1)){
			strRet = strCode.substring(intFirst + 1, strCode.length());
		}

		return(strRet);
	}

	/**
	 * パラメータとして渡せるような文字列に変換する
	 *
	 * @param objParam	変換元になる値
	 */
	protected static String getParamWord(Object objParam){

		String strRet = "";

		if(objParam == null){
			return(null);
		}

		Class clsParam = objParam.getClass();
		String strType = clsParam.getName();

		// Gives the text form that getObjectValue reads back: Long 5 becomes "5l" and Float 2.5
		// becomes "2.5f". Strings are wrapped in quotes, and types not listed give an empty
		// string.
		if ("java.lang.String".equals(strType)){
			strRet = "'" + (String) objParam +"'";
		}

		if ("java.lang.Integer".equals(strType)){
			strRet = "" + objParam;
		}

		if ("java.lang.Long".equals(strType)){
			strRet = "" + objParam + "l";
		}

		if ("java.lang.Double".equals(strType)){
			strRet = "" + objParam;
		}

		if ("java.lang.Float".equals(strType)){
			strRet = "" + objParam + "f";
		}

		if ("java.lang.Boolean".equals(strType)){
			strRet = "" + objParam;
		}

		return(strRet);
	}

	/**
	 * インスタンスの指定されたメソッドを起動する。
	 *
	 * @param objInstance			メソッド起動対象のオブジェクト
	 * @param strMethodName			起動するメソッド名
	 * @param lstPram				メソッドの引数リスト
	 */
	protected static Object setRunMethod(Object objInstance,String strMethodName ,LinkedList lstPram) throws NoSuchMethodException, SecurityException, Exception{

		try{
			//------------- パラメータ変数の処理 ---------------

	        Object[] objParam = new Object[lstPram.size()];

	        // Each element must be non-null, since its class is read below.
	        for (int intObj = 0; intObj < lstPram.size(); intObj++) {
	        	objParam[intObj] = lstPram.get(intObj);
			}


	        Class[] clsParam = new Class[objParam.length];

	        // ラッパー型はプリミティブ型の引数として検索する
	        for (int intCls = 0; intCls < objParam.length; intCls++) {

	        	clsParam[intCls] = objParam[intCls].getClass();

	        	String strType = clsParam[intCls].getName();

	    		if ("java.lang.Integer".equals(strType)){
	    			clsParam[intCls] = int.class;
	    		}

	    		if ("java.lang.Long".equals(strType)){
	    			clsParam[intCls] = long.class;
	    		}

	    		if ("java.lang.Double".equals(strType)){
	    			clsParam[intCls] = double.class;
	    		}

	    		if ("java.lang.Float".equals(strType)){
	    			clsParam[intCls] = float.class;
	    		}

	    		if ("java.lang.Boolean".equals(strType)){
	    			clsParam[intCls] = boolean.class;
	    		}
	        }

			//------------- メソッドの実行 ---------------
			Method method = objInstance.getClass().getMethod(strMethodName, clsParam);

			Object objRet = null;

			try {
			    objRet = method.invoke(objInstance, objParam);

			} catch(InvocationTargetException ite){

				// An exception from the invoked method is logged, not rethrown, and the call
				// returns null.
				Throwable e = ite.getTargetException();

				LogPrint.setLogPrint(
						"JpSystem",
						"メソッドの実行中に例外が発生しました：" + method.getName().replaceFirst(" throws .*", "").replaceAll(".* ", "") + ";", 
						"E"
				);
				
				// The first stack frame supplies the file and line for the summary; the full trace
				// follows at D level.
				StackTraceElement[] trace = e.getStackTrace();
				LogPrint.setLogPrint(
					"JpSystem", 
					e.toString() + "( " + trace[0].getFileName() + " : " + trace[0].getLineNumber() + " )", 
					"E"
				);
				for (int i=0; i < trace.length; i++) {
					LogPrint.setLogPrint(
							"JpSystem", 
							trace[i].toString(), 
							"D"
					);
				}
				
			} catch(IllegalAccessException e){

				// Access and argument errors are logged in the same way, and objRet stays null.
				LogPrint.setLogPrint(
						"JpSystem",
						"メソッドの実行時にアクセスエラーが発生しました：" + objInstance.getClass() + "：Method = " + strMethodName + "：Err = " + e.getMessage(),
						"E"
				);


			}catch(IllegalArgumentException e){

				LogPrint.setLogPrint(
						"JpSystem",
						"メソッドの実行時に不正な引数が渡されました：" + objInstance.getClass() + "：Method = " + strMethodName + "：Err = " + e.getMessage(),
						"E"
				);


			}

			return(objRet);

		} catch(NoSuchMethodException e){

			throw e;

		} catch(SecurityException e){

			throw e;


		} catch(Exception e){

			throw e;


		}

	}

	//終了処理をする
	public static void Close() {
		// Issues the command that sets the SystemExit key under common.
		JpCommandRunning("jp.brisarex.setString(\'SystemExit\',\'common\');");
	}

	//-------------------------------------------------------------------
	//Jpパスの内容をチェックする
	//-------------------------------------------------------------------
	public void checkJpPath(JpPath p) throws ParsingException {

		LogPrint.setLogPrint(
				"抽出されたパス = " + p.toString(),
				"I"
		);

		// Logs the target unit's name and path, then, for a data path, its value and class.
		UnitDetailBean udb = p.getUnit().getUnitDetail();

		LogPrint.setLogPrint(
				"パスの指すユニット = " + udb.getString("UnitName") + " (jp." + udb.getString("MyJpPath") + ")",
				"I"
		);

		try {
			if(p.isData()){
				LogPrint.setLogPrint(
						"情報パスの内容 = " + p.getDataObject().toString() + " (" + p.getDataObject().getClass().getName() + ")",
						"I"
				);
			}
		} catch(NullPointerException e){
			// A null data object raises NullPointerException in the logging above, so it is logged
			// as null.
			LogPrint.setLogPrint(
					"情報パスの内容 = null",
					"I"
			);
		}
	}

	//------------------------------------------------
	//offLine 及び networkに関する処理
	//------------------------------------------------
	public void checkNetworkCommand(){

		// The log line reports whether the process runs over the network or locally.
		if(SandBox.isNetworkedProcess()){
			LogPrint.setLogPrint("ネットワーク経由です。","I");
		}
		else{
			LogPrint.setLogPrint("ローカルです。","I");
		}
	}

}
