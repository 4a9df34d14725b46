/*
 * Tracks jp links as static state shared by every instance: a map from connection name to link
 * object, a list of the names that have been renamed into place, a list of reflect-back targets,
 * and per-unit passwords that each come with a one-login lock. doAction first tries to connect as
 * a client to this host on port 10412. If that fails, it starts a thread that runs run(), which
 * listens on that port and registers each accepted socket under a temporary name. moveConn later
 * moves a link to its unit name, and commands then reach it through JpLinkCommandRunning. While
 * the local-server link is up, changes to access units are forwarded to that server instead of
 * being applied here.
 */
package jp.brisarex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.brisarex.socket.JpServerSocket;

/**
 * jp通信をつかさどるクラス
 * 別の機械上のサーバーに対してのクライエントとなる機能とjp通信のサーバーとなる機能をすべて含む
 */

public class jplink extends UnitBaseCtrl implements Runnable {

    private Socket socConnection;
    /** 接続のコントロール情報 */
    private static String UserDir; // ユーザーディレクトリ
    private static String FileSeparator; // ファイルセパレータ

    /**
     * Only read as the condition of the accept loop in run; that loop ends when it is false or
     * when an exception occurs.
     */
    private static boolean JpLoop = true; //jp accept制御ループ
    /**
     * Set once the listening socket exists, so a second run() returns at once instead of binding
     * the port again.
     */
    private static boolean blnJpServ = false; //JP多数接続スレッドの一意制御
    /**
     * Set by moveConn when a link is renamed to the local unit name, and cleared by removeConn;
     * while it is set, a failed sendUnit is retried through the local server.
     */
    private static boolean blnLocalServlink = false; //ローカルサーバーへのLinkが終了したか否か

    private static boolean blnAnonymous = true; //アノニマス接続の許可

    /**
     * アノニマス接続を許可するか
     *
     * @param   boolean    blnTmpAnonymous アノニマス接続許可=true 禁止=false
     */
    public static void setAnonymous(boolean blnTmpAnonymous){
        blnAnonymous = blnTmpAnonymous;
    }

    /**
     * アノニマス接続を許可するか
     *
     * @return  boolean    アノニマス接続許可=true 禁止=false
     */
    public static boolean getAnonymous(){
        return blnAnonymous;
    }


    /**
     * Shared by doAction's client attempt and by run's listener, so both use the same port.
     */
    private static int intJpPort = 10412; //JPSocketのポート番号

    /**
     * Holds the same names as the hashPass keys; entries are added and removed together with them.
     */
    private static LinkedList lstUnit = new LinkedList(); //接続許可ユニットリスト

    private static HashMap hashPass = new HashMap(); //パスワードとけんちゅうしたユニット名Hash
    /**
     * "true" means the account may log in; chkAccessUnit sets "false" on success, and removeConn
     * sets it back to "true".
     */
    private static HashMap hashPassLock = new HashMap(); //パスワードのロック状態を保持Hash

    /**
     * Keys are either temporary names from toString() (set by setGateOpen and run) or unit names
     * (set by moveConn).
     */
    private static Map hashConnLink = Collections.synchronizedMap(new HashMap()); //接続ユニット名とソケットのHashテーブル
    /**
     * Only moveConn adds names here, so size() and get() count links that have been renamed, not
     * links that are still waiting under toString() names.
     */
    private static List lstConn = Collections.synchronizedList(new LinkedList()); // 接続配列
    private static LinkedList lstReflect = new LinkedList();
        // リフレクトバック用ユニット配列

    private static UnitDetailBean myUdb;

