/*
 * Holds a registry of units: each instance keeps unit objects by name, their start order, and
 * group class loaders by group name. A static map, shared by all instances, links keys to
 * JpDetailBean instances or other objects, and getInstance() returns one lazily created shared
 * instance. Units are added with set, looked up by name or by start position, and removed with
 * remove, which keeps the order list and the name map in step.
 */
package jp.brisarex;

import java.util.HashMap;
import java.util.Vector;

/**
 * JAVA-GATE共通の各種設定接続用Bean<BR>
 *
 */
public class JpDetailBean {
  // JP共通設定格納用HashMap
  private HashMap HashJpDetail = new HashMap();
  //ローカルにあるUnit接頭辞情報の設定
  private static String localunit = "common";
  
  private static JpDetailBean JpUnit=null;
  
  
  /**
   * コンストラクタ<BR>
   *
   */
  private JpDetailBean() {
  }

  /**
   * JpDetailbeanインスタンス取得<BR>
   * 既にインスタンスが存在すればそのインスタンスを返す。
   *
   * @return JpDetailBeanインスタンス
   */
  public static JpDetailBean getInstance() {
    if (JpUnit==null){
    	JpUnit = new JpDetailBean();
    }
    return  JpUnit;
  }

  /**
   * JpDetailbeanインスタンス取得<BR>
   * objUnitに登録されたインスタンスを返す。
   * objUnitがnullの場合は新しいインスタンスを返す。
   *
   * @return JpDetailBeanインスタンス
   */
  public static JpDetailBean getInstance(Object objUnit) {

	  Object getUnitTmp = null;
	  // The lookup runs even when objUnit is null. A non-null key that was never registered yields
	  // null, while a null key gives a new instance that is not stored.
	  getUnitTmp = UnitDetailBeanList.get(objUnit);

	  if (objUnit != null){
		  return (JpDetailBean)getUnitTmp;
	  }else{
		  return new JpDetailBean();
	  }
  }

  /**
   * JpDetailbeanインスタンス削除<BR>
   *
   */
  public static void setRemoveInstance(Object objUnit) {
    UnitDetailBeanList.remove(objUnit);
  }

  /**
   * JpDetailbeanインスタンス設定<BR>
   * objUnitにインスタンスが未登録であれば生成して登録する。
   *
   */
  public static void setInstance(Object objUnit) {

	  Object getUnitTmp = null;
	  getUnitTmp = UnitDetailBeanList.get(objUnit);
	  // An existing entry is kept, so a second call for the same key leaves the first instance in
	  // place; the two-argument overload replaces it instead.
	  if (getUnitTmp == null){
		  // JpDetailbeanインスタンス生成
		  JpDetailBean jdb = new JpDetailBean();
		  UnitDetailBeanList.put(objUnit, jdb);
	  }
  }

  /**
   * JpDetailbeanインスタンス設定<BR>
   * 指定したJpDetailbeanクラスのインタンスを設定する
   *
   */
  public static void setInstance(Object objUnit, JpDetailBean jdb) {
	  UnitDetailBeanList.put(objUnit, jdb);
  }

  // JP起動順を記憶するVector
  private Vector vecJpList = new Vector();
  /**
   * JP起動順を記憶するVectorの取得<BR>
   *
   * @return VecJpList JP起動順を記憶するVector
   */
  public Vector getVecJpList(){
	  return vecJpList;
  }

  // GroupClassLoader格納用HashMap
  private HashMap GroupClassLoader = new HashMap();

  /**
   * グループURLUnitLoaderのセット<BR>
   *
   */
  public void setGroupClassLoader(String strGroup, URLUnitLoader cldGroup){
	  GroupClassLoader.put(strGroup, cldGroup);
  }

  /**
   * グループURLUnitLoaderを取得する<BR>
   *
   * @return URLUnitLoaderインスタンス
   */
  protected URLUnitLoader getGroupClassLoader(String strGroup){
	  URLUnitLoader cldGroup = null;
	  if (GroupClassLoader.get(strGroup) != null){
		  cldGroup = (URLUnitLoader)GroupClassLoader.get(strGroup);
	  }
	  return cldGroup ;
  }

