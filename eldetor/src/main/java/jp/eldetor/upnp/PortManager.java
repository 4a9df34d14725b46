/*
 * Manages UPnP port mappings on the local gateway for this unit. On boot it finds the gateway
 * through UPnP and stores the device name and control URLs in myUdb, then works out the external
 * IP address. addPortMapping and deletePortMapping read those stored URLs and send SOAP requests
 * as raw HTTP over a socket. Each mapping the device confirms is kept in the mapping list, which
 * is the only thing deletePortMapping accepts and which onQuit empties.
 * searchInternetGatewayDevice has to run first, because without stored control URLs the mapping
 * methods return without sending anything.
 */
package jp.eldetor.upnp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.eldetor.docking.UnitBaseCtrlEx;
import jp.eldetor.irc.IRCUnit;
import jp.brisarex.JpPath;
import jp.brisarex.LogPrint;
import jp.brisarex.socket.JpSocket;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * UPnP Internet Gateway Device (IGD)用プログラムです。
 * <br>
 * エラーの種類
 * <br>
 * ・UPnP対応の機器が無い。
 */
public class PortManager extends UnitBaseCtrlEx
{
    /** UDPプロトコル */ public static final boolean UDP = false;
    /** TCPプロトコル */ public static final boolean TCP = true;
    /** バージョン情報 */ public static final String VERSION = "1.0.0";
    /** 開いたポートのリスト */ private List mapping;


    /**
     * Registers the unit under the name UPnPUnit and records version and author details in myUdb;
     * the mapping list starts empty.
     */
    public PortManager()
    {
        super("UPnPUnit");
        mapping = new ArrayList();

        //バージョン/作者情報
        myUdb.setString("version",VERSION);
        myUdb.setString("creator", "ななし");
        myUdb.setString("since", "2007 1/14");
    }

    /**
     * Takes no action for any unit key.
     */
    public void UnitInterfaceListener(String unitKey)
    {

    }

	/** 起動時に処理 */
    protected void onBoot()
    {
        //最初に初期設定を行う
        searchInternetGatewayDevice();

        //WAN IPを取得
        getExternalIPAddress((JpPath) null);
    }

	/**
     * 検索/状態/制御
     * ①無し
     */
    protected void onCall()
    {

    }

    /** 終了時に処理 */
    protected void onQuit()
    {
        System.out.println(myUdb.getString("UnitName")+"の終了処理。");
        //起動していた時に開いていたアドレス変換テーブルを破棄
        deleteAllPortMapping();
    }

    //-------以下アドレス変換テーブルの操作メソッド群-------

    /**
     * 使用するInternetGatewayDeviceを検索し、そのデバイス情報を取得します。
     */
    public void searchInternetGatewayDevice()
    {
        // searchInternetGatewayDevice, addPortMapping and deletePortMapping all start with this
        // check, and each returns after a warning when IRCUnit.isLocalCommandRunning() is false,
        // so no request reaches the device.
        if(!IRCUnit.isLocalCommandRunning())
        {
            LogPrint.setLogPrint("UPnP操作はネットワーク経由で行う事はできません。", LogPrint.WARN);
            return;
        }

    	//デバイスを検索
        URL location = UPnP.getDeviceLocation(UPnP.ST_WANIPCONNECTION, 1000);
        // The WANIPConnection search waits up to 1000 ms. The WANPPPConnection service is searched
        // only when that yields no location, so discovery can take about two seconds when neither
        // answers.
        if(location == null)
        {
            location = UPnP.getDeviceLocation(UPnP.ST_WANPPPCONNECTION, 1000);
        }
        if(location == null)
        {
            LogPrint.setLogPrint("UPnP対応のデバイスを発見出来ませんでした。", "E");
            System.err.println("UPnP対応のデバイスを発見出来ませんでした。");
            return;
        }
        System.err.println(location);
        // The description document is fetched from the Location URL. If fetching or parsing fails,
        // doc is null and nothing is written to myUdb here.
        Document doc = UPnP.getDocument(location);
        if(doc != null)
        {
            //根の中のデバイス情報を取得
        	Node rootDevice = doc.getElementsByTagName("device").item(0);
        	//デバイス名
        	String deviceName = UPnP.getElementText(rootDevice, "friendlyName");
            if(deviceName != null)
            {
                myUdb.setString("DeviceName", deviceName);
            }
            //IPConnection
            String ipcon = UPnP.getControlURL(doc, UPnP.ST_WANIPCONNECTION);
            // String.valueOf stores a missing control URL as the text "null". new URL rejects that
            // text, which is how the later methods fall back to the PPP entry or stop.
            myUdb.setString("WANIPConnection", String.valueOf(ipcon));
            //PPPConnection
            String pppcon = UPnP.getControlURL(doc, UPnP.ST_WANPPPCONNECTION);
            myUdb.setString("WANPPPConnection", String.valueOf(pppcon));
        }
        LogPrint.setLogPrint("UPnP対応のデバイスを発見しました："+myUdb.getString("DeviceName"), "D");
        System.out.println("UPnP対応のデバイスを発見しました："+myUdb.getString("DeviceName"));
    }

