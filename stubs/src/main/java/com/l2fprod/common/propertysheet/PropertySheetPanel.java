/*
 * Stand-in for l2fprod's property sheet (com.l2fprod.common.propertysheet), which no registry
 * serves: only what this project calls. FileUnitProperties extends this panel and calls nothing.
 */
package com.l2fprod.common.propertysheet;

import javax.swing.JPanel;

/**
 * プロパティシートを表示するパネル
 */
public class PropertySheetPanel extends JPanel {
}
