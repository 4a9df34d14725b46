package jp.brisarex;

import java.lang.reflect.ReflectPermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.SecurityPermission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Security manager that checks only the permission types below and lets every other check pass.
 * Sockets are allowed for local hosts, for calls made through the jp.brisarex.socket classes, or
 * when some caller on the stack holds SOCKET_PARMISSION.
 */
public class SandBox extends SecurityManager{
	/**
	 * The "*" host covers any host, so a class granted this permission can use any address.
	 */
	public static final SocketPermission SOCKET_PARMISSION = new SocketPermission("*", "accept,connect,listen");
	public static final ReceiverPermission RECEIVER_PARMISSION = new ReceiverPermission();
	private static Map classMap;
	private static SandBox instance;

	private SandBox(){
		addPrivilege("java.net.InetAddress",SOCKET_PARMISSION);
		addPrivilege("jp.brisarex.socket.MonitoringInputStream",RECEIVER_PARMISSION);
		addPrivilege("java.net.URL",SOCKET_PARMISSION);
		addPrivilege("java.net.URLConnection",SOCKET_PARMISSION);
		addPrivilege("java.net.HttpURLConnection",SOCKET_PARMISSION);
		addPrivilege("java.net.JarURLConnection",SOCKET_PARMISSION);
		addPrivilege("jp.taketombo.taketombo",SOCKET_PARMISSION);
		addPrivilege("jp.taketombo.IrcCore",RECEIVER_PARMISSION);
		addPrivilege("jp.takeftp.takeftpClient",SOCKET_PARMISSION);
		addPrivilege("jp.takeftp.takeftp",SOCKET_PARMISSION);
	}
	
	protected static SandBox getInstance() {
		if (instance == null) {
			instance = new SandBox();
		}
		return instance;
	}
	
	private static Map getMap() {
		if (classMap == null) {
			classMap = Collections.synchronizedMap(new HashMap());
		}
		return classMap;
	}
	
	private static PermissionCollection getPermissions(String className) {
		// The first lookup of an unknown class stores an empty collection for it. isPrivileged
		// reads the map directly, so permission checks do not add entries.
		if (getMap().get(className) == null) {
			PermissionCollection pc = new Permissions();
			getMap().put(className, pc);
			return pc;
		}
		return (PermissionCollection) getMap().get(className);
	}
	
	public void checkPermission(Permission p) throws SecurityException {
		
		if (p instanceof SocketPermission) {
			// An empty or "localhost" host is allowed without inspecting the stack. The name may
			// carry a port, as in "localhost:1024-".
			if( p.getName().equals("") || p.getName().split(":")[0].equals("localhost")){
				LogPrint.setLogPrint("ローカル接続なので接続を許可されます。", "D");
			}else if(isJpSocket()){
				LogPrint.setLogPrint("JpSocketは例外的に接続を許可されます。", "D");
			}else if(isPrivilegedSocket()){
				LogPrint.setLogPrint("特権を与えられたクラスなので接続を許可されます。", "D");
			}else{
				LogPrint.setLogPrint("通常のソケットを利用したネットワーク接続は許可されません。", "E");
				LogPrint.setLogPrint("jp.brisarex.socketパッケージ内の各種Socketクラスを利用してください。", "E");
				throw new SecurityException();
			}
		}else if(p instanceof SecurityPermission && !p.getName().startsWith("getProperty.")){
			// Only a stack that contains jp.brisarex.Simplex may pass. The scan direction does not
			// change the result. Reading a security property is no change and passes; JDK 17 reads
			// them lazily (socket errors, SecureRandom).
			StackTraceElement[] ste = new Throwable().getStackTrace();
			LogPrint.setLogPrint("セキュリティパーミッションの変更は許可されません。", "E");
			// Simplex (the launcher) is allowed to change security settings
			for(int i=ste.length-1; i>=0; i--){
				if(ste[i].getClassName().equals("jp.brisarex.Simplex")){
					return;
				}
			}
			throw new SecurityException();
		}else if(p instanceof RuntimePermission){
			// Termination runs here, and the check then returns normally, so the exit still goes
			// ahead. The name is "exitVM.<status>"; JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE)
			// makes the same check without exiting, so only a check from Runtime.exit terminates.
			if(p.getName().startsWith("exitVM") && isExiting()){
				Terminator.getInstance().terminate();
			}
			// 導入したセキュリティマネージャの差し替え・解除は許可しない
			if("setSecurityManager".equals(p.getName())){
				LogPrint.setLogPrint("セキュリティマネージャの変更は許可されません。", "E");
				throw new SecurityException();
			}
		}else if(p instanceof ReflectPermission ){
			// Jarから読み込んだユニットのクラスは、アクセス検査を外せない（特権の表を書き換えられないように）
			if("suppressAccessChecks".equals(p.getName()) && isUnitReflection()){
				LogPrint.setLogPrint("ユニットによるアクセス検査の抑止は許可されません。", "E");
				throw new SecurityException();
			}
		}
	}
	
