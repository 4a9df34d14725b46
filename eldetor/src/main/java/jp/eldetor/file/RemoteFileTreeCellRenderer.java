/*
 * Draws RemoteFile tree rows. The default label gets a cached or not-cached icon and colour. While
 * a transfer is between 1 and 99, the row is replaced by a progress bar whose custom UI paints the
 * fill and then this same label over it. The static icons come from FileUnit's constructor, and
 * one bar is reused for every row.
 */
package jp.eldetor.file;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class RemoteFileTreeCellRenderer extends DefaultTreeCellRenderer {

    public static Icon cached;
    public static Icon noCache;
    public static Icon buffering;
    private JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);

    public RemoteFileTreeCellRenderer() {
        bar.setUI(new MyProgressBarUI(this));
        bar.setBorder(new EmptyBorder(1,1,1,1));
        bar.setOpaque(false);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // DefaultTreeCellRenderer returns itself, so rc and this are one label; the size calls on
        // both affect the same object.
        JLabel rc = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);
        // 前の行で広げた幅を残さず、行ごとに内容から測り直す
        rc.setPreferredSize(null);
        try {
            RemoteFile file = (RemoteFile) ((DefaultMutableTreeNode) value).getUserObject();
            // Cached rows widen by 12 pixels past their measured size; the reset above keeps that
            // extra width from carrying to the next row.
            if (file.isCatched()) {
                rc.setIcon(cached);
                rc.setForeground(Color.black);
                Dimension dem = getPreferredSize();
                dem.width += 12;
                setPreferredSize(dem);
            } else {
                // Uncached directories keep the default folder icon.
                if (file.isFile()) {
                    rc.setIcon(noCache);
                }
                rc.setForeground(Color.darkGray);
            }
            // 転送中はプログレスバーで表示する
            if (file != null && file.getBufferState() > 0 && file.getBufferState() < 100) {
                rc.setIcon(buffering);
                bar.setBounds(0,0,getWidth(),getHeight());
                bar.setValue(file.getBufferState());
                return bar;
            }
        } catch (Exception e) {
        }
        return rc;
    }

    private static class MyProgressBarUI extends javax.swing.plaf.basic.BasicProgressBarUI {
        final java.awt.Color barColor = new java.awt.Color(0xeeeeee);
	/**
	 * Kept so the bar's paint can draw the row's label over the fill.
	 */
	final RemoteFileTreeCellRenderer renderer;

	MyProgressBarUI(RemoteFileTreeCellRenderer rctr) {
	    renderer = rctr;
	}

        protected void paintDeterminate(java.awt.Graphics g, javax.swing.JComponent c) {
            JProgressBar bar = (JProgressBar) c;
            int x = 0;
            int y = 0;
            int w = 0;
            if (bar.getOrientation() == JProgressBar.VERTICAL) {
                w = (bar.getValue() - bar.getMinimum()) * bar.getHeight() / (bar.getMaximum() - bar.getMinimum());
                g.setColor(barColor);
                g.fillRect(0, 0, bar.getWidth(), w);
            } else {
                // Horizontal bars leave the left 20 pixels unfilled and scale the rest: value 50
                // on a 220-pixel bar gives w = 50 * 200 / 100 = 100, filled from x 20 to 120.
                w = (bar.getValue() - bar.getMinimum()) * (bar.getWidth() - 20) / (bar.getMaximum() - bar.getMinimum());
                x = 20;
                g.setColor(barColor);
                g.fillRect(x, y, w, bar.getHeight());
                g.setColor(barColor.darker());
                g.drawRect(x, y, w-1, bar.getHeight()-1);
                // The label is sized to the bar and painted last, so its icon and text show over
                // the fill.
                renderer.setSize(bar.getSize());
		renderer.paintComponent(g);
            }
        }

        protected void paintIndeterminate(java.awt.Graphics g, javax.swing.JComponent c) {
            super.paintIndeterminate(g, c);
        }
    }
}
