package com.selnoto.emu.freends;

import static org.junit.Assert.*;

import com.selnoto.emu.freends.layout.BiosChecker;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.DeviceUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core stand-in: ROM check, start, save slot 3, run frames, load slot 3. */
@RunWith(RobolectricTestRunner.class)
public class CoreSaveStateTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void romCheckAndSaveStateRoundTrip() throws Exception {
		File sys = tmp.newFolder("sys");
		EmulatorSettings.systemPath = sys.getPath();
		new File(sys, "system").mkdirs();
		new File(sys, "system/freends_bios_arm7.bin").createNewFile();
		File rom = TestRoms.writeRom(new File(sys, "game.nds"), "ABCE", "GAME");
		assertTrue(NLoadJNI.xzxgcfhey(rom.getPath()));
		File bad = new File(sys, "bad.nds");
		Files.copy(rom.toPath(), bad.toPath());
		try (RandomAccessFile f = new RandomAccessFile(bad, "rw")) { f.seek(0x20); f.write(0x55); }
		assertFalse(NLoadJNI.xzxgcfhey(bad.getPath()));

		assertTrue(NLoadJNI.drqviumzid(rom.getPath(), -1, false, -1));
		NLoadJNI.setInput(1 << 4, (100 << 16) | 50);
		for (int i = 0; i < 5; i++) NLoadJNI.runFrame();
		int[] savedTop = new int[256 * 192], savedBottom = new int[256 * 192];
		NLoadJNI.ghazaxrdnemilgve(savedTop, savedBottom);
		NLoadJNI.mjyyfodtn(3, false);
		while (NLoadJNI.gengfihm()) Thread.sleep(10);
		for (int i = 0; i < 7; i++) NLoadJNI.runFrame();
		int[] top = new int[256 * 192], bottom = new int[256 * 192];
		NLoadJNI.ghazaxrdnemilgve(top, bottom);
		assertFalse(Arrays.equals(savedTop, top));

		NLoadJNI.jmbezgpru(3);
		NLoadJNI.ghazaxrdnemilgve(top, bottom);
		assertArrayEquals(savedTop, top);
		assertArrayEquals(savedBottom, bottom);

		File dss = new File(sys, "savestates/game_3.dss");
		assertTrue(NLoadJNI.xfldmuylxzmmexdnxrvt(dss.getPath(), top, bottom));
		assertArrayEquals(savedTop, top);
		assertTrue(DeviceUtils.hasValidHeader(dss));
		byte[] d = Files.readAllBytes(dss.toPath());
		assertEquals(BiosChecker.checkBios(), (d[36] >> 2) & 3);
		assertEquals(1, BiosChecker.checkBios());
	}
}