	private static void addPrivilege(String className, Permission permission) {
		PermissionCollection pc = getPermissions(className);
		// The implies test keeps a repeated grant from adding the same permission twice.
		if(!pc.implies(permission)){
			pc.add(permission);
		}
	}

	private static boolean isPrivileged(String className, Permission permission) {
		Map map = getMap();

		if (map.get(className) == null) {
			return false;
		} else {
			PermissionCollection pc = (PermissionCollection) map.get(className);
			return pc.implies(permission);
		}
	}

	public static boolean isNetworkedProcess() {
		StackTraceElement stackTrace[] = new Throwable().getStackTrace();
		// Starting at index 2 skips this method and its direct caller, so only the frames above
		// them are judged.
		for (int i = 2; i < stackTrace.length; i++) {
			if (isPrivileged(stackTrace[i].getClassName(), SOCKET_PARMISSION)) {
				return true;
			}
			if (isPrivileged(stackTrace[i].getClassName(), RECEIVER_PARMISSION)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPrivilegedSocket() {
		StackTraceElement stackTrace[] = new Throwable().getStackTrace();
		for (int i = 2; i < stackTrace.length; i++) {
			if (isPrivileged(stackTrace[i].getClassName(), SOCKET_PARMISSION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リフレクションを呼んだクラス（このクラス・java.lang.reflect・java.lang.invokeの次の枠）がユニットのJarから読み込まれたか
	 */
	private boolean isUnitReflection() {
		Class[] clsStack = getClassContext();
		for (int i = 0; i < clsStack.length; i++) {
			String strPackage = clsStack[i].getPackageName();
			if (clsStack[i] != SandBox.class && !strPackage.equals("java.lang.reflect") && !strPackage.equals("java.lang.invoke")) {
				return clsStack[i].getClassLoader() instanceof URLUnitLoader;
			}
		}
		return false;
	}

	private static boolean isExiting() {
		StackTraceElement stackTrace[] = new Throwable().getStackTrace();
		for (int i = 2; i < stackTrace.length; i++) {
			if (stackTrace[i].getClassName().equals("java.lang.Runtime") && stackTrace[i].getMethodName().equals("exit")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isJpSocket() {
		StackTraceElement stackTrace[] = new Throwable().getStackTrace();
		for (int i = 2; i < stackTrace.length; i++) {
			if (stackTrace[i].getClassName().equals("jp.brisarex.socket.JpSocket")) {
				return true;
			}
			if (stackTrace[i].getClassName().equals("jp.brisarex.socket.JpSSLSocket")) {
				return true;
			}
			if (stackTrace[i].getClassName().equals("jp.brisarex.socket.JpServerSocket")) {
				return true;
			}
			if (stackTrace[i].getClassName().equals("jp.brisarex.socket.JpDatagramSocket")) {
				return true;
			}
			if (stackTrace[i].getClassName().equals("jp.brisarex.socket.JpMulticastSocket")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Granting the receiver permission at runtime makes isNetworkedProcess true whenever this
	 * class is on the stack.
	 */
	public static void addReceiver(String className) {
		PermissionCollection pc = getPermissions(className);
		if(!pc.implies(RECEIVER_PARMISSION)){
			pc.add(RECEIVER_PARMISSION);
		}
	}

}
