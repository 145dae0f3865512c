/*
 * Full-screen Android activity that lets a game controller move and resize one or two screen
 * images, then stores their rectangles. onCreate reads the mode from the "LAYOUT" extra, builds
 * the views from the quads that layoutStore returns, and may offer a start menu to reset or reload
 * a stored layout. Key and motion handlers only set the shared fields axisX, axisY, zoomSpeed and
 * repeatDelay. A thread that runs between onResume and onPause polls those fields every 20 ms and
 * posts moveSelected or resizeSelected to the UI thread, where setSelectedBounds clamps every
 * change. Back goes through confirmExit, which compares the current views with the loaded quads
 * and offers a save.
 */
package com.selnoto.emu.freends.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.ScreenRenderer;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.ScreenQuads;
import com.selnoto.free.dsemulatorv6.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LayoutEditor extends Activity {

	/**
	 * Cropped display size: the outer limit that setSelectedBounds clamps against, and the size
	 * handed to the ScreenRenderer.
	 */
	private DeviceUtils.ScreenMetrics displaySize;
	private ScreenRenderer layoutStore;
	/**
	 * Quads last read from layoutStore; confirmExit compares against them, and their dual flag
	 * decides whether a second view exists.
	 */
	private ScreenQuads screenQuads;

	private RelativeLayout rootView;
	private RelativeLayout mainView = null;
	/**
	 * The first screen view shows the top image unless screen swap is set; the second view, if
	 * any, shows the other one.
	 */
	private RelativeLayout screenView = null;
	private RelativeLayout secondScreenView = null;
	/**
	 * The view that moves, resizes and fills the info text; it is always screenView or
	 * secondScreenView.
	 */
	private RelativeLayout selectedView = null;
	private TextView titleView = null;

	/**
	 * Mode from the intent: 5 and 6 use rotated images and a portrait ratio, and 4 takes its ratio
	 * from the display.
	 */
	private int layoutMode;

	/**
	 * Pixels per poll tick on each axis, written by the event handlers and read by the polling
	 * thread.
	 */
	private int axisX;
	private int axisY;
	private int zoomSpeed;
	/**
	 * Poll ticks to wait before held movement repeats; 20 ticks of 20 ms is about 400 ms.
	 */
	private int repeatDelay;
	/**
	 * Height divided by width, used to keep the aspect ratio when resizing.
	 */
	private double scaleFactor;

	private boolean inputRunning;
	private boolean layoutModified;
	private Thread inputThread;

	/**
	 * Builds the editor view tree and leaves the first screen selected. A step that throws is
	 * rethrown with its cause.
	 */
	private RelativeLayout buildLayout() {
		try {
			RelativeLayout root = (RelativeLayout) getLayoutInflater().inflate(R.layout.customizer, null, false);

			// The true argument lets a game-specific layout win, matching how reloadLayout uses
			// it.
			layoutStore.loadLayout(layoutMode, true);
			screenQuads = layoutStore.getQuads();

			// mainView must be found before setBackgroundBitmap, which does nothing while mainView
			// is null.
			mainView = (RelativeLayout) root.findViewById(R.id.customizer_main_view);
			if (layoutStore.hasTexture()) {
				setBackgroundBitmap(layoutStore.loadBitmap());
			}

			// One int per pixel for a 256 by 192 image; the same buffers become ARGB_8888 bitmaps
			// after the native call.
			int[] topBuf = new int[256 * 192];
			int[] bottomBuf = new int[256 * 192];

			boolean screenSwap = EmulatorSettings.getScreenSwap(getApplicationContext());
			NLoadJNI.ghazaxrdnemilgve(topBuf, bottomBuf);

			Bitmap topBitmap = Bitmap.createBitmap(topBuf, 256, 192, Bitmap.Config.ARGB_8888);
			Bitmap bottomBitmap = Bitmap.createBitmap(bottomBuf, 256, 192, Bitmap.Config.ARGB_8888);

			// Modes 5 and 6 show the screens rotated.
			if (layoutMode == 5 || layoutMode == 6) {
				Bitmap tmpTop;
				Bitmap tmpBottom;
				Matrix mat = new Matrix();

				if (layoutMode == 5) {
					// Mode 5 turns the images -90 degrees and mode 6 turns them 90 degrees, so
					// each becomes 192 by 256.
					mat.postRotate(-90);
				} else {
					mat.postRotate(90);
				}

				tmpTop = Bitmap.createBitmap(topBitmap, 0, 0, 256, 192, mat, true);
				// The unrotated source is no longer needed once the rotated copy exists.
				topBitmap.recycle();
				topBitmap = tmpTop;

				tmpBottom = Bitmap.createBitmap(bottomBitmap, 0, 0, 256, 192, mat, true);
				bottomBitmap.recycle();
				bottomBitmap = tmpBottom;
			}

			screenView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);
			ImageView screenImg = (ImageView) screenView.findViewById(R.id.layoutscreenimg);
			if (!screenSwap) {
				screenImg.setImageBitmap(topBitmap);
			} else {
				screenImg.setImageBitmap(bottomBitmap);
			}
			ImageView gripImg = (ImageView) screenView.findViewById(R.id.layoutresize);
			// The resize grip stays hidden because resizing is driven only by controller input.
			gripImg.setVisibility(View.INVISIBLE);

			// The view's size comes from the rect, and its position comes from the left and top
			// margins.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenQuads.topRect.width,
					screenQuads.topRect.height);
			params.leftMargin = screenQuads.topRect.left;
			params.topMargin = screenQuads.topRect.top;
			root.addView(screenView, params);

			// Alpha 0.7 marks the selected view and 0.4 the other; switchScreen keeps this
			// convention.
			setViewAlpha(screenView, 0.7f);

			if (screenQuads.dual) {
				secondScreenView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);
				screenImg = (ImageView) secondScreenView.findViewById(R.id.layoutscreenimg);
				if (!screenSwap) {
					screenImg.setImageBitmap(bottomBitmap);
				} else {
					screenImg.setImageBitmap(topBitmap);
				}
				gripImg = (ImageView) secondScreenView.findViewById(R.id.layoutresize);
				gripImg.setVisibility(View.INVISIBLE);

				params = new RelativeLayout.LayoutParams(screenQuads.bottomRect.width, screenQuads.bottomRect.height);
				params.leftMargin = screenQuads.bottomRect.left;
				params.topMargin = screenQuads.bottomRect.top;
				root.addView(secondScreenView, params);

				setViewAlpha(secondScreenView, 0.4f);
			} else {
				secondScreenView = null;
			}

			selectedView = screenView;

			return root;

		} catch (Exception e) {
			// Any failure aborts onCreate, because the editor cannot run without its views.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clamps the step to the range -5..5, widens by it and derives the height from scaleFactor.
	 * With width 256, val 3 and factor 0.75, this gives 259 by round(194.25) = 194 before
	 * setSelectedBounds applies its limits.
	 */
	private synchronized void resizeSelected(int val) {
		try {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

			if (val > 5) {
				val = 5;
			}
			if (val < -5) {
				val = -5;
			}

			int newWidth = params.width + val;
			int newHeight = (int) Math.round(newWidth * scaleFactor);

			setSelectedBounds(params.leftMargin, params.topMargin, newWidth, newHeight);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves by at most 10 pixels per axis per call and keeps the size.
	 */
	private synchronized void moveSelected(int x, int y) {
		try {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

			if (x > 10) {
				x = 10;
			}
			if (x < -10) {
				x = -10;
			}
			if (y > 10) {
				y = 10;
			}
			if (y < -10) {
				y = -10;
			}

			setSelectedBounds(params.leftMargin + x, params.topMargin + y, params.width, params.height);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps in a fixed order: origin up to 0, then a minimum size for the mode, then a cap at the
	 * display with the ratio kept, then the origin pulled back so the rect fits. With a 1280 by
	 * 720 display, factor 0.75, w 1000, h 750 and x 400: h becomes 720, w becomes round(720 /
	 * 0.75) = 960, and since 400 + 960 >= 1280, x becomes 320.
	 */
	private synchronized void setSelectedBounds(int x, int y, int w, int h) {
		try {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}

			if (layoutMode == 5 || layoutMode == 6) {
				// In the rotated modes, if either side is under 192 by 256, both sides reset to
				// that size.
				if (w < 192 || h < 256) {
					w = 192;
					h = 256;
				}
			} else if (layoutMode == 4) {
				// Mode 4 guards only the height and derives the width from the display ratio.
				if (h < 192) {
					h = 192;
					w = (int) Math.round(192 / scaleFactor);
				}
			} else {
				if (w < 256 || h < 192) {
					w = 256;
					h = 192;
				}
			}

			// Width is capped first and height second, so a rect too big on both axes ends up
			// bounded by height.
			if (w >= displaySize.width) {
				w = displaySize.width;
				h = (int) Math.round(w * scaleFactor);
			}
			if (h >= displaySize.height) {
				h = displaySize.height;
				w = (int) Math.round(h / scaleFactor);
			}

			if (x + w >= displaySize.width) {
				x = displaySize.width - w;
			}
			if (y + h >= displaySize.height) {
				y = displaySize.height - h;
			}

			params.leftMargin = x;
			params.topMargin = y;
			params.width = w;
			params.height = h;

			selectedView.setLayoutParams(params);
			updateInfoText();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void setBackgroundBitmap(Bitmap bmp) {
		if (mainView != null) {
			// setBackground exists from API 16; older releases use setBackgroundDrawable. A null
			// bitmap clears the background.
			if (Build.VERSION.SDK_INT < 16) {
				if (bmp != null) {
					mainView.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
				} else {
					mainView.setBackgroundDrawable(null);

				}
			} else {
				if (bmp == null) {
					mainView.setBackground(null);
				} else {
					mainView.setBackground(new BitmapDrawable(getResources(), bmp));
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void setViewAlpha(View v, float val) {
		// View.setAlpha exists from API 11; on older releases the views keep full opacity.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				v.setAlpha(val);
			} catch (Exception e) {
				// Do Nothing.
			}
		}
	}

	/**
	 * Copies the views' current margins and sizes into inQ. bottomRect is filled only when inQ is
	 * dual and a second view exists, and a null inQ is ignored.
	 */
	private void captureLayout(ScreenQuads inQ) {
		if (inQ == null) {
			return;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) screenView.getLayoutParams();
		inQ.topRect.left = params.leftMargin;
		inQ.topRect.top = params.topMargin;
		inQ.topRect.width = params.width;
		inQ.topRect.height = params.height;

		if (inQ.dual && secondScreenView != null) {
			params = (RelativeLayout.LayoutParams) secondScreenView.getLayoutParams();
			inQ.bottomRect.left = params.leftMargin;
			inQ.bottomRect.top = params.topMargin;
			inQ.bottomRect.width = params.width;
			inQ.bottomRect.height = params.height;
		}
	}

	/**
	 * Loads the stored layout, this game's first when allowGameSpecific is true, and applies it to
	 * both views along with the stored background.
	 */
	private void reloadLayout(boolean allowGameSpecific) {
		layoutStore.loadLayout(layoutMode, allowGameSpecific);
		screenQuads = layoutStore.getQuads();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) screenView.getLayoutParams();
		params.leftMargin = screenQuads.topRect.left;
		params.topMargin = screenQuads.topRect.top;
		params.width = screenQuads.topRect.width;
		params.height = screenQuads.topRect.height;
		screenView.setLayoutParams(params);

		if (screenQuads.dual) {
			params = (RelativeLayout.LayoutParams) secondScreenView.getLayoutParams();
			params.leftMargin = screenQuads.bottomRect.left;
			params.topMargin = screenQuads.bottomRect.top;
			params.width = screenQuads.bottomRect.width;
			params.height = screenQuads.bottomRect.height;
			secondScreenView.setLayoutParams(params);
		}

		setBackgroundBitmap(layoutStore.loadBitmap());

		updateInfoText();
	}

	private void showBackgroundDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			File[] bgList = EmulatorSettings.listBackgrounds();

			// When a texture is set, a remove entry goes first at index 0, and file names follow
			// in listing order.
			boolean haveRemove = layoutStore.hasTexture();
			boolean haveBg = false;

			if (bgList != null && bgList.length > 0) {
				haveBg = true;
			}

			List<CharSequence> list = new ArrayList<>();
			String[] bgArray;

			if (haveRemove) {
				list.add(getResources().getString(R.string.cm_removebg));
			}
			if (haveBg) {
				for (File entry : bgList) {
					list.add(entry.getName());
				}
			}

			builder.setTitle(R.string.cm_editbg);
			if (haveBg || haveRemove) {
				bgArray = new String[list.size()];
				list.toArray(bgArray);

				final boolean bgRemove = haveRemove;
				final boolean hasBg = haveBg;
				final String[] bgLabels = bgArray;

				builder.setItems(bgArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						// Labels are file names, so an index maps straight to bgLabels. With
						// remove shown and files a.png and b.png, index 2 selects "b.png"; without
						// remove, index 0 is the first file.
						if (bgRemove && index == 0) {
							layoutStore.setTexturePath(null);
							setBackgroundBitmap(null);
						} else if (hasBg && bgLabels != null && bgLabels.length > index) {
							layoutStore.setTexturePath(bgLabels[index]);
							setBackgroundBitmap(layoutStore.loadBitmap());
						}
						dialog.dismiss();
					}
				});
			} else {
				// With nothing to list, the dialog instead names the background directory and
				// offers only a Continue button.
				builder.setMessage(getResources().getString(R.string.cm_nobgfound) + " " + EmulatorSettings.getBackgroundDir())
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.menu_continue), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			}
			builder.create().show();
		} catch (Exception e) {
			// Do Nothing.
		}
	}

	/**
	 * Takes the quads layoutStore gives after setLayoutMode for this mode and applies them. Only
	 * the displayed background is cleared here; the texture path is not touched.
	 */
	private void resetLayout() {
		layoutStore.setLayoutMode(layoutMode);
		screenQuads = layoutStore.getQuads();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) screenView.getLayoutParams();
		params.leftMargin = screenQuads.topRect.left;
		params.topMargin = screenQuads.topRect.top;
		params.width = screenQuads.topRect.width;
		params.height = screenQuads.topRect.height;
		screenView.setLayoutParams(params);

		if (screenQuads.dual) {
			params = (RelativeLayout.LayoutParams) secondScreenView.getLayoutParams();
			params.leftMargin = screenQuads.bottomRect.left;
			params.topMargin = screenQuads.bottomRect.top;
			params.width = screenQuads.bottomRect.width;
			params.height = screenQuads.bottomRect.height;
			secondScreenView.setLayoutParams(params);
		}

		setBackgroundBitmap(null);

		updateInfoText();
	}

	/**
	 * Leaves without asking only when no B/Y action was taken and the rects still equal the loaded
	 * screenQuads. Otherwise it offers a save with false, a save with true, or staying in the
	 * editor (item 2).
	 */
	private void confirmExit() {
		// A fresh quads object takes dual from the loaded one so that captureLayout also fills
		// bottomRect. It holds the rects as they were when Back was pressed, and those are the
		// values saved.
		ScreenQuads quads = new ScreenQuads();
		quads.dual = screenQuads.dual;
		captureLayout(quads);

		// An unchanged layout exits at once; the poller is stopped before finish so no posted move
		// runs afterwards.
		if (layoutModified == false && quads.matches(screenQuads)) {
			stopInputThread();
			finish();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(LayoutEditor.this);
					builder.setTitle(getResources().getString(R.string.editor_tv_end_msg))
							.setItems(getResources().getStringArray(R.array.set_editor_endmenu_tv), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									boolean quit = true;
									switch (which) {
									case 0:
										layoutStore.setQuads(quads);
										layoutStore.saveLayout(false, layoutMode);
										break;
									case 1:
										layoutStore.setQuads(quads);
										layoutStore.saveLayout(true, layoutMode);
										break;
									case 2:
										quit = false;
									default:
										break;
									}

									dialog.dismiss();
									if (quit) {
										stopInputThread();
										finish();
									}
								}
							});
					builder.create().show();
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void onOptionKey() {
	}

	/**
	 * Stops any existing poller first, so only one thread ever drives the shared fields.
	 */
	private void startInputThread() {
		if (inputThread != null) {
			stopInputThread();
		}

		inputRunning = true;

		inputThread = new Thread(new Runnable() {
			public void run() {
				while (inputRunning) {
					if (axisX != 0 || axisY != 0) {
						// Stick input sets repeatDelay to 0 so movement starts on the next tick. A
						// D-pad press leaves it at 20, so the first step comes after about 20
						// ticks and then repeats every tick.
						if (repeatDelay > 0) {
							repeatDelay--;
						} else {
							// The posted runnable reads axisX and axisY when it runs on the UI
							// thread, not when it is posted.
							runOnUiThread(new Runnable() {
								public void run() {
									moveSelected(axisX, axisY);
								}
							});
						}
					}

					// Zoom has no repeat delay and resizes on every tick while zoomSpeed is
					// non-zero.
					if (zoomSpeed != 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								resizeSelected(zoomSpeed);
							}
						});
					}

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		inputThread.start();
	}

	/**
	 * Clearing the flag ends the loop within one sleep of 20 ms, and join waits for that; an
	 * interrupt during join is ignored.
	 */
	private void stopInputThread() {
		inputRunning = false;
		if (inputThread != null) {
			try {
				inputThread.join();
			} catch (InterruptedException e) {
			}
			inputThread = null;
		}
	}

	/**
	 * With a single screen, only the info text is refreshed. Otherwise the old view dims to 0.4
	 * and the new one is raised to 0.7.
	 */
	private void switchScreen() {
		if (screenQuads.dual) {
			if (selectedView == screenView) {
				selectedView = secondScreenView;
				setViewAlpha(screenView, 0.4f);
			} else {
				selectedView = screenView;
				setViewAlpha(secondScreenView, 0.4f);
			}
			setViewAlpha(selectedView, 0.7f);
		}
		updateInfoText();
	}

	private synchronized void updateInfoText() {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

		// Width-4 fields line up because titleView uses a monospace typeface.
		titleView.setText(String.format("X: %4d\nY: %4d\nW: %4d\nH: %4d", params.leftMargin, params.topMargin, params.width,
				params.height));
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceData) {
		super.onCreate(savedInstanceData);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Restoring from saved state while EmulatorSettings is not initialized ends the activity
		// with result code 4113.
		if (!EmulatorSettings.initialized && savedInstanceData != null) {
			setResult(4113);
			finish();
			return;
		}

		Bundle extras = getIntent().getExtras();
		layoutMode = extras.getInt("LAYOUT");

		axisX = 0;
		axisY = 0;
		zoomSpeed = 0;
		repeatDelay = 20;
		layoutModified = false;

		displaySize = DeviceUtils.getScreenMetricsCropped(this, null);

		layoutStore = new ScreenRenderer(getApplicationContext(), displaySize.width, displaySize.height, true);
		// buildLayout needs layoutStore and layoutMode already set, and titleView is looked up
		// only after setContentView.
		rootView = buildLayout();
		setContentView(rootView);

		titleView = (TextView) findViewById(R.id.custom_title);
		titleView.setTypeface(Typeface.MONOSPACE);
		rootView.bringChildToFront(titleView);

		if (Build.VERSION.SDK_INT >= 19) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		// The rotated modes use 256 / 192 = 4/3, mode 4 uses the display's own height to width
		// ratio, and the rest use 192 / 256 = 0.75.
		if (layoutMode == 5 || layoutMode == 6) {
			scaleFactor = 1.3333333333333333;
		} else if (layoutMode == 4) {
			scaleFactor = (double) displaySize.height / (double) displaySize.width;
		} else {
			scaleFactor = 0.75;
		}

		final boolean hasGlobalConfig = EmulatorSettings.hasLayoutConfig(layoutMode, false);
		final boolean hasGameConfig = EmulatorSettings.hasLayoutConfig(layoutMode, true);

		// With no stored layout of either kind, the start menu is skipped and the built layout
		// stays as loaded.
		if (!hasGlobalConfig && !hasGameConfig) {
			updateInfoText();
		} else {
			String[] array;
			List<CharSequence> list = new ArrayList<>();

			array = getResources().getStringArray(R.array.set_editor_startmenu_tv);
			// Items are added only when a config exists, so index 1 is the all-games config only
			// if hasGlobalConfig is true. Otherwise it is the per-game one, which is why case 1
			// passes !hasGlobalConfig. Index 2 exists only when both configs are present.
			list.add(array[0]);
			if (hasGlobalConfig) {
				list.add(array[1]);
			}
			if (hasGameConfig) {
				list.add(array[2]);
			}
			array = new String[list.size()];
			list.toArray(array);

			final String[] labels = array;
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(LayoutEditor.this);
					builder.setTitle(getResources().getString(R.string.editor_tv_start_msg))
							.setItems(labels, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 1:
										reloadLayout(!hasGlobalConfig);
										break;
									case 2:
										reloadLayout(true);
										break;
									case 0:
									default:
										resetLayout();
									}
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			});
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Axis values are read through getAxisValue, which this code uses only from API 12; below
		// that the event is left unhandled.
		if (Build.VERSION.SDK_INT < 12) {
			return false;
		}

		final float deadZone = 0.15f;

		float lX = event.getAxisValue(MotionEvent.AXIS_X);
		float lY = event.getAxisValue(MotionEvent.AXIS_Y);
		float hX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float hY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

		// A hat beyond the dead zone moves once right away with its value truncated to int.
		// repeatDelay is not reset, so the repeat waits as it does for the D-pad.
		if (hX > deadZone || hX < -deadZone) {
			axisX = (int) hX;
			moveSelected(axisX, 0);
		} else {
			if (lX >= deadZone) {
				// Rescales the travel past the dead zone to 0..10 pixels per tick: lX = 0.6 gives
				// (0.45 / 0.85) * 10 = 5.29, truncated to 5.
				axisX = (int) ((lX - deadZone) * (1 / (1 - deadZone)) * 10);
				repeatDelay = 0;
			} else if (lX > -deadZone) {
				axisX = 0;
			} else {
				axisX = (int) (Math.abs(lX + deadZone) * (1 / (1 - deadZone)) * -10);
				repeatDelay = 0;
			}
		}

		if (hY > deadZone || hY < -deadZone) {
			axisY = (int) hY;
			moveSelected(0, axisY);
		} else {
			if (lY >= deadZone) {
				axisY = (int) ((lY - deadZone) * (1 / (1 - deadZone)) * 10);
				repeatDelay = 0;
			} else if (lY > -deadZone) {
				axisY = 0;
			} else {
				axisY = (int) (Math.abs(lY + deadZone) * (1 / (1 - deadZone)) * -10);
				repeatDelay = 0;
			}
		}

		// Once both axes are idle, the delay is re-armed for the next hat or D-pad hold.
		if (axisX == 0 && axisY == 0) {
			repeatDelay = 20;
		}

		// The right stick on Z/RZ is tried first, then RX/RY, then the triggers. Each source is
		// used only if the one before is idle on both axes.
		float rX = event.getAxisValue(MotionEvent.AXIS_Z);
		float rY = event.getAxisValue(MotionEvent.AXIS_RZ);

		if (Math.abs(rX) < deadZone && Math.abs(rY) < deadZone) {
			rX = event.getAxisValue(MotionEvent.AXIS_RX);
			rY = event.getAxisValue(MotionEvent.AXIS_RY);
		}

		if (Math.abs(rX) < deadZone && Math.abs(rY) < deadZone) {
			rX = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
			// The left trigger is negated, so it shrinks while the right trigger grows.
			rY = -event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
		}

		if (Math.abs(rX) < deadZone && Math.abs(rY) < deadZone) {
			zoomSpeed = 0;
			return true;
		}

		// The X value wins when it is past the dead zone; the result runs from -5 to 5, and rX =
		// 1.0 gives 0.85 / 0.85 * 5 = 5.
		if (Math.abs(rX) >= deadZone) {
			zoomSpeed = (int) ((Math.abs(rX) - deadZone) * (1 / (1 - deadZone)) * 5 * Math.signum(rX));
		} else {
			zoomSpeed = (int) ((Math.abs(rY) - deadZone) * (1 / (1 - deadZone)) * 5 * Math.signum(rY));
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns true, so default handling such as Back on key down is suppressed; Back
		// is acted on in onKeyUp.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			switchScreen();
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			onOptionKey();
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			// The layout counts as modified even if the background dialog is dismissed without a
			// choice.
			showBackgroundDialog();
			layoutModified = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			resetLayout();
			layoutModified = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// The D-pad sets a one-pixel step, and the polling thread applies it after the repeat
			// delay.
			axisY = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			axisY = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			axisX = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			axisX = 1;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
			// Shoulder buttons resize by one pixel immediately, once per key-down event.
			resizeSelected(-1);
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
			resizeSelected(1);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			confirmExit();
			break;
		// Releasing a D-pad key stops the movement and re-arms the repeat delay.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			axisY = 0;
			repeatDelay = 20;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			axisX = 0;
			repeatDelay = 20;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// The polling thread runs while the editor is in front: onResume starts it.
		stopInputThread();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume restarts polling that onPause stopped.
		startInputThread();
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the immersive flags from onCreate each time focus returns, for example after a
		// dialog closes.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
