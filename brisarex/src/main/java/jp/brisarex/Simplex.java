/*
 * Starts the application: it installs the SandBox security manager, registers the navigate, jplink
 * and logprint units through script commands, and then reads the unit to launch from the `Jp-Unit`
 * and `Jp-Unit-Name` manifest entries. When the manifest or its entries are missing, or the unit
 * fails to start, a message is shown through the navigate unit instead. The jplink unit is started
 * last, in every case except a fatal error.
 */
package jp.brisarex;

import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Manifest;


public class Simplex{
	/**
	 * The arguments are ignored; the new Util is used only so that its class can locate the
	 * manifest.
	 */
	public static void main(String[] args){
		
		Util util = new Util();
		main(util);	
	}
	
	/**
	 * `util` is used only through `getClass()`. Any exception escaping setup ends the program with
	 * status 1; `System.exit` goes through `Runtime.exit`, so SandBox runs the Terminator before
	 * the VM stops.
	 */
	public static void main(Object util){
		try {
			// Installed before any unit is created, so that every later step already runs under
			// the SandBox checks.
			System.setSecurityManager(SandBox.getInstance());
			String strTarget = "Jp-Unit";
			String strTargetName = "Jp-Unit-Name";
			String strJpUnit = null;
			String strJpUnitName = null;
			
			JpDetailBean.setInstance(common.setUnit("brisarex", "jp.brisarex.common"));
			JpCommand cmd;
			
			// The navigate unit is registered and started first because each fallback `show`
			// command below is sent to it.
			cmd = new JpCommand("jp.brisarex.setUnit('navigate','jp.brisarex.NaviGate','jp.brisarex');");cmd.run();
			
			cmd = new JpCommand("jp.brisarex.navigate;");cmd.run();
			cmd = new JpCommand("jp.brisarex.navigate.setString('JarUnitList','JarUnitList');");cmd.run();
			
			cmd = new JpCommand("jp.brisarex.setUnit('jplink','jp.brisarex.jplink','jp.brisarex');");cmd.run();
			cmd = new JpCommand("jp.brisarex.setUnit('logprint','jp.brisarex.LogPrint','jp.brisarex');");cmd.run();

			InputStream bin = null;
			Properties prty = null;

			prty = Util.getJarManfest(util.getClass());

			// fall back to a manifest file next to the class
			if(prty==null || (!prty.containsKey(strTarget) || !prty.containsKey(strTargetName))){
				bin = util.getClass().getResourceAsStream("MANIFEST.MF");
				if(bin==null){
					bin = util.getClass().getResourceAsStream("manifest.mf");
				}
				if(bin!=null){
			    	try{
			    		prty = Util.getManifestProperties(new Manifest(bin));
			    	}catch(Exception e){
			    	}finally{
			    		try{bin.close();}catch(Exception e){}
			    	}
				}
			}
			if(prty == null){
				cmd = new JpCommand("jp.brisarex.navigate.show('" +"マニフェストが取得できませんでした。管理用UnitなびGateを暫定起動します"+"');");cmd.run();
			}else if(!prty.containsKey(strTarget) || !prty.containsKey(strTargetName)){
				cmd = new JpCommand("jp.brisarex.navigate.show('" +"マニフェストにユニット情報がありません。管理用UnitなびGateを暫定起動します"+"');");cmd.run();
			}else{
				strJpUnit = prty.getProperty(strTarget);
				strJpUnitName = prty.getProperty(strTargetName);
				LogPrint.setLogPrint("strJpUnitName = " + strJpUnitName,"F");
				LogPrint.setLogPrint("JpUnit.common","strJpUnit = " + strJpUnit,"F");
				System.out.println("strJpUnitName = " + strJpUnitName);
				System.out.println("strJpUnit = " + strJpUnit);
				try{
					// A failure in either `setUnit` or `doAction` is caught here, and the navigate
					// unit is shown instead of ending the program.
					JpDetailBean.setlocalunit(strJpUnitName);
					UnitBaseCtrl unitbaseCtrl = common.setUnit(strJpUnitName, strJpUnit);
					cmd = new JpCommand("jp.brisarex.setString('JarSet','');");cmd.run();
					unitbaseCtrl.doAction();
				}catch(Exception e){
					cmd = new JpCommand("jp.brisarex.navigate.show('" +"ローカルユニット( "+strJpUnitName+" )が起動できません。管理用UnitなびGateを暫定起動します"+"');");cmd.run();
					LogPrint.setLogPrint("ローカルユニットが起動出来ませんでした。","E");
					LogPrint.setLogPrint("MANUFEST.MFの起動用ユニットのクラス名( "+strJpUnit+" )が間違っている可能性があります。","W");
				}
			}
			// Runs after every branch above; replies named ConnList are routed to the navigate
			// unit.
			cmd = new JpCommand("jp.brisarex.jplink;");cmd.run();
			cmd = new JpCommand("jp.brisarex.jplink.setReply('ConnList','jp.brisarex.navigate','ConnList');");cmd.run();
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
	}
	
	/**
	 * Returns at once; the UnitManager runs on its own thread.
	 */
	public static void setUnitd(){
		new Thread(new UnitManager()).start();
	}
	
}
