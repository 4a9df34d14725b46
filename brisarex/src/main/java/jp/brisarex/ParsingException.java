/*
 * Reports a failed command or path parse, with the reason first, then a full-width colon, then the
 * offending text.
 */
package jp.brisarex;

/**
 * JpCommand・JpPathの解析に失敗したことを示す例外
 */
public class ParsingException extends Exception {

	public ParsingException(String strCommand, String strMessage) {
		super(strMessage + "：" + strCommand);
	}

	public ParsingException(String strCommand, String strMessage, Throwable cause) {
		super(strMessage + "：" + strCommand, cause);
	}
}
