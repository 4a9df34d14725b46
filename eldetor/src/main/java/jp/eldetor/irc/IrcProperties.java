/*
 * Builds the client settings shown in a property sheet as l2fprod DefaultProperty objects, each
 * with an internal name, a Japanese display name, a value type, a default value and a description.
 * The constructor runs init, so getProperties returns a filled array at once. Calling init again
 * replaces the list and drops any values set since. SERVER is the only entry with sub-properties,
 * PORT and PASSWORD, and PORT is the only setting given a default value.
 */
package jp.eldetor.irc;

import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * クライアントの設定を記録するクラス
 */
public class IrcProperties {
    /**
     * Raw list of Property objects in sheet order; init replaces it with a new list.
     */
    private List properties;    //  プロパティのリスト

    /**
     * コンストラクタ
     */
    public IrcProperties() {
        init();
    }

    private DefaultProperty initProperty( String name, String disname, Class type,
                                   Object value, String desc ) {
        DefaultProperty prop = new DefaultProperty();
        prop.setName( name );
        prop.setDisplayName( disname );
        prop.setType( type );
        prop.setValue( value );
        prop.setShortDescription( desc );
        return prop;
    }

    public Property[] getProperties() {
        // Returns a new array on each call, but it holds the same Property objects as the list, so
        // values set through them persist until init runs again.
        return (Property[]) properties.toArray(new Property[ properties.size() ]);
    }

    /**
     * プロパティシートに表示するプロパティの初期化
     */
    public void init() {
        properties = new ArrayList();

        DefaultProperty servers =
        initProperty("SERVER", "接続サーバ",
                     String.class, null,
                     "デフォルトで接続するサーバ");
        // Added under SERVER rather than to the list, so it shows only as a child of that entry;
        // the default is 6667.
        servers.addSubProperty(initProperty("PORT", "ポート",
                               Integer.class, new Integer(6667),
                               "サーバに接続するために使用するポート"));
        servers.addSubProperty(initProperty("PASSWORD", "パスワード",
                               String.class, null,
                               "サーバに接続する際に使用するパスワード"));
        properties.add(servers);

        properties.add(
        initProperty("NICK", "ニックネーム", String.class, null,
                     "IRCで使用するニックネーム(英数9文字まで)") );
        properties.add(
        initProperty("USER", "ユーザー名", String.class, null, "") );
        properties.add(
        initProperty("REALNAME", "本名", String.class, null, "") );
        properties.add(
        initProperty("AUTOJOIN", "自動入室", new String[0].getClass(), null,
                     "自動で入室するチャンネルのリスト"));
        properties.add(
        initProperty("AUTOLOG", "自動ログ保存", new String[0].getClass(), null,
                     "自動でログを保存するチャンネルのリスト"));
        properties.add(
        initProperty("SEND_PORT", "ファイル受送信用ポート", String.class, null,
                     "DCC SENDでファイルを送る際に使用するポート"));
        properties.add(
        initProperty("SEND_DIR", "ファイル受信ディレクトリ", File.class,
                     null,
                     "DCC SENDで受け取ったファイルを受信するディレクトリ"));
        properties.add(
        initProperty("CharacterNames", "キャラクター名", String[].class,
                     null,
                     "オプションで使用するキャラクター名"));
    }
}