    /**
     * Filled by doAction with the local host address, or "localhost" if the lookup throws.
     */
    static String strMyIp = "";
    /**
     * jpServの初期化
     *
     */
    public void doAction(){

        myUdb = getUnitDetail();
        myUdb.addUnitListener("sendUnit");     //統一インターフェース追加
        myUdb.addUnitListener("ConnList");     //統一インターフェース追加
        myUdb.setString("version","1.0.3");
        myUdb.setString("UnitName","JpLink");  //ユニット名
        myUdb.setString("creator","Example Author");  //作者
        myUdb.setString("since","2005.6.11");  //作成日

        String strLocal=JpCommandRunning.getLocalUnitNM("localunit");
        try{
            strMyIp=InetAddress.getLocalHost().getHostAddress();
        }catch(Exception e){
            LogPrint.setLogPrint("IPアドレスを取得できませんでした","E");
            strMyIp="localhost";
        }
        // A successful connection here means another process is already serving on this port, so
        // this instance acts only as its client; otherwise it becomes the server.
        if(!setGateOpen(strMyIp,intJpPort,strLocal,"anonymous")){
            //ローカルのサーバを呼ぶことができない場合

            new Thread(new jplink()).start();
        }else{
            //ローカルのサーバが呼ばれた場合
            LogPrint.setLogPrint("ローカルサーバに接続しました" ,"I");
            blnLocalServ=true;
        }
        // Set only after the first attempt, so a failure of this initial setGateOpen is not
        // reported through setConnResult.
        blnLocalLinkRun=true;
    }

    /**
     * While true, setNewAccessUnit and removeNewAccessUnit send command strings to the local
     * server instead of editing hashPass here.
     */
    static boolean blnLocalServ = false;       // ローカルユニットへのサーバ
                // 接続をへてローカルユニット上のsendUnitを統べる
    static boolean blnLocalLinkRun = false;

    /**
     * ユニットのリスナーを作り、jp啓開通信で送信された内容を
     * 宛先ユニットにのみ送る
     *
     * @param   String 更新リスナー名
     */
    public void UnitInterfaceListener(String strKeyWord){
        UnitDetailBean myUdb = this.getUnitDetail();
        if("sendUnit".equals(strKeyWord)){
            String strSndCommand = myUdb.getString("sendUnit");
            // If getBefore gives "unitA" and getAfter gives "foo.set(1)", the link named unitA
            // runs "jp.foo.set(1)"; if either is null, nothing is sent and no result is written.
            String strBefore=NaviGate.getBefore(strSndCommand,".");
            String strAfter=NaviGate.getAfter(strSndCommand,".");

            if(strBefore!=null && strAfter!=null){
                String strCommand="jp."+strAfter; // ユニットに対してjpを
                        // つけてユニット内部励起のjpコマンド形式にする
                boolean blnSend = JpLinkCommandRunning(strBefore, strCommand);
                        // 宛先のコネクションに対して実行

                // 実行時のエラーを反映
                JpCommandRunning("jp.brisarex.jplink.setboolean('sendUnit.SendResult',"+blnSend+");");
                // A send fails when no link is registered under strBefore; in that case the whole
                // original sendUnit string is passed to the local server's jplink, which sends it
                // on.
                if(!blnSend && jplink.blnLocalServlink){ // 実行時エラーで、ローカルサーバ
                        // links中
                    LogPrint.setLogPrint("sendUnitをローカルサーバに依頼","D");

                    String strLocal=JpCommandRunning.getLocalUnitNM("localunit");
                    String strRunCommand =
                        "jp.brisarex.jplink.sendUnit."+strLocal+
                        ".brisarex.jplink.sendUnit."+strSndCommand;

                    JpCommandRunning(strRunCommand);
                }
            }
        }
    }

    /**
     * 特定のユニットへ特定のjp啓開コマンドを打ち込む
     *
     * @param   String ユニット名 
     * @param   String jp啓開
     */
    public static boolean JpLinkCommandRunning(String strUnitName, String strCommand){
        boolean blnRet = false;

        // Matches only exact keys in hashConnLink, so a link that still has its toString() name
        // cannot be reached by unit name.
        if (getConn(strUnitName) != null){
            jpLinkParrent ConnLink = getConn(strUnitName);
            ConnLink.JpCommandRunning(strCommand);
            blnRet = true;
        }
        return(blnRet);
    }

