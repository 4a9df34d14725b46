/*
 * Draws each member of an IRCMemberList as its nick with an icon. The icon depends on the member's
 * op status and on whether the list reports that nick as being edited. Every other unselected row
 * is shaded.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.clientstate.Member;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * リストのセルのカスタムレンダラー
 */
public class MemberListCellRenderer extends DefaultListCellRenderer {
    public static Icon NARUTO = new ImageIcon(MemberListCellRenderer.class.getResource("naruto.png"));
    public static Icon NULL = new ImageIcon(MemberListCellRenderer.class.getResource("null.png"));
    public static Icon EDITING = new ImageIcon(MemberListCellRenderer.class.getResource("pen_blue.gif"));
    public static Icon EDITING_OP = new ImageIcon(MemberListCellRenderer.class.getResource("pen_red.gif"));
    private static final Color col = new Color(0xEEEEEE);

    public Component getListCellRendererComponent( JList list,
            Object obj, int index, boolean selected, boolean focused ) {
        // Runs first so the default text, colours and border are in place before the icon, text
        // and background below override them; non-Member values keep the default text.
        super.getListCellRendererComponent( list, obj, index, selected, focused );
        // Assumes the renderer is installed only on an IRCMemberList; any other JList throws
        // ClassCastException here.
        IRCMemberList m = (IRCMemberList) list;

        if ( obj instanceof Member ) {
            Member mem = (Member) obj;
            // Checked in this order so an op who is editing gets EDITING_OP rather than NARUTO.
            if ( mem.hasOps()
                  && m.isEditing(mem.getNick().getNick())) {
                setIcon(EDITING_OP);
            } else if ( m.isEditing(mem.getNick().getNick())) {
                setIcon(EDITING);
            } else if ( mem.hasOps() ) {
                setIcon(NARUTO);
            } else {
                setIcon(NULL);
            }

            setText(mem.getNick().getNick());
        } else {
            setIcon( NULL );
        }

        // Odd rows (index 1, 3, ...) that are neither focused nor selected get the light grey;
        // even rows keep the default background.
        if ( !focused && !selected && index%2 != 0 )
            setBackground( col );

        return this;
    }
}
