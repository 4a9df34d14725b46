/*
 * Parses one text command of the form jp.<unit path>.<method>(<arguments>); and runs it by
 * reflection. The constructor splits the text into path, method name and argument list, and walks
 * the unit tree with searchUnit to the deepest unit that exists. It then either turns any leftover
 * path into a UnitDetailBean.setString call (parsePathChain) or resolves the method from typed
 * arguments (getMethod, parseArgument). The unit, method, args and systemCommand fields hold that
 * result for run(), where invokeCommand calls the method and system commands with a key argument
 * may fire the unit's listener and send reply commands. Parse failures surface as ParsingException
 * from the constructor, while run() only logs failures.
 */
package jp.brisarex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * JpCommandクラス(JpSystemインタフェースで規定されたコマンドの構文解析および実行を行うクラス)
 * [jp._ResponderUnitname_.jp_method_name(jp_arguments)];形式の
 * コマンド文字列を解析し、対応したUnitのメソッドを実行するクラス。
 * このクラスは、jp._ResponderUnitname_.jp_method_name(jp_arguments)の形をしたJP_commandを以下の流れで解析します。
 * 
 * 解析ステップ１：jp.から始まるJP_commandの解析 解析ステップ２：jp_method_name(jp_arguments)のメソッド名＋引数の解析
 * 解析ステップ３：＋呼出し対象のUnitノードの検索とメソッドの検索
 * 
 * いずれかの解析に失敗した場合、ParsingExceptionを送出して解析を終了します。
 */
public class JpCommand {
	/** 実行するJpコマンドの文字列表記 */
	private String commandStr;
	/** 呼び出すユニットのUnitBaseCtrl系インスタンスのハンドル */
	private UnitBaseCtrl unit;
	/** 実行するメソッド */
	private Method method;
	/** メソッドの引数 */
	private Object[] args;
	/** メソッドの引数の型情報 */
	private Class[] argTypes;
	/** 実行対象がシステムコマンドであることを示すフラグ */
	private boolean systemCommand;
	/** ログ出力するかどうか */
	private boolean logPrint;

