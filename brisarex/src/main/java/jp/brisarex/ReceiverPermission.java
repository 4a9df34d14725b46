/*
 * A basic permission that is always named "receiver" and has no actions.
 */
package jp.brisarex;

import java.security.BasicPermission;

/**
 * ネットワークから受信したデータを処理するクラスに与える権限
 */
public class ReceiverPermission extends BasicPermission {

	public ReceiverPermission() {
		super("receiver");
	}
}
