/*
 * Loads unit controller classes by class name, sets up each new instance and caches it in the
 * JpDetailBean registry under its unit name. The setUnit methods look in the registry first and
 * build a controller through getCtrlClass only when there is no entry. The first controller made
 * with Class.forName stores its class loader in the static LocalLoader, and every later
 * getCtrlClass(String, String) call then loads through that loader. Jar loading enters through the
 * URLClassLoader overload, which hands the loader on to the ClassLoader overload.
 */
package jp.brisarex;

import java.net.URLClassLoader;

/**
 * ユニット取得クラス
 */
public class getUnit {
    // *******************************
    // ユニットセッティング関係
    // *******************************
    private static JpDetailBean JpUnit = JpDetailBean.getInstance();
    
    /** 共通ローダ
    	*/
    private static ClassLoader LocalLoader = null;

    /**
     * ユニット名称からJPのユニットを取得する
     * @param UnitClassNM String ユニットクラス名称
     * @return UnitBaseCtrl JPのユニットクラス
     */
    static protected UnitBaseCtrl getCtrlClass( String UnitClassNM ){
        // クラスロードのロケーションを構築
        String strCtrlClass = ("jp." + UnitClassNM + "." + UnitClassNM);
        // The class name follows the jp.<name>.<name> convention, so the unit name sample loads
        // the class jp.sample.sample.
        UnitBaseCtrl ctrl = getCtrlClass( UnitClassNM, strCtrlClass );

        // コントロールクラスの取得
        if ( ctrl != null ){
            // Only a non-null controller is registered, so a failed load leaves no entry and a
            // later setUnit for the same name tries to load again.
            JpUnit.set( UnitClassNM, ctrl );
        }
        return ctrl;
    }

    /**
     * ユニットの登録
     * @param UnitClassNM String ユニット名称
     * @return UnitBaseCtrl JPコントロールクラス
     */
    static protected UnitBaseCtrl setUnit( String UnitClassNM ) {
        JpDetailBean JpUnit = JpDetailBean.getInstance();
        // A cached controller is returned as it is, so loading and the path setup below happen at
        // most once per registered unit name.
        UnitBaseCtrl ctrl = (UnitBaseCtrl)JpUnit.get( UnitClassNM );
        if ( ctrl == null ){
            LogPrint.setLogPrint("Unit Loading !...", "D");
            // An empty unit name skips loading entirely and the method returns null.
            if ( !UnitClassNM.equals("") ){
                try {
                	// This one-argument overload already registers the controller in JpUnit when
                	// the load succeeds.
                	ctrl = getCtrlClass( UnitClassNM );
                	UnitDetailBean Udb = ctrl.getUnitDetail();
                	// Units loaded here are top level: their own path is the unit name and their
                	// parent path is empty.
                	Udb.setString( "MyJpPath", UnitClassNM );
                	Udb.setString( "ParentJpPath", "" );
                	ctrl.setUnitDetail( Udb );
                	JpDetailBean.setInstance( ctrl );
                } catch (Exception e) {
                    // 配備可能クラスが存在しない
                    LogPrint.setLogPrint("JpUnit.setUnit", "[UNIT\u30af\u30e9\u30b9\u4f5c\u88fd\u30a8\u30e9\u30fc]\uff1a\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u751f\u6210\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002", "E");
                }
            }
        }
        return ctrl;
    }

    /**
     * ユニットの登録
     * @return UnitBaseCtrl JPコントロールクラス
     */
    static protected UnitBaseCtrl setUnit( String UnitClassNM, String strCtrlClass ) {
        JpDetailBean JpUnit = JpDetailBean.getInstance();
        // Unlike the one-argument form, the caller supplies the full class name, and registration
        // below runs whether the controller came from the registry or from a new load.
        UnitBaseCtrl ctrl = (UnitBaseCtrl)JpUnit.get( UnitClassNM );
        if ( ctrl == null ){
            LogPrint.setLogPrint("Unit Load = " + UnitClassNM + " : " + strCtrlClass, "D");
            if ( !UnitClassNM.equals("") ){
                try {
                	ctrl = getCtrlClass( UnitClassNM, strCtrlClass );
                	UnitDetailBean Udb2 = ctrl.getUnitDetail();
                	Udb2.setString( "MyJpPath", UnitClassNM );
                	Udb2.setString( "ParentJpPath", "" );
                	ctrl.setUnitDetail( Udb2 );
                } catch (Exception e) {
                    // 配備可能クラスが存在しない場合
                    LogPrint.setLogPrint("JpUnit.setUnit", "[UNIT\u30af\u30e9\u30b9\u4f5c\u88fd\u30a8\u30e9\u30fc]\uff1a\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u751f\u6210\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002", "E");
                }
            }
        }
        // Cntrlクラスが取得できた場合はJPDetailBeanにデータをセット
        if ( ctrl != null ) {
            JpUnit.set( UnitClassNM, ctrl );
        }
        return ctrl;
    }