  // JP起動の詳細情報を記憶するHashMap
  private HashMap UnitObject = new HashMap();

  /**
   * Unitオブジェクトのセット<BR>
   *
   */
  public void set(String strUnitNM, Object objUnit){
	  //JP起動順を記憶するVectorにセットする
	  Object getUnitTmp = null;
	  getUnitTmp = UnitObject.get(strUnitNM);
	  // A name that is already present is ignored, so its object and position stay as they were
	  // and vecJpList never holds a name twice.
	  if (getUnitTmp == null){
		  // The new JpDetailBean only serves as the log tag, printed as
		  // [jp.brisarex.JpDetailBean].
		  LogPrint.setLogPrint(new JpDetailBean(),new StringBuffer("[Unit新規設定] = ") .append(strUnitNM) .toString(),LogPrint.DEBUG);
		  vecJpList.add(strUnitNM);
		  UnitObject.put(strUnitNM, objUnit);
	  }
  }

  /**
   * UnitObjectをUnit名が一致するものを取得する<BR>
   *
   * @return Unitオブジェクト
   */
  protected Object get(String strUnitNM){
	  return UnitObject.get(strUnitNM);
  }

  public void remove(String strUnitNM){
	  // Vector.remove(Object) drops the first equal name. Since set never adds duplicates, this
	  // removes the unit's only position, and later units move down by one.
	  vecJpList.remove(strUnitNM);
	  UnitObject.remove(strUnitNM);
  }


  //Unitごとの登録情報を記憶するHashMap
  private static HashMap UnitDetailBeanList = new HashMap();

  /**
   * UnitDetailBeanList登録を行う
   */
  public void setUdb(String strUnitNM, Object objUnit){
	  Object getUnitTmp = null;
	  getUnitTmp = UnitDetailBeanList.get(strUnitNM);
	  // These name keys share the static map with the objUnit keys used by getInstance and
	  // setInstance; a name that is already registered keeps its first value.
	  if (getUnitTmp == null){
		  //UnitDetailBeanListにセットする
		  UnitDetailBeanList.put(strUnitNM, objUnit);
	  }
  }

  /**
   * UnitDetailBeanList取得を行う
   * @return 登録されたオブジェクト
   */
  protected Object getUdb(String strUnitNM){
	  return UnitDetailBeanList.get(strUnitNM);
  }

  /**
   * UnitObjectをUnitの起動番号が一致するものを取得する<BR>
   *
   * @return Unitオブジェクト
   */
  protected Object get(int intUnit){
	  if (intUnit>=vecJpList.size()) {
		  return null;
	  }else{
		  // The position maps to a name through vecJpList, then to the object. For example, with
		  // units started as "a" then "b", get(1) returns b's object and get(2) returns null.
		  return UnitObject.get(vecJpList.get(intUnit));
	  }
  }


  /**
   * Unit名が一致するモジュールの表示名を取得する<BR>
   *
   * @return String
   */
  public String getUnitViewName(String strUnitPlgName){
	  String strUnitName = null;
	  UnitDetailBean Udb = null;
          // Looks up through this instance's own map.
          UnitBaseCtrl ctrl = (UnitBaseCtrl)get(strUnitPlgName);
	  // Null when no unit has this name or the unit has no detail; otherwise the result is its
	  // UnitName detail value.
	  if (ctrl != null){
	      Udb = ctrl.getUnitDetail();
		  if (Udb != null){
			  strUnitName=Udb.getString("UnitName");
		  }
	  }
	  
	  return strUnitName;
  }

  /**
   * UnitObjectの設定数を返す<BR>
   *
   * @return int
   */
  public int size(){
    return vecJpList.size();
  }

  /**
   * UnitObjectをUnitの起動番号が一致するUnitの名前を取得する<BR>
   *
   * @return Unit名
   */
  public String getUnitName(int intUnit){
	  if (intUnit>=vecJpList.size()) {
		  return null;
	  }else{
		  return (String)vecJpList.get(intUnit);
	  }
  }
  
  public static void setlocalunit(String arglocalunit){
	  localunit=arglocalunit;
  }
  
  public static  String getlocalunit(){
	  return localunit;
  }

}
