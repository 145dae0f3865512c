/*
 * Stand-in for the native emulator core and its JNI binding (libfreends), which cannot be had here.
 * It emulates nothing: it keeps the state a core would keep (the running ROM, frame count, input,
 * flags, firmware data, cheats) and computes every answer from its inputs and files.
 *
 * Screens (256x192 ARGB each), drawn from that state:
 * - top: background tinted by the game code; row y 8-21 lights a square for each set bit 0-15 of the
 *   keys (16 px cells), row y 24-37 bits 16-31; row y 48-55 shows the frame count in binary (bit 31
 *   left, 8 px cells); row y 64-71 the auto-fire mask; at y 176-187: mic noise (x 8, red), debug flag
 *   (x 32, magenta), paused (x 56, white), firmware colour (x 232).
 * - bottom: dark grey, with a 5x5 white dot at the packed touch point (x << 16 | y) while it is not 0.
 * States (.dss): a 68-byte header ("FreeNDS", flags at 36, play seconds at 44, payload size at 64,
 * little-endian), then both screenshots (little-endian ARGB ints), then the state words.
 */
package com.selnoto.emu.freends;

import android.content.Context;

import com.selnoto.emu.freends.layout.BiosChecker;
import com.selnoto.emu.freends.layout.EmulatorSettings;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NLoadJNI {
	public static boolean loadFailed = false;
	public static boolean ready = false;

	static final int W = 256, H = 192, PIXELS = W * H, HEADER = 68, STATE = 32;

	private static String romPath, base, gameCode;
	private static long frame, flags, clockMillis;
	private static int keys, touch, autoFire, autosaveSeconds, firmwarePacked;
	private static boolean paused, mic, failsafe;
	private static String firmwareNick;
	private static Thread saver;
	private static int savingSlot = -1;

	private static class Entry {
		byte[] name, note; int parent = -1; boolean flag, expanded; int[] codes;
	}
	private static final List<Entry> folders = new ArrayList<>(), dbCheats = new ArrayList<>(), ownCheats = new ArrayList<>();

	public static void ndkded(Context ctx, int version, int sdk, boolean isReady) { ready = true; }

	// ROM files

	/** The .nds data of a ROM file, or of the first .nds inside a .zip or .7z; null when none. */
	private static byte[] readNds(String path, int length) {
		if (path == null) return null;
		String lower = path.toLowerCase();
		try {
			if (lower.endsWith(".nds")) {
				try (InputStream in = new FileInputStream(path)) { return readUpTo(in, length); }
			}
			if (lower.endsWith(".zip")) {
				try (ZipFile zip = new ZipFile(path)) {
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
						ZipEntry z = e.nextElement();
						if (z.getName().toLowerCase().endsWith(".nds"))
							try (InputStream in = zip.getInputStream(z)) { return readUpTo(in, length); }
					}
				}
			}
			if (lower.endsWith(".7z")) {
				try (SevenZFile sz = SevenZFile.builder().setFile(new File(path)).get()) {
					for (SevenZArchiveEntry z : sz.getEntries()) {
						if (!z.isDirectory() && z.getName().toLowerCase().endsWith(".nds"))
							try (InputStream in = sz.getInputStream(z)) { return readUpTo(in, length); }
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	private static byte[] readUpTo(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (out.size() < length && (n = in.read(buf, 0, Math.min(buf.length, length - out.size()))) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static int crc16(byte[] b, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	private static int le(byte[] b, int off, int size) {
		int v = 0;
		for (int i = size - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	/** Is a loadable ROM: a readable .nds whose header CRC-16 matches, or a .zip/.7z holding one. */
	public static boolean xzxgcfhey(String romPath) {
		byte[] h = readNds(romPath, 0x200);
		return h != null && h.length >= 0x160 && crc16(h, 0, 0x15E) == le(h, 0x15E, 2);
	}

	/** The banner's icon: palette as ARGB (index 0 transparent), 32x32 palette indices, English title (UTF-16LE). */
	public static boolean rmswtnozwduamu(String romPath, int[] palette, byte[] pixels, byte[] title) {
		byte[] h = readNds(romPath, 0x200);
		if (h == null || h.length < 0x200 || le(h, 0x68, 4) == 0) return false;
		int off = le(h, 0x68, 4);
		byte[] r = readNds(romPath, off + 0x840);
		if (r == null || r.length < off + 0x840) return false;
		for (int i = 0; i < 16; i++) {
			int c = le(r, off + 0x220 + i * 2, 2);
			int rgb = (c & 31) << 19 | (c >> 5 & 31) << 11 | (c >> 10 & 31) << 3;
			palette[i] = (i == 0 ? 0 : 0xFF000000) | rgb;
		}
		for (int p = 0; p < 1024; p++) {
			int x = p % 32, y = p / 32;
			int tile = (y / 8) * 4 + x / 8, inTile = (y % 8) * 8 + x % 8;
			int b = r[off + 0x20 + tile * 32 + inTile / 2] & 0xFF;
			pixels[p] = (byte) ((inTile & 1) == 0 ? b & 15 : b >> 4);
		}
		System.arraycopy(r, off + 0x340, title, 0, 256);
		return true;
	}

	// Running the game

	/** Starts the ROM (clock -1 = host time); slot >= 0 then loads that slot's state. */
	public static synchronized boolean drqviumzid(String rom, int slot, boolean failsafeStart, long clock) {
		byte[] h = readNds(rom, 0x200);
		if (h == null || h.length < 0x200 || !xzxgcfhey(rom)) return false;
		romPath = rom;
		String name = new File(rom).getName();
		base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		gameCode = new String(h, 0x0C, 4, StandardCharsets.US_ASCII);
		failsafe = failsafeStart;
		clockMillis = clock == -1 ? System.currentTimeMillis() : clock;
		frame = 0; keys = 0; touch = 0; autoFire = 0; mic = false; paused = false;
		loadCheatDatabase(h);
		loadOwnCheats();
		File state = new File(savePath(slot));
		return slot < 0 || !state.exists() || loadState(state);
	}

	public static synchronized void runFrame() {
		if (romPath == null || paused) return;
		frame++;
		if (autosaveSeconds > 0 && frame % (autosaveSeconds * 60L) == 0 && !gengfihm()) mjyyfodtn(9, false);
	}

	public static synchronized void setInput(int keyBits, int touchPoint) { keys = keyBits; touch = touchPoint; }
	public static synchronized void setAutoFireMask(int mask) { autoFire = mask; }
	public static synchronized void kpmihwx() { frame = 0; }
	public static synchronized void bvqxhmdtijn(int pause) { paused = pause != 0; }
	public static synchronized void qadvctsmmwh(long packedFlags) { flags = packedFlags; }
	public static synchronized void pwccdgglyssbxpxjvgq(String nick, int packed) { firmwareNick = nick; firmwarePacked = packed; }
	public static synchronized void qaapmmtthsduqihwl(boolean on) { mic = on; }
	public static synchronized void nlgxmazhnfowfsgojny(int seconds) { autosaveSeconds = seconds; }

	/** Draws the current state into both screens. */
	public static synchronized void ghazaxrdnemilgve(int[] top, int[] bottom) {
		int tint = gameCode == null ? 0x202020 : (gameCode.hashCode() & 0x3F3F3F);
		Arrays.fill(top, 0xFF000000 | tint);
		// Auto-fire keys blink off every other period of (2 << auto-fire speed) frames.
		int shown = ((frame >> (1 + (int) (flags >> 32 & 7))) & 1) != 0 ? keys & ~autoFire : keys;
		for (int bit = 0; bit < 32; bit++) {
			square(top, (bit % 16) * 16 + 1, bit < 16 ? 8 : 24, 14, (shown >>> bit & 1) != 0 ? 0xFFFFE000 : 0xFF404040);
			square(top, (31 - bit) * 8 + 1, 48, 7, (frame >>> bit & 1) != 0 ? 0xFF00E000 : 0xFF303030);
			square(top, (31 - bit) * 8 + 1, 64, 7, (autoFire >>> bit & 1) != 0 ? 0xFF00A0FF : 0xFF303030);
		}
		if (mic) square(top, 8, 176, 12, 0xFFFF0000);
		if ((flags & (1 << 29)) != 0) square(top, 32, 176, 12, 0xFFFF00FF);
		if (paused) square(top, 56, 176, 12, 0xFFFFFFFF);
		square(top, 232, 176, 12, 0xFF000000 | (firmwarePacked >> 8 & 15) * 0x111111);
		Arrays.fill(bottom, 0xFF303030);
		if (touch != 0) square(bottom, (touch >>> 16) - 2, (touch & 0xFFFF) - 2, 5, 0xFFFFFFFF);
	}

	private static void square(int[] screen, int x0, int y0, int size, int color) {
		for (int y = Math.max(0, y0); y < Math.min(H, y0 + size); y++)
			for (int x = Math.max(0, x0); x < Math.min(W, x0 + size); x++) screen[y * W + x] = color;
	}

	// Save states

	private static String savePath(int slot) {
		return EmulatorSettings.getConfigDir() + "/savestates/" + base + "_" + slot + ".dss";
	}

	/** Saves the running game to that slot; with wait false the file is written on a worker thread. */
	public static synchronized void mjyyfodtn(final int slot, boolean wait) {
		if (romPath == null) return;
		waitForSave();
		int[] top = new int[PIXELS], bottom = new int[PIXELS];
		ghazaxrdnemilgve(top, bottom);
		ByteBuffer b = ByteBuffer.allocate(HEADER + PIXELS * 8 + STATE).order(ByteOrder.LITTLE_ENDIAN);
		b.put("FreeNDS".getBytes(StandardCharsets.US_ASCII));
		b.putInt(36, 1 | (BiosChecker.checkBios() & 3) << 2 | 0x20).putInt(44, (int) (frame / 60)).putInt(64, PIXELS * 8 + STATE);
		b.position(HEADER);
		b.asIntBuffer().put(top).put(bottom);
		b.position(HEADER + PIXELS * 8);
		b.put(gameCode.getBytes(StandardCharsets.US_ASCII)).putLong(frame).putInt(keys).putInt(touch).putInt(autoFire).putInt(mic ? 1 : 0);
		final byte[] data = b.array();
		final File file = new File(savePath(slot));
		Runnable write = new Runnable() {
			public void run() {
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); } catch (IOException e) { }
			}
		};
		if (wait) { write.run(); return; }
		savingSlot = slot;
		saver = new Thread(write);
		saver.start();
	}

	private static void waitForSave() {
		try { if (saver != null) saver.join(); } catch (InterruptedException e) { }
	}

	/** True while a save runs on its worker thread. */
	public static boolean gengfihm() { Thread t = saver; return t != null && t.isAlive(); }

	/** The slot being saved, or -1. */
	public static int xpfupxapwnacq() { return gengfihm() ? savingSlot : -1; }

	/** Loads that slot into the running game. */
	public static synchronized void jmbezgpru(int slot) {
		if (romPath == null) return;
		waitForSave();
		loadState(new File(savePath(slot)));
	}

	private static ByteBuffer readState(String path) {
		try {
			byte[] d = Files.readAllBytes(new File(path).toPath());
			ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
			if (d.length < HEADER + PIXELS * 8 + STATE || !new String(d, 0, 7, StandardCharsets.US_ASCII).equals("FreeNDS")) return null;
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean loadState(File f) {
		ByteBuffer b = readState(f.getPath());
		if (b == null) return false;
		b.position(HEADER + PIXELS * 8 + 4);
		frame = b.getLong(); keys = b.getInt(); touch = b.getInt(); autoFire = b.getInt(); mic = b.getInt() != 0;
		return true;
	}

	/** Reads both screenshots of a .dss. */
	public static boolean xfldmuylxzmmexdnxrvt(String path, int[] top, int[] bottom) {
		ByteBuffer b = readState(path);
		if (b == null) return false;
		b.position(HEADER);
		b.asIntBuffer().get(top).get(bottom);
		return true;
	}

	/** Reads the top screenshot of a .dss. */
	public static boolean iXjEURevqgxwAwJmNEEGCDXcKV(String path, int[] top) {
		return xfldmuylxzmmexdnxrvt(path, top, new int[PIXELS]);
	}

	// Cheat database: <systemPath>/usrcheat.dat in the R4 layout; flags kept in <configDir>/cheats/<base>.usrcheat

	private static void loadCheatDatabase(byte[] header) {
		folders.clear();
		dbCheats.clear();
		try {
			byte[] d = Files.readAllBytes(new File(EmulatorSettings.systemPath + "/usrcheat.dat").toPath());
			if (!new String(d, 0, 12, StandardCharsets.US_ASCII).equals("R4 CheatCode")) return;
			int tag = d[0x4C] & 0xFF;
			Charset cs = Charset.forName(tag == 0xD5 ? "GBK" : tag == 0xF5 ? "Big5" : tag == 0x75 ? "Shift_JIS" : "UTF-8");
			CRC32 crc = new CRC32();
			crc.update(header, 0, 512);
			int pos = -1;
			for (int i = 0x100; i + 16 <= d.length && le(d, i + 8, 4) != 0; i += 16)
				if (Arrays.equals(Arrays.copyOfRange(d, i, i + 4), Arrays.copyOfRange(header, 0x0C, 0x10)) && le(d, i + 4, 4) == (int) crc.getValue())
					pos = le(d, i + 8, 4);
			if (pos < 0) return;
			int[] at = {pos};
			cstring(d, at, cs);
			align(at);
			int count = le(d, at[0], 2);
			at[0] += 4 + 32;
			int folder = -1, inFolder = 0;
			for (int i = 0; i < count; i++) {
				int start = at[0], value = le(d, start, 2), type = d[start + 3];
				Entry e = new Entry();
				at[0] += 4;
				e.name = cstring(d, at, cs);
				e.note = cstring(d, at, cs);
				align(at);
				e.flag = (type & 1) != 0;
				if ((type & 0x10) != 0) {
					folder = folders.size();
					inFolder = value;
					folders.add(e);
				} else {
					e.parent = inFolder-- > 0 ? folder : -1;
					e.codes = new int[le(d, at[0], 4)];
					for (int k = 0; k < e.codes.length; k++) e.codes[k] = le(d, at[0] + 4 + k * 4, 4);
					at[0] = start + 4 + value * 4;
					dbCheats.add(e);
				}
			}
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(cheatFile(".usrcheat"))) {
				p.load(in);
				for (int i = 0; i < dbCheats.size(); i++) dbCheats.get(i).flag = p.getProperty("cheat" + i, dbCheats.get(i).flag ? "1" : "0").equals("1");
				for (int i = 0; i < folders.size(); i++) folders.get(i).expanded = p.getProperty("folder" + i, "0").equals("1");
			}
		} catch (IOException | RuntimeException e) {
		}
	}

	private static byte[] cstring(byte[] d, int[] at, Charset cs) {
		int end = at[0];
		while (d[end] != 0) end++;
		byte[] s = new String(d, at[0], end - at[0], cs).getBytes(StandardCharsets.UTF_8);
		at[0] = end + 1;
		return s;
	}

	private static void align(int[] at) { at[0] = (at[0] + 3) & ~3; }

	private static File cheatFile(String ext) { return new File(EmulatorSettings.getConfigDir() + "/cheats/" + base + ext); }

	public static synchronized int sxwgvvhptqlechlgper() { return folders.size(); }
	public static synchronized byte[] tvuznhxtenumkgqxue(int folder) { return folders.get(folder).name; }
	public static synchronized byte[] nrlswhzjjywrqilxiy(int folder) { return folders.get(folder).note; }
	public static synchronized boolean tlmpkdphxzrywbefrgstab(int folder) { return folders.get(folder).expanded; }
	/** True when several cheats of the folder may be on at once. */
	public static synchronized boolean xkyamuwfrokrewlwppaezbjbw(int folder) { return !folders.get(folder).flag; }
	public static synchronized void rmbihaycvgzooedwcyvdef(int folder, boolean expanded) { folders.get(folder).expanded = expanded; }
	public static synchronized int etazgniqrbizx() { return dbCheats.size(); }
	public static synchronized boolean bggoodpqstngdnu(int cheat) { return dbCheats.get(cheat).flag; }
	public static synchronized byte[] zexidbwvipyu(int cheat) { return dbCheats.get(cheat).name; }
	public static synchronized byte[] txqctqvuedge(int cheat) { return dbCheats.get(cheat).note; }
	public static synchronized int ruarrhfpomkdzzbp(int cheat) { return dbCheats.get(cheat).parent; }
	public static synchronized void dbwwzebiluayiup(int cheat, boolean enabled) { dbCheats.get(cheat).flag = enabled; }

	/** Writes the database cheats' enabled and the folders' expanded flags for the running game. */
	public static synchronized void cjxqgepptvvi(boolean changed) {
		if (base == null) return;
		Properties p = new Properties();
		for (int i = 0; i < dbCheats.size(); i++) p.setProperty("cheat" + i, dbCheats.get(i).flag ? "1" : "0");
		for (int i = 0; i < folders.size(); i++) p.setProperty("folder" + i, folders.get(i).expanded ? "1" : "0");
		File f = cheatFile(".usrcheat");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, null); } catch (IOException e) { }
	}

	// Own cheats: <configDir>/cheats/<base>.txt, a line "enabled<TAB>codes in hex<TAB>name" each

	private static void loadOwnCheats() {
		ownCheats.clear();
		try (BufferedReader r = new BufferedReader(new FileReader(cheatFile(".txt")))) {
			for (String line; (line = r.readLine()) != null; ) {
				String[] f = line.split("\t", 3);
				if (f.length < 3) continue;
				Entry e = new Entry();
				e.flag = f[0].equals("1");
				String[] words = f[1].trim().isEmpty() ? new String[0] : f[1].trim().split(" ");
				e.codes = new int[words.length];
				for (int i = 0; i < words.length; i++) e.codes[i] = (int) Long.parseLong(words[i], 16);
				e.name = f[2].getBytes(StandardCharsets.UTF_8);
				ownCheats.add(e);
			}
		} catch (IOException | RuntimeException e) {
		}
	}

	private static boolean saveOwnCheats() {
		File f = cheatFile(".txt");
		f.getParentFile().mkdirs();
		try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
			for (Entry e : ownCheats) {
				StringBuilder codes = new StringBuilder();
				for (int c : e.codes) codes.append(String.format("%08X ", c));
				w.print((e.flag ? "1" : "0") + "\t" + codes.toString().trim() + "\t" + new String(e.name, StandardCharsets.UTF_8) + "\n");
			}
			return !w.checkError();
		} catch (IOException e) {
			return false;
		}
	}

	public static synchronized int pREGsfwVWOhrIMEowdJ() { return ownCheats.size(); }
	public static synchronized byte[] gTMUxHVxAkocuXLuRT(int id) { return ownCheats.get(id).name; }
	public static synchronized boolean mcvPwDDczXNTOvVHbPcom(int id) { return ownCheats.get(id).flag; }
	public static synchronized int[] jfONtmRAYpODRLSGWV(int id) { return ownCheats.get(id).codes; }

	public static synchronized void uMmRuLAhXRTImpMeRUWld(int id, boolean enabled) {
		ownCheats.get(id).flag = enabled;
		saveOwnCheats();
	}

	/** The index of an own cheat with the same codes, else -1. */
	public static synchronized int cXwhCWzuDOZpSTT(int[] codes, int count) {
		for (int i = 0; i < ownCheats.size(); i++)
			if (Arrays.equals(ownCheats.get(i).codes, Arrays.copyOf(codes, count))) return i;
		return -1;
	}

	/** Adds an own cheat and saves the list: 0 done, 1 no game to add it to, 2 the list could not be written. */
	public static synchronized int wksVupVUbbfkwR(String name, int[] codes, int count, boolean enabled) {
		if (base == null) return 1;
		Entry e = new Entry();
		e.name = name.getBytes(StandardCharsets.UTF_8);
		e.codes = Arrays.copyOf(codes, count);
		e.flag = enabled;
		ownCheats.add(e);
		if (saveOwnCheats()) return 0;
		ownCheats.remove(e);
		return 2;
	}

	public static synchronized void sprGdJEXUqItcjOCZ(int id) {
		ownCheats.remove(id);
		saveOwnCheats();
	}
}
