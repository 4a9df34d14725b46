/*
 * Loads units packaged as jar files, from a single jar path, from every jar in a folder, or from
 * every jar in a folder as sub-units of an already loaded unit. getJarUnit derives the unit name
 * and controller class from the file name and the jar's manifest, picks a class loader, has
 * getUnit build the controller, and then fills in its detail bean. setJarFileUnit registers the
 * result in JpDetailBean by unit name, while setJarFolderSubUnit passes each result to
 * common.setUnit together with the parent controller. Jars that name the same Jp-Unit-Group share
 * one URLUnitLoader, which is kept in JpDetailBean.
 */
package jp.brisarex;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/*****************
 * JAR Unitのロード用クラス
 *
 */
public class jarUnitLoad{
	// *******************************
	// ユニットセッティング関係
	// *******************************
	private static JpDetailBean JpUnit = JpDetailBean.getInstance();
	// *******************************
	// ユニットをJarを対象にロードする
	// *******************************
	/**
	 * JarFileからユニットを取得するスタティックメソッド
	 * @param strFilePath
	 */
	public static void setJarFileUnit(String strFilePath){
		// Nothing is registered when getJarUnit returns null; the registry key is the name stored
		// in the unit detail, which may come from the manifest rather than from the file name.
		UnitBaseCtrl ctrl = getJarUnit(strFilePath);
		if ( ctrl != null ){
			UnitDetailBean Udb = ctrl.getUnitDetail();
			String strUnitNM = Udb.getUnitNM();
			JpUnit.set( strUnitNM, ctrl );
			LogPrint.setLogPrint("UnitLoad Completed:" + strUnitNM, "I");
		}
	}


	/**
	 * JarFileからユニットを取得するスタティックメソッド
	 * @param strFilePath
	 */
	protected static UnitBaseCtrl getJarUnit(String strFilePath){
		UnitBaseCtrl ctrl = null;
		// jarファイルを読み込む
		String strUnitNM = "";
		String strUnitKeepNM = "";
		// The default unit name comes from the file name: with separator / the path
		// /opt/units/sample.jar yields sample, and a path lacking a separator after position 0 or
		// lacking .jar leaves the name empty.
		try{
			// JarFileNameの取得
			if ( strFilePath.lastIndexOf( System.getProperty("file.separator") ) > 0 &&
					strFilePath.indexOf( ".jar" ) > 0 ){
				// JarFileNameをUnitNameとする
				strUnitNM = strFilePath.substring( strFilePath.lastIndexOf( System.getProperty("file.separator") ) + 1, strFilePath.lastIndexOf( ".jar" ) );
				// The file-derived name is kept as a fallback because the manifest read below
				// overwrites strUnitNM.
				strUnitKeepNM = strUnitNM;
			}

			// マニフェストの属性名
			String strTarget = "Jp-Unit";
			String strTargetName = "Jp-Unit-Name";
			String strTargetGroup = "Jp-Unit-Group";
			String strLoadClass = "";
			LogPrint.setLogPrint("UstrFilePath:" + strFilePath, "D");
			File baseDir = new File( strFilePath ).getCanonicalFile();
			strUnitNM = JarManifest.getManifest( baseDir.toString(), strTargetName );
			// A non-empty Jp-Unit-Name attribute overrides the name taken from the file.
			if( "".equals( strUnitNM ) ) strUnitNM = strUnitKeepNM;
			// (1)ロードするクラス名の取得
			strLoadClass = JarManifest.getManifest( strTarget );
			// Without a Jp-Unit attribute the class name follows the jp.<name>.<name> convention,
			// for example jp.sample.sample.
			if( "".equals( strLoadClass ) ){
				strLoadClass = "jp." + strUnitNM + "." + strUnitNM;
			}
			URL baseURL = baseDir.toURL();
			// (2)Unitのクラスローダに含まれるクラスのロード
			URLClassLoader loader = null;
			String strGroup = "";
			strGroup = JarManifest.getManifest( strTargetGroup );
			// Without a group, each jar gets its own loader that holds only its own URL.
			if ( "".equals( strGroup ) ){
				// 新しいクラスローダを作っているので、他Unitのクラスはひけない
				loader = new URLClassLoader( new URL[] { baseURL } );
			} else {
				// 既に同じグループがある場合は同一のクラスローダを使用する
				URLUnitLoader UnitLoader = JpUnit.getGroupClassLoader( strGroup );
				if ( UnitLoader == null ){
					UnitLoader = new URLUnitLoader( new URL[]{ baseURL });
					loader = UnitLoader;
				} else {
					// An existing group loader is reused and given this jar's URL, so all units of
					// one group load through the same loader.
					UnitLoader.setURL( baseURL );
					loader = UnitLoader;
				}
				// The group loader is stored under the group name on every pass, which also
				// records a newly created one.
				JpUnit.setGroupClassLoader( strGroup, UnitLoader );
			}

			// Because loader is typed URLClassLoader, the URLClassLoader overload is chosen; a
			// null controller makes the next line throw, and the catch below logs that and returns
			// null.
			ctrl = getUnit.getCtrlClass( strLoadClass, loader );
			ctrl.setUnitName( strUnitNM );
			UnitDetailBean Udb = ctrl.getUnitDetail();
			Udb.setUnitNM( strUnitNM );
			Udb.setString( "MyJpPath", strUnitNM );
			Udb.setString( "ParentJpPath", "" );
			Udb.set( "GroupName", strGroup );
			// The loader is kept in the detail bean under URLClassLoader, next to the group name.
			Udb.set( "URLClassLoader", loader );
			ctrl.setUnitDetail( Udb );
			return ctrl;
		} catch ( Exception e ) {
			LogPrint.setLogPrint("[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc]" + e, "E");
		}
		return null;
	}