	/**
	 * JpCommandインスタンスを生成します。
	 * ログ出力を行います。
	 * 
	 * @param command 実行するjp命令の文字列
	 */
	protected JpCommand(String command) throws ParsingException {
		// Delegates with logging on; replies built in invokeReply use the two-argument form with
		// false instead, so they run silently.
		this(command, true);
	}
	/**
	 * JpCommandインスタンスを生成します。
	 * 以下の流れでコマンドの内容を解析します。
	 * 
	 * コマンド　＝　’jp.xxxxx.method(arguments);’
	 * 
	 * 解析ステップ１：jp.から始まるJP_commandの解析 
	 * 解析ステップ２：jp_method_name(jp_arguments)のメソッド名＋引数の解析
	 * 解析ステップ３：＋呼出し対象のUnitノードの検索とメソッドの検索
	 * 解析ステップ５：pathチェーンが指定されている場合の解析
	 * 
	 * @param command 実行するjp命令の文字列
	 * @param log ログ出力を行う場合true
	 */
	protected JpCommand(String command, boolean log) throws ParsingException {
		this.commandStr = command;
		this.logPrint = log;
		String pathStr = null;
		String methodStr = null;
		String argsStr = null;
		boolean boolPathChain = false;				//チェーンPathで指定されているか判断するFlag
		if(logPrint) {
			LogPrint.setLogPrint("JpCommand :: 解析", "コマンドの解析および生成を開始します。", "D");
			LogPrint.setLogPrint("JpCommand :: 解析", "コマンド = " + this.commandStr, "D");
		}
		try {
			// A null command makes startsWith throw NullPointerException, which the second catch
			// turns into the "no content" ParsingException; the first catch passes the format
			// error through unchanged.
			if (!commandStr.startsWith("jp.")) {
				throw new ParsingException(commandStr, "コマンドの書式が正しくありません。");
			}
		} catch (ParsingException e) {
			throw e;
		} catch (Exception e) {
			throw new ParsingException(commandStr, "コマンドに内容が含まれていません。", e);
		}
		// With a '(' the path is everything before the last '.' ahead of the first '(', and the
		// arguments lie between the first '(' and the last ')': jp.a.b.setX(1,2); gives path
		// jp.a.b, method setX and arguments 1,2.
		if(commandStr.indexOf('(') != -1) {							//(があればパス・メソッド名・引数に分離し、無ければdoActionを実行する
			pathStr = commandStr.substring(0, commandStr.indexOf('('));
			pathStr = pathStr.substring(0, pathStr.lastIndexOf('.'));
			methodStr = commandStr.substring(pathStr.length() + 1, commandStr.indexOf('('));
			argsStr   = commandStr.substring(commandStr.indexOf('(')+1, commandStr.lastIndexOf(')'));
		} else {
			// Without parentheses the whole text minus its first ';' is the path and doAction is
			// called with no arguments, so jp.a.b; calls doAction() on unit a.b.
			pathStr = commandStr.replaceFirst(";", "");
			methodStr = "doAction";
			argsStr   = "";
		}
		// searchUnit may stop at a shallower unit than the path names; parsePathChain below treats
		// the rest of the path as data.
		this.unit = searchUnit(pathStr);
		if(this.unit == null) {
			throw new ParsingException(commandStr, "対象のユニットが見つかりません。");
		}
		// A unit in closed mode accepts only setClosedMode, so a command without parentheses,
		// whose method is doAction, is rejected here.
		if(this.unit.getUnitDetail().isClosedMode() && !methodStr.equals("setClosedMode")) {
			throw new ParsingException(commandStr, "ユニットが自閉症モードです。");
		}
		// When the path is a chain, parsePathChain has already set method, args and argTypes, so
		// getMethod is skipped.
		boolPathChain = parsePathChain(pathStr);
		if(!boolPathChain) {
			getMethod(methodStr, argsStr);
		}
		if(logPrint) {
			// A missing ';' is only warned about, not rejected.
			if(!commandStr.endsWith(";")) {
				LogPrint.setLogPrint("JpCommand :: 解析", 
										 "コマンドの終端には終端子としてセミコロンが必要です。", "W");
			}
			LogPrint.setLogPrint("JpCommand :: 解析", "コマンドの解析および生成に成功しました。", "D");
		}
	}
	/**
	 * コマンド文字列の構文解析を行うメソッド
	 * (3)解析ステップ３の「呼び出し対象のUnitの検索」の結果を確認します。
	 * 　もし、呼び出し対象のUnitより先のJpPathチェーンが指定されていた場合
	 * 　残りのパスをキーと値としてUnitDetailBeanのsetStringを呼ぶコマンドとして設定します。
	 * (5)JpPathチェーンの解析を行います。
	 *
	 * @param pathStr 実行するjp命令のパス部分の文字列
	 * @return boolean 連鎖コマンドとして解析した場合true
	 */
	private boolean parsePathChain(String pathStr) throws ParsingException {
		if (logPrint) {
			LogPrint.setLogPrint("JpCommand :: 解析", "ユニット = jp." + unit.getUnitDetail().getString("MyJpPath") + " ( " + unit.getUnitDetail().getString("UnitName") + " )", "D");
		}
		// intLength plus 3 for "jp." is where the unit's own path ends in commandStr; with the
		// localunit alias the length is corrected by the difference between alias and real name,
		// because commandStr still holds the alias while MyJpPath holds the real name.
		int intLength = unit.getUnitDetail().getString("MyJpPath").length();
		if (pathStr.startsWith("jp.localunit")) {
			pathStr = pathStr.replaceFirst("localunit", JpDetailBean.getlocalunit());
			intLength += "localunit".length() - JpDetailBean.getlocalunit().length();
		}
		// A path longer than the unit's own path is a chain: for unit a.b, jp.a.b.Key.Value; gives
		// dataStr Key.Value; (the +4 skips "jp." and the dot after the unit path), split at its
		// first dot into the arguments Key and Value;.
		if (!pathStr.equals("jp." + unit.getUnitDetail().getString("MyJpPath"))) {
			if (logPrint) {
				LogPrint.setLogPrint("JpCommand :: 解析",
						"連鎖コマンドとして解析(" + unit + ")：", "D");
			}
			try {
				argTypes = new Class[] { String.class, String.class };
				method = UnitDetailBean.class.getMethod("setString", argTypes);

				String dataStr = commandStr.substring(intLength + 4);
				// A remainder with no dot makes indexOf return -1, so substring throws and the
				// catch reports it as a missing method.
				args = new Object[] { dataStr.substring(0, dataStr.indexOf('.')), dataStr.substring(dataStr.indexOf('.')+1) };

				// Chains always run as system commands, invoked on the unit's UnitDetailBean.
				systemCommand = true;
				return true;
			} catch (Exception e) {
				throw new ParsingException(commandStr, "対象のメソッドが見つかりません。", e);
			}
		}
		return false;
	}
	/**
	 * コマンド文字列の構文解析を行うメソッド
	 * (4)解析ステップ２のメソッド名＋引数の解析を分担します。
	 *
	 * @param methodStr 実行するjp命令のメソッド名文字列
	 * @param argsStr 実行するjp命令の引数文字列
	 */
	private void getMethod(String methodStr, String argsStr) throws ParsingException {    //(4)解析ステップ２のメソッド名＋引数の解析を行う
		if (logPrint) {
			LogPrint.setLogPrint("JpCommand :: 解析", "メソッド = " + methodStr, "D");
		}  //デバッグ用
		// parseArgument must fill argTypes before the lookup because Class.getMethod needs the
		// exact parameter types: an argument 5 gives int.class and will not find a method declared
		// with long or Integer.
		parseArgument(argsStr);    //引数の解析を別メソッドで
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < argTypes.length; i++) {
			if (i != 0) {
				buf.append(" , ");
			}
			buf.append(argTypes[i].getName());
		}
		try {
			// UnitDetailBean is searched first, so a name and signature defined there wins over a
			// unit method with the same signature; such calls run on the UnitDetailBean and are
			// marked as system commands.
			method = UnitDetailBean.class.getMethod(methodStr, argTypes);    //このシステムコマンドの定義をjp.common.UnitDetailBeanから探す
			if (logPrint) {
				LogPrint.setLogPrint("JpCommand :: 解析", "システムコマンドとして初期化しました。：" + method.getName(), "D");
			}
			systemCommand = true;
		} catch (NoSuchMethodException e) {
			try {
				// Only when UnitDetailBean has no match is the unit's own class searched, public
				// methods including inherited ones; failure here ends parsing.
				method = unit.getClass().getMethod(methodStr, argTypes);    //実行するメソッドの取得
				if (logPrint) {
					LogPrint.setLogPrint("JpCommand :: 解析", "通常のコマンドとして初期化しました。：" + method.getName(), "D");
				}
				systemCommand = false;
			} catch (Exception ex) {
				throw new ParsingException(commandStr, "対象のメソッドが見つかりません。", ex);
			}
		} catch (Exception e) {
			throw new ParsingException(commandStr, "対象のメソッドが見つかりません。", e);
		}
	}
	/**
	 * コマンド文字列の引数の構文解析を行うメソッド
	 *
	 * @param args 実行するjp命令の引数文字列
	 */
	private void parseArgument(String args) throws ParsingException {
		// Blank or whitespace-only text still needs empty arrays so getMethod can look up a
		// no-argument method.
		if(args.trim().length() == 0) {									// 引数が空なら省略
			this.args = new Object[0];
			argTypes = new Class[0];
			return;
		}
		ArrayList argList = new ArrayList();						// 引数型、引数値の配列を準備
		ArrayList typeList = new ArrayList();
		// Splitting on every comma also cuts quoted strings; strBuf collects the pieces of a
		// quoted string until a piece ending in a single quote arrives.
		String[] argTokens = args.split(",");						// 引数を一つづつ分離し解析する
		StringBuffer strBuf = null;									// 引数がString型の場合は記号”が使われたり、,が複数あることが
																	// ある為、その場合の補正用StingBuffer
		try {
			for (int i=0;i<argTokens.length;i++) {
				if(strBuf!=null) {									// 引数文字列がString型扱いの時
					if(argTokens[i].trim().endsWith("\'")) {		// String型の終端(')を検出
						// Only the closing quote and anything after it in the piece are dropped;
						// spaces inside the pieces are kept.
						strBuf.append(argTokens[i].substring(0, argTokens[i].lastIndexOf('\'')));
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] String型 " + strBuf.toString(), "D");
						}
						argList.add(strBuf.toString());
						typeList.add(String.class); 
						strBuf = null;
					} else {
						// Pieces are glued back with the comma the split removed: 'a,b',3 splits
						// into 'a and b' and 3, giving the String a,b followed by int 3.
						strBuf.append(argTokens[i]).append(',');
					}
				} else if(argTokens[i].trim().startsWith("\'")) {	// String型の始端(')を検出したら
					if(argTokens[i].trim().endsWith("\'")) {		// 続けて　終端も検出したら String型扱い
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = String型 " + argTokens[i].substring(argTokens[i].indexOf('\'')+1, argTokens[i].lastIndexOf('\'')), "D");
						}
						// A single piece such as 'abc' becomes abc, taking the text between the
						// first and last quote.
						argList.add(argTokens[i].substring(argTokens[i].indexOf('\'')+1, argTokens[i].lastIndexOf('\'')));
						typeList.add(String.class);
					} else {										// 終端検出無しならString型に可能性ありの操作
						strBuf = new StringBuffer();
						strBuf.append(argTokens[i].substring(argTokens[i].indexOf('\'')+1)).append(',');
					}
				} else {
					String token = argTokens[i].trim();
					String cast = null;
					// A leading (type) prefix is stripped and remembered; it only matters for the
					// JpPath and null cases below and is ignored for numbers, chars and booleans.
					if (token.matches("\\(.*\\).*")) {                  //キャスト付きの引数の場合
						cast = token.substring(1, token.indexOf(')')); //キャスト型
						token = token.substring(token.indexOf(')')+1); //キャスト型のあとを評価
					}
					if(token.matches("[+-]?[0-9]+[Ll]")) { //long型("-"[0-9]"の連続"[Ll]")
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = long型 " + token, "D");
						}
						argList.add(new Long(token.substring(0, token.length()-1)));
						typeList.add(long.class);
					} else if(token.matches("[+-]?[0-9]+[Ss]")) { //short型("-"[0-9]"の連続"[Ss]")
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = short型 " + token, "D");
						}
						argList.add(new Short(token.substring(0, token.length()-1)));
						typeList.add(short.class);
					} else if(token.matches("[+-]?[0-9]+[Bb]")) { //byte型("-"[0-9]"の連続"[Bb]")
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = byte型 " + token, "D");
						}
						argList.add(new Byte(token.substring(0, token.length()-1)));
						typeList.add(byte.class);
					} else if(token.matches("[+-]?[0-9]+[Ii]?")) { //int型("-"[0-9]"の連続"[Ii]?)
						token = token.replaceAll("[Ii]", "");   //Iを削除
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = int型 " + token, "D");
						}
						argList.add(new Integer(token));
						typeList.add(int.class);
					} else if(token.trim().matches("&.;")) {	// char型(&x;の形式)
						char chr = token.charAt(1);
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = char型 \'" + chr + "\'", "D");
						}
						argList.add(new Character(chr));
						typeList.add(char.class);
					} else if(token.matches("[+-]?[0-9.]+[Ff]")) { //float型("-"[0-9.]"の連続"[Ff])
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = flort型 " + token, "D");
						}
						argList.add(new Float(token.substring(0, token.length()-1)));
						typeList.add(float.class);
					} else if(token.matches("[+-]?[0-9.]+[Dd]?")) { //double型("-"[0-9.]"の連続"[Dd]?)
						token = token.replaceAll("[Dd]", "");   //Dを削除
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = double型 " + token, "D");
						}
						argList.add(new Double(token));
						typeList.add(double.class);
					} else if(token.equals("true") || token.equals("false")) { //boolean型("true")または("false" )
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = boolean型 " + token, "D");
						}
						argList.add(new Boolean(token));
						typeList.add(boolean.class);
					} else if (JpPath.PATH_SYNTAX.matcher(token).matches() && cast != null) {	// キャスト付きJpPath型の場合
						// The cast must be a fully qualified name for Class.forName; an unknown
						// name throws and is reported as an argument format error.
						Class cl = Class.forName(cast);
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = キャスト付きJpPath型(" + cl.getName() + ") " + token, "D");
						}
						Object obj = null;
						try {
							// The stored object itself is passed, declared as the cast type; a
							// null object skips the type check, and a non-matching one throws
							// ClassCastException, which the outer catch turns into
							// ParsingException.
							obj = new JpPath(token).getDataObject();
							if (obj != null) {
								if (!cl.isInstance(obj)) {
									throw new ClassCastException("パス( " + token + " )に格納されたオブジェクトは、指定された型( " + cl.getName() + " )にキャスト出来ません。");
								}
							}
							argList.add(obj);
							typeList.add(cl);
						} catch (ParsingException e) {
							// This error and warning are logged even when logPrint is false, then
							// the exception is rethrown as it is.
							LogPrint.setLogPrint("JpCommand :: 解析",
									"キャスト付きJpPath型の引数(" + token + ")の解析に失敗しました。", "E");
							LogPrint.setLogPrint(
									"JpCommand :: 解析",
									"ネットワーク越しのコマンド送信の場合、ユニットの構成や状態が異なるためエラーとなることがあります。", "W");
							throw e;
						}
					}
					else if(JpPath.PATH_SYNTAX.matcher(token).matches()) { //jp.brisarex.JpPathクラス形式で解析可能
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = JpPath型" + " " + token, "D");
						}
						try {
							argList.add(new JpPath(token));
							typeList.add(JpPath.class); 
						} catch (ParsingException e) {
							LogPrint.setLogPrint("JpCommand :: 解析", "JpPath型の引数(" + token + ")の解析に失敗しました。", "E");
							LogPrint.setLogPrint("JpCommand :: 解析", "ネットワーク越しのコマンド送信の場合、ユニットの構成や状態が異なるためエラーとなることがあります。", "W");
							throw e;
						}
						
					} else if (token.trim().matches("(null|)") && cast != null) {	// キャスト付きのnullのみ許可
						Class cl = Class.forName(cast);
						if(logPrint) {
							LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = " + cl.getName() + "型 null", "D");
						}
						argList.add(null);
						typeList.add(cl);
					}
					else {
						throw new ParsingException(commandStr, "コマンドの引数部分の書式が正しくありません。");
					}
				}
			}
		}
		catch (ParsingException e) {
			// ParsingException passes unchanged; other exceptions from number conversion,
			// Class.forName or the cast check are wrapped.
			throw e;
		} catch (Exception e) {
			throw new ParsingException(commandStr, "コマンドの引数部分の書式が正しくありません。", e);
		}
		// A quoted string still open after the last piece means its closing quote never came.
		if(strBuf!=null) {
			throw new ParsingException(commandStr, "コマンドの引数部分の書式が正しくありません。");
		}
		this.args = argList.toArray();
		// args and argTypes stay index-aligned because each branch adds to both lists together.
		argTypes = (Class[])typeList.toArray(new Class[typeList.size()]);
	}
	/**
	 * 操作対象のJpDetailからユニット単位のUnitBaseCtrl系クラスまで掘り下げる。
	 * パスをたどって見つかった最も深いユニットを返す。
	 * 途中のユニットのJpDetailが取得できなかった場合、nullを返す。
	 * 
	 * @param path 対象ユニットのパス（dot区切りで、「jp.」から始まる）
	 * @return UnitBaseCtrl 対象ユニットかnull
	 */
	private UnitBaseCtrl searchUnit(String path) {
		// pathToken[0] must be jp with at least one more token, otherwise null is returned.
		String[] pathToken = path.split("\\.");
		UnitBaseCtrl unit = null;
		JpDetailBean JpSystemDetail = null;
		if (pathToken.length > 1 && pathToken[0].equals("jp")) {// jpをチェック
			for (int i = 0; i < pathToken.length; ++i) {
				if (i == 1) {
					// Index 1 names a top-level unit in the JpDetailBean singleton, with localunit
					// swapped for the local unit's name.
					if (pathToken[i].equals("localunit")) {
						pathToken[i] = JpDetailBean.getlocalunit();
					}
					JpSystemDetail = JpDetailBean.getInstance();
					unit = (UnitBaseCtrl) JpSystemDetail.get(pathToken[i]);
				}
				if (i > 1) {
					// Each deeper token is looked up among the children of the unit found so far;
					// a unit with no JpDetailBean ends the search with null.
					JpSystemDetail = JpDetailBean.getInstance(unit);
					if (JpSystemDetail == null) {
						return null;
					}
					UnitBaseCtrl u = (UnitBaseCtrl) JpSystemDetail.get(pathToken[i]);
					if (u == null) {
						// An unknown child name stops the walk and returns its parent, so
						// jp.a.b.Key.Value resolves to unit a.b when a.b has no child Key, leaving
						// Key.Value for parsePathChain.
						return unit;
					} else {
						unit = u;
					}
				}
			}
			return unit;
		}
		return unit;
	}
	/**
	 * jp命令の実行を行うメソッド
	 * 「定形」(1)JpUnitのexecJpCommand(jp_command)メソッドにより
	 * jp命令を実行する場合、このメソッドが呼ばれる。
	 * (2)JpCommandクラスに保持された情報から実行対象UnitにjpMethodを実行する。
	 */
	protected void run() {
		if (logPrint) {
			LogPrint.setLogPrint("JpCommand :: 実行", "コマンドの実行を開始：" + commandStr, "D");
		}
		// Failures inside invokeCommand are only logged and give null, so the listener and replies
		// below may still run after a failed call.
		Object value = invokeCommand();		//コマンド実行結果
		// Listener and replies apply only to system commands with at least one argument, the first
		// being the key; the && order means invokeUnitInterface is not called otherwise.
		if (systemCommand && args.length > 0 && invokeUnitInterface()) {	//リスナー判定（引数の無いコマンドにはキーが無い）
			invokeReply(value); //リプライ配送 
		}
		if (logPrint) {
			LogPrint.setLogPrint("JpCommand :: 実行", "コマンドの実行を終了：" + commandStr, "D");
		}
		
	}
	/**
	 * システムコマンドが実行された後、リプライ処理を行う。
	 * 対象のキーに登録されたリプライ先(ReplyToLst)それぞれに、
	 * 値を設定するコマンドを発行して返答(Reply)を応答する機能。
	 * 
	 * @param objJpRet コマンドの実行結果
	 */
	private void invokeReply(Object objJpRet) {
		String strReplyTo = null;
		String strReplyKey = null;
		try {
			if (unit != null) {
				UnitDetailBean udb = unit.getUnitDetail();
				// Reply settings live in the UnitDetailBean under the key: <key>.ReplyToLst lists
				// target paths and <key>.ReplyKeyHash may map <key>.Reply.<target> to another key
				// name.
				String keyStr = args[0].toString();
				strReplyTo = udb.getString(keyStr + ".ReplyTo");
				LinkedList ReplyToLst = (LinkedList) udb.get(keyStr+".ReplyToLst");
				HashMap ReplyKeyHash = (HashMap) udb.get(keyStr+".ReplyKeyHash");
				if(ReplyToLst != null){
					for(int intObj = 0; intObj<ReplyToLst.size(); intObj++){
						strReplyTo = (String)ReplyToLst.get(intObj);
						strReplyKey = null;
						if (ReplyKeyHash.get(keyStr+".Reply."+strReplyTo) != null) {
							strReplyKey = (String) ReplyKeyHash.get(keyStr+".Reply."+strReplyTo);
						}
						if ((strReplyTo == null) == false) {
							// The value sent is <key>.ReplyValue if set, otherwise the value now
							// stored under the key; the result passed in from invokeCommand is
							// replaced either way.
							if (udb.get(keyStr + ".ReplyValue") != null) {
								objJpRet = udb.get(keyStr + ".ReplyValue");
							}
							else{
								objJpRet = udb.get(keyStr);
							}
							// コマンド実行結果をstrReplyToのリスナーへ送信する
							if (strReplyKey == null) {
								strReplyKey = keyStr;
							}
							String strExecMethod = "setValue";
							// A reply reuses the executed method's name when it contains set and
							// otherwise uses setValue, so after setString on key Temp, target jp.x
							// receives jp.x.setString( with the NaviGate.getParamWord forms of
							// Temp and the value.
							if(method.getName().indexOf("set")>=0){
								strExecMethod = method.getName();
							}
							// The strings true and false become Boolean objects before they go to
							// NaviGate.getParamWord.
							if("true".equals(objJpRet)){
								objJpRet = new Boolean(true);
							}
							if("false".equals(objJpRet)){
								objJpRet = new Boolean(false);
							}
							String strCommand = "";
							strCommand = strReplyTo+"."+strExecMethod+"(" +
									NaviGate.getParamWord(strReplyKey)+"," +
									NaviGate.getParamWord(objJpRet)+");";
							if (logPrint) {
								LogPrint.setLogPrint("JpCommand :: 実行", "リプライの発行：" + strReplyTo + "::" + strReplyKey, "D");
							}
							// The reply is parsed and run as a new command without logging, and as
							// a system command it can fire the target's own listener and replies;
							// a parse error jumps to the outer catch and skips any targets left in
							// the list.
							JpCommand ReplyCmd = new JpCommand(strCommand, false);
							
							ReplyCmd.run();
						}
					}
				}
				strReplyTo = null;
			}
		} catch (Exception e) {
			LogPrint.setLogPrint("JpCommand :: 実行", "リプライの発行に失敗しました：" + e.toString(), "E");
			e.printStackTrace();
		}

	}
	/**
	 * 指定されたUnitに用意されたリスナーを実行。
	 * 
	 * @return boolean 実行し、かつsetReply以外のコマンドならtrue
	 */
	private boolean invokeUnitInterface() {
		boolean boolUnitInterfaceListener = false;
		boolean value = false;
		
		UnitDetailBean udb = unit.getUnitDetail();
		// The listener runs only if <key>.UnitInterfaceListener is true in the unit's
		// UnitDetailBean.
		boolUnitInterfaceListener = udb.getboolean(args[0]+".UnitInterfaceListener");
		try {
			if (boolUnitInterfaceListener) {
				try {
					if (logPrint) {
						LogPrint.setLogPrint("JpCommand :: 実行", 
								"リスナーを実行：jp." + udb.getString("MyJpPath") + "::" + args[0].toString(), "D");
					}
					// A listener exception is logged and leaves value false, so no replies are
					// sent.
					unit.UnitInterfaceListener(args[0].toString());
					value = true;
				} catch(Exception e1) {
					LogPrint.setLogPrint("JpCommand :: 実行", 
										 "リスナー実行が失敗しました。"+e1.toString(), "E");
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			boolUnitInterfaceListener = false;
			LogPrint.setLogPrint("JpCommand :: 実行", "ユニットのリスナー実行が失敗しました。Unitが存在しない可能性があります：jp." + udb.getString("MyJpPath") + "::" + args[0].toString(), "E");
		}
		// setReplyの場合はリプライを発行しない
		return value & !method.getName().equals("setReply");
	}
	/**
	 * 実行するメソッドを実行。
	 * 実行結果のオブジェクトを返す。void型の場合は、null
	 * 
	 * 
	 * @return Object 実行結果（returnの内容）
	 */
	private Object invokeCommand(){
		Object value = null;
		try {
			if (systemCommand) {
				// System commands, both UnitDetailBean methods and path chains, run on the unit's
				// UnitDetailBean; others run on the unit.
				value = method.invoke(unit.getUnitDetail(), args);
			} else {
				value = method.invoke(unit, args);
			}
		} catch (InvocationTargetException ite) {	//メソッド実行中に例外が発生した場合の処理
			// The target exception and its first stack frame are logged every time; the full trace
			// only when logPrint is set.
			Throwable e = ite.getTargetException();
			LogPrint.setLogPrint("JpCommand :: 実行",
						"メソッドの実行中に例外が発生しました：" + method.getName().replaceFirst(" throws .*", "").replaceAll(".* ", "") + ";", "E");
			StackTraceElement trace[] = e.getStackTrace();
			LogPrint.setLogPrint("JpCommand :: 実行",
					e.toString() + "( " + trace[0].getFileName() + " : " + trace[0].getLineNumber() + " )", "E");
			for (int i = 0; i < trace.length; i++) {
				if (logPrint) {
					LogPrint.setLogPrint("JpCommand :: 実行", trace[i].toString(), "D");
				}
			}
		} catch (IllegalAccessException e) {
			// Access and argument errors are logged and null is returned; nothing is rethrown to
			// run().
			LogPrint.setLogPrint("JpCommand :: 実行",
					"メソッドの実行時にアクセスエラーが発生しました：" + unit.getClass() + "." + method.getName() + "：" + e.getMessage(),
					"E");
		} catch (IllegalArgumentException e) {
			LogPrint.setLogPrint("JpCommand :: 実行",
					"メソッドの実行時に不正な引数が渡されました：" + unit.getClass() + "." + method.getName() + "：" + e.getMessage(),
					"E");
		}
		return value;
	}
	/**
	 * 実行対象がシステムコマンドかどうかを返します。
	 * システムコマンドの場合、trueを返します。
	 * 
	 * @return システムコマンドの場合true
	 */
	protected boolean isSystemCommand(){
		// True for UnitDetailBean methods and path-chain setString calls, false for methods found
		// on the unit class.
		return systemCommand;
	}
}
