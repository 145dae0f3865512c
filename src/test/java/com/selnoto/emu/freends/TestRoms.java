package com.selnoto.emu.freends;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Builds small .nds files with a valid header and a banner, for tests. */
public class TestRoms {
	public static final int BANNER_OFFSET = 0x200;

	/** Writes a ROM: title at 0, game code at 0x0C, banner offset at 0x68, header CRC-16 at 0x15E. */
	public static File writeRom(File file, String gameCode, String title) throws IOException {
		byte[] rom = new byte[BANNER_OFFSET + 0x840 + 0x200];
		byte[] t = title.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, rom, 0, Math.min(12, t.length));
		System.arraycopy(gameCode.getBytes(StandardCharsets.US_ASCII), 0, rom, 0x0C, 4);
		rom[0x10] = '0'; rom[0x11] = '1';
		putInt(rom, 0x68, BANNER_OFFSET);
		int b = BANNER_OFFSET;
		rom[b] = 1;
		for (int i = 0; i < 512; i++) rom[b + 0x20 + i] = (byte) (i % 16 * 0x11); // 4 bpp icon tiles
		for (int i = 0; i < 16; i++) { int c = i * 2; rom[b + 0x220 + i * 2] = (byte) c; rom[b + 0x221 + i * 2] = (byte) (c >> 3); }
		byte[] en = (title + "\nTest Maker").getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(en, 0, rom, b + 0x340, Math.min(256, en.length));
		int bc = crc16(rom, b + 0x20, 0x820);
		rom[b + 2] = (byte) bc; rom[b + 3] = (byte) (bc >> 8);
		int hc = crc16(rom, 0, 0x15E);
		rom[0x15E] = (byte) hc; rom[0x15F] = (byte) (hc >> 8);
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(rom); }
		return file;
	}

	/**
	 * Writes an R4-layout usrcheat.dat (UTF-8) with one entry for the given ROM (its game code and
	 * the CRC-32 of its first 512 bytes): folder 0 "Lives" (one at a time, note "Pick one") with
	 * "Lives 9" and "Lives 50" (both on in the file) and "Lives 99", folder 1 "Items" (several
	 * allowed, note "Any mix") with "All items" and "Max money", then the folderless cheats
	 * "Moon jump" (note "Hold L") and "Walk through walls". Cheat indices 0-6 in that order.
	 */
	public static File writeCheatDb(File db, File rom) throws IOException {
		byte[] head = java.nio.file.Files.readAllBytes(rom.toPath());
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(head, 0, 512);
		java.io.ByteArrayOutputStream game = new java.io.ByteArrayOutputStream();
		text(game, "Test game", null);
		le(game, 9, 2); le(game, 0, 2);
		for (int i = 0; i < 8; i++) le(game, 0, 4);
		folder(game, 3, true, "Lives", "Pick one");
		cheat(game, 1, "Lives 9", "", 0x02000010, 9);
		cheat(game, 1, "Lives 50", "", 0x02000010, 50);
		cheat(game, 0, "Lives 99", "", 0x02000010, 99);
		folder(game, 2, false, "Items", "Any mix");
		cheat(game, 0, "All items", "", 0x02000020, 0xFF);
		cheat(game, 0, "Max money", "", 0x02000024, 99999);
		cheat(game, 0, "Moon jump", "Hold L", 0x02000030, 1);
		cheat(game, 0, "Walk through walls", "", 0x02000034, 1);
		byte[] out = new byte[0x100 + 32 + game.size()];
		System.arraycopy("R4 CheatCode".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 12);
		out[0x0D] = 1;
		out[0x4C] = 0x55; out[0x4D] = 0x73; out[0x4E] = 0x41; out[0x4F] = 0x59;
		System.arraycopy(head, 0x0C, out, 0x100, 4);
		putInt(out, 0x104, (int) crc.getValue());
		putInt(out, 0x108, 0x120);
		System.arraycopy(game.toByteArray(), 0, out, 0x120, game.size());
		try (FileOutputStream o = new FileOutputStream(db)) { o.write(out); }
		return db;
	}

	private static void folder(java.io.ByteArrayOutputStream o, int cheats, boolean oneHot, String name, String note) {
		le(o, cheats, 2); o.write(0); o.write(0x10 | (oneHot ? 1 : 0));
		text(o, name, note);
	}

	private static void cheat(java.io.ByteArrayOutputStream o, int enabled, String name, String note, int address, int value) {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		text(body, name, note);
		le(body, 2, 4); le(body, address, 4); le(body, value, 4);
		le(o, body.size() / 4, 2); o.write(0); o.write(enabled);
		o.write(body.toByteArray(), 0, body.size());
	}

	private static void text(java.io.ByteArrayOutputStream o, String name, String note) {
		int n = 0;
		for (String s : note == null ? new String[] {name} : new String[] {name, note}) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			o.write(b, 0, b.length); o.write(0); n += b.length + 1;
		}
		while (n++ % 4 != 0) o.write(0);
	}

	private static void le(java.io.ByteArrayOutputStream o, int v, int bytes) {
		for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
	}

	/** CRC-16/MODBUS as the DS header uses it (poly 0xA001 reflected, init 0xFFFF). */
	public static int crc16(byte[] data, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	static void putInt(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
	}
}
