package jp.brisarex;

import java.util.Vector;

/** 
*  邦訳面 ジャバックス スクリプト関連
*
* 【説　　　明】指定フォルダ内部のUnitを選択したUnitの下層に読み込みます。
*/
class dlgChildFolderUnit extends dlgChildUnit{

    public dlgChildFolderUnit( java.awt.Frame myFrame ,Vector vecUnit) {
    	// 例) Unit "brisarex" と "plugin" から jp.brisarex.setSubFolderUnit('jp.brisarex','plugin');
    	super(myFrame, vecUnit, "相対フォルダ", "setSubFolderUnit");
    }
}
