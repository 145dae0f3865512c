package com.selnoto.emu.freends;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.GlCoords;
import com.selnoto.emu.freends.layout.Rect2;
import com.selnoto.emu.freends.layout.SaveStateLoader;
import com.selnoto.emu.freends.layout.ScreenQuads;
import com.selnoto.emu.freends.layout.ShaderProgram;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.emu.freends.ui.SaveStateActivity;
import com.selnoto.emu.freends.ui.SavingBusyActivity;
import com.selnoto.emu.freends.ui.callback.RadialMenu;
import com.selnoto.emu.freends.ui.callback.StateListener;
import com.selnoto.emu.freends.ui.gmu;
import com.selnoto.emu.freends.ui.hitarea.Bounds;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;
import com.selnoto.emu.freends.ui.hitarea.HitAreaListener;
import com.selnoto.emu.freends.ui.hitarea.VirtualController;
import com.selnoto.free.dsemulatorv6.R;
import com.selnoto.main.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game screen: starts the ROM, draws both DS screens, the on-screen pad and the radial menu on
 * a GL surface, and turns touches, keys and gamepad events into core input. It finishes with 0x1009
 * when the player exits and with 0x1011 when it is restored before the settings are loaded.
 */
public class NDSEmuActivity extends Activity {
	public static NDSEmuActivity instance;

	private static final int REQUEST_MENU = 1, REQUEST_STATES = 3, REQUEST_BUSY = 21;
	/** First vertex of each part in the shared array buffer (2 floats per vertex and region). */
	private static final int QUAD_TOP = 0, QUAD_BOTTOM = 6, QUAD_BACKGROUND = 12, QUAD_CURSOR = 18,
			PAD_VERTICES = 24, MENU_VERTICES = 180, VERTEX_COUNT = 264, REGION = VERTEX_COUNT * 8;
	/** Position times matrix: the radial menu's positive angles turn clockwise on screen, as its sectors run. */
	private static final String OVERLAY_VERTEX = "attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\n"
			+ "uniform mat4 uMatrix;\nvarying vec2 vTexCoord;\n"
			+ "void main() {\n  gl_Position = vec4(aPosition, 0.0, 1.0) * uMatrix;\n  vTexCoord = aTextureCoord;\n}\n";
	private static final String OVERLAY_FRAGMENT = "precision mediump float;\nuniform sampler2D sTexture;\n"
			+ "uniform float uAlpha;\nvarying vec2 vTexCoord;\n"
			+ "void main() {\n  vec4 c = texture2D(sTexture, vTexCoord);\n  gl_FragColor = vec4(c.rgb, c.a * uAlpha);\n}\n";

	GLSurfaceView surface;
	final GameRenderer renderer = new GameRenderer();
	VirtualController pad;
	RadialMenu menu;
	private Controller gamepad;
	/** True while the radial menu is open (cornerHeld while its Fast or Mic corner is held); running is false while the activity is paused. */
	volatile boolean menuOpen, running, cornerHeld;
	private boolean swapped, fastForward;
	private int autoFireMask;
	private float hatX, hatY;

	/** The pad's callbacks (its own object; some share a name with the activity's own methods). */
	final HitAreaListener padListener = new HitAreaListener() {
		public void setInput(int keys, int touch) { NLoadJNI.setInput(keys, touch); }
		public void setAutoFireMask(int mask) { autoFireMask = mask; NLoadJNI.setAutoFireMask(mask); }
		public void openMenu() { NDSEmuActivity.this.openMenu(); }
		public void swapScreensAndSave() { NDSEmuActivity.this.swapScreens(true); }
		public void swapScreens() { NDSEmuActivity.this.swapScreens(false); }
		public void quickSave() { NLoadJNI.mjyyfodtn(8, false); }
		public void quickLoad() { MainActivity.adState = 1; MainActivity.retryAdPending = true; }
		public void setFastForward(boolean on) {
			if (EmulatorSettings.fastForwardToggle) {
				if (!on) return;
				on = !fastForward;
			}
			NDSEmuActivity.this.setFastForward(on);
		}
		public void openStatesToSave() { openStates(1); }
		public void openStatesToLoad() { openStates(0); }
	};

