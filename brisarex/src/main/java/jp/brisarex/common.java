/*
 * Acts as the root control unit: it registers itself once, loads plug-in units from jar files and
 * folders, and keeps the unit tree addressed by dotted paths that begin with "jp". Path lookups go
 * through getUnit, which walks each segment through the JpDetailBean registry of the unit found at
 * the previous step. Attaching, detaching and copying data between units all build on that lookup,
 * and most changes to the tree end with a navigate repaint command sent through JpCommandRunning.
 * The constructor must run before viewVersion or the four-argument setSubUnit, since both read the
 * static thisUdb it fills.
 */
package jp.brisarex;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * <PRE>
 * システム起動の制御を行う。
 * </PRE>
 */
//Unit<root>
public class common extends UnitBaseCtrl {
	/**
	 * Written into this unit's "version" entry by the constructor, and shown by viewVersion on its
	 * last line.
	 */
	public static String UnitVer = "3.7.5";
	/**
	 * Static guard set by the first construction, so every later instance skips registration and
	 * leaves thisUdb pointing at the first instance's detail bean.
	 */
	private static boolean blnCommonInstance = false;//Common起動状態
	/**
	 * Detail bean of the first constructed instance; it is null until then, and static methods use
	 * it as this unit's own data store.
	 */
	private static UnitDetailBean thisUdb = null;


	/**
	 * Unit の生成を行う。
	 * UnitBaseCtrl を継承することで共通起動情報が与えられる。
	 * 多重起動防止の処理もここに
	 */
	public common() {
		//多重起動防止
		if (blnCommonInstance) {
			// A second construction only logs and returns, so it never touches Simplex, the
			// listeners or thisUdb.
			LogPrint.setLogPrint("Jp Common 多重起動の禁止", "D");//通常時Out
			return;
		}else {
			LogPrint.setLogPrint("Jp Common init", "D");//通常時Out

			//simplex の情報を設定。
			Simplex.setUnitd();

			//thisUdb の情報を設定。
			UnitDetailBean myUdb = getUnitDetail();

			// These four keys are the ones viewVersion reads back for its dialog.
			myUdb.setString("UnitName", "JpSystem");//Unit名定義
			myUdb.setString("version",UnitVer);	 //System version
			myUdb.setString("creator","山田太郎&鈴木花子");
			myUdb.setString("since","1998.9.12");

			//イベント定義
			myUdb.addUnitListener("JarSet");//jar配置場所定義
			// Registering "JarSet" and "SystemExit" is what routes changes of those keys to
			// UnitInterfaceListener.
			myUdb.addUnitListener("SystemExit");

			// Marking this unit as a daemon keeps it out of JarUnitList, because the JarSet
			// handler skips daemon units when it builds the application lists.
			myUdb.setDaemon(true);

			//変数に保存
			thisUdb = myUdb;
			blnCommonInstance = true;
		}
	}

	/**
	 * Empty: this unit runs no action of its own.
	 */
	public void doAction() {}

	/**
	 * Jarが格納されたフォルダを定義
	 */
	public static void setJarFolder(String strPlugInPath) {
		// Only forwards to jarUnitLoad, which does the folder loading.
		jarUnitLoad.setJarFolderUnit(strPlugInPath);
	}

	/**
	 * Jarファイルを定義
	 */
	public static void setJarFile(String strPlugInPath) {
		jarUnitLoad.setJarFileUnit(strPlugInPath);
	}

