/*
 * Unit tests that install the SandBox security manager, create the root brisarex unit and a sample
 * unit once, then run command strings through JpCommand. They check the resulting detail-bean
 * values and the arguments SampleUnit records. All tests share the same units and beans, so keys,
 * reply targets and extra units created in one test stay in place for the others; closed mode is
 * switched back off inside its own test.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JpCommandの解析と実行、リプライ、JpPath、Jarからのユニット読込の規則
 */
public class JpCommandTest {
	static UnitDetailBean sample;

	@BeforeAll
	static void units() throws Exception {
		// Installed first, so unit creation and every command below run under SandBox's checks.
		System.setSecurityManager(SandBox.getInstance());
		// The root unit has to exist before any setUnit command addressed to jp.brisarex can run.
		JpDetailBean.setInstance(common.setUnit("brisarex", "jp.brisarex.common"));
		run("jp.brisarex.setUnit('sample','jp.brisarex.SampleUnit','jp.brisarex');");
		sample = common.getUnit("jp.brisarex.sample").getUnitDetail();
	}

	static JpCommand run(String command) throws ParsingException {
		JpCommand cmd = new JpCommand(command);
		cmd.run();
		return cmd;
	}

	static String refused(String command) {
		// Only the constructor is called, so these commands must fail while being parsed, before
		// run.
		return assertThrows(ParsingException.class, () -> new JpCommand(command)).getMessage();
	}

	@Test
	void argumentsAreTypedByTheirForm() throws Exception {
		// Each literal form picks its own type: quoted text stays one string despite the comma,
		// L/S/B suffixes give long, short and byte, a bare integer is an int, &x; is the char x,
		// F/D give float and double, and true is a boolean.
		JpCommand cmd = run("jp.brisarex.sample.take('a,b', 12L, 3S, 4B, -5, &x;, 1.5F, 2.5D, true);");
		// take is a method of the unit, not a system command on the detail bean.
		assertFalse(cmd.isSystemCommand());
		assertArrayEquals(new Object[] {"a,b", 12L, (short) 3, (byte) 4, -5, 'x', 1.5f, 2.5d, true}, SampleUnit.last);
		// A cast before a data path passes the stored value, a bare data path passes the JpPath
		// itself, and a cast null arrives as null.
		run("jp.brisarex.sample.take((java.lang.String)jp.brisarex::version, jp.brisarex.sample::UnitName, (javax.swing.JComponent)null);");
		assertEquals("3.7.5", SampleUnit.last[0]);
		assertEquals("サンプル", ((JpPath) SampleUnit.last[1]).getDataObject());
		assertNull(SampleUnit.last[2]);
	}

	@Test
	void malformedCommandsAreRefused() {
		// Both an unquoted word and an unclosed quote fail the argument syntax check.
		assertTrue(refused("jp.brisarex.sample.take(word);").startsWith("コマンドの引数部分の書式が正しくありません"));
		assertTrue(refused("jp.brisarex.sample.take('open);").startsWith("コマンドの引数部分の書式が正しくありません"));
		// 格納された値がキャストの型で無い
		assertTrue(refused("jp.brisarex.sample.take((java.lang.Integer)jp.brisarex::version, jp.brisarex, (javax.swing.JComponent)null);").startsWith("コマンドの引数部分の書式が正しくありません"));
		// パスの指すユニットが無い
		assertTrue(refused("jp.brisarex.sample.take('a', jp.brisarex.nosuch, (javax.swing.JComponent)null);").contains("パスの指すユニットが見つかりません"));
	}

	@Test
	void systemCommandsComeBeforeUnitMethodsAndAPathBeyondTheUnitIsAChain() throws Exception {
		// 下層のユニットの一覧には、ユニットの表示名が付く
		assertTrue(String.valueOf(common.getUnit("jp.brisarex").getUnitDetail().get("jp.brisarex.UnitNameList")).contains("sample:サンプル"));
		// setString exists on the detail bean, so it runs as a system command rather than a unit
		// method.
		assertTrue(run("jp.brisarex.sample.setString('name','value');").isSystemCommand());
		assertEquals("value", sample.getString("name"));
		// Without parentheses, the path beyond the unit is read as key "extra" with value "more;",
		// trailing semicolon included.
		run("jp.brisarex.sample.extra.more;");
		assertEquals("more;", sample.get("extra"));
		// localunitから始まる連鎖でも、キーは対象ユニットの後から取る
		JpDetailBean.setlocalunit("brisarex");
		// localunit stands for the unit set just before this call; it is set back to common
		// afterwards so other tests keep the default.
		run("jp.localunit.sample.local.value;");
		JpDetailBean.setlocalunit("common");
		assertEquals("value;", sample.get("local"));
		// 引数の無いシステムコマンド
		run("jp.brisarex.sample.isClosedMode();");
		// With no value segment after the key and no matching method, parsing fails.
		assertTrue(refused("jp.brisarex.sample.lonely;").startsWith("対象のメソッドが見つかりません"));
		int before = SampleUnit.intAction;
		// A bare unit path runs the unit's own action once, which SampleUnit counts in intAction.
		run("jp.brisarex.sample;");
		assertEquals(before + 1, SampleUnit.intAction);
	}