    /**
     * アドレス変換テーブルにポートを新規登録します。
     * @param port ポート番号
     * @param isTcp TCPであればtrue、UDPであればfalse
     * @param description 機能説明
     */
    public void addPortMapping(int port, boolean isTcp, String description)
    {
        if(!IRCUnit.isLocalCommandRunning())
        {
            LogPrint.setLogPrint("UPnP操作はネットワーク経由で行う事はできません。", LogPrint.WARN);
            return;
        }
    	//各種情報
        String type = null;
        String protocol;
        URL controlURL = null;

        //プロトコル整形
        if(isTcp)
        {
            protocol = "TCP";
        }else
        {
            protocol = "UDP";
        }

        //制御URLの取得
        if(myUdb.getString("WANIPConnection") != null)
        {
            try
            {
                controlURL = new URL(myUdb.getString("WANIPConnection"));
                type = UPnP.ST_WANIPCONNECTION;

            }catch (MalformedURLException ex)
            {
            }
        }
        // The IP connection URL is preferred. The PPP URL is tried only when the IP entry is
        // absent or not a valid URL, and type follows whichever URL was used.
        if(controlURL == null && myUdb.getString("WANPPPConnection") != null)
        {
            try
            {
                controlURL = new URL(myUdb.getString("WANPPPConnection"));
                type = UPnP.ST_WANPPPCONNECTION;
            }catch (MalformedURLException ex)
            {
            }
        }
        // With no usable control URL the request is dropped and nothing is logged.
        if(controlURL == null)
        {
            return;
        }
        if(controlURL != null)
        {
            Socket socket = null;
            try
            {
                // The socket connects to the control URL's host and port; println sends and
                // flushes the request at once because the writer was created with autoflush.
                socket = new JpSocket(controlURL.getHost(),controlURL.getPort());
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                InputStream in = socket.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                // The same port number is passed as both internal and external port, so the device
                // forwards WAN port N to LAN port N.
                out.println(createAddPortMappingMessage(type, port,port,protocol,description,controlURL));

                String line = null;
                // Reads the response until the device closes the connection. Only a line exactly
                // equal to "HTTP/1.1 200 OK" records the port in mapping, so only confirmed
                // mappings can be deleted later.
                while((line = br.readLine()) != null)
                {
                    if("HTTP/1.1 200 OK".equals(line))
                    {
                        MappingData md = new MappingData(port,isTcp,description);
                        mapping.add(md);
                        LogPrint.setLogPrint(md+" をアドレス変換テーブルに追加しました。", LogPrint.INFO);
                        System.out.println(md+" をアドレス変換テーブルに追加しました。");
                    }
                }
                while((line = br.readLine()) != null){}
                out.close();
                br.close();
                socket.close();
            }catch (Exception e)
            {
                // The failure is only printed and mapping is not touched, so the port counts as
                // not opened.
                e.printStackTrace();
                // 途中で失敗してもソケットは閉じる
                try { if(socket != null) socket.close(); } catch (IOException ex) { }
            }
        }
    }

