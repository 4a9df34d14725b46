/*
 * An empty subclass of the l2fprod property sheet panel, adding no members.
 */
package jp.eldetor.file;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

public class FileUnitProperties extends PropertySheetPanel {
}