	/** The radial menu's callbacks. */
	final StateListener menuListener = new StateListener() {
		public void close() { closeMenu(); }
		public void quickLoad() {
			// The core stays paused: MainActivity loads slot 8 after its ad step and then resumes it.
			menu.hide();
			menuOpen = false;
			MainActivity.adState = 2;
			MainActivity.retryAdPending = true;
		}
		public void swapScreens() { NDSEmuActivity.this.swapScreens(true); }
		public void resetGame() { NLoadJNI.kpmihwx(); closeMenu(); }
		public void exitGame() { closeMenu(); NDSEmuActivity.this.exitGame(); }
		public void quickSave() { NLoadJNI.mjyyfodtn(8, false); closeMenu(); }
		public void openGameMenu() { closeMenu(); startActivityForResult(new Intent(NDSEmuActivity.this, gmu.class), REQUEST_MENU); }
		public void openStatesToLoad() { closeMenu(); openStates(0); }
		public void openStatesToSave() { closeMenu(); openStates(1); }
		public void onTouchModeChanged(int mode) { pad.setLayoutType(mode); }
		public void setDebugFlag(boolean on) { EmulatorSettings.debugFlag = on; NLoadJNI.qadvctsmmwh(EmulatorSettings.packFlags()); }
		public void setSoundEnabled(boolean on) { EmulatorSettings.soundEnabled = on; NLoadJNI.qadvctsmmwh(EmulatorSettings.packFlags()); }
		public void holdMic(boolean held) { NLoadJNI.qaapmmtthsduqihwl(held); runWhileHeld(held); }
		public void holdFastForward(boolean held) { setFastForward(held); runWhileHeld(held); }
		public void toggleTouchScreen(boolean held) {
			if (held) return;
			// the touch screen on or off, as sector 3 does
			int mode = EmulatorSettings.setTouchMode(NDSEmuActivity.this, EmulatorSettings.getTouchMode(NDSEmuActivity.this) ^ 2);
			menu.setMode(mode);
			pad.setLayoutType(mode);
		}
	};