    /**
     * アドレス変換テーブルからキーを削除します。<br>
     * 自分が開いたポートのみ削除できます。
     * @param port ポート番号
     * @param isTcp TCPであればtrue、UDPであればfalse
     */
    public void deletePortMapping(int port, boolean isTcp)
    {
        if(!IRCUnit.isLocalCommandRunning())
        {
            LogPrint.setLogPrint("UPnP操作はネットワーク経由で行う事はできません。", LogPrint.WARN);
            return;
        }
    	//対象の取得
    	MappingData md = new MappingData(port,isTcp,"");
        // contains uses MappingData.equals, which compares only port and protocol, so the empty
        // description still finds the stored entry. Example: after addPortMapping(6667, TCP,
        // "IRC"), deletePortMapping(6667, TCP) passes this check, but 6667 with UDP is refused.
        if(!mapping.contains(md))
        {
            LogPrint.setLogPrint("自分が開いたポートしか閉じられません。","W");
            System.out.println("自分が開いたポートしか閉じられません。");
            return;
        }

        String type = null ;
        String protocol;
        URL controlURL = null;

        //プロトコル整形
        if(isTcp)
        {
            protocol = "TCP";
        }else
        {
            protocol = "UDP";
        }

        //制御URLの取得
        if(myUdb.getString("WANIPConnection") != null)
        {
            try
            {
                controlURL = new URL(myUdb.getString("WANIPConnection"));
                type = UPnP.ST_WANIPCONNECTION;
            }catch (MalformedURLException ex)
            {
            }
        }
        if(controlURL == null && myUdb.getString("WANPPPConnection") != null)
        {
            try
            {
                controlURL = new URL(myUdb.getString("WANPPPConnection"));
                type = UPnP.ST_WANPPPCONNECTION;
            }catch (MalformedURLException ex)
            {
            }
        }
        if(controlURL == null)
        {
            return;
        }
        if(controlURL != null)
        {
            Socket socket = null;
            try
            {
                socket = new JpSocket(controlURL.getHost(),controlURL.getPort());
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                InputStream in = socket.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                // The device identifies the mapping only by external port and protocol; the
                // internal port and description are not sent.
                out.println(createDeletePortMappingMessage(type, port,protocol, controlURL));

                String line = null;
                while((line = br.readLine()) != null)
                {
                    if("HTTP/1.1 200 OK".equals(line))
                    {
                        // Swaps the lookup key for the stored entry so the log shows the
                        // description given when the port was added, then removes it. A reply
                        // without a 200 status line, or a failed request, leaves the entry in
                        // mapping.
                        md = (MappingData)mapping.get(mapping.indexOf(md));
                        LogPrint.setLogPrint(md+" をアドレス変換テーブルから削除しました。", LogPrint.INFO);
                        System.out.println(md+" をアドレス変換テーブルから削除しました。");
                        mapping.remove(md);
                    }
                }
                while((line = br.readLine()) != null){}
                out.close();
                br.close();
                socket.close();
            }catch (Exception e)
            {
                e.printStackTrace();
                // 途中で失敗してもソケットは閉じる
                try { if(socket != null) socket.close(); } catch (IOException ex) { }
            }
        }
    }

    /**
     * 全て削除します。
     */
    private void deleteAllPortMapping()
    {
        //削除に失敗しても終わるよう、複製したリストを一巡する
        MappingData[] all = (MappingData[])mapping.toArray(new MappingData[0]);
        // Each successful deletePortMapping removes its entry from mapping, so the live list
        // shrinks while this loop runs. The array copy keeps every index valid, and entries whose
        // deletion fails remain in mapping.
        for(int i = 0; i < all.length; i++)
        {
            MappingData md = all[i];
            deletePortMapping(md.getWANPort(),md.isTCP());
        }
    }

    /**
     * ポートマッピング登録用のSOAPメッセージを構築します
     * @param type IPConnect or PPPConnect
     * @param iPort 内側のポート
     * @param ePort 外側のポート
     * @param protocol プロトコル TCP or UDP
     * @param description 機能説明
     * @param controlURL 使用するデバイスの情報
     * @return リクエストメッセージを返します。
     */
    private String createAddPortMappingMessage(String type, int iPort, int ePort, String protocol, String description, URL controlURL)
    {
        StringBuffer option = new StringBuffer();
        String localHostIP = "";
        try
        {
            // If the local host cannot be resolved, localHostIP stays empty and an empty
            // NewInternalClient is sent.
            localHostIP = InetAddress.getLocalHost().getHostAddress();
        }catch (UnknownHostException ex)
        {

        }
        // In the UPnP IGD service, an empty NewRemoteHost means any remote host and a
        // NewLeaseDuration of 0 means the mapping does not expire.
        option.append("<NewRemoteHost></NewRemoteHost>\r\n")
        	  .append("<NewExternalPort>").append(ePort).append("</NewExternalPort>\r\n")
        	  .append("<NewProtocol>").append(protocol).append("</NewProtocol>\r\n")
              .append("<NewInternalPort>").append(iPort).append("</NewInternalPort>\r\n")
        	  .append("<NewInternalClient>").append(localHostIP).append("</NewInternalClient>\r\n")
              .append("<NewEnabled>1</NewEnabled>\r\n")
              .append("<NewPortMappingDescription>").append(description).append("</NewPortMappingDescription>\r\n")
              .append("<NewLeaseDuration>0</NewLeaseDuration>\r\n");

        return createSOAPMessage(type, "AddPortMapping", option.toString(), controlURL);
    }

