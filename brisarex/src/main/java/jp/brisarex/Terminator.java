/*
 * Walks the tree of registered units depth first and calls `doQuit` on each one that is
 * Terminable. SandBox calls it while the VM is exiting.
 */
package jp.brisarex;

import java.util.Vector;

public final class Terminator {
	
	private static Terminator instance;

	public static Terminator getInstance(){
		if(instance==null){
			instance = new Terminator();
		}
		return instance;
	}
	
	void terminate(){
		terminate(null);
	}
	private void terminate(Object dBlock) throws SecurityException{
		try {
			JpDetailBean jdb;
			if(dBlock==null){
				jdb = JpDetailBean.getInstance();
			}else{
				jdb = JpDetailBean.getInstance(dBlock);
			}
			Vector vec = jdb.getVecJpList();
			for(int i=0;i<vec.size();i++){
					if( jdb.get(i) instanceof Terminable ){
						System.out.println("終了処理："+vec.get(i));
						Terminable unit = (Terminable)jdb.get(i);
						unit.doQuit();
					}
					// Recurses into every entry, Terminable or not. A NullPointerException at any
					// level silently ends the walk at that level.
					terminate(jdb.get(i));
			}
		}catch(NullPointerException e){
		}
	}
}