	/**
	 * フォルダ直下のJAR全てを指定するメソッド
	 * @param strJarFolder String
	 */
	public static void setJarFolderUnit(String strJarFolder){
		try{
			Vector vecJarList = new Vector();

			String path = System.getProperty("user.dir");
			// An empty folder name scans the working directory itself; otherwise, for example,
			// user.dir /app and folder units give /app/units.
			if ( !"".equals( strJarFolder ) ) path += System.getProperty("file.separator") + strJarFolder;
			String name = "";
			int ii;

			File file = new File(path, name);
			String[] entries = file.list();
			// list() returns null when the path is not a readable directory, and then no jar is
			// loaded.
			if (entries != null) {
				for (ii = 0; ii < entries.length; ++ii) {
					// * Is this a JAR?
					if (entries[ii].indexOf( ".jar" ) != -1){
						// Only the part before the first .jar is kept, and the full path is
						// rebuilt from it below, so a.jar becomes a and then path/a.jar.
						vecJarList.add( entries[ii].substring( 0, entries[ii].indexOf( ".jar" ) ) );
					}
				}
			}

			// JAR一覧の編集
			String strUnitNM = "";
			String strFilePath = "";

			for ( ii = 0; ii < vecJarList.size(); ii++  ){
				strUnitNM = (String)vecJarList.get( ii );
				strFilePath = path + System.getProperty("file.separator") + strUnitNM + ".jar";
				// A load failure inside getJarUnit is logged there and returns null, so the loop
				// goes on to the next jar.
				setJarFileUnit( strFilePath );
			}
		} catch (Exception exp) {
			LogPrint.setLogPrint("Jar\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3067\u3057\u305f" + exp, "E");
			exp.printStackTrace();
		}

	}

	/**
	 * フォルダ直下のJAR全てを指定するメソッド
	 * @param strSuperUnit String
	 * @param strJarFolder String
	 */
	public static void setJarFolderSubUnit(String strSuperUnit, String strJarFolder){
		LogPrint.setLogPrint("strSuperUnit = " + strSuperUnit, "D");
		LogPrint.setLogPrint("strSubFolder = " + strJarFolder, "D");
		// If either name is empty, the method stops before anything is loaded.
		if( "".equals( strSuperUnit ) )return;
		if( "".equals( strJarFolder ) )return;
		
		
		// The parent controller is looked up once and passed along with every sub-unit in the
		// folder.
		UnitBaseCtrl ctrlSuperUnit = common.getUnit(strSuperUnit);
		LogPrint.setLogPrint("ctrlSuperUnit = " + ctrlSuperUnit, "D");
		try{
			Vector vecJarList = new Vector();

			String path = System.getProperty("user.dir");
			if ( !"".equals( strJarFolder ) ) path += System.getProperty("file.separator") + strJarFolder;
			String name = "";
			int ii;

			File file = new File(path, name);
			String[] entries = file.list();
			if (entries != null) {
				for (ii = 0; ii < entries.length; ++ii) {
					// * Is this a JAR?
					if (entries[ii].indexOf( ".jar" ) != -1){
						vecJarList.add( entries[ii].substring( 0, entries[ii].indexOf( ".jar" ) ) );
					}
				}
			}

			// JAR一覧の編集
			String strUnitNM = "";
			String strSubUnitFile = "";
			UnitBaseCtrl ctrlSubUnit = null;
			for ( ii = 0; ii < vecJarList.size(); ii++  ){
				// Each jar has its own try block, so one failing sub-unit does not stop the rest.
				try {
					strUnitNM = (String)vecJarList.get( ii );
					strSubUnitFile = path + System.getProperty("file.separator") + strUnitNM + ".jar";	
					LogPrint.setLogPrint("strSubUnitFile = " + strSubUnitFile, "D");
					// Sub-units are built with getJarUnit but are not registered in JpDetailBean
					// by name here; common.setUnit receives both controllers instead.
					ctrlSubUnit = getJarUnit( strSubUnitFile );
					LogPrint.setLogPrint("ctrlSubUnit = " + ctrlSubUnit, "D");
					common.setUnit(ctrlSuperUnit, ctrlSubUnit);
				} catch ( Exception e ) {
					LogPrint.setLogPrint("[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc]" + e, "E");
				}
			}
		} catch (Exception e) {
			LogPrint.setLogPrint("[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc]" + e, "E");
		}

	}
}