    /**
     * アクセスユニットエントリーを追加する
     *
     * @param   String ユニット名
     * @param   String パスワード
     */
    public static void setNewAccessUnit(String strName, String strPass){
        if (blnLocalServ){ // ローカルユニットへのサーバ接続がなされていれば
                // 実行先がローカルサーバになる
                    String strCommand="jp.brisarex.jplink.sendUnit."+
                        JpDetailBean.getlocalunit()+
                        ".brisarex.jplink.setNewAccessUnit('"+strName+"','"+strPass+"');";
                    JpCommandRunning(strCommand);
                        // ローカルサーバに対して実行する
        }else{

            // An existing name is left unchanged, so its password is not replaced; a new entry
            // starts unlocked ("true").
            if (hashPass.get(strName) == null) {
                lstUnit.add(strName);
                hashPass.put(strName,strPass);
                hashPassLock.put(strName,"true");
            }
        }
    }

    /**
     * アクセスがあるかないかを調べる
     *
     * @param   String ユニット名
     * @return  boolean 有無状態
     */
    public static boolean getAccess(String strName){
        boolean blnret=false;

        if (hashConnLink.get(strName) != null)
                // そのユニットへのコネクションがあれば
            blnret=true;

        return blnret;
    }

     /**
     * アクセスユニットエントリーを削除する
     *
     * @param   String ユニット名
     */
    public static void removeNewAccessUnit(String strName){
        if (blnLocalServ){ // ローカルユニットへのサーバ接続がなされていれば
                // 実行先がローカルサーバになる
                    String strCommand="jp.brisarex.jplink.sendUnit."+
                        JpDetailBean.getlocalunit()+
                        ".brisarex.jplink.removeNewAccessUnit('"+strName+"');";
                    JpCommandRunning(strCommand);
                        // ローカルサーバに対して実行する
        }else if (hashPass.get(strName) != null) {
            lstUnit.remove(strName);
            hashPass.remove(strName);
        }
    }

    /**
     * アクセスユニットチェックを行う
     *
     * @param   String ユニット名
     * @param   String パスワード
     */
    public static boolean chkAccessUnit(String strName,String strPass){
        boolean blnRet=false;

        // The name is not checked in this case: any name with the password "anonymous" passes
        // while anonymous access is allowed.
        if(blnAnonymous && "anonymous".equals(strPass)) // アノニマスのログインが許可されている
                // かつ名乗りがアノニマスなら
            return true;

        if (hashPass.get(strName) != null) {
            // A given name may hold only one login at a time: after one success the lock is
            // "false", so a second login with the correct password returns false until removeConn
            // resets it.
            if ("true".equals((String)hashPassLock.get(strName))) {
                if (hashPass.get(strName).equals(strPass)) {
                    blnRet=true;
                    hashPassLock.put(strName,"false");//ロック
                }
            }
        }
        return blnRet;
    }

    /**
     * jp接続を行う
     *
     * @param   String JPソケットサーバーのIPアドレス
     * @param   int JPソケットサーバーのポート
     * @param   String JPソケット接続に使うユニット名
     * @param   String JPソケット接続に使うパスワード
     */
    public static boolean setGateOpen(String strServerName, int intPort, String strTmpUsr, String strTmpPass){
        boolean blnRet = false;

        jpClient Client = new jpClient();
        if (Client.setGateOpen(strServerName,intPort,strTmpUsr,strTmpPass)){
            // The link is stored under the client's toString() name and is not added to lstConn;
            // it gets a unit name only later, through moveConn.
            setConn(Client.toString() , Client);
            blnRet = true;
        }

        // Failures are reported only after doAction has finished its first attempt.
        if (!blnRet & blnLocalLinkRun){
            setConnResult(strTmpUsr,false); // ローカルサーバへの接続エラーを伝える
        }
        return(blnRet);
    }

    /**
     * 接続数を返す
     *
     * @return  int 接続数
     */
    public static int size(){
        return (lstConn.size());
    }