	/**
	 * UnitのPublicString変更時
	 * @param strKeyWord PublicString に設定されたキーワード名。
	 */
	public void UnitInterfaceListener(String strKeyWord) {

		//thisUdb の情報を設定。
		UnitDetailBean myUdb = getUnitDetail();

		LogPrint.setLogPrint("Jp Common UnitInterfaceListener", "D");//通常時Out

		//PlugIn設定
		if ("JarSet".equals(strKeyWord)) {

			// The value is trimmed before use, so surrounding blanks in the configured folder path
			// are ignored.
			String strJarDir = myUdb.getString("JarSet");
			LogPrint.setLogPrint("strJarDir = ["+strJarDir+"]", "D");//通常時Out

			//Jarフォルダの設定
			setJarFolder(strJarDir.trim());
			// The root registry is read after the folder load so that the lists below include the
			// units it just added.
			JpDetailBean JpUnit = JpDetailBean.getInstance();
			Vector vectmpPlugInName = JpUnit.getVecJpList();

			// Every name in the registry goes into this list, even one whose unit lookup returns
			// null.
			String strJarRootUnitList = "";//JSリスト用
			String strJarUnitList = "";//メインクラスのみ対象JSリスト用
			String strJarUnitNameList = "";//メインクラスのみ対象JS・UnitLabel名リスト用

			// Stays false until the first application unit is appended; it controls the separating
			// commas of the two filtered lists, which can't follow the loop index because skipped
			// entries would leave leading commas.
			boolean blnFirst = false;

			for (int intCopyPlug = 0 ; intCopyPlug < vectmpPlugInName.size() ; intCopyPlug ++ ) {

				String strPlugName = (String)vectmpPlugInName.get(intCopyPlug);
				UnitBaseCtrl tmpUnit = (UnitBaseCtrl)JpUnit.get(strPlugName);

				//アプリのメインクラスの設定
				if ( tmpUnit != null) {

					UnitDetailBean tmpUdb = tmpUnit.getUnitDetail();

					// Only non-daemon units other than the local unit count as application main
					// classes. Example: names A, B, C with B a daemon and C having no view name
					// give JarRootUnitList "A,B,C", JarUnitList "A,C" and JarUnitNameList "A:<A's
					// label>,C:C".
					if ( (tmpUdb.isDaemon() == false) && (strPlugName.equals(JpDetailBean.getlocalunit()) == false) ) {
						//並び順にカンマを設定
						if ( blnFirst ) {
							strJarUnitList = strJarUnitList + ",";
						}

						strJarUnitList = strJarUnitList +  strPlugName;

						//UnitLabel 名設定（設定無い場合はUnit名を設定）
						String strUnitName = JpUnit.getUnitViewName(strPlugName);

						if ( strUnitName == null ) {
							strUnitName = strPlugName;
						}

						//並び順にカンマを設定
						if ( blnFirst ) {
							strJarUnitNameList = strJarUnitNameList + ",";
						}

						strJarUnitNameList = strJarUnitNameList + strPlugName + ":" + strUnitName;

						blnFirst = true;
					}

				}

				// The root list follows the loop index, because no entry is skipped here.
				if ( intCopyPlug > 0 ) {
					strJarRootUnitList = strJarRootUnitList + ",";
				}
				strJarRootUnitList = strJarRootUnitList + strPlugName ;

			}

			//プラグインのリスト作成
			JpCommandRunning("jp.brisarex.setString('JarRootUnitList','" + strJarRootUnitList + "');");
			//アプリのメインクラスリストの設定
			JpCommandRunning("jp.brisarex.setString('JarUnitList','" + strJarUnitList + "');");
			//アプリのメインクラス名リストの設定
			JpCommandRunning("jp.brisarex.setString('JarUnitNameList','" + strJarUnitNameList + "');");

			// Returning here means a "JarSet" call never also runs the exit check below.
			return;
		}

		//EXIT処理
		if ("SystemExit".equals(strKeyWord)) {

			String strSystemExit = myUdb.getString("SystemExit");
			LogPrint.setLogPrint("SystemExit = ["+strSystemExit+"]", "D");//通常時Out

			// The process exits with status 1 only when the stored value equals the local unit
			// name; null or any other name is only logged.
			if ( (null!=strSystemExit) && (strSystemExit.equals(JpDetailBean.getlocalunit())) ) {
				LogPrint.setLogPrint("commonでおわります","I");
				System.exit(1);
			}

		}
	}

	//アプリケーションの強制終了
	public void forceout() {
		// Ends the JVM at once with status 1, without the local-unit check that the SystemExit
		// handler makes.
		System.exit(1);
	}

	/**
	 * ローカルにUnitを設定して動作させる。
	 */
	public static UnitBaseCtrl setUnit(String UnitClassNM) {
		// Both overloads only pass their arguments on to getUnit.setUnit and return its result.
		return getUnit.setUnit(UnitClassNM);
	}

