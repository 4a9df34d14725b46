/*
 * The bar keeps a fixed INSET gap at both ends through the spacer buttons returned by both button
 * factories. Its preferred size fits a thin thumb between those gaps, and the thumb drawing skips
 * empty or disabled states.
 */
package jp.eldetor.facechat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * 吹き出しの中に置く細いスクロールバー。矢印ボタンは無く、トラックは背景色のまま、
 * つまみは吹き出しと同じく白地に黒い線の角丸で描く。
 */
public class BaloonScrollBarUI extends BasicScrollBarUI {
	/** バーの幅 */
	private static final int WIDTH = 8;
	/** 吹き出しの角に掛からないよう、トラックの両端を空ける */
	private static final int INSET = 6;

	/**
	 * 矢印ボタンの代わりに、何も描かない余白を置く
	 */
	protected JButton createDecreaseButton(int orientation) {
		return createSpacer();
	}

	protected JButton createIncreaseButton(int orientation) {
		// The same spacer as the decrease end, so both ends are inset equally.
		return createSpacer();
	}

	private JButton createSpacer() {
		JButton spacer = new JButton();
		Dimension size = new Dimension(INSET, INSET);
		spacer.setPreferredSize(size);
		spacer.setMinimumSize(size);
		// Minimum, preferred and maximum are all INSET square so layouts cannot resize the gap;
		// unfilled, borderless and unfocusable, it draws nothing and takes no focus.
		spacer.setMaximumSize(size);
		spacer.setContentAreaFilled(false);
		spacer.setBorderPainted(false);
		spacer.setFocusable(false);
		return spacer;
	}

	public Dimension getPreferredSize(JComponent c) {
		// Vertically this is 8 wide and 24 long (4 × 6), room for the two 6-pixel spacers plus a
		// thumb; horizontal bars swap the axes.
		return scrollbar.getOrientation() == VERTICAL ? new Dimension(WIDTH, 4 * INSET) : new Dimension(4 * INSET, WIDTH);
	}

	protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
		g.setColor(c.getBackground());
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
		// No thumb is drawn when there is no room for it or the bar is disabled.
		if (r.isEmpty() || !scrollbar.isEnabled()) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Offsetting by 1 and shrinking by 3 keeps the 1-pixel outline inside r; the corner arc is
		// WIDTH - 2 = 6.
		RoundRectangle2D thumb = new RoundRectangle2D.Double(r.x + 1, r.y + 1, r.width - 3, r.height - 3, WIDTH - 2, WIDTH - 2);
		g2d.setColor(Color.WHITE);
		g2d.fill(thumb);
		g2d.setColor(Color.BLACK);
		g2d.draw(thumb);
	}
}