    /**
     * ポートマッピング解除用のSOAPメッセージを構築します
     * @param type IPConnect or PPPConnect
     * @param port 外側のポート
     * @param protocol プロトコル TCP or UDP
     * @param controlURL 使用するデバイスの情報
     * @return リクエストメッセージを返します。
     */
    private String createDeletePortMappingMessage(String type, int port, String protocol, URL controlURL)
    {
        StringBuffer option = new StringBuffer();
        option.append("<NewRemoteHost></NewRemoteHost>\r\n")
        	  .append("<NewExternalPort>").append(port).append("</NewExternalPort>\r\n")
		      .append("<NewProtocol>").append(protocol).append("</NewProtocol>\r\n");

        return createSOAPMessage(type, "DeletePortMapping", option.toString(), controlURL);
    }

    /**
     * 自分のデバイスに現在設定されているIPアドレスを取得します。<br>
     * 取得出来ない場合は、nullを返します。
     * ルータ等に実際に問い合わせる場合もあるので、コストに注意してください。<br>
     * @param path UnitPathを指定して下さい。NullOkです。jpPathを設定するとjpPathへ保存する命令を実行します。
     * @return IPアドレスを返します。存在しない場合はnullを返します。
     */
    public String getExternalIPAddress(JpPath path)
    {
        // A cached WANIPAddress ends the lookup at once, so the router and web queries run only
        // while it is unset.
        String address = myUdb.getString("WANIPAddress");
        //既に取得してあればそれを返す。
        if(address == null)
        {
            //ここでは取得すべきWAN IPアドレスが存在しない為、ルータ等からUPnP経由で取得しようとする。
            address = getExternalIPAddress("WANIPConnection");
            if(address == null)
            {
                address = getExternalIPAddress("WANPPPConnection");
            }
            //それでも取得出来ない場合、　www.ugtop.comから解析して取得しようとする。
            if(address == null)
            {
                address = getExternalIPAddressFromWeb();
            }
            //IPアドレスの表記でなければ取得出来なかったものとする。
            if(address != null)
            {
                address = address.trim();
                // Only digits, hex letters, colons and dots are allowed, so dotted-decimal and
                // colon-separated hex addresses pass. Leftover markup or error text becomes null
                // and is not saved.
                if(!address.matches("[0-9A-Fa-f:.]+"))
                {
                    address = null;
                }
            }
            //取得出来たら保存しておく。
            if(address != null)
            {
                // The address is saved by running a command string built around the checked value,
                // and the next lines read WANIPAddress back from myUdb for the log.
                JpCommandRunning("jp.gt.upnp.setString('WANIPAddress','"+address+"');");
        		LogPrint.setLogPrint("グローバルIPアドレスを確認しました："+myUdb.getString("WANIPAddress"), "D");
        		System.out.println("グローバルIPアドレスを確認しました："+myUdb.getString("WANIPAddress"));
            }
        }

        // With a path, a setString command is also run against the unit named by the path unit's
        // MyJpPath detail. It uses the path's data key for a data path and WANIPAddress otherwise,
        // and a null address goes into the command as the text null.
        if(path != null)
        {
            String unitName = path.getUnit().getUnitDetail().getString("MyJpPath");
            String key = "WANIPAddress";
            //渡されたものがキーの時は文字列をそのまま渡す
            if(path.isData())
            {
                key = path.getDataKey();
            }
        	//設定情報部分のコマンドを作成
            StringBuffer command = new StringBuffer();
            command.append("jp.").append(unitName).append(".setString('").append(key).append("','").append(address).append("');");
            //実行
            JpCommandRunning(command.toString());
        }

        return address;
    }