	/**
	 * ローカルにUnitを設定して動作させる。
	 */
	public static UnitBaseCtrl setUnit(String UnitClassNM,String strCtrlClass) {
		return getUnit.setUnit(UnitClassNM,strCtrlClass);
	}

	/**
	 * Unitを検索取得する
	 */
	public static UnitBaseCtrl getUnit(String strSuperUnit) {

		// Example: "jp.tools.Calc" splits into jp, tools and Calc; index 0 is only checked, index
		// 1 is looked up in the root registry, and each later index is looked up in the registry
		// of the unit found at the step before.
		String[]strSuper = strSuperUnit.split("[.]");
		UnitBaseCtrl ctrl = null;
		JpDetailBean JpSystemDetail = null;

		// A bare "jp", or a path with any other first segment, makes no lookup and returns null.
		if ((strSuper.length > 1) && (strSuper[0].equals("jp"))  ) {
			for (int intCount=0; intCount<strSuper.length; intCount++) {

				LogPrint.setLogPrint("jp.brisarex","strSuper["+intCount+"] = "+strSuper[intCount],"D");

				//指定ルートが"jp"の場合
				if (intCount==1) {
					JpSystemDetail = JpDetailBean.getInstance();
					ctrl = (UnitBaseCtrl)JpSystemDetail.get(strSuper[intCount]);
				}

				//指定ルートが"jp."以下の場合(jp.がルートでない場合)
				if (intCount>1) {
					JpSystemDetail = JpDetailBean.getInstance(ctrl);

					if (JpSystemDetail != null) {
						ctrl = (UnitBaseCtrl)JpSystemDetail.get(strSuper[intCount]);
					}else {
						// When a middle unit has no registry of its own, the result becomes null
						// for that step.
						LogPrint.setLogPrint("jp.brisarex","Unit多層化エラー ：SurperUnit未定義 ","E");
						ctrl = null;
					}
				}
			}

			return ctrl;
		}else {
			return ctrl;
		}
	}

	/**
	 * Unit間のData交換[Copy]を行う。
	 * @param strFromUnit コピー元Unit名
	 * @param strFromKeyWord コピー元Key名
	 * @param strToUnit コピー先Unit名
	 * @param strToKeyWord コピー先Key名
	 */
	public static void setCopyObject(String strFromUnit,String strFromKeyWord,String strToUnit,String strToKeyWord) {

		// Both ends are resolved with the same path walk, so each name must be a full "jp." path.
		UnitBaseCtrl FromUnit = getUnit(strFromUnit);
		UnitBaseCtrl ToUnit = getUnit(strToUnit);

		// If either unit can't be found, nothing is copied and no error is reported.
		if ( (FromUnit != null) && (ToUnit != null) ) {

			UnitDetailBean FromUnitUdb = FromUnit.getUnitDetail();
			UnitDetailBean ToUnitUdb = ToUnit.getUnitDetail();

			// Stores whatever the source's get returns under the target key; unlike the JpPath
			// overload, no listener of the target unit is called.
			ToUnitUdb.set(strToKeyWord,FromUnitUdb.get(strFromKeyWord));

		}

	}

	/**
	 * Unit間のData交換[Copy]を行う。
	 * コピー後にコピー先のUnitInterfaceListenerを呼び出す。
	 * @param srcPath コピー元Unit名とKey名
	 * @param destPath コピー先Unit名とKey名
	 * @throws IllegalArgumentException コピー元またはコピー先が情報パスでは無い場合。
	 */
	public void setCopyObject(JpPath srcPath, JpPath destPath) throws IllegalArgumentException {
		// Both paths are checked before anything is written, so a bad destination leaves the
		// source untouched.
		if (!srcPath.isData()) throw new IllegalArgumentException("コピー元が情報パスではありません。");
		if (!destPath.isData()) throw new IllegalArgumentException("コピー先が情報パスではありません。");
		destPath.getUnit().getUnitDetail().set(destPath.getDataKey(), srcPath.getDataObject());
		// The destination is told which key changed, just as for its own registered keys.
		destPath.getUnit().UnitInterfaceListener(destPath.getDataKey());
	}