    /**
     * 接続名を返す
     *
     * @param   int 接続配列インデックス
     * @return  String 接続文字列
     */
    public static String get(int iConn){
        // An index outside the list makes List.get throw IndexOutOfBoundsException; null is
        // returned only for a stored null element.
        if(lstConn.get(iConn)!=null)
            return ((String)lstConn.get(iConn));
        return null;
    }

    /**
     * 接続のコネクションのセット
     *
     * @param   String コネクション名
     * @param   jpLinkParrent コネクションオブジェクト
     */
    private static void setConn(String strUnitName,jpLinkParrent ConnLink){

        hashConnLink.put(strUnitName,ConnLink);
    }

    /**
     * 接続のコネクションの取得
     *
     * @param   String コネクション名
     * @return  jpLinkParrent コネクションオブジェクト
     */
    private static jpLinkParrent getConn(String strUnitName){

        if (hashConnLink.get(strUnitName) != null){
            return ((jpLinkParrent)hashConnLink.get(strUnitName));
        }
        return null;
    }

    /**
     * リフレクトバックする接続の登録
     *
     * @param   String ユニット名
     */
    public static void setReflect(String strReflect){

        LogPrint.setLogPrint("Reflec:"+strReflect,"D");
        // Removing first keeps each name at most once and moves a repeated name to the end of the
        // list.
        lstReflect.remove(strReflect);
        lstReflect.add(strReflect);

    }

    /**
     * リフレクトバック先へのコマンド送信
     *
     * @param   String Ｊｐ啓開命令
     */
    public static boolean JpCommandReflectRunning(String strJpCommand){

        boolean blnRet = false;

        // Returns true if at least one reflect target exists, whether or not the command reached
        // it.
        for (int i=0;i<lstReflect.size();i++){
            String strReflect=(String)lstReflect.get(i);
            LogPrint.setLogPrint("ReflecRun:"+strReflect,"D");
            NaviGate.getBefore(strJpCommand,".");
            String strAfter=NaviGate.getAfter(strJpCommand,".");

            // The segment before the first separator is dropped and replaced by the target,
            // sending the rest to each registered reflect unit through sendUnit.
            String strSendCommand =
                "jp.brisarex.jplink.sendUnit."+strReflect+
                "."   +strAfter;
            JpCommandRunning(strSendCommand);
            blnRet=true;
        }

        return blnRet;
    }

    /**
     * 接続結果の通知
     *
     * @param   String ユニット名
     * @param   boolean 実行可能結果
     */
    public static void setConnResult(String strConn,boolean blnResult){

        // 自分の戻先に向けて実行する
        JpCommandRunning("jp.brisarex.jplink.setString('JpLinkResult','"+strConn+":"+blnResult+"');");

        for (int i=0;i<lstReflect.size();i++){ // リフレクト割当先へのブロードキャスト
            String strReflect=(String)lstReflect.get(i);
            LogPrint.setLogPrint("ReflecResult:"+strReflect,"D");
            JpCommandRunning("jp.brisarex.jplink.sendUnit."
                +strReflect+".brisarex.jplink.setString('JpLinkResult','"
                +strConn+":"+blnResult+"');");
        }
    }

    /**
     * 接続のコネクションの移転（ニックネーム->unit名への変更を主とする）
     *
     * @param   String 元のコネクション名
     * @param   String 接続に使う変更後のコネクション名
     */
    public static void moveConn(String strOldUnitName,String strNewUnitName){
        // If nothing is registered under the old name, nothing happens; otherwise the link keeps
        // its object and moves to the end of lstConn.
        if (getConn(strOldUnitName) != null){
            jpLinkParrent ConnLink = getConn(strOldUnitName);
            hashConnLink.put(strNewUnitName,ConnLink);
            hashConnLink.remove(strOldUnitName);
            lstConn.remove(strOldUnitName);
            lstConn.add(strNewUnitName);
            getConnList(); // 管理ユニットへのentry1 'ConnList'更新コネクションリスト
            String strLocal=JpCommandRunning.getLocalUnitNM("localunit");
            // The local unit connecting back is made a reflect target on its own side, and this
            // marks the local-server link as complete.
            if(strLocal.equals(strNewUnitName)){
                String strCommand="jp.brisarex.jplink.sendUnit."+
                    strLocal+
                    ".brisarex.jplink.setReflect('"+strLocal+"');";
                JpCommandRunning(strCommand); // ローカルユニットへのリフレクト割当
                LogPrint.setLogPrint("ローカルサーバへの接続完了","D");
                blnLocalServlink=true; // ローカルサーバへの接続完了
            }
        }
    }

