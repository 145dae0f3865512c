/*
 * Stand-in for the native emulator core and its JNI binding (libfreends), which cannot be had here.
 * It emulates nothing: it keeps the state a core would keep and computes every answer from its
 * inputs and files (DESIGN section 3). Skeleton: neutral answers until the full stand-in lands.
 */
package com.selnoto.emu.freends;

import android.content.Context;

public class NLoadJNI {
	public static boolean loadFailed = false;
	public static boolean ready = false;

	public static void ndkded(Context ctx, int version, int sdk, boolean isReady) { ready = true; }

	public static boolean xzxgcfhey(String romPath) { return false; }
	public static boolean drqviumzid(String romPath, int slot, boolean failsafe, long clockMillis) { return false; }
	public static void runFrame() {}
	public static void setInput(int keys, int touch) {}
	public static void setAutoFireMask(int mask) {}
	public static void ghazaxrdnemilgve(int[] top, int[] bottom) {}
	public static void mjyyfodtn(int slot, boolean wait) {}
	public static boolean gengfihm() { return false; }
	public static int xpfupxapwnacq() { return -1; }
	public static void jmbezgpru(int slot) {}
	public static boolean xfldmuylxzmmexdnxrvt(String path, int[] top, int[] bottom) { return false; }
	public static boolean iXjEURevqgxwAwJmNEEGCDXcKV(String path, int[] top) { return false; }
	public static void kpmihwx() {}
	public static void bvqxhmdtijn(int pause) {}
	public static void qadvctsmmwh(long flags) {}
	public static void pwccdgglyssbxpxjvgq(String nick, int packed) {}
	public static void qaapmmtthsduqihwl(boolean on) {}
	public static void nlgxmazhnfowfsgojny(int seconds) {}
	public static boolean rmswtnozwduamu(String romPath, int[] palette, byte[] pixels, byte[] title) { return false; }

	// Cheat database (usrcheat.dat)
	public static int sxwgvvhptqlechlgper() { return 0; }
	public static byte[] tvuznhxtenumkgqxue(int folder) { return new byte[0]; }
	public static byte[] nrlswhzjjywrqilxiy(int folder) { return new byte[0]; }
	public static boolean tlmpkdphxzrywbefrgstab(int folder) { return false; }
	public static boolean xkyamuwfrokrewlwppaezbjbw(int folder) { return false; }
	public static void rmbihaycvgzooedwcyvdef(int folder, boolean expanded) {}
	public static int etazgniqrbizx() { return 0; }
	public static boolean bggoodpqstngdnu(int cheat) { return false; }
	public static byte[] zexidbwvipyu(int cheat) { return new byte[0]; }
	public static byte[] txqctqvuedge(int cheat) { return new byte[0]; }
	public static int ruarrhfpomkdzzbp(int cheat) { return -1; }
	public static void dbwwzebiluayiup(int cheat, boolean enabled) {}
	public static void cjxqgepptvvi(boolean changed) {}

	// Own cheats
	public static int pREGsfwVWOhrIMEowdJ() { return 0; }
	public static byte[] gTMUxHVxAkocuXLuRT(int id) { return new byte[0]; }
	public static boolean mcvPwDDczXNTOvVHbPcom(int id) { return false; }
	public static void uMmRuLAhXRTImpMeRUWld(int id, boolean enabled) {}
	public static int[] jfONtmRAYpODRLSGWV(int id) { return new int[0]; }
	public static int cXwhCWzuDOZpSTT(int[] codes, int count) { return -1; }
	public static int wksVupVUbbfkwR(String name, int[] codes, int count, boolean enabled) { return 1; }
	public static void sprGdJEXUqItcjOCZ(int id) {}
}