	/**
	 * 既存Unitの下に設定する。
	 * @param strSuperUnit 設定先のUnit JpPath名
	 * @param strUnitName 設定するUnit名
	 * @param strKeepUnit 設定するUnitインスタンスを保留しているUnitのJpPath名
	 * @param strKeepName 設定するUnitインスタンスの保留名
	 */
	public static void setSubUnit(String strSuperUnit,String strUnitName, String strKeepUnit,String strKeepName) {

		LogPrint.setLogPrint("jp.brisarex","strSuperUnit = "+strSuperUnit,"D");
		LogPrint.setLogPrint("jp.brisarex","strUnitName = "+strUnitName,"D");
		LogPrint.setLogPrint("jp.brisarex","strKeepUnit = "+strKeepUnit,"D");
		LogPrint.setLogPrint("jp.brisarex","strKeepName = "+strKeepName,"D");

		UnitBaseCtrl ctrlSuperUnit = getUnit(strSuperUnit);

		LogPrint.setLogPrint("jp.brisarex","ctrlSuperUnit = "+ctrlSuperUnit,"D");

		//設定先Unitが有効か
		if(ctrlSuperUnit != null)
		{
			// The kept instance is first copied into the unit at path jp.brisarex under the same
			// key, and it is then read back from thisUdb.
			setCopyObject(strKeepUnit,strKeepName,"jp.brisarex",strKeepName);

			// Nothing happens unless the kept value is a unit instance; a missing or other value
			// is silently ignored.
			if ( (thisUdb.get(strKeepName) != null) && (thisUdb.get(strKeepName) instanceof UnitBaseCtrl) ) {

				LogPrint.setLogPrint("jp.brisarex","targetUnit = "+thisUdb.get(strKeepName),"D");

				UnitBaseCtrl targetUnit = (UnitBaseCtrl)thisUdb.get(strKeepName);

				UnitDetailBean Udb = targetUnit.getUnitDetail();

				Udb.setUnitNM(strUnitName);
				targetUnit.setUnitName(strUnitName);

				//設定Unit MyJpPath & ParentJpPath
				Udb.setString("MyJpPath", (strSuperUnit+ "."+strUnitName).substring(3));
				Udb.setString("ParentJpPath",strSuperUnit);

				// The renamed detail bean is written back before the unit is registered, so the
				// registry entry carries the new name and paths.
				targetUnit.setUnitDetail(Udb);

				LogPrint.setLogPrint("setUnitDetail(Udb)後",targetUnit.getUnitDetail().getString("MyJpPath"),"D");

				JpDetailBean.setInstance(targetUnit);

				LogPrint.setLogPrint("JpDetailBean.setInstance(targetUnit)後",targetUnit.getUnitDetail().getString("MyJpPath"),"D");

				//下位Unit名設定,Jp階層Unit追加
				setUnit(ctrlSuperUnit,targetUnit);
				//ナビゲートのツリー表示に反映。
				JpCommandRunning("jp.brisarex.navigate.setTreeRepaint();");

				LogPrint.setLogPrint("なびGateの一覧を再表示後",targetUnit.getUnitDetail().getString("MyJpPath"),"D");

			}

		}

	}

	/**
	 * 既存UnitインスタンスをUnit下に設定する。
	 */
	protected static void setUnit(UnitBaseCtrl ctrlSuperUnit,UnitBaseCtrl ctrlChildUnit) {

		// Requires both units to be non-null; callers check this before calling.
		UnitDetailBean UdbSuperUnit = ctrlSuperUnit.getUnitDetail();
		UnitDetailBean UdbSubUnit = ctrlChildUnit.getUnitDetail();

		//MyJpPathを設定（親のMyJpPathに子供のUnit名を追加）
		String ParentJpPath = UdbSuperUnit.getString("MyJpPath");

		// Example: a parent whose MyJpPath is "tools" and a child named Calc give the child
		// "tools.Calc", with ParentJpPath "tools".
		UdbSubUnit.setString("MyJpPath",ParentJpPath + "."+ctrlChildUnit.getUnitName());
		UdbSubUnit.setString("ParentJpPath",""+ParentJpPath);

		ctrlChildUnit.setUnitDetail(UdbSubUnit);

		//設定Unitに下位Unitを追加する
		JpDetailBean JpSystemDetail = JpDetailBean.getInstance(ctrlSuperUnit);

		// JpSystemDetailの中でのUnitClassNM
		UnitDetailBean Udb = ctrlChildUnit.getUnitDetail();
		String UnitClassNM = Udb.getUnitNM();

		//親ユニットのClassLoader反映
		if ( Udb.get("ClassLoader") == null) {
			Udb.set("ClassLoader",ctrlSuperUnit.getUnitDetail().get("ClassLoader"));
		}

		// The child is keyed by its UnitNM in the parent's registry, and the registry is stored
		// back under the parent afterwards.
		JpSystemDetail.set(UnitClassNM,ctrlChildUnit);
		JpDetailBean.setInstance(ctrlSuperUnit,JpSystemDetail);
	}

