/*
 * Checked error thrown by Dice; the one-argument form puts a fixed label before the expression
 * text.
 */
package jp.eldetor.math;

public class FormatException extends Exception {
    FormatException(String s, boolean addMessage) {
        super(s);
    }

    FormatException(String s) {
        super("処理不能:" + s);
    }

    FormatException() {}
}