    /**
     * クラスローダに指定したユニット名称のクラスがあれば
     * インスタンスを取得する。
     */
    static protected UnitBaseCtrl getCtrlClass( String UnitNM, String strCtrlClass ){
        // Once LocalLoader is set, every load goes through the cached loader, and the unit name is
        // not passed on to that path.
        if ( LocalLoader != null ){
            return getCtrlClass( strCtrlClass, LocalLoader );
        }
        // 配備可能クラスの作成
        UnitBaseCtrl ctrl = null;
        try {

        	ctrl = (UnitBaseCtrl)Class.forName( strCtrlClass ).newInstance();
        	// The loader of the first class found by Class.forName becomes the shared LocalLoader
        	// for all later calls.
        	LocalLoader = ctrl.getClass().getClassLoader();
        	ctrl.setUnitName( UnitNM );
        	UnitDetailBean Udb = ctrl.getUnitDetail();
        	// The loader is also stored in the unit's detail bean under the key ClassLoader.
        	Udb.set( "ClassLoader", LocalLoader);
        	ctrl.setUnitDetail( Udb );
           
        } catch (Exception e) {
            // 配備可能クラスが存在しない場合
            LogPrint.setLogPrint( new getUnit(), "[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc:" + strCtrlClass + "]=" + e, "E");
        }
        return ctrl;
    }


    /**
     * クラスローダに指定したユニット名称のクラスがあれば
     * インスタンスを取得する。
     * 指定されたクラスローダ内を検索してインスタンスを取得する
     */
    static protected UnitBaseCtrl getCtrlClass( String strUnitPath, ClassLoader LocalLoader ){
        // Any failure to load or instantiate is logged at debug level rather than error level, and
        // null is returned.
        UnitBaseCtrl ctrl = null;
        try {
            // 配備可能クラスの作成
            Class clazz = LocalLoader.loadClass( strUnitPath );
            ctrl = (UnitBaseCtrl)clazz.newInstance();
            UnitDetailBean Udb = ctrl.getUnitDetail();
            Udb.set( "ClassLoader", LocalLoader);
            ctrl.setUnitDetail( Udb );
            JpDetailBean.setInstance( ctrl );
        } catch (Exception e) {
            // 配備可能クラスが存在しない場合
            LogPrint.setLogPrint( new getUnit(), "[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc:" + strUnitPath + "]=" + e, "D");
        }
        return ctrl;
    }
    
    /**
     * クラスローダに指定したユニット名称のクラスがあれば
     * インスタンスを取得する。
     * 指定されたURLクラスローダでインスタンスを取得する
     */    
    static protected UnitBaseCtrl getCtrlClass( String UnitNM, URLClassLoader loader ){
        try {
        	// Assigning the loader to a ClassLoader variable makes the call below pick the
        	// ClassLoader overload instead of calling this one again.
        	ClassLoader TmpLoader = loader;
        	if ( TmpLoader != null ){
        		return getCtrlClass( UnitNM, TmpLoader );
        	} else {
        		// A null loader is logged as an error, and the method falls through to return
        		// null.
        		LogPrint.setLogPrint( new getUnit(), "[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc" + UnitNM + "]", "E");
        	}
            
        } catch (Exception e) {
            // 配備可能クラスが存在しない場合
            LogPrint.setLogPrint( new getUnit(), "[UNIT\u53d6\u5f97\u30a8\u30e9\u30fc:" + UnitNM + "]=" + e, "E");
        }
        return null;
    }



}