	/**
	 * 既存Unitの下に設定する。ClassLoaderは未設定なら親ユニットのものを使用
	 */
	public static void setSubUnit(String strSuperUnit, String strSubUnitFile) {

		LogPrint.setLogPrint("jp.brisarex","strSuperUnit = "+strSuperUnit,"D");
		LogPrint.setLogPrint("jp.brisarex","strSubUnitFile = "+strSubUnitFile,"D");

		// An empty path or file name skips everything, including the repaint.
		if ( !"".equals(strSuperUnit) && !"".equals(strSubUnitFile)) {

			UnitBaseCtrl ctrlSuperUnit = common.getUnit(strSuperUnit);
			// The jar is loaded before the parent is checked, so a missing parent still costs one
			// load, whose result is then dropped.
			UnitBaseCtrl ctrlSubUnit = jarUnitLoad.getJarUnit(strSubUnitFile);

			LogPrint.setLogPrint("jp.brisarex","ctrlSuperUnit = "+ctrlSuperUnit,"D");
			LogPrint.setLogPrint("jp.brisarex","ctrlSubUnit = "+ctrlSubUnit,"D");

			//有効チェック
			if(ctrlSuperUnit != null)
			{
				if (ctrlSubUnit != null) {

					//下位Unit名設定,Jp階層Unit追加
					setUnit(ctrlSuperUnit,ctrlSubUnit);
					//ナビゲートのツリー表示に反映。
					JpCommandRunning("jp.brisarex.navigate.setTreeRepaint();");

				}

			}


		}

	}


	/**
	 * 指定Unit階層の配下に指定フォルダーからUnitを展開する。
	 */
	public static void setSubFolderUnit(String strSuperUnit, String strSubFolder) {

		LogPrint.setLogPrint("jp.brisarex","strSuperUnit = "+strSuperUnit,"D");
		LogPrint.setLogPrint("jp.brisarex","strSubFolder = "+strSubFolder,"D");

		if ( !"".equals(strSuperUnit) && !"".equals(strSubFolder)) {

			// jarUnitLoad does the attaching; this method only adds the repaint, and only for
			// non-empty arguments.
			jarUnitLoad.setJarFolderSubUnit(strSuperUnit, strSubFolder);
			//ナビゲートのツリー表示に反映。
			JpCommandRunning("jp.brisarex.navigate.setTreeRepaint();");

		}

	}


