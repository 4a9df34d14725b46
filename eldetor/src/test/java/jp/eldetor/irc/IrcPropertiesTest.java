/*
 * Checks the property sheet items from IrcProperties: the nine top-level names in order, SERVER's
 * sub-items PORT (default 6667) and PASSWORD, and the array type of AUTOJOIN.
 */
package jp.eldetor.irc;

import static org.junit.jupiter.api.Assertions.*;

import com.l2fprod.common.propertysheet.Property;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * L3：IRCの設定をプロパティシートの項目として既定値とともに返す
 */
public class IrcPropertiesTest {

	@Test
	void settingsAreListedWithTheirDefaults() {
		Property[] props = new IrcProperties().getProperties();
		List<String> names = new ArrayList<>();
		for (Property p : props) names.add(p.getName());
		// The indexes used below depend on this order; props[0] is SERVER and props[4] is
		// AUTOJOIN.
		assertEquals(List.of("SERVER", "NICK", "USER", "REALNAME", "AUTOJOIN", "AUTOLOG", "SEND_PORT", "SEND_DIR", "CharacterNames"), names);
		Property[] server = props[0].getSubProperties();
		assertEquals("PORT", server[0].getName());
		assertEquals(6667, server[0].getValue());
		assertEquals("PASSWORD", server[1].getName());
		assertEquals(String[].class, props[4].getType());
	}
}
