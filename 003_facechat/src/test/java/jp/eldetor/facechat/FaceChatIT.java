package jp.eldetor.facechat;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.eldetor.docking.Workspace;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * plugin/facechat.jarを置いたフォルダでP2を起動し、プラグインとしてフェイスチャットを使う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class FaceChatIT {

	@BeforeAll
	static void start() throws Exception {
		new File("plugin").mkdirs();
		Files.copy(new File(System.getProperty("dist"), "plugin/facechat.jar").toPath(), new File("plugin/facechat.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Workspace.start();
	}

	@Test
	void c1_pluginMenuOpensTheFaceChatTabBesideTheInfoView() {
		menu("プラグイン", "フェイスチャット");
		waitFor("タブ", () -> view("FaceChatMain") != null && view("FaceChatMain").getRootWindow() != null);
		assertEquals("フェイスチャット", view("FaceChatMain").getTitle());
		assertSame(view("GTMAIN").getWindowParent(), view("FaceChatMain").getWindowParent());
	}
}