	/**
	 * Unitの名前とパス元にUnitの下に位置づくUnitを設定する。
	 * 親UnitのClassLoaderで制御クラスを読み込む。常にnullを返す。
	 */
	public static UnitBaseCtrl setUnit(String UnitClassNM,String strCtrlClass,String strSuperUnit) {

		LogPrint.setLogPrint("jp.brisarex","<Unitの名前とパス元にUnitの下に位置づくUnitを設定する。>","D");
		LogPrint.setLogPrint("jp.brisarex","UnitClassNM = "+UnitClassNM,"D");
		LogPrint.setLogPrint("jp.brisarex","strCtrlClass = "+strCtrlClass,"D");
		LogPrint.setLogPrint("jp.brisarex","strSuperUnit = "+strSuperUnit,"D");

		UnitBaseCtrl ctrlSuperUnit = null;
		ctrlSuperUnit = getUnit(strSuperUnit);

		if (ctrlSuperUnit != null) {

			UnitDetailBean Udb = ctrlSuperUnit.getUnitDetail();
			// The control class is loaded only through the parent's ClassLoader; with no loader
			// stored on the parent, nothing happens and null is returned.
			ClassLoader Loader = (ClassLoader)Udb.get("ClassLoader");

			if (Loader != null) {

				LogPrint.setLogPrint("jp.brisarex","Loader ："+Loader,"D");

				UnitBaseCtrl getCtrl = null;
				getCtrl = getUnit.getCtrlClass(strCtrlClass,Loader);

				LogPrint.setLogPrint("jp.brisarex","getCtrl ："+getCtrl,"D");

				if (getCtrl != null) {

					UnitDetailBean Udb2 = getCtrl.getUnitDetail();

					//MyJpPathは先頭の"jp."を除いて設定
					String strMyJpPath = strSuperUnit+"."+UnitClassNM;
					// Matches "jp." anywhere in the path but removes only up to the first dot.
					// Example: "jp.tools" plus "Calc" gives "tools.Calc", and ParentJpPath becomes
					// "tools".
					if (strMyJpPath.indexOf("jp.") > -1) {
						int intFirstDot = strMyJpPath.indexOf(".");
						strMyJpPath = strMyJpPath.substring(intFirstDot+1,strMyJpPath.length());
					}
					Udb2.setString("MyJpPath",strMyJpPath);

					String strParentJpPath = "";
					// A path with no dot left keeps an empty ParentJpPath.
					if (strMyJpPath.lastIndexOf(".") > 0) {
						strParentJpPath = strMyJpPath.substring(0,strMyJpPath.lastIndexOf("."));
					}
					Udb2.setString("ParentJpPath",strParentJpPath);

					Udb2.setUnitNM(UnitClassNM);
					getCtrl.setUnitDetail(Udb2);
					getCtrl.setUnitName(UnitClassNM);

					//下位Unit名設定,Jp階層Unit追加
					setUnit(ctrlSuperUnit,getCtrl);
				}

				// The lists are rebuilt even when loading the control class failed, so they then
				// still reflect the parent's current children.
				JpDetailBean JpUnit = JpDetailBean.getInstance(ctrlSuperUnit);
				Vector vectmpPlugInName = JpUnit.getVecJpList();

				String strUnitList = "";//Unitリスト用
				String strUnitNameList = "";//Unit・UnitLabel名リスト用

				for (int intCopyPlug = 0 ; intCopyPlug < vectmpPlugInName.size() ; intCopyPlug ++ ) {

					String strPlugName = (String)vectmpPlugInName.get(intCopyPlug);

					//並び順にカンマを設定
					if ( intCopyPlug > 0 ) {
						strUnitList = strUnitList + ",";
					}
					strUnitList = strUnitList + strPlugName;

					//UnitLabel 名設定（設定無い場合はUnit名を設定）
					String strUnitName = JpUnit.getUnitViewName(strPlugName);

					if ( strUnitName == null ) {
						strUnitName = strPlugName;
					}

					//並び順にカンマを設定
					if ( intCopyPlug > 0 ) {
						strUnitNameList = strUnitNameList + ",";
					}
					strUnitNameList = strUnitNameList + strPlugName + ":" + strUnitName;
				}

				String strJpPath = strSuperUnit;

				//下位Unitのリスト設定
				JpCommandRunning("jp.brisarex.setString('" + strJpPath + ".UnitList','" + strUnitList + "');");
				//下位Unit名のリスト設定
				JpCommandRunning("jp.brisarex.setString('" + strJpPath + ".UnitNameList','" + strUnitNameList + "');");
				//ナビゲートのツリー表示に反映。
				JpCommandRunning("jp.brisarex.navigate.setTreeRepaint();");

				// Both exits return null, so callers can't tell success from failure by the
				// result.
				return null;
			}
		}

		return null;
	}