    /**
     * 自分のデバイスに現在設定されているIPアドレスを取得します。<br>
     * 取得出来ない場合は、nullを返します。
     * @param type 使用する機器を選ぶ名称 WANPPPConnection or WANIPConnection
     * @return IPアドレスを返します。存在しない場合はnullを返します。
     */
    private String getExternalIPAddress(String type)
    {
        //各種情報
        String requestType = null ;
        URL controlURL = null;
		String address = null;

        //制御URLの取得
        if(myUdb.getString(type) != null)
        {
            try
            {
                // type selects both the myUdb key that holds the control URL and the matching
                // service type; any other name returns null.
                controlURL = new URL(myUdb.getString(type));
                if("WANIPConnection".equals(type))
                {
                    requestType = UPnP.ST_WANIPCONNECTION;
                }else if("WANPPPConnection".equals(type))
                {
                    requestType = UPnP.ST_WANPPPCONNECTION;
                }else
                {
                    return null;
                }
            }catch (MalformedURLException ex)
            {
                // A malformed stored URL, including the text "null" stored when discovery found no
                // such service, is printed and leaves controlURL null, so null is returned without
                // a request.
                ex.printStackTrace();
            }
        }

        //問い合わせ
        if(controlURL != null)
        {
            Socket socket = null;
            try
            {
                socket = new JpSocket(controlURL.getHost(),controlURL.getPort());
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                InputStream in = socket.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                //コントロールにメッセージを送る
                out.println(createSOAPMessage(requestType, "GetExternalIPAddress", null, controlURL));

                //帰ってくるxml（text版）
                String line = null;
                // Every line up to the end of the stream is scanned. The address comes from the
                // last line that holds a NewExternalIPAddress element, and within a line the
                // greedy match runs to the last closing tag.
                while((line = br.readLine()) != null)
                {
                    //外側IPアドレス
                    Pattern p = Pattern.compile("<NewExternalIPAddress>(.*)</NewExternalIPAddress>");
                    Matcher m = p.matcher(line);
                    if(m.find())
                    {
                        address = m.group(1);
                    }
                }
                out.close();
                br.close();
                socket.close();
            }catch (Exception e)
            {
                // On failure, any address matched before the error is still returned; otherwise
                // the result is null.
                e.printStackTrace();
                // 途中で失敗してもソケットは閉じる
                try { if(socket != null) socket.close(); } catch (IOException ex) { }
            }
        }
        return address;
    }

    /**
     * SOAPメッセージを構築します
     * @param requestType ST_WANIPCONNECTION or ST_WANPPPCONNECTION
     * @param requestName リクエスト名
     * @param option リクエストのオプション
     * @param controlURL 使用するデバイスの情報
     * @return リクエストメッセージを返します。
     */
    private String createSOAPMessage(String requestType, String requestName, String option, URL controlURL)
    {
        //SOAPメッセージの構築開始
        StringBuffer soap = new StringBuffer();
        // The envelope wraps a single action element named requestName in the requestType
        // namespace. option is appended as is, not escaped, as the action's argument elements.
        soap.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n")
        .append("<s:Body>\r\n")
        .append("<u:").append(requestName).append(" xmlns:u=\"").append(requestType).append("\">");
        if(option != null)
        {
            soap.append(option.toString());
        }
        soap.append("</u:").append(requestName).append(">\r\n")
        .append("</s:Body>\r\n")
        .append("</s:Envelope>\r\n");

        //ヘッダの作成
        StringBuffer header = new StringBuffer();
        header.append("POST ").append(controlURL.getPath());
        if(controlURL.getQuery() != null)
        {
            header.append("?").append(controlURL.getQuery());
        }
        header.append(" HTTP/1.1\r\n");
        //SOAPAction
        header.append("SoapAction: ").append(requestType).append("#").append(requestName).append("\r\n");
        header.append("CONTENT-TYPE:text/xml\r\n");
        // Content-Length counts the body's bytes in the platform default encoding, the same
        // encoding the PrintWriter uses to send them.
        header.append("Content-Length: ").append(String.valueOf(soap.toString().getBytes().length)).append("\r\n");
        header.append("\r\n");

        //送信する全てのメッセージを整形
        return header.toString() + soap.toString();
    }

