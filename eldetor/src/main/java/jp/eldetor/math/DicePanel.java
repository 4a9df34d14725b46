/*
 * A JPanel without content that only sets its size to 534 by 261 when it is built.
 */
package jp.eldetor.math;

import javax.swing.JPanel;

/**
 * さいころを表示するパネル。
 */
public class DicePanel extends JPanel {

    public DicePanel() {
        initialize();
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        this.setSize( 534, 261 );
    }

}