	/**
	 * Unit階層の配下にあるUnitを削除する。
	 */
	public static void setUnitKill(String strTargetUnit) {

		String[]strSuper = strTargetUnit.split("[.]");
		UnitBaseCtrl ctrl = null;
		JpDetailBean JpSystemDetail = null;

		String strUnitName = "";

		// Uses the same walk as getUnit, but also keeps the last segment name and the registry it
		// was found in, so that parent can drop it.
		if ((strSuper.length > 1) && (strSuper[0].equals("jp"))  ) {
			for (int intCount=0; intCount<strSuper.length; intCount++) {

				//指定Unitが"jp"直下の場合
				if (intCount==1) {
					JpSystemDetail = JpDetailBean.getInstance();
					ctrl = (UnitBaseCtrl)JpSystemDetail.get(strSuper[intCount]);
					strUnitName = strSuper[intCount];
				}

				//指定Unitがさらに下位の場合
				if (intCount>1) {
					JpSystemDetail = JpDetailBean.getInstance(ctrl);

					if (JpSystemDetail != null) {
						ctrl = (UnitBaseCtrl)JpSystemDetail.get(strSuper[intCount]);
						strUnitName = strSuper[intCount];
					}else {
						LogPrint.setLogPrint("jp.brisarex","Unit多層化エラー ：SurperUnit未定義 ","E");
						ctrl = null;
					}
				}
			}

		}

		// When the walk ends on no unit, nothing is removed and no repaint is sent.
		if (ctrl != null) {
			//親階層からUnitを削除
			JpSystemDetail.remove(strUnitName);
			//Unit以下を削除
			setUnitKill(ctrl);
			//ナビゲートのツリー表示に反映。
			JpCommandRunning("jp.brisarex.navigate.setTreeRepaint();");
		}

	}


	/**
	 * Unit階層の配下にUnitIntanceがあれば削除
	 */
	private static void setUnitKill(UnitBaseCtrl ubcUnit) {

		JpDetailBean JpSystemDetail = null;

		// A unit without a registry has nothing to remove, so even its own entry is left as it is.
		JpSystemDetail = JpDetailBean.getInstance(ubcUnit);

		if ( JpSystemDetail != null) {

			for (int intCount=0; intCount<JpSystemDetail.size(); intCount++) {

				UnitBaseCtrl ctrl = null;

				ctrl = (UnitBaseCtrl)JpSystemDetail.get(intCount);

				// Children are removed depth first, before the unit's own registry entry is
				// cleared.
				if (ctrl != null) {
					//Unit以下を削除
					setUnitKill(ctrl);
				}

			}

			//UnitをJpハッシュから削除
			JpDetailBean.setRemoveInstance(ubcUnit);
		}

	}


	/**
	 * バージョン情報表示の専用メソッド。
	 * 対象ユニット名を表示する。
	 * @param strUnitPath ユニット名付属を含むJpパス名
	 */
	public static void viewVersion(String strUnitPath) {

		// The last line of the dialog always shows this root unit's version, whatever unit is
		// asked for.
		String strJpversion = "Build on jp tecnology ver "+thisUdb.getString("version");

		//UnitJpPathからUnitBaseCtrlを検索取得する
		UnitBaseCtrl ctrl = getUnit(strUnitPath);

		if (ctrl != null) {

			UnitDetailBean myUdb = ctrl.getUnitDetail();

			String strUnitName = "";
			String strVersion = "";
			String strCreator = "";
			String strSince = "";

			// Missing entries are shown as empty text rather than "null".
			if (myUdb.getString("UnitName") != null) {strUnitName = myUdb.getString("UnitName");}
			if (myUdb.getString("version") != null) {strVersion = myUdb.getString("version");}
			if (myUdb.getString("creator") != null) {strCreator = myUdb.getString("creator");}
			if (myUdb.getString("since") != null) {strSince = myUdb.getString("since");}

			Object msg[] = {
					strUnitName +"  ver　"+ strVersion,
					"Creator ："+ strCreator,
					"Since "+ strSince,
					strJpversion
			};

			// Blocks until the dialog is closed; an unknown path shows nothing at all.
			JOptionPane.showConfirmDialog(null, msg, "詳細情報", JOptionPane.CLOSED_OPTION);
		}
	}

	/**
	 * ディレクトリ全体の作成
	 */
	public static void mkdir ( String strDir ) {
		// Both helpers below only forward to Util.
		Util.mkdir(strDir);
	}

	/**コピー
	 * 
	 * @param strFileA
	 * @param strFileB
	 */
	public static void cp ( String strFileA , String strFileB ) {
		Util.cp(strFileA, strFileB);
	}


}
