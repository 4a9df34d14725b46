/*
 * Stand-in for a UPnP router (Internet Gateway Device), which this machine lacks: only what
 * jp.eldetor.upnp.PortManager uses. It runs as its own process on 127.0.0.1, answers an SSDP
 * M-SEARCH for its service by unicast UDP with the location of its device description, serves that
 * description (URLBase, friendlyName, the service and its control URL), and answers the SOAP
 * actions GetExternalIPAddress, AddPortMapping and DeletePortMapping from the mappings it holds.
 * Each change prints the held mappings as one line "マッピング：[…]".
 *
 *   java -cp dist/lib/stubs-1.0.jar jp.stubs.upnp.Router [SSDPポート(1900)] [WANIPConnection|WANPPPConnection]
 */
package jp.stubs.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ルータの代役。SSDPの検索に答え、デバイス記述とSOAPの制御を受け持ち、ポートマッピングを保持する。
 */
public class Router {
	/** 外側のIPアドレス（文書用のアドレス） */
	static final String EXTERNAL_IP = "203.0.113.1";
	/** 保持しているマッピング：「外側ポート/プロトコル」→「内側のアドレス:ポート 説明」 */
	static final Map mappings = new TreeMap();
	static String serviceType;
	static String base;

	public static void main(String[] args) throws Exception {
		int ssdpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1900;
		serviceType = "urn:schemas-upnp-org:service:" + (args.length > 1 ? args[1] : "WANIPConnection") + ":1";
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final ServerSocket http = new ServerSocket(0, 50, local);
		base = "http://127.0.0.1:" + http.getLocalPort();
		// Binds a plain unicast socket on the loopback address, whereas a real gateway joins the
		// SSDP multicast group, so a search must be sent straight to this port.
		DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(local, ssdpPort));
		new Thread() {
			public void run() {
				while (true) {
					try {
						Socket s = http.accept();
						try {
							answer(s.getInputStream(), s.getOutputStream());
						} finally {
							s.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		System.out.println("ルータの代役：SSDP 127.0.0.1:" + ssdpPort + "、説明 " + base + "/desc.xml、" + serviceType);
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			ssdp.receive(p);
			String search = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			// 自分のサービスを探す検索にだけ答える
			if (search.startsWith("M-SEARCH") && search.contains("\nST: " + serviceType + "\r\n")) {
				byte[] reply = ("HTTP/1.1 200 OK\r\nST: " + serviceType + "\r\nUSN: uuid:stand-in::" + serviceType
						+ "\r\nLOCATION: " + base + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			}
		}
	}

	/** 要求を1つ読んで答える。答えたら接続を閉じる */
	static void answer(InputStream in, OutputStream out) throws IOException {
		String request = line(in);
		String action = "";
		int length = 0;
		for (String h; !(h = line(in)).isEmpty();) {
			String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim();
			String value = h.substring(h.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("SoapAction")) action = value.replace("\"", "");
			if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
		}
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		if (request.startsWith("GET /desc.xml ")) {
			// The service sits directly in the root device's serviceList, whereas a real
			// InternetGatewayDevice nests it inside a WANDevice and a WANConnectionDevice.
			send(out, "200 OK", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
					+ "<URLBase>" + base + "</URLBase><device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
					+ "<friendlyName>ルータの代役</friendlyName><serviceList><service><serviceType>" + serviceType
					+ "</serviceType><controlURL>/ctl</controlURL></service></serviceList></device></root>\r\n");
		} else if (!request.startsWith("POST /ctl ")) {
			send(out, "404 Not Found", "");
		} else if (action.equals(serviceType + "#GetExternalIPAddress")) {
			reply(out, "GetExternalIPAddress", "\r\n<NewExternalIPAddress>" + EXTERNAL_IP + "</NewExternalIPAddress>\r\n");
		} else if (action.equals(serviceType + "#AddPortMapping")) {
			String key = arg(body, "NewExternalPort") + "/" + arg(body, "NewProtocol");
			String client = arg(body, "NewInternalClient");
			synchronized (mappings) {
				String held = (String) mappings.get(key);
				if (held != null && !held.startsWith(client + ":")) {
					fault(out, 718, "ConflictInMappingEntry");
					return;
				}
				// NewLeaseDuration, NewRemoteHost and NewEnabled are ignored, so a mapping stays
				// until it is deleted or the process ends, unlike a real gateway, which drops it
				// when its lease runs out.
				mappings.put(key, client + ":" + arg(body, "NewInternalPort") + " " + arg(body, "NewPortMappingDescription"));
				System.out.println("マッピング：" + mappings);
			}
			reply(out, "AddPortMapping", "");
		} else if (action.equals(serviceType + "#DeletePortMapping")) {
			synchronized (mappings) {
				if (mappings.remove(arg(body, "NewExternalPort") + "/" + arg(body, "NewProtocol")) == null) {
					fault(out, 714, "NoSuchEntryInArray");
					return;
				}
				System.out.println("マッピング：" + mappings);
			}
			reply(out, "DeletePortMapping", "");
		} else {
			fault(out, 401, "Invalid Action");
		}
	}

	static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1).trim() : "";
	}

	static void reply(OutputStream out, String action, String args) throws IOException {
		send(out, "200 OK", envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + args + "</u:" + action + "Response>"));
	}

	static void fault(OutputStream out, int code, String description) throws IOException {
		send(out, "500 Internal Server Error", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
				+ description + "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>\r\n";
	}

	static void send(OutputStream out, String status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(b);
		out.flush();
	}

	/** CRLFまたはLFで終わる1行 */
	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}
}