	@Test
	void closedModeRefusesAllButItsOwnSwitch() throws Exception {
		// While closed, even a system command such as setString is refused at parse time, until
		// setClosedMode(false) reopens the unit.
		run("jp.brisarex.sample.setClosedMode(true);");
		assertTrue(refused("jp.brisarex.sample.setString('k','v');").startsWith("ユニットが自閉症モードです"));
		run("jp.brisarex.sample.setClosedMode(false);");
		run("jp.brisarex.sample.setString('k','v');");
	}

	@Test
	void repliesReachTheirTargetsAndPullsReplyBySetValue() throws Exception {
		// The root unit is a reply target and stores replies under its key fromSample.
		run("jp.brisarex.sample.setReply('K','jp.brisarex','fromSample');");
		// キーを指定しないリプライ先は元のキーで受け取る
		run("jp.brisarex.setUnit('other','jp.brisarex.SampleUnit','jp.brisarex');");
		// A null target key means the other unit receives the value under the same key, K.
		run("jp.brisarex.sample.setReply('K','jp.brisarex.other',(java.lang.String)null);");
		run("jp.brisarex.sample.setString('K','v1');");
		UnitDetailBean target = common.getUnit("jp.brisarex").getUnitDetail();
		assertEquals("v1", target.get("fromSample"));
		assertEquals("v1", common.getUnit("jp.brisarex.other").getUnitDetail().get("K"));
		// Setting K.ReplyValue overrides what is sent, so the next change to K replies "other"
		// rather than "v2".
		run("jp.brisarex.sample.setString('K.ReplyValue','other');");
		run("jp.brisarex.sample.setString('K','v2');");
		assertEquals("other", target.get("fromSample"));
		// Values set directly on the bean bypass the commands, so no reply fires here; the
		// getString command then pushes the current value, "pulled", to the targets.
		sample.set("K.ReplyValue", null);
		sample.set("K", "pulled");
		run("jp.brisarex.sample.getString('K');");
		assertEquals("pulled", target.get("fromSample"));
	}

	@Test
	void onlyARealExitRunsTheTerminator() throws Exception {
		// QuitUnit counts doQuit calls; setting EXIT_ON_CLOSE makes the security manager check
		// exitVM.0, and the count must stay at 0.
		run("jp.brisarex.setUnit('quitter','jp.brisarex.QuitUnit','jp.brisarex');");
		// EXIT_ON_CLOSEの設定でも終了の確認（exitVM.0）が行われるが、終了ではない
		new javax.swing.JFrame().setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		assertEquals(0, QuitUnit.intQuit);
	}

	@Test
	void jarsAreLoadedByTheirManifest() throws Exception {
		// Jars are written to a folder named rulejars under the working directory and loaded by
		// path.
		File dir = new File("rulejars");
		// Jp-Unit・Jp-Unit-Nameが無ければファイル名と jp.名前.名前 が使われる
		File plain = Gui.unitJar(new File(dir, "sample.jar"), new String[0], jp.sample.sample.class, SampleUnit.class);
		common.setJarFile(plain.getPath());
		UnitBaseCtrl unit = common.getUnit("jp.sample");
		assertEquals("jp.sample.sample", unit.getClass().getName());
		assertEquals("sample", unit.getUnitDetail().getString("MyJpPath"));
		// 同じJp-Unit-GroupのJarはクラスローダを共有する
		String[] group = {"Jp-Unit", "jp.brisarex.SampleUnit", "Jp-Unit-Name", "g1", "Jp-Unit-Group", "grp"};
		common.setJarFile(Gui.unitJar(new File(dir, "one.jar"), group, SampleUnit.class).getPath());
		// Reuses the array: the same group, "grp", but the name g2 for the second jar.
		group[3] = "g2";
		common.setJarFile(Gui.unitJar(new File(dir, "two.jar"), group, SampleUnit.class).getPath());
		Object loader1 = common.getUnit("jp.g1").getUnitDetail().get("URLClassLoader");
		assertTrue(loader1 instanceof URLUnitLoader);
		assertSame(loader1, common.getUnit("jp.g2").getUnitDetail().get("URLClassLoader"));
		// The plain jar has no group, so it gets a different loader.
		assertNotSame(loader1, unit.getUnitDetail().get("URLClassLoader"));
	}
}
