/*
 * Tests that ScreenRenderer layouts written with saveLayout come back through loadLayout, and that
 * loadLayout falls back to the defaults of the requested mode when there is no usable file. setUp
 * builds a temporary system folder with config and backgrounds subfolders and a 7x5 PNG, and
 * points the static EmulatorSettings paths at it. edited() gives a renderer whose quads, layout
 * fields and texture all differ from the defaults. The tests then save it either for one game or
 * for all games, and load it into a fresh renderer.
 */
package com.selnoto.emu.freends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.LayoutState;
import com.selnoto.emu.freends.layout.ScreenQuads;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenRendererLayoutTest {
	/**
	 * TemporaryFolder deletes its folder after each test, so saved layout files never carry over
	 * from one test to the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private File system;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		system = tmp.newFolder("FreeDS");
		new File(system, "config").mkdirs();
		new File(system, "backgrounds").mkdirs();
		// The odd 7x5 size lets the test tell this image apart after it has been loaded through
		// the renderer.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(system, "backgrounds/bg.png"));
		// These EmulatorSettings fields are static and the first test changes lastGamePath, so
		// both are set again before every test.
		EmulatorSettings.systemPath = system.getPath();
		EmulatorSettings.lastGamePath = system + "/roms/game.nds";
	}

	/**
	 * Sets the mode first and then overrides its quads, so every checked value differs from that
	 * mode's defaults. mainRect.left 77, touchScale.height 33 and rotated false act as markers.
	 */
	private ScreenRenderer edited(int mode) {
		ScreenRenderer renderer = new ScreenRenderer(context, 1280, 720, true);
		renderer.setLayoutMode(mode);
		ScreenQuads quads = new ScreenQuads();
		quads.dual = true;
		quads.topRect.left = 10; quads.topRect.top = 20; quads.topRect.width = 300; quads.topRect.height = 225;
		quads.bottomRect.left = 700; quads.bottomRect.top = 300; quads.bottomRect.width = 400; quads.bottomRect.height = 300;
		renderer.setQuads(quads);
		renderer.getLayout().mainRect.left = 77;
		renderer.getLayout().touchScale.height = 33;
		renderer.getLayout().rotated = false;
		// The path is relative and names the PNG that setUp wrote under backgrounds.
		renderer.setTexturePath("bg.png");
		return renderer;
	}

	@Test
	public void savedGameLayoutLoadsBackAndMissingFileGivesDefaults() {
		ScreenRenderer editor = edited(1);
		editor.saveLayout(true, 1);
		assertTrue(new File(system, "config/LC_1_game.dat").exists());

		ScreenRenderer game = new ScreenRenderer(context, 1280, 720, true);
		game.loadLayout(1, true);
		assertTrue(game.getQuads().matches(editor.getQuads()));
		LayoutState pad = game.getLayout();
		assertEquals(77, pad.mainRect.left);
		// mainRect.width is not edited, so it is checked against the editor's own value rather
		// than a constant.
		assertEquals(editor.getLayout().mainRect.width, pad.mainRect.width);
		assertEquals(33, pad.touchScale.height);
		assertFalse(pad.rotated);
		assertTrue(game.hasTexture());
		assertNotNull(game.loadBitmap());
		assertEquals(7, game.loadBitmap().getWidth());

		// another game has no file of its own and there is no generic one
		EmulatorSettings.lastGamePath = system + "/roms/other.nds";
		ScreenRenderer fresh = new ScreenRenderer(context, 1280, 720, true);
		fresh.setLayoutMode(1);
		// Reuses the renderer that already holds the loaded layout, so passing here shows that
		// loading replaces the quads and clears the texture.
		game.loadLayout(1, true);
		assertTrue(game.getQuads().matches(fresh.getQuads()));
		assertEquals(fresh.getLayout().mainRect.left, game.getLayout().mainRect.left);
		assertFalse(game.hasTexture());
	}

	@Test
	public void genericLayoutServesGamesWithoutTheirOwnAndOldStackedFilesAreRefused() throws Exception {
		// false saves a layout for all games, for mode 0.
		edited(0).saveLayout(false, 0);
		EmulatorSettings.lastGamePath = system + "/roms/other.nds";
		ScreenRenderer game = new ScreenRenderer(context, 1280, 720, true);
		game.loadLayout(0, true);
		// 700 is the bottomRect.left set in edited(), so the other game got the shared layout.
		assertEquals(700, game.getQuads().bottomRect.left);
		// a version-1 layout (50 bytes, no header) is not accepted for the stacked mode 2
		java.nio.file.Files.write(new File(system, "config/LC_2.dat").toPath(), new byte[50]);
		ScreenRenderer fresh = new ScreenRenderer(context, 1280, 720, true);
		fresh.setLayoutMode(2);
		// game still holds the edited mode-0 quads, so matching a fresh mode-2 renderer proves the
		// 50-byte file was refused and the defaults were used.
		game.loadLayout(2, true);
		assertTrue(game.getQuads().matches(fresh.getQuads()));
	}
}