    /**
     * 内部のマッピングデータ構造を保持します。
     */
    private class MappingData
    {
        /**
         * wanPort and lanPort always hold the same value, because the only constructor sets both
         * from one port.
         */
        private int wanPort;
        private int lanPort;
        private String description;
        private boolean isTcp;

        /**
         * コンストラクタ
         * @param port ポート番号
         * @param isTCP 真であればTCPプロトコル
         * @param description 説明
         */
        public MappingData(int port, boolean isTCP, String description)
        {
            lanPort = port;
        	wanPort = port;
            this.isTcp = isTCP;
            this.description = description;
        }

        /**
         * WANポートを返します。
         * @return WANポートを返します。
         */
        public int getWANPort()
        {
            return wanPort;
        }

        /**
         * LANポートを返します。
         * @return LANポートを返します。
         */
        public int getLANPort()
        {
            return lanPort;
        }

        /**
         * 説明を返します。
         * @return 説明を返します。
         */
        public String getDescription()
        {
            return description;
        }

        /**
         * プロトコル名を返します。
         * @return TCP or UDPを返します。
         */
        public String getProtocol()
        {
            if(isTcp)
            {
                return "TCP";
            }
            return "UDP";
        }

        /**
         * TCPプロトコルであるか調べます。
         * @return 真であればTCPプロトコル
         */
        public boolean isTCP()
        {
            return isTcp;
        }

        /**
         * UDPプロトコルであるか調べます。
         * @return 真であればUDPプロトコル
         */
        public boolean isUDP()
        {
            return !isTcp;
        }

        /**
         * 同じ時に真を返します。<br>
         * ポート番号とプロトコルだけが一致条件です。
         * @param obj 比較対象
         * @return 真であれば同じ情報としてみなします。
         */
        public boolean equals(Object obj)
        {
            // description and lanPort are ignored, so contains, indexOf and remove match any entry
            // with the same external port and protocol, whatever its description.
            if(obj instanceof PortManager.MappingData)
            {
                PortManager.MappingData md = (PortManager.MappingData)obj;
                //ポート番号とプロトコルだけが一致条件
                if(wanPort == md.wanPort && isTcp == md.isTcp)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * 文字列を返します。
         * @return （説明（TCP/UDP: WAN=0-65535→LAN=0-65535）の形で返します。
         */
        public String toString()
        {
            // Example: description "IRC", TCP, port 6667 gives "IRC（TCP：WAN=6667→LAN=6667）".
            StringBuffer result = new StringBuffer();
            //（説明（TCP/UDP: WAN=0-65535→LAN=0-65535）の形で返します。
            result.append(description)
            		.append("（").append(getProtocol()).append("：WAN=")
            		.append(getWANPort())
            		.append("→LAN=")
            		.append(getLANPort()).append("）");
            return result.toString();
        }
    }

    /**
     * WANアドレス取得で十分な情報が取れなかった時に、現役IPを取得します
     */
    private String getExternalIPAddressFromWeb()
    {
        BufferedReader reader = null;
        URL url = null;
        String address = null;
        try
        {
            // This is the last fallback after both UPnP queries fail, and the page is decoded as
            // EUC-JP.
            url = new URL("http://www.ugtop.com/spill.shtml");
            reader = new BufferedReader(new InputStreamReader(url.openStream(),"EUC-JP"));

            String line;
            while((line=reader.readLine())!=null)
            {
                // One line after the marker line is skipped, and the next holds the address inside
                // a tag. The first replaceFirst removes the opening tag that ends in a quote and
                // '>', and the second removes the closing tag.
                if(line.matches(".*現在接続している場所（現ＩＰ）.*"))
                {
                    //下の行へ
                    String str = reader.readLine();
                    //htmlが変化した時修正項目
                    str = reader.readLine();
                    //タグを除去
                    address = str.trim().replaceFirst("\\<.*\"\\>", "").replaceFirst("\\</.*\\>", "");
                    // If the marker never appears, or a read fails or returns null, address stays
                    // null. The caller still checks whatever comes back.
                    break;
                }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
            }catch (IOException ex)
            {
            }
        }
        return address;
    }

}
