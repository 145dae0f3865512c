package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.selnoto.emu.freends.layout.ControllerDetector;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the screens: debug log, file copies, save-state header checks, device
 * kind and size, and GL texture upload.
 */
public class DeviceUtils {

	/** A display size in pixels. */
	public static class ScreenMetrics {
		public int width;
		public int height;

		ScreenMetrics(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static void debugLog(String msg) {
		Log.d("FreeDS", String.valueOf(msg));
	}

	/** Copies everything from in to out and closes both; false when anything fails. */
	public static boolean copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try { in.close(); } catch (IOException e) {}
			try { out.close(); } catch (IOException e) {}
		}
	}

	/** Creates or overwrites dst with the bytes of src; false when anything fails. */
	public static boolean copyFile(File src, File dst) {
		try {
			return copyStream(new FileInputStream(src), new FileOutputStream(dst));
		} catch (IOException e) {
			return false;
		}
	}

	/** Turns a little-endian int read by DataInputStream into its value. */
	public static int reverseBytes(int value) {
		return Integer.reverseBytes(value);
	}

	/** A save state holds its whole 68-byte header, starting with "FreeNDS". */
	public static boolean hasValidHeader(File saveState) {
		if (saveState.length() < 68) return false;
		byte[] magic = new byte[7];
		try (DataInputStream in = new DataInputStream(new FileInputStream(saveState))) {
			in.readFully(magic);
		} catch (IOException e) {
			return false;
		}
		return "FreeNDS".equals(new String(magic));
	}

	/** True on a television (TV UI mode or a leanback device). */
	public static boolean isTelevision(Context context) {
		UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	/** True on tablet-size screens (large or extra large). */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean hasGamepadConnected() {
		return ControllerDetector.isPresent();
	}

	/** The whole display, system bars included. */
	public static ScreenMetrics getScreenMetrics(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		return new ScreenMetrics(size.x, size.y);
	}

	/** The part the app can draw on: the view's size once laid out, else the display less its bars. */
	public static ScreenMetrics getScreenMetricsCropped(Activity activity, View view) {
		if (view != null && view.getWidth() > 0) return new ScreenMetrics(view.getWidth(), view.getHeight());
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return new ScreenMetrics(size.x, size.y);
	}

	/** Decodes the image and uploads it into the GL texture; a file that cannot be read is skipped. */
	public static void loadTextureFromFile(String path, int textureId) {
		try {
			loadTextureFromStream(new FileInputStream(path), textureId);
		} catch (IOException e) {
			debugLog("loadTextureFromFile:: " + e.getMessage());
		}
	}

	public static void loadTextureFromResource(Context context, int resId, int textureId) {
		try {
			loadTextureFromStream(context.getResources().openRawResource(resId), textureId);
		} catch (IOException e) {
			debugLog("loadTextureFromResource:: " + e.getMessage());
		}
	}

	/** Runs on the GL thread with a context current; closes the stream. */
	public static void loadTextureFromStream(InputStream in, int textureId) throws IOException {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) throw new IOException("not an image");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// Clamped and without mipmaps, so images of any size sample in GLES 2.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}
}
