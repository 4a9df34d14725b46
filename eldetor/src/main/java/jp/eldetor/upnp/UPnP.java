/*
 * Provides stateless UPnP discovery helpers. getDeviceLocation sends one SSDP M-SEARCH and turns
 * the Location header of the first reply into a URL. getDocument parses the device description
 * fetched from that URL, and getElementText and getControlURL read the device name and a service's
 * control URL from it. Network and parse failures are printed and give null.
 */
package jp.eldetor.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.brisarex.socket.JpMulticastSocket;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UPnP機器の検索とデバイス情報の取得を行います。
 */
public class UPnP
{
    /** サービスタイプ：WANPPP接続 */ public static final String ST_WANPPPCONNECTION = "urn:schemas-upnp-org:service:WANPPPConnection:1";
	/** サービスタイプ：WANIP接続 */ public static final String ST_WANIPCONNECTION = "urn:schemas-upnp-org:service:WANIPConnection:1";
    /** サービスタイプ：ルートデバイス */ public static final String ST_ROOTDEVICE = "upnp:rootdevice";




    //***********************************************
    /**
     * デバイスを検索し、その位置情報を返します。
     * @param deviceType デバイス種別
     * @param timeout 応答を待つ時間
     * @return 見つかったデバイス先情報
     */
    public static URL getDeviceLocation(final String deviceType, long timeout)
    {
        try
        {
			//接続先取得
			MulticastSocket socket = new JpMulticastSocket();
            // One M-SEARCH datagram is sent for deviceType. The property value must be host:port,
            // because it is split on the colon and the second part is parsed as the port number.
            byte[] sendData = getMSearchSendData(deviceType);
            // The default is the standard SSDP multicast group and port; the system property
            // upnp.ssdp (host:port) sends the search elsewhere, e.g. to the router stand-in.
            String[] ssdp = System.getProperty("upnp.ssdp", "239.255.255.250:1900").split(":");
            InetSocketAddress socketAddress = new InetSocketAddress(ssdp[0],Integer.parseInt(ssdp[1]));
            DatagramPacket sendPacket = new DatagramPacket(sendData,sendData.length,socketAddress);

            try
            {
                socket.send(sendPacket);
            }catch (IOException e)
            {
                // 送れなければソケットを閉じてから下のcatchに任せる
                socket.close();
                throw e;
            }

    		// The timer closes the socket after timeout ms and ends itself. That makes the blocking
    		// receive throw, the exception is caught and null is returned. Only the first reply is
    		// ever used.
    		Timer timer = new Timer();
    		timer.schedule(
    			new TimerTask()
    			{
    				public void run()
    				{
    					socket.close();
    					// 受信の失敗で下のcancelが呼ばれないので、ここでタイマーのスレッドを終える
    					timer.cancel();
    					System.err.println("SSDP Timeout!! :" + deviceType);
    				}
    			},
    			timeout
    		);
			
			//ブロッキング＋頭悪い実装
            DatagramPacket receivePacket = new DatagramPacket(new byte[2048], 2048);

            // Blocks for a single datagram of at most 2048 bytes; a longer reply is cut off, and
            // the first device to answer is the one used.
            socket.receive(receivePacket);
            // Cancelling here stops the timer from closing the socket later and ends its thread.
            timer.cancel();
            socket.close();
            // If the reply has no Location header, the URL constructor gets null and fails, and
            // the catch below returns null.
            return new URL(getSSDPLocation(deviceType,receivePacket));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 検索命令を作成
     * @param ST
     * @return Buffer
     */
    private static byte[] getMSearchSendData(String ST)
    {
        StringBuffer sendString = new StringBuffer();
        sendString.append("M-SEARCH * HTTP/1.1\r\n");
        // MX: 3 lets devices spread their replies over up to three seconds. HOST always names the
        // standard SSDP group, whichever address the packet is sent to.
        sendString.append("MX: 3\r\n");
        sendString.append("HOST: 239.255.255.250:1900\r\n");
        sendString.append("MAN: \"ssdp:discover\"\r\n");
        sendString.append("ST: ").append(ST).append("\r\n");
        sendString.append("\r\n");
        return sendString.toString().getBytes();
    }
    /**
     * 情報からロケーション（場所）部分を取得
     * @param deviceType
     * @param receivePacket
     * @return String
     */
    private static String getSSDPLocation(String deviceType, DatagramPacket receivePacket)
    {
        String location = null;
        // The whole buffer is decoded, not only the received length, and split into lines on
        // either CRLF or LF.
        String[] values = new String(receivePacket.getData()).split("\r?\n");

        for(int i=0;i < values.length-1;i++)
        {
            // The Location header name is matched without regard to case. The value keeps the
            // space after the colon, which the URL constructor strips, and if several lines match
            // the last one wins.
            if(values[i].length() > 10 && values[i].substring(0, 9).equalsIgnoreCase("Location:"))
            {
                location = values[i].substring(9);
            }
        }
        return location;
    }


    //***********************************************
    /**
     * XMLドキュメントを取得します
     * @param serviceList
     * @return Document
     */
    public static Document  getDocument(URL serviceList)
    {
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            //外部実体を読み込まない
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder
                = documentBuilderFactory.newDocumentBuilder();
            //SandBoxが接続を許すjava.net.URLから読む
            return documentBuilder.parse(serviceList.openStream());
        }catch(Exception exception)
        {
            // Any failure to open, fetch or parse the document gives null.
            exception.printStackTrace();
            return null;
        }
    }

    //---xml関係---
    /**
     * XMLタグから情報を取得します。
     * @param element
     * @param tagName
     * @return String
     */
    public static String getElementText(Node element, String tagName)
    {
        // Searches only the direct children of element and returns the value of the first child
        // node of the first match, or null if no child has that name.
        NodeList child = element.getChildNodes();
        for(int i = 0;i < child.getLength();i++)
        {
            if(child.item(i).getNodeName().equals(tagName))
            {
                return child.item(i).getFirstChild().getNodeValue();
            }
        }
        return null;
    }

    public static String getControlURL(Document doc, String serviceType)
    {
        //baseURLがある場合
        String baseURL = getElementText(doc.getDocumentElement(), "URLBase");

        NodeList service = doc.getElementsByTagName("service");
        for(int i=0;i<service.getLength();i++)
        {
            if(serviceType.equals(getElementText(service.item(i), "serviceType")))
            {
                //制御URL
                String ctlURL = getElementText(service.item(i), "controlURL");
                if(baseURL != null && !ctlURL.startsWith(baseURL))
                {
                    // 基底URLの末尾と制御URLの先頭で / が重ならないようにする
                    if(baseURL.endsWith("/") && ctlURL.startsWith("/"))
                    {
                        ctlURL = ctlURL.substring(1);
                    }
                    ctlURL = baseURL + ctlURL;
                }
                return ctlURL;
            }
        }
        return null;
    }

}
