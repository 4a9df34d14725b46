package jp.brisarex;

/**
 * JpCommand・JpPathの解析に失敗したことを示す例外
 */
public class ParsingException extends Exception {

	/** 解析対象のコマンド */
	private String strCommand;

	public ParsingException(String strCommand, String strMessage) {
		super(strMessage + "：" + strCommand);
		this.strCommand = strCommand;
	}

	public ParsingException(String strCommand, String strMessage, Throwable cause) {
		super(strMessage + "：" + strCommand, cause);
		this.strCommand = strCommand;
	}

	public String getCommand() {
		return strCommand;
	}
}
