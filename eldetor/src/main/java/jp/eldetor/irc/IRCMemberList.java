/*
 * Turns the channel member list into a drag-and-drop surface in both directions. Dropping files on
 * a row asks, file by file, whether to send that file to the member on that row, and each
 * confirmed file becomes a script call passed to IRCUnit.JpCommandRunning. Dragging a row exports
 * that member's FullNick through this list, which acts as its own Transferable:
 * dragGestureRecognized stores the nick in dragging, getTransferData hands it out, and dragDropEnd
 * clears it. A separate set of upper-cased target names records edit status, and setEditing and
 * isEditing read it without regard to case.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.clientstate.Member;
import f00f.net.irc.martyr.util.FullNick;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;

import jp.brisarex.LogPrint;

/**
 *<pre>
 * IRC属性拡張JListコンポーネント
 * 当該コンポーネントはＤＤ機能を有し、また
 * FullNickパッケージなどの依存を含むため専用コンポーネントとして定義
 *</pre>
 */
public class IRCMemberList extends JList
implements Transferable,DragSourceListener,DropTargetListener,DragGestureListener
{
    
    /**
     * Flavor built from the FullNick representation class with "FullNick" as its human-readable
     * name, so a drop target can request the dragged nick as a Java object; it is the only flavor
     * offered.
     */
    public static final DataFlavor FULLNICK_DATAFLAVOR = 
    new DataFlavor(f00f.net.irc.martyr.util.FullNick.class,"FullNick");
    
    /**
     * Nick of the row being dragged, set in dragGestureRecognized and cleared in dragDropEnd;
     * getTransferData returns whatever it holds at call time, which is null outside a drag.
     */
    private FullNick dragging;
    
    /**
     * 編集中のターゲット(大文字化したNICK)を保持します。
     */
    private final ArrayList editing;
    
    public IRCMemberList(){
        super();
        // The DropTarget constructor attaches itself to this component, so drop events reach the
        // listener methods below without keeping the reference; copy and move drops are both
        // allowed.
        DropTarget drop = new DropTarget(this,DnDConstants.ACTION_COPY_OR_MOVE,this,true);
        
        // The gesture recognizer calls dragGestureRecognized when a mouse drag starts on the list;
        // only move actions are offered as a drag source.
        DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(this,
        DnDConstants.ACTION_MOVE,this);
        
        // 編集中ターゲット情報を保持する為の ArrayList を生成する
        editing = new ArrayList();
    }
    
    /**
     * このJListに指定のメンバが存在するかを判定します。<br>
     * 指定メンバが含まれる場合はtrueを返し、それ以外の場合はfalseを返します。
     * @param nick 検索するNICK文字列
     * @return 存在する場合はtrue,存在しない場合はfalse
     */
    public boolean ison(String nick)
    {
        // このJListにメンバが登録されているかチェック
        ListModel model = getModel();
        // Each model element is cast to Member, so the model must hold only Member objects; an
        // empty model skips the loop.
        for(int i=0 ; i< model.getSize() ; i++){
            Member m = (Member)model.getElementAt(i);
            // 既に登録済みのNICKだった場合にはtrueを返す
            if(m.getNick().getNick().equalsIgnoreCase(nick)){
                // Matching ignores case, so ison("ALICE") finds a member whose nick is "alice".
                return true;
            }
        }
        return false;
    }
    
    /**
     * @see java.awt.dnd.DropTargetListener#dragEnter(DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
    }
    
    /**
     * @see java.awt.dnd.DropTargetListener#dragOver(DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
    }
    
    /**
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }
    
    /**
     * @see java.awt.dnd.DropTargetListener#dragExit(DropTargetEvent)
     */
    public void dragExit(DropTargetEvent dte)
    {
    }
    
    /**
     * @see java.awt.dnd.DropTargetListener#drop(DropTargetDropEvent)
     */
    public void drop(DropTargetDropEvent dtde)
    {
        
        /*********************************************************************
         *         
         * コンストラクタ部内に記述した DropTarget に対して'drop'が行われたさいに、
         * このメソッドはコールされます。
         *
         * ファイルリストのフレーバーであれば、ドロップ位置のメンバへ
         * ファイルを送信するかを確認します。
         *         
         ********************************************************************/
        
        // DropTargetDropEventオブジェクトでは、DD操作が許諾されている事を
        // 通知しなくては操作が開始されません。
        dtde.acceptDrop(dtde.getDropAction());
        
        
        // Every flavor of the dropped data is checked, and a file-list flavor leads to one prompt
        // per file.
        try{
            // Transferable を取得
            Transferable trans = dtde.getTransferable();
            // Transferable が持っている DataFlavour を取得する。
            DataFlavor[] flavors = trans.getTransferDataFlavors();
            // すべての DataFlavour を調べる
            for(int i=0 ; i<flavors.length ; i++){
                // ファイルの受け渡しを行うフレーバーである場合の処理
                if(flavors[i].isFlavorJavaFileListType()){
                    // ファイルのリストをリードします。
                    List list = (List)trans.getTransferData(flavors[i]);
                    StringBuffer sb = new StringBuffer();
                    // ファイルが複数あった場合もあるので・・・一応ループ。
                    for(int j=0 ; j<list.size() ; j++){
                        // Only regular files are offered; directories in the list are skipped
                        // without a prompt, and so is everything when the list has no member.
                        if(((File)list.get(j)).isFile() && locationToIndex(dtde.getLocation()) >= 0){
                            
                            // locationToIndex gives the row nearest the drop point, not only a row
                            // directly under it, so a drop below the last row targets the last
                            // member.
                            Member m = (Member)getModel().getElementAt(
                            locationToIndex(dtde.getLocation()));
                            
                            // The prompt names both the member and the file, and is parented to
                            // this list's root pane.
                            int chk = JOptionPane.showConfirmDialog(getRootPane(),
                            m.getNick().getNick() + "へファイル(" + (File)list.get(j) + ")を送信します" +
                            "か?","ファイル送信確認",JOptionPane.YES_NO_OPTION);
                            // Only an explicit Yes sends; No or closing the dialog skips this
                            // file, and the loop moves on to the next one.
                            if(chk == JOptionPane.YES_OPTION){
                                // 送信先(NICK)と送信ファイルを指定して送信する
                                IRCUnit.JpCommandRunning(
                                "jp.gt.irc.sendFile('" +
                                escapeLiteral(m.getNick().getNick()) + "','" +
                                escapeLiteral(((File)list.get(j)).toString()) + "');");
                            }
                            
                        }
                    }
                }
            }
        }catch(IOException ioe){
            // Read failures are only printed; the finally block still reports the drop as complete
            // and successful.
            ioe.printStackTrace();
        }catch(UnsupportedFlavorException ufe){
            ufe.printStackTrace();
        }finally{
            // ドロップ処理の完了を通知する
            dtde.dropComplete(true);
        }
        
    }
    
    /**
     * スクリプトの文字列リテラル内に埋め込めるよう文字をエスケープします。
     * @param s 対象文字列
     * @return エスケープ後の文字列
     */
    private static String escapeLiteral(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for(int i=0 ; i<s.length() ; i++){
            char c = s.charAt(i);
            if(c == '\\' || c == '\'' || c == '"'){
                sb.append('\\').append(c);
            }else if(c < 0x20 || c == 0x2028 || c == 0x2029){
                String h = Integer.toHexString(c);
                sb.append("\\u");
                for(int k=h.length() ; k<4 ; k++){
                    sb.append('0');
                }
                sb.append(h);
            }else{
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public void dragGestureRecognized(DragGestureEvent dge)
    {
        
        // Same nearest-row rule as in drop; an empty list gives -1 here and starts no drag.
        if(locationToIndex(dge.getDragOrigin()) < 0){
            return;
        }
        // The row nearest the drag origin supplies the member, and its FullNick is kept for
        // getTransferData.
        Member member = (Member)getModel().getElementAt(
        locationToIndex(dge.getDragOrigin()));
        
        dragging = member.getNick();
        
        // ドラッグ開始位置をログ出力
        LogPrint.setLogPrint(dge.getDragOrigin(),LogPrint.INFO);
        
        // A null cursor lets the drag use the default drag cursor; this list is both the data
        // being moved and the listener for drag-source events.
        dge.startDrag(null,this,this);
    }
    
    /**
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        // A fresh one-element array is returned on each call.
        return new DataFlavor[]{FULLNICK_DATAFLAVOR};
    }
    
    /**
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(DataFlavor)
     */
    public boolean isDataFlavorSupported(DataFlavor df)
    {
        return FULLNICK_DATAFLAVOR.equals(df);
    }
    
    /**
     * @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor)
     */
    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException,IOException
    {
        // Any flavor other than FULLNICK_DATAFLAVOR is rejected, as the Transferable contract
        // requires.
        if(!isDataFlavorSupported(df)){
            throw new UnsupportedFlavorException(df);
        }
        
        return dragging;
    }
    
    public void dragEnter(DragSourceDragEvent dsde)
    {
    }
    
    public void dragOver(DragSourceDragEvent dsde)
    {
    }
    
    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    }
    
    public void dragExit(DragSourceEvent dse)
    {
    }
    
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        // Clearing the nick after every drag, dropped or cancelled, keeps a later getTransferData
        // from handing out a stale member.
        dragging=null;
    }
    
    /**
     * 指定のターゲットの編集ステータスをセットします。
     * @param target String
     * @param status Boolean
     */
    public void setEditing(String target, boolean status){
        // Names are stored upper-cased (in the default locale), so setEditing("Foo", true)
        // followed by isEditing("foo") returns true.
        target = target.toUpperCase();
        // A target already present is not added twice, so the single remove below clears it
        // completely.
        if( status == true && !editing.contains(target) ){
            editing.add(target);
        }else if( status == false ){
            editing.remove(target);
        }
        // A repaint is requested so that the changed edit status shows on the list at once.
        repaint();
    }
    
    /**
     * 指定の対象の編集ステータスをリードします。
     * @param target String
     * @return boolean
     */
    public boolean isEditing(String target){
        target = target.toUpperCase();
        return (editing.contains(target));
    }
}