	/** The gamepad's events, mapped like keys. */
	final ControllerListener gamepadListener = new ControllerListener() {
		public void onKeyEvent(com.bda.controller.KeyEvent event) {
			handleKey(event.getKeyCode(), event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN, false);
		}
		public void onMotionEvent(com.bda.controller.MotionEvent event) {
			pad.setStickInput(event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y));
		}
		public void onStateEvent(StateEvent event) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!EmulatorSettings.initialized && savedInstanceState != null) {
			setResult(0x1011);
			finish();
			return;
		}
		instance = this;
		MainActivity.dialogContext = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String gamePath = getIntent().getStringExtra("GAMEPATH");
		if (!startGame(gamePath, getIntent().getIntExtra("LOADSLOT", -1))) {
			finish();
			return;
		}
		EmulatorSettings.setSpeedMultiplier(1);
		swapped = EmulatorSettings.getScreenSwap(this);
		pad = new VirtualController(padListener);
		menu = new RadialMenu(menuListener);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(45054, new NotificationCompat.Builder(this, "freends_channel")
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.emu_running))
				.setContentText(new File(gamePath).getName()).setOngoing(true).build());

		setContentView(R.layout.emulator);
		surface = (GLSurfaceView) findViewById(R.id.emu_surface);
		surface.setEGLContextClientVersion(2);
		surface.setRenderer(renderer);
		View mic = findViewById(R.id.emu_mic);
		mic.setVisibility(EmulatorSettings.micEnabled ? View.VISIBLE : View.GONE);
		mic.setFocusable(false); // keys go to the game (an ImageButton makes itself focusable, whatever the layout says)

		gamepad = Controller.getInstance(getApplicationContext());
		if (ControllerBinder.bindController(gamepad, getApplicationContext()))
			gamepad.setListener(gamepadListener, new Handler());
	}

	/** Starts the ROM as the in-game menu's ROM load does; false after the error toast. */
	private boolean startGame(String gamePath, int loadSlot) {
		int nativeLanguage = (EmulatorSettings.firmwareLanguage & 0xFF) | ((EmulatorSettings.firmwareColor & 0xFF) << 8)
				| ((EmulatorSettings.firmwareBdayMonth & 0xFF) << 16) | ((EmulatorSettings.firmwareBdayDay & 0xFF) << 24);
		NLoadJNI.pwccdgglyssbxpxjvgq(EmulatorSettings.firmwareNick, nativeLanguage);
		SaveStateLoader.LoadResult result = SaveStateLoader.checkRom(this, gamePath);
		long useClock = -1;
		if (EmulatorSettings.customClockEnable && EmulatorSettings.customClock != 0)
			useClock = EmulatorSettings.customClock;
		boolean started = (result == SaveStateLoader.LoadResult.READY || result == SaveStateLoader.LoadResult.READY_FAILSAFE)
				&& NLoadJNI.drqviumzid(gamePath, loadSlot, result == SaveStateLoader.LoadResult.READY_FAILSAFE, useClock);
		if (!started) {
			Toast.makeText(getApplicationContext(), result == SaveStateLoader.LoadResult.NO_SPACE ? R.string.err_nospace
					: R.string.err_romgeneral, Toast.LENGTH_LONG).show();
			return false;
		}
		switch (EmulatorSettings.autosaveMode) {
		case 0:
		case 1:
			NLoadJNI.nlgxmazhnfowfsgojny(0);
			break;
		case 2:
			NLoadJNI.nlgxmazhnfowfsgojny(5 * 60);
			break;
		case 3:
			NLoadJNI.nlgxmazhnfowfsgojny(15 * 60);
			break;
		case 4:
			NLoadJNI.nlgxmazhnfowfsgojny(30 * 60);
			break;
		}
		return true;
	}

	void openMenu() {
		releaseInput();
		if (EmulatorSettings.menuStyle == 1) {
			NLoadJNI.bvqxhmdtijn(1);
			menuOpen = true;
			menu.reopen();
		} else
			startActivityForResult(new Intent(this, gmu.class), REQUEST_MENU);
	}

	/** While a radial-menu corner is held the core runs, so that its effect (fast-forward, mic) shows. */
	private void runWhileHeld(boolean held) {
		cornerHeld = held;
		NLoadJNI.bvqxhmdtijn(held ? 0 : 1);
	}

	/** Lets go of every button and touch the pad holds, in the pad and in the core. */
	private void releaseInput() {
		if (renderer.screens == null) return;
		pad.reset();
		pad.setAutoFireMask(autoFireMask);
		NLoadJNI.setInput(0, 0);
	}

	private void closeMenu() {
		menu.hide();
		menuOpen = false;
		NLoadJNI.bvqxhmdtijn(0);
	}

	private void openStates(int type) {
		Intent i = new Intent(this, SaveStateActivity.class);
		i.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
		i.putExtra("SAVEMENUTYPE", type);
		startActivityForResult(i, REQUEST_STATES);
	}

	/** Exits as the in-game menu's Exit does: waits for a running save, then 0x1009. */
	private void exitGame() {
		EmulatorSettings.saveSettings(getApplicationContext());
		if (NLoadJNI.gengfihm())
			startActivityForResult(new Intent(this, SavingBusyActivity.class), REQUEST_BUSY);
		else {
			setResult(0x1009);
			finish();
		}
	}

	private void setFastForward(boolean on) {
		fastForward = on;
		EmulatorSettings.setSpeedMultiplier(on ? Math.max(2, EmulatorSettings.ffwdSpeed) : 1);
	}

	/** Swaps which screen the upper quad shows; saved for the game when save is set. */
	private void swapScreens(boolean save) {
		swapped = !swapped;
		if (save) EmulatorSettings.saveScreenSwap(this, swapped);
		renderer.setTouchViewport();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MENU) {
			if (resultCode == 4105) {
				setResult(0x1009);
				finish();
			} else if (resultCode == 4098 || resultCode == 4102 || resultCode == 4103) {
				// a new layout, a new game or an edited layout: relayout on the next frame
				if (resultCode == 4102) swapped = EmulatorSettings.getScreenSwap(this);
				renderer.relayout = true;
			}
		} else if (requestCode == REQUEST_STATES && resultCode == 4102 && data != null) {
			MainActivity.pendingSlot = data.getIntExtra("LOADSLOT", -1);
			MainActivity.adState = 3;
			MainActivity.retryAdPending = true;
		} else if (requestCode == REQUEST_BUSY) {
			setResult(0x1009);
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked(), code;
		switch (action) {
		case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: code = 0; break;
		case MotionEvent.ACTION_MOVE: code = 1; break;
		case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: code = 2; break;
		case MotionEvent.ACTION_CANCEL: code = 3; break;
		default: return super.onTouchEvent(event);
		}
		if (renderer.screens == null) return super.onTouchEvent(event);
		boolean one = code == 0 || code == 2;
		int from = one ? event.getActionIndex() : 0, to = one ? from + 1 : event.getPointerCount();
		for (int i = from; i < to; i++) {
			Bounds b = new Bounds();
			b.left = code;
			b.right = (int) event.getX(i);
			b.top = (int) event.getY(i);
			b.bottom = event.getPointerId(i);
			if (menuOpen)
				menu.onTouch(b);
			else if (pad.onTouchEvent(b) && EmulatorSettings.hapticFeedback)
				surface.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		return true;
	}

	/**
	 * Every pad index the key is mapped to gets it (a held key's repeats only count as handled);
	 * Back opens the menu when it is not mapped.
	 */
	boolean handleKey(int keyCode, boolean down, boolean repeat) {
		boolean mapped = false;
		int[] keyMap = EmulatorSettings.currentKeyMap;
		for (int i = 0; keyMap != null && i < keyMap.length; i++) {
			if (keyMap[i] != keyCode) continue;
			mapped = true;
			if (repeat) continue;
			if (menuOpen) menu.setButtonBits(i, down);
			if (!menuOpen || !down) pad.setButtonPressed(i, down);
		}
		if (!mapped && keyCode == KeyEvent.KEYCODE_BACK) {
			if (!down) openMenu();
			return true;
		}
		return mapped;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return handleKey(keyCode, true, event.getRepeatCount() > 0) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return handleKey(keyCode, false, false) || super.onKeyUp(keyCode, event);
	}

	/** A joystick's stick drives the touch point, its analog triggers L and R (or the menu's corners). */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || pad == null)
			return super.onGenericMotionEvent(event);
		float left = event.getAxisValue(MotionEvent.AXIS_LTRIGGER), right = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
		hatX = hat(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, hatX, event.getAxisValue(MotionEvent.AXIS_HAT_X));
		hatY = hat(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, hatY, event.getAxisValue(MotionEvent.AXIS_HAT_Y));
		if (menuOpen)
			menu.updateEdgeKeys(left, right);
		else {
			pad.setStickInput(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
			if (EmulatorSettings.analogTriggers) pad.updateTriggers(left, right);
		}
		return true;
	}

	/** A hat axis acts as the two D-pad keys of its direction: each goes down or up as the axis reaches or leaves it. */
	private float hat(int negativeKey, int positiveKey, float was, float now) {
		now = Math.round(now);
		if (now != was) {
			if (was != 0) handleKey(was < 0 ? negativeKey : positiveKey, false, false);
			if (now != 0) handleKey(now < 0 ? negativeKey : positiveKey, true, false);
		}
		return now;
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		if (surface != null) {
			surface.onResume();
			gamepad.onResume();
		}
	}

	@Override
	protected void onPause() {
		running = false;
		releaseInput();
		if (surface != null) {
			surface.onPause();
			gamepad.onPause();
			if (EmulatorSettings.autosaveMode == 1) NLoadJNI.mjyyfodtn(9, false); // autosave on leaving
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (gamepad != null) gamepad.exit();
		if (instance == this) {
			instance = null;
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(45054);
		}
		super.onDestroy();
	}

	/**
	 * Runs on the GL thread. One array buffer holds the screen, background and cursor quads, the
	 * pad's and the radial menu's vertices: positions first, then the texture coordinates.
	 */
	class GameRenderer implements GLSurfaceView.Renderer {
		ScreenRenderer screens;
		volatile boolean relayout;
		private ShaderProgram filter, overlay;
		private int buffer, textureSizeUniform, matrixUniform, alphaUniform, width, height;
		private final int[] screenTextures = new int[2];
		private final int[] top = new int[256 * 192], bottom = new int[256 * 192];
		private final IntBuffer pixels = ByteBuffer.allocateDirect(256 * 192 * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		private final float[] matrix = new float[16];
		private long frame;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			int[] ids = new int[1];
			GLES20.glGenBuffers(1, ids, 0);
			buffer = ids[0];
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, REGION * 2, null, GLES20.GL_STATIC_DRAW);
			GLES20.glGenTextures(2, screenTextures, 0);
			for (int texture : screenTextures) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 192, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			}
			// a .dfx holds the vertex shader, a line "#fragment", then the fragment shader
			String source = "";
			try {
				source = new String(Files.readAllBytes(new File(EmulatorSettings.getShaderPath()).toPath()), "UTF-8");
			} catch (Exception e) {
				DeviceUtils.debugLog("No shader: " + e);
			}
			int split = source.indexOf("#fragment");
			filter = new ShaderProgram(split < 0 ? source : source.substring(0, split),
					split < 0 ? "" : source.substring(source.indexOf('\n', split) + 1));
			textureSizeUniform = filter.getUniformLocation("uTextureSize");
			overlay = new ShaderProgram(OVERLAY_VERTEX, OVERLAY_FRAGMENT);
			matrixUniform = overlay.getUniformLocation("uMatrix");
			alphaUniform = overlay.getUniformLocation("uAlpha");
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			width = w;
			height = h;
			GLES20.glViewport(0, 0, w, h);
			layoutScreens();
		}

		/** Builds the screens at the game's layout, then the pad and the radial menu for them. */
		private void layoutScreens() {
			Context context = getApplicationContext();
			int mode = EmulatorSettings.getScreenLayout(context);
			ScreenRenderer layout = new ScreenRenderer(context, width, height, true);
			layout.loadLayout(mode, true);
			GlCoords c = layout.getGlCoords();
			float[] uv = mode == 5 ? new float[] {1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1}
					: mode == 6 ? new float[] {0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0}
					: new float[] {0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0};
			FloatBuffer positions = floats(quad(c.topLeftX, c.topYTop, c.topRightX, c.topYBottom),
					quad(c.bottomLeftX, c.bottomYTop, c.bottomRightX, c.bottomYBottom), quad(-1, 1, 1, -1), quad(-1, 1, 1, -1));
			FloatBuffer coords = floats(uv, uv, new float[] {0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0}, new float[] {0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0});
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, QUAD_TOP * 8, 4 * 48, positions);
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, REGION + QUAD_TOP * 8, 4 * 48, coords);
			if (layout.hasTexture()) {
				int[] ids = new int[1];
				GLES20.glGenTextures(1, ids, 0);
				layout.loadTexture(ids[0]);
			}
			pad.configure(context, PAD_VERTICES * 8, REGION + PAD_VERTICES * 8, width, height, layout.getLayout(), false, mode);
			pad.setAutoFireMask(autoFireMask);
			screens = layout;
			setTouchViewport();
			menu.init(context, MENU_VERTICES * 8, REGION + MENU_VERTICES * 8, width, height, DeviceUtils.isTelevision(context));
			if (menuOpen) menu.show();
		}

		/** The DS touch screen is the quad that shows the lower screen. */
		void setTouchViewport() {
			ScreenQuads q = screens == null ? null : screens.getQuads();
			if (q == null) return;
			Rect2 r = swapped || !q.dual ? q.topRect : q.bottomRect;
			int mode = EmulatorSettings.getScreenLayout(getApplicationContext());
			pad.setViewport(r.left, r.top, r.width, r.height, mode == 5 || mode == 6);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (relayout) {
				relayout = false;
				layoutScreens();
			}
			if (running && (!menuOpen || cornerHeld))
				for (int i = 0; i < (int) EmulatorSettings.speedMultiplier; i++) NLoadJNI.runFrame();
			NLoadJNI.ghazaxrdnemilgve(top, bottom);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
			filter.setVertexBuffers(0, REGION);
			GLES20.glUniform2f(textureSizeUniform, 256, 192);
			screens.drawTexture(QUAD_BACKGROUND);
			upload(screenTextures[0], swapped ? bottom : top);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, QUAD_TOP, 6);
			if (screens.getGlCoords().dual) {
				upload(screenTextures[1], swapped ? top : bottom);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, QUAD_BOTTOM, 6);
			}
			overlay.setVertexBuffers(0, REGION);
			Matrix.setIdentityM(matrix, 0);
			GLES20.glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);
			GLES20.glUniform1f(alphaUniform, EmulatorSettings.controllerAlpha);
			pad.updateCursor();
			pad.draw(PAD_VERTICES, frame++);
			if (frame == 1) SaveStateLoader.firstFrame();
			pad.drawCursor(QUAD_CURSOR, alphaUniform, width, height);
			menu.draw(matrix, matrixUniform, alphaUniform, MENU_VERTICES);
		}

		/** ARGB ints to RGBA bytes. */
		private void upload(int texture, int[] screen) {
			pixels.clear();
			for (int p : screen) pixels.put((p & 0xFF00FF00) | ((p >> 16) & 0xFF) | ((p & 0xFF) << 16));
			pixels.flip();
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 256, 192, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		}

		private float[] quad(float left, float top, float right, float bottom) {
			return new float[] {left, top, left, bottom, right, bottom, left, top, right, bottom, right, top};
		}

		private FloatBuffer floats(float[]... parts) {
			FloatBuffer b = ByteBuffer.allocateDirect(4 * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
			for (float[] part : parts) b.put(part);
			b.flip();
			return b;
		}
	}
}