    /**
     * 接続のコネクションの削除
     *
     * @param   String コネクション名
     */
    public static void removeConn(String strUnitName){

        // The link is closed before its entries are dropped, so the object is not left open after
        // it leaves the map.
        if (hashConnLink.get(strUnitName) != null){
            jpLinkParrent ConnLink = (jpLinkParrent)hashConnLink.get(strUnitName);
            ConnLink.Close();
            hashConnLink.remove(strUnitName);
            lstConn.remove(strUnitName);
            lstReflect.remove(strUnitName);
            // Only accounts that have a lock entry are unlocked, so the same unit name can log in
            // again after it disconnects.
            if(hashPassLock.get(strUnitName) != null){
                hashPassLock.put(strUnitName,"true"); // 切断したアカウントのロックを解く
            }
            // Losing the local unit's link clears both local flags, so later access-unit edits
            // apply to this node's own tables.
            if(strUnitName.equals(JpCommandRunning.getLocalUnitNM("localunit"))){
                blnLocalServ=false; // ローカルサーバへの接続を開放
                blnLocalServlink=false;
            }
            getConnList();  // 管理ユニットへのentry1 'ConnList'更新コネクションリスト
            LogPrint.setLogPrint("Link"+strUnitName+"を開放しました","I");
            getConnList();
        }
    }

    /**
     * ユニットへコネクションリストを通知
     */
    public static void getConnList(){
        String strConnList="";
        // Joins the names in lstConn order with commas, so ["a","b"] gives "a,b" and an empty list
        // gives "".
        for(int i=0;i<jplink.size();i++){
            if(i>0)strConnList=strConnList+",";
            strConnList=strConnList+jplink.get(i);
        }
        JpCommandRunning("jp.brisarex.jplink.setString('ConnList','"+strConnList+"');");
    }

    /**
     * 接続のコネクションを取得するThread
     */
    public void run(){
        
        LogPrint.setLogPrint("コネクションキープ","D");

        // Read each time run starts; nothing else in this class reads these fields.
        UserDir = System.getProperty("user.dir");
        FileSeparator = System.getProperty("file.separator");
        try {
            if (blnJpServ) return;
                // 既にサーバが起動していれば無視
            if (intJpPort == 0){ // jp接続の待ち受けポート番号が無い場合の
                    // 標準値
                intJpPort=10412; // 標準は10412にする
            }

            // Binding fails, for example when the port is in use, and the exception skips to the
            // catch block, which logs it and ends the thread.
            ServerSocket s = new JpServerSocket(intJpPort);
            blnJpServ = true;

            while ( JpLoop == true ) {

                Socket socConnection = s.accept();
                if (socConnection != null) {
//;;;
//;;; 接続のたびにここでのソケット接続が１つづつ増える。
//;;;

                    jpServ Serv = new jpServ(socConnection);
                    // Stored under the handler's toString() name; moveConn later moves it to the
                    // name the client gives.
                    setConn(Serv.toString() , Serv);
                    // ClientThreadは登録の後に起動する（先に認証まで進むと接続名へ移せない）
                    new Thread(Serv).start();
                }
             }
        } catch (Exception e) {
            LogPrint.setLogPrint("jp接続の待ち受けができません："+e.toString(),"E");
        }
    }
}
