/*
 * Runs an on-screen touch controller: it lays out two sets of buttons, a d-pad and a touch-screen
 * area, draws them with GLES20, and turns touches, hardware keys, analog triggers and an analog
 * stick into a host key bitmask and a packed touch position sent through HitAreaListener.setInput.
 * After construction, configure must run with a GL context current to fill the rectangles, load
 * textures, upload quad geometry and build hit areas. setViewport places the touch screen, and
 * selectButtonSet picks which set is touched and drawn. Every input path shares three masks:
 * buttonMask records pressed buttons for drawing, touchKeys holds on-screen keys plus the touch
 * bit, and inputKeys holds hardware keys; the listener always gets inputKeys | touchKeys.
 */
package com.selnoto.emu.freends.ui.hitarea;

import android.content.Context;
import android.opengl.GLES20;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.LayoutState;
import com.selnoto.emu.freends.layout.Rect2;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.free.dsemulatorv6.R;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.zip.ZipFile;

public class VirtualController {
   /**
    * Display names indexed by button number, the same numbering that setButtonPressed and
    * EmulatorSettings.currentKeyMap use. Entries 8 to 11 are null, so getButtonName returns null
    * for them just as it does for an out-of-range index.
    */
   private static final String[] BUTTON_NAMES = new String[]{"X", "Y", "B", "A", "R", "L", "Start", "Select", null, null, null, null, "Up", "Right", "Down", "Left", "Screen-swap", "Fast forward", "Quick-Save", "Quick-Load", "Open Menu", "Up-Left", "Up-Right", "Down-Left", "Down-Right", "1/2 Screen Swap", "Microphone Noise", "Toggle Auto-Fire", "Pointer Down"};
   /**
    * Host key bit for each of buttons 0 to 15. The values match the hostCode given to the
    * on-screen buttons (64 for 0, 1 for 12 and so on), so a hardware press and a touch press set
    * the same bit. Entries 8 to 11 are 0, so a hardware press of those indices only changes
    * buttonMask.
    */
   private static final int[] BUTTON_MASKS = new int[]{64, 128, 32, 16, 512, 256, 1024, 2048, 0, 0, 0, 0, 1, 8, 2, 4};
   /**
    * Nine d-pad images indexed by dpadState: 0 is the idle pad and 1 to 8 are the direction
    * combinations chosen in updateDpadState. The low-resolution arrays and the file-name arrays
    * keep the same order.
    */
   private static final int[] DPAD_RES_IDS = new int[]{R.raw.dpad_0, R.raw.dpad_1, R.raw.dpad_2, R.raw.dpad_3, R.raw.dpad_4, R.raw.dpad_5, R.raw.dpad_6, R.raw.dpad_7, R.raw.dpad_8};
   private static final int[] DPAD_LOW_RES_IDS = new int[]{R.raw.dpad_0_low, R.raw.dpad_1_low, R.raw.dpad_2_low, R.raw.dpad_3_low, R.raw.dpad_4_low, R.raw.dpad_5_low, R.raw.dpad_6_low, R.raw.dpad_7_low, R.raw.dpad_8_low};
   private static final String[] DPAD_FILES = new String[]{"dpad_0.png", "dpad_1.png", "dpad_2.png", "dpad_3.png", "dpad_4.png", "dpad_5.png", "dpad_6.png", "dpad_7.png", "dpad_8.png"};
   private static final String[] DPAD_LOW_FILES = new String[]{"dpad_0_low.png", "dpad_1_low.png", "dpad_2_low.png", "dpad_3_low.png", "dpad_4_low.png", "dpad_5_low.png", "dpad_6_low.png", "dpad_7_low.png", "dpad_8_low.png"};
   /**
    * Two button sheets. In draw, entry 0 is bound for released buttons and entry 1 for pressed
    * ones, and TEX_UV picks each button's region within whichever sheet is bound.
    */
   private static final int[] PAD_RES_IDS = new int[]{R.raw.padbuttons_0, R.raw.padbuttons_1};
   private static final int[] PAD_LOW_RES_IDS = new int[]{R.raw.padbuttons_0_low, R.raw.padbuttons_1_low};
   private static final String[] PAD_FILES = new String[]{"padbuttons_0.png", "padbuttons_1.png"};
   private static final String[] PAD_LOW_FILES = new String[]{"padbuttons_0_low.png", "padbuttons_1_low.png"};
   /**
    * One {u0, v0, u1, v1} region per button 0 to 11. uploadBuffers reads it to build six texture
    * coordinates per quad, in the corner order that toVertices uses.
    */
   private static final float[][] TEX_UV = new float[][]{{0.0F, 0.5F, 0.25F, 1.0F}, {0.25F, 0.5F, 0.5F, 1.0F}, {0.25F, 0.0F, 0.5F, 0.5F}, {0.0F, 0.0F, 0.25F, 0.5F}, {0.50097656F, 0.25390625F, 0.875F, 0.5F}, {0.50097656F, 0.00390625F, 0.875F, 0.25F}, {0.50097656F, 0.50390625F, 0.75F, 0.75F}, {0.50097656F, 0.75390625F, 0.75F, 1.0F}, {0.875F, 0.0F, 1.0F, 0.25F}, {0.875F, 0.25F, 1.0F, 0.5F}, {0.7519531F, 0.84375F, 0.921875F, 1.0F}, {0.875F, 0.5F, 1.0F, 0.75F}};
   /**
    * Shifts for the hit circle centers of buttons 0 to 3, in units of half a button's width,
    * applied by layoutDirectionButton; set A serves the main set and set B the alternate set. For
    * example, {0, -0.5} with a width of 120 moves the center 30 pixels up.
    */
   private static final float[][] DIR_OFFSETS_A = new float[][]{{0.0F, -0.5F}, {-0.5F, 0.0F}, {0.0F, 0.5F}, {0.5F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}};
   private static final float[][] DIR_OFFSETS_B = new float[][]{{-0.5F, 0.0F}, {0.0F, 0.5F}, {0.5F, 0.0F}, {0.0F, -0.5F}, {0.0F, 0.0F}, {0.0F, 0.0F}};
   /**
    * View pixels per touch-screen pixel, set by setViewport and used by drawCursor to place the
    * cursor; scaleFactorX and scaleFactorY hold the inverse ratios.
    */
   private float screenScaleX;
   private float screenScaleY;
   /**
    * Either buttons or altButtons, as chosen by selectButtonSet. Touch handling and drawing go
    * through this field, while the layout and enable code update both sets.
    */
   private ButtonState[] activeButtons;
   /**
    * Circle covering the whole main-set d-pad, built in buildHitAreas. When layoutType is 0,
    * onTouchEvent keeps a touch inside it from reaching the touch screen.
    */
   private CircleHitArea dpadArea;
   /**
    * First vertex of the active set in the GL buffer: 0 for the main set, and 78 (13 quads of 6
    * vertices) for the alternate set.
    */
   private int drawStart;
   /**
    * Orientation code from configure. Values 5 and 6 swap the touch axes in toTouchPosition,
    * drawCursor and updateCursor; any other value leaves the axes as they are.
    */
   private int screenOrientation;
   private boolean dpadEnabled;
   private boolean leftTriggerHeld;
   private boolean rightTriggerHeld;
   /**
    * Set by extra function 9, or by releasing index 27. The next new press of A, B, X, Y, L or R
    * (host bits 0x3f0) flips that key in autoFireMask and clears this flag.
    */
   private boolean autoFireTogglePending;
   /**
    * Circle of radius 64 around the touch-screen center (128, 96). In stick mode 0 the pointer is
    * sent back to the center when it leaves this circle.
    */
   private CircleHitArea stickBounds;
   /**
    * Pointer movement per updateCursor call, in touch pixels. setStickInput sets it and
    * updateCursor applies it.
    */
   private float stickDeltaX;
   private float stickDeltaY;
   private float cursorX;
   private float cursorY;
   /**
    * Countdown in updateCursor calls. In mode 2 it keeps the cursor visible and drives its fade;
    * in mode 0 a nonzero value marks a pending release of the stick touch.
    */
   private int cursorTimer;
   /**
    * Number of updates to wait, after the mode 0 pointer has left stickBounds, before it moves
    * again.
    */
   private int stickCooldown;
   private int cursorSize;
   private boolean stickActive;
   /**
    * One bit per button index: bits 0 to 11 for the buttons drawn from TEX_UV, and bits 12 to 15
    * (0x1000 to 0x8000) for up, right, down and left. It drives the pressed textures and dpadState
    * and is never sent to the host.
    */
   private int buttonMask;
   private int dpadState;
   /**
    * Host key bits from on-screen presses, plus bit 31 while the touch screen is pressed. Every
    * setInput call ORs it with inputKeys, which holds the hardware key bits.
    */
   private int touchKeys;
   private int inputKeys;
   private int autoFireMask;
   /**
    * Touch point packed as x << 16 | y in 256 by 192 coordinates, or 0 when nothing touches. For
    * example, (100, 50) packs to 0x00640032.
    */
   private int touchPosition;
   /**
    * Top-left corner of the touch-screen viewport in view pixels, set by setViewport.
    */
   private int originX;
   private int originY;
   /**
    * Second pointer on the touch screen, or -1. When the owning pointer lifts, this pointer takes
    * ownership and the touch does not end.
    */
   private int pendingPointerId;
   private float scaleFactorX;
   private float scaleFactorY;
   /**
    * Read by the delayed-release thread that setStickInput starts; volatile makes a write from the
    * input thread visible to that thread.
    */
   private volatile boolean releasePending = false;
   private Context context = null;
   private HitAreaListener listener;
   /**
    * Stand-alone button for the touch screen: its hitbox is the viewport, and its pointerId is the
    * pointer that owns the touch.
    */
   private ButtonState touchArea;
   /**
    * Main set of 16 buttons, indexed as in BUTTON_NAMES. buttonRects has only 13 entries because
    * index 12 covers the whole d-pad, which buttons 12 to 15 share.
    */
   private ButtonState[] buttons;
   private Rect2[] buttonRects;
   /**
    * Second set of the same 16 buttons with its own rectangles. It is drawn from vertex 78 once
    * selectButtonSet(true) makes it active.
    */
   private ButtonState[] altButtons;
   private Rect2[] altButtonRects;
   /**
    * GL texture names, -1 until configure generates them.
    */
   private int[] buttonTextures;
   private int[] dpadTextures;
   private int[] cursorTextures;
   /**
    * Touch mode from EmulatorSettings.getTouchMode, applied through setLayoutType. Modes 1 and 3
    * hide most buttons and the d-pad, modes 2 and 3 keep touches from reaching the screen, and
    * only mode 0 lets the d-pad block screen touches.
    */
   private int layoutType;

   /**
    * Builds both button sets with enabled rectangles and all textures marked -1. The ButtonState
    * objects keep enabled false and have no hitbox until configure lays them out.
    */
   public VirtualController(HitAreaListener listener) {
      this.listener = listener;
      this.touchArea = new ButtonState();
      this.buttons = new ButtonState[16];
      this.buttonRects = new Rect2[13];
      this.altButtons = new ButtonState[16];
      this.altButtonRects = new Rect2[13];

      int i;
      for(i = 0; i < 16; ++i) {
         this.buttons[i] = new ButtonState();
         this.altButtons[i] = new ButtonState();
      }

      for(i = 0; i < 13; ++i) {
         this.buttonRects[i] = new Rect2();
         this.altButtonRects[i] = new Rect2();
         this.buttonRects[i].enabled = true;
         this.altButtonRects[i].enabled = true;
      }

      this.buttonTextures = new int[PAD_RES_IDS.length];
      this.dpadTextures = new int[DPAD_RES_IDS.length];
      this.cursorTextures = new int[]{-1, -1};

      for(i = 0; i < this.buttonTextures.length; ++i) {
         this.buttonTextures[i] = -1;
      }

      for(i = 0; i < this.dpadTextures.length; ++i) {
         this.dpadTextures[i] = -1;
      }

      this.layoutType = 0;
      // Makes the main set active so that activeButtons and drawStart are set before any other
      // call.
      this.selectButtonSet(false);
   }

   /**
    * Computes default control rectangles for a view of width by height pixels. On large screens
    * the controls are sized from 60% of the view but still placed against the full view edges.
    * configure treats touchRect.left/top as the center of the four face buttons, not as a corner.
    * Portrait example at 1080 by 1920: margin 54, pad size 129, offset 54 + 129 + 32 = 215, so the
    * face-button center is (865, 1705).
    */
   public static LayoutState createLayout(Context context, int width, int height, boolean portrait) {
      LayoutState layout = new LayoutState();
      float fullWidth = width;
      float fullHeight = height;
      float scaledWidth;
      float scaledHeight;
      if (DeviceUtils.isLargeScreen(context)) {
         scaledWidth = fullWidth * 0.6F;
         scaledHeight = 0.6F * fullHeight;
      } else {
         scaledWidth = fullWidth;
         scaledHeight = fullHeight;
      }

      Rect2 touchRect = layout.touchRect;
      touchRect.enabled = true;
      Rect2 mainRect = layout.mainRect;
      mainRect.enabled = true;
      Rect2 mainCrop = layout.mainCrop;
      mainCrop.enabled = true;
      Rect2 touchCrop = layout.touchCrop;
      touchCrop.enabled = true;
      Rect2 touchScale = layout.touchScale;
      touchScale.enabled = true;
      Rect2 mainScale = layout.mainScale;
      mainScale.enabled = true;
      Rect2 mainOffset = layout.mainOffset;
      mainOffset.enabled = true;
      Rect2 touchOffset = layout.touchOffset;
      touchOffset.enabled = true;
      Rect2 windowRect = layout.windowRect;
      windowRect.enabled = true;
      // Every flag and rectangle is enabled here. buildHitAreas disables the buttons whose layout
      // entry is off, so a caller can hide a control by clearing its entry.
      layout.fullscreen = true;
      layout.smoothing = true;
      layout.vsync = true;
      layout.rotated = true;
      int padSizeInt;
      if (portrait) {
         int margin = (int)(0.05F * fullWidth);
         float padSize = 0.12F * scaledWidth;
         padSizeInt = (int)padSize;
         int padOffset = margin + padSizeInt + padSizeInt / 4;
         int smallWidth = (int)(scaledWidth * 0.15F);
         // The face-button block is three buttons wide, since padSize / 80 * 240 is three times
         // padSize. For example, 129.6 gives 388, and configure then makes each button 388 / 3 =
         // 129.
         touchRect.width = touchRect.height = (int)(padSize / 80.0F * 240.0F);
         mainRect.width = mainRect.height = (int)(scaledWidth * 0.33F);
         float cropWidth = scaledWidth * 0.25F;
         mainCrop.height = touchCrop.height = (int)(cropWidth * 0.33F);
         mainCrop.width = touchCrop.width = (int)cropWidth;
         touchRect.left = width - padOffset;
         touchRect.top = height - padOffset;
         mainRect.left = margin;
         mainRect.top = height - (mainRect.height + margin);
         // mainCrop.left and the shared cropMargin both take 2.5% of the width. The two crop
         // rectangles end at the vertical middle, one at each side edge.
         int cropMargin = mainCrop.left = (int)(fullWidth * 0.025F);
         int halfHeight = height / 2;
         mainCrop.top = halfHeight - mainCrop.height;
         touchCrop.left = width - (mainCrop.width + cropMargin);
         touchCrop.top = mainCrop.top;
         touchScale.width = smallWidth;
         mainScale.width = smallWidth;
         mainScale.height = touchScale.height = (int)(smallWidth * 0.52D);
         int halfWidth = width / 2;
         // The two small rectangles sit on either side of the horizontal center: touchScale starts
         // 10% of its width right of center, and mainScale ends 10% of its width left of it.
         touchScale.left = (int)(touchScale.width * 0.1F) + halfWidth;
         mainScale.left = halfWidth - (int)(mainScale.width * 1.1F);
         touchScale.top = mainScale.top = halfHeight - touchScale.height * 3 / 2;
      } else {
         // In landscape, sizes come from the height. For example, a height of 1080 gives margin
         // 75, pad size 162 and a 432-pixel d-pad rectangle.
         int margin = (int)(0.07F * scaledHeight);
         float padSize = scaledHeight * 0.15F;
         padSizeInt = (int)padSize;
         int padOffset = margin + padSizeInt + padSizeInt / 4;
         int smallWidth = (int)(scaledWidth * 0.1F);
         touchRect.width = touchRect.height = (int)(padSize / 80.0F * 240.0F);
         mainRect.width = mainRect.height = (int)(scaledHeight * 0.4F);
         float cropWidth = scaledWidth * 0.15F;
         mainCrop.width = touchCrop.width = (int)cropWidth;
         mainCrop.height = touchCrop.height = (int)(cropWidth * 0.33F);
         touchRect.left = width - padOffset;
         touchRect.top = height - padOffset;
         mainRect.left = margin;
         mainRect.top = height - (mainRect.height + margin);
         int cropMargin = (int)(fullHeight * 0.05F);
         mainCrop.left = cropMargin;
         mainCrop.top = cropMargin;
         touchCrop.left = width - (touchCrop.width + cropMargin);
         touchCrop.top = mainCrop.top;
         touchScale.width = smallWidth;
         mainScale.width = smallWidth;
         mainScale.height = touchScale.height = (int)(smallWidth * 0.52D);
         // Both small rectangles start half their width above the bottom edge, and they sit gap =
         // width + 8 pixels to each side of a centered slot.
         mainScale.top = touchScale.top = height - smallWidth / 2;
         int center = (width - smallWidth) / 2;
         int gap = smallWidth + 8;
         mainScale.left = center - gap;
         touchScale.left = center + gap;
      }

      // The three top-row rectangles are squares 4/5 of the pad size, placed one third of that
      // size below the top edge and 1.5 sizes apart around the horizontal center. Example: pad
      // size 162 gives size 129 and top 43; in a 1920-wide view the middle one is at left 895 and
      // the others at 702 and 1088.
      int offsetSize = padSizeInt * 4 / 5;
      mainOffset.height = offsetSize;
      mainOffset.width = offsetSize;
      touchOffset.height = offsetSize;
      touchOffset.width = offsetSize;
      windowRect.height = offsetSize;
      windowRect.width = offsetSize;
      int offsetTop = offsetSize / 3;
      windowRect.top = offsetTop;
      touchOffset.top = offsetTop;
      mainOffset.top = offsetTop;
      int offsetLeft = (width - offsetSize) / 2;
      int offsetGap = offsetSize * 3 / 2;
      mainOffset.left = offsetLeft - offsetGap;
      touchOffset.left = offsetLeft;
      windowRect.left = offsetLeft + offsetGap;
      return layout;
   }

   public static String getButtonName(int index) {
      return index >= 0 && index < BUTTON_NAMES.length ? BUTTON_NAMES[index] : null;
   }

   /**
    * Gives button index a rectangular hitbox from its rectangle in each set, grown above and below
    * (not sideways) by padding times the height, and sets bitmask 1 << index and the host code in
    * both sets. With height 40, padding 1.0 gives a hitbox from top - 40 to top + 80, while the
    * menu button's 0.1 gives 4 pixels each way.
    */
   private void layoutRectButton(int index, int hostCode, float padding) {
      Rect2 rect = this.buttonRects[index];
      int left = rect.left;
      int width = rect.width;
      int top = rect.top;
      int height = rect.height;
      int pad = (int)(height * padding);
      this.buttons[index].hitbox = new RectHitbox(left, top - pad, left + width, top + height + pad);
      int mask = this.buttons[index].bitmask = 1 << index;
      this.buttons[index].hostCode = hostCode;
      rect = this.altButtonRects[index];
      left = rect.left;
      width = rect.width;
      top = rect.top;
      height = rect.height;
      pad = (int)(height * padding);
      this.altButtons[index].hitbox = new RectHitbox(left, top - pad, left + width, top + height + pad);
      this.altButtons[index].bitmask = mask;
      this.altButtons[index].hostCode = hostCode;
   }

   /**
    * Builds the d-pad hit areas for both sets, then the other hit areas, then decides which
    * buttons are enabled. It reads the rectangles that configure fills, so it must run after them.
    * The key map and settings set the enable flags first, and each later step can only turn
    * buttons off, except the d-pad step, which turns its four buttons on or off.
    */
   private void buildHitAreas(LayoutState layout) {
      this.buttons[12].bitmask = 4096;
      this.buttons[13].bitmask = 8192;
      this.buttons[14].bitmask = 16384;
      this.buttons[15].bitmask = 32768;
      this.altButtons[12].bitmask = 4096;
      this.altButtons[13].bitmask = 8192;
      this.altButtons[14].bitmask = 16384;
      this.altButtons[15].bitmask = 32768;
      this.buttons[12].hostCode = 1;
      this.buttons[13].hostCode = 8;
      this.buttons[14].hostCode = 2;
      this.buttons[15].hostCode = 4;
      this.altButtons[12].hostCode = 1;
      this.altButtons[13].hostCode = 8;
      this.altButtons[14].hostCode = 2;
      this.altButtons[15].hostCode = 4;
      // Each direction covers a band between an inner and an outer distance from the d-pad center.
      // Example: width 432 with dpadModifier 1 gives third 144, reach 144, radius 216, outer 216
      // and inner 72, so up covers y from centerY - 216 to centerY - 72.
      Rect2 rect = this.buttonRects[12];
      int centerX = rect.left + rect.width / 2;
      int centerY = rect.height / 2 + rect.top;
      float third = rect.width / 3.0F;
      float modifier = EmulatorSettings.dpadModifier;
      float reach = modifier * third;
      int radius = (int)((3.0F * third + (modifier - 1.0F) * third) * 0.5F);
      // Without diagonals, each band is a bar 2 × halfBar wide (158 pixels when third is 144)
      // instead of the full width of the pad.
      if (EmulatorSettings.noDiagonals) {
         int halfBar = (int)(third * 0.55F);
         int barLeft = centerX - halfBar;
         float halfThird = third * 0.5F;
         int outer = (int)(reach + halfThird);
         int barRight = centerX + halfBar;
         int inner = (int)halfThird;
         this.buttons[12].hitbox = new RectHitbox(barLeft, centerY - outer, barRight, centerY - inner);
         int barTop = centerY - halfBar;
         int barBottom = halfBar + centerY;
         this.buttons[13].hitbox = new RectHitbox(centerX + inner, barTop, centerX + outer, barBottom);
         this.buttons[14].hitbox = new RectHitbox(barLeft, centerY + inner, barRight, centerY + outer);
         this.buttons[15].hitbox = new RectHitbox(centerX - outer, barTop, centerX - inner, barBottom);
      } else {
         int barLeft = centerX - radius;
         float halfThird = third * 0.5F;
         int outer = (int)(reach + halfThird);
         int barRight = centerX + radius;
         int inner = (int)halfThird;
         this.buttons[12].hitbox = new RectCircleHitArea(barLeft, centerY - outer, barRight, centerY - inner, centerX, centerY, radius);
         int barTop = centerY - radius;
         int barBottom = centerY + radius;
         this.buttons[13].hitbox = new RectCircleHitArea(centerX + inner, barTop, centerX + outer, barBottom, centerX, centerY, radius);
         this.buttons[14].hitbox = new RectCircleHitArea(barLeft, centerY + inner, barRight, centerY + outer, centerX, centerY, radius);
         this.buttons[15].hitbox = new RectCircleHitArea(centerX - outer, barTop, centerX - inner, barBottom, centerX, centerY, radius);
      }

      this.dpadArea = new CircleHitArea(centerX, centerY, radius);
      // The alternate set repeats the same computation on altButtonRects[12].
      rect = this.altButtonRects[12];
      centerX = rect.left + rect.width / 2;
      centerY = rect.height / 2 + rect.top;
      third = rect.width / 3.0F;
      modifier = EmulatorSettings.dpadModifier;
      reach = modifier * third;
      radius = (int)((3.0F * third + (modifier - 1.0F) * third) * 0.5F);
      if (EmulatorSettings.noDiagonals) {
         int halfBar = (int)(0.55F * third);
         int barLeft = centerX - halfBar;
         float halfThird = third * 0.5F;
         int outer = (int)(reach + halfThird);
         int barRight = centerX + halfBar;
         int inner = (int)halfThird;
         this.altButtons[12].hitbox = new RectHitbox(barLeft, centerY - outer, barRight, centerY - inner);
         int barTop = centerY - halfBar;
         this.altButtons[13].hitbox = new RectHitbox(centerX + inner, barTop, centerX + outer, halfBar + centerY);
         int innerBottom = centerY + inner;
         this.altButtons[14].hitbox = new RectHitbox(barLeft, innerBottom, barRight, centerY + outer);
         this.altButtons[15].hitbox = new RectHitbox(centerX - outer, barTop, centerX - inner, halfBar + centerY);
      } else {
         int barLeft = centerX - radius;
         float halfThird = third * 0.5F;
         int outer = (int)(reach + halfThird);
         int barRight = centerX + radius;
         int inner = (int)halfThird;
         this.altButtons[12].hitbox = new RectCircleHitArea(barLeft, centerY - outer, barRight, centerY - inner, centerX, centerY, radius);
         int barTop = centerY - radius;
         int barBottom = centerY + radius;
         this.altButtons[13].hitbox = new RectCircleHitArea(centerX + inner, barTop, centerX + outer, barBottom, centerX, centerY, radius);
         this.altButtons[14].hitbox = new RectCircleHitArea(barLeft, centerY + inner, barRight, centerY + outer, centerX, centerY, radius);
         this.altButtons[15].hitbox = new RectCircleHitArea(centerX - outer, barTop, centerX - inner, barBottom, centerX, centerY, radius);
      }

      // Buttons 0 to 3 get circle hit areas, buttons 4 to 9 and 11 get rectangles padded by their
      // full height, and menu button 10 gets only 10% padding. Host code 0 marks buttons 8 to 11
      // as buttons whose actions run in this class rather than sending a host key.
      this.layoutDirectionButton(0, 64);
      this.layoutDirectionButton(1, 128);
      this.layoutDirectionButton(2, 32);
      this.layoutDirectionButton(3, 16);
      this.layoutButton(4, 512);
      this.layoutButton(5, 256);
      this.layoutButton(6, 1024);
      this.layoutButton(7, 2048);
      this.layoutButton(8, 0);
      this.layoutButton(9, 0);
      this.layoutButton(11, 0);
      this.layoutRectButton(10, 0, 0.1F);
      // hardware controls are in use: buttons with a key mapping are hidden
      boolean mappedControls;
      if (EmulatorSettings.disableMapped && (DeviceUtils.hasGamepadConnected() || EmulatorSettings.isKeyMapDeviceConnected())) {
         mappedControls = true;
      } else {
         mappedControls = false;
      }

      // Both sets are enabled and unsuppressed here; setLayoutType, which reset calls at the end
      // of configure, applies suppression again afterwards.
      for(int i = 0; i < this.activeButtons.length; ++i) {
         boolean visible;
         if (mappedControls && EmulatorSettings.currentKeyMap[i] != -1) {
            visible = false;
         } else {
            visible = true;
         }

         this.altButtons[i].enabled = visible;
         this.buttons[i].enabled = visible;
         this.altButtons[i].suppressed = false;
         this.buttons[i].suppressed = false;
      }

      if (!EmulatorSettings.showMore) {
         this.buttons[6].enabled = this.altButtons[6].enabled = false;
         this.buttons[7].enabled = this.altButtons[7].enabled = false;
      }

      // Menu position 4 hides the menu button. Extra slots 8, 9 and 11 show only when a function
      // is assigned in extraFuncs[0], [1] and [2] respectively.
      this.buttons[10].enabled = EmulatorSettings.menuButtonPos != 4;
      this.altButtons[10].enabled = EmulatorSettings.menuButtonPos != 4;
      boolean extraEnabled = EmulatorSettings.extraFuncs[0] != 0;
      this.altButtons[8].enabled = extraEnabled;
      this.buttons[8].enabled = extraEnabled;
      extraEnabled = EmulatorSettings.extraFuncs[1] != 0;
      this.altButtons[9].enabled = extraEnabled;
      this.buttons[9].enabled = extraEnabled;
      extraEnabled = EmulatorSettings.extraFuncs[2] != 0;
      this.altButtons[11].enabled = extraEnabled;
      this.buttons[11].enabled = extraEnabled;
      // Key-map index 20 is the Open Menu action, so a mapped menu key hides the on-screen menu
      // button. Analog triggers hide L and R when a key map or device map supplies them.
      if (mappedControls) {
         if (EmulatorSettings.currentKeyMap[20] != -1) {
            this.buttons[10].enabled = this.altButtons[10].enabled = false;
         }

         if (EmulatorSettings.analogTriggers && (EmulatorSettings.keyMapId >= 0 || EmulatorSettings.deviceMapLoaded)) {
            this.buttons[5].enabled = this.altButtons[5].enabled = false;
            this.buttons[4].enabled = this.altButtons[4].enabled = false;
         }
      }

      int[] keyMap;
      // The d-pad stays visible unless hardware is in use and all four directions are mapped. The
      // assignment inside the condition reads currentKeyMap only when mappedControls is true.
      // dpadEnabled also controls drawing the d-pad and the dpadArea check.
      if ((!mappedControls || (keyMap = EmulatorSettings.currentKeyMap)[12] == -1 || keyMap[14] == -1 || keyMap[15] == -1 || keyMap[13] == -1) && layout.mainRect.enabled) {
         this.dpadEnabled = true;
         this.buttons[12].enabled = true;
         this.buttons[14].enabled = true;
         this.buttons[15].enabled = true;
         this.buttons[13].enabled = true;
         this.altButtons[12].enabled = true;
         this.altButtons[14].enabled = true;
         this.altButtons[15].enabled = true;
         this.altButtons[13].enabled = true;
      } else {
         this.dpadEnabled = false;
         this.buttons[12].enabled = false;
         this.buttons[14].enabled = false;
         this.buttons[15].enabled = false;
         this.buttons[13].enabled = false;
         this.altButtons[12].enabled = false;
         this.altButtons[14].enabled = false;
         this.altButtons[15].enabled = false;
         this.altButtons[13].enabled = false;
      }

      // A disabled layout rectangle or flag hides the buttons tied to it: touchRect hides the face
      // buttons, the crop rectangles hide L and R, the scale rectangles hide Start and Select, and
      // the offset and window rectangles hide the extra slots. fullscreen, smoothing, vsync and
      // rotated each hide one face button.
      if (!layout.touchRect.enabled) {
         this.buttons[3].enabled = this.altButtons[3].enabled = false;
         this.buttons[2].enabled = this.altButtons[2].enabled = false;
         this.buttons[0].enabled = this.altButtons[0].enabled = false;
         this.buttons[1].enabled = this.altButtons[1].enabled = false;
      }

      if (!layout.mainCrop.enabled) {
         this.buttons[5].enabled = this.altButtons[5].enabled = false;
      }

      if (!layout.touchCrop.enabled) {
         this.buttons[4].enabled = this.altButtons[4].enabled = false;
      }

      if (!layout.touchScale.enabled) {
         this.buttons[7].enabled = this.altButtons[7].enabled = false;
      }

      if (!layout.mainScale.enabled) {
         this.buttons[6].enabled = this.altButtons[6].enabled = false;
      }

      if (!layout.mainOffset.enabled) {
         this.buttons[8].enabled = this.altButtons[8].enabled = false;
      }

      if (!layout.touchOffset.enabled) {
         this.buttons[9].enabled = this.altButtons[9].enabled = false;
      }

      if (!layout.windowRect.enabled) {
         this.buttons[11].enabled = this.altButtons[11].enabled = false;
      }

      if (!layout.fullscreen) {
         this.buttons[3].enabled = this.altButtons[3].enabled = false;
      }

      if (!layout.smoothing) {
         this.buttons[2].enabled = this.altButtons[2].enabled = false;
      }

      if (!layout.vsync) {
         this.buttons[0].enabled = this.altButtons[0].enabled = false;
      }

      if (!layout.rotated) {
         this.buttons[1].enabled = this.altButtons[1].enabled = false;
      }

   }

   // two triangles covering the rectangle, in normalized device coordinates
   private float[] toVertices(Rect2 rect, int width, int height) {
      // Example: in a view 1000 wide, a rectangle with left 100 and width 200 gives x0 = -0.8 and
      // x1 = -0.4. y is negated, so top 0 maps to 1. The vertices run top-left, bottom-left,
      // bottom-right, then top-left, bottom-right, top-right.
      int left = rect.left;
      float fullWidth = width;
      float x0 = left / fullWidth * 2.0F - 1.0F;
      float x1 = (rect.width + left) / fullWidth * 2.0F - 1.0F;
      int top = rect.top;
      float bottomEdge = rect.height + top;
      float fullHeight = height;
      float y1 = (bottomEdge / fullHeight * 2.0F - 1.0F) * -1.0F;
      float y0 = (top / fullHeight * 2.0F - 1.0F) * -1.0F;
      return new float[]{x0, y0, x0, y1, x1, y1, x0, y0, x1, y1, x1, y0};
   }

   /**
    * Returns the base names of the .zip files, in any letter case, in
    * systemPath/virtual_controller; for example, skin.ZIP gives skin. It returns null rather than
    * an empty array when the folder is missing, holds no zip, or the listing throws.
    */
   public static String[] listSkinNames() {
      try {
         File folder = new File(EmulatorSettings.systemPath + "/virtual_controller");
         if (!folder.exists()) {
            return null;
         } else {
            ArrayList<String> names = new ArrayList<>();
            File[] files = folder.listFiles();
            int count = files.length;

            for(int i = 0; i < count; ++i) {
               File file = files[i];
               if (file.exists() && file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                  names.add(file.getName().substring(0, file.getName().lastIndexOf(".")));
               }
            }

            if (names.size() <= 0) {
               return null;
            } else {
               String[] result = new String[names.size()];
               names.toArray(result);
               return result;
            }
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Writes both sets into the GL buffer. Each set holds quads for buttons 0 to 11 followed by the
    * d-pad quad, which uses the full texture, so button i starts at vertex 6i and the d-pad at
    * vertex 72 of its set. That is 13 quads × 6 vertices × 2 floats × 4 bytes = 624 bytes per set,
    * 1248 for both. It needs a GL context current on the calling thread.
    */
   private void uploadBuffers(int vertexOffset, int texCoordOffset, int width, int height) {
      FloatBuffer vertices = ByteBuffer.allocateDirect(1248).order(ByteOrder.nativeOrder()).asFloatBuffer();
      FloatBuffer texCoords = ByteBuffer.allocateDirect(1248).order(ByteOrder.nativeOrder()).asFloatBuffer();

      for(int i = 0; i < 12; ++i) {
         float[] uv;
         // The menu button's texture corners are turned to suit its edge: position 1 (top) flips
         // the image vertically, positions 2 (left) and 3 (right) turn it a quarter turn in
         // opposite directions, and the default keeps the sheet's orientation.
         if (i == 10) {
            switch(EmulatorSettings.menuButtonPos) {
            case 1:
               uv = new float[]{TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][3]};
               break;
            case 2:
               uv = new float[]{TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][1]};
               break;
            case 3:
               uv = new float[]{TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3]};
               break;
            default:
               uv = new float[]{TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1]};
            }
         } else {
            uv = new float[]{TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1]};
         }

         vertices.put(this.toVertices(this.buttonRects[i], width, height));
         texCoords.put(uv);
      }

      vertices.put(this.toVertices(this.buttonRects[12], width, height));
      texCoords.put(new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F});

      // Second pass for the alternate set, with the same texture regions and its own rectangles.
      for(int i = 0; i < 12; ++i) {
         float[] uv;
         if (i == 10) {
            switch(EmulatorSettings.menuButtonPos) {
            case 1:
               uv = new float[]{TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][3]};
               break;
            case 2:
               uv = new float[]{TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][1]};
               break;
            case 3:
               uv = new float[]{TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3]};
               break;
            default:
               uv = new float[]{TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1]};
            }
         } else {
            uv = new float[]{TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][0], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][0], TEX_UV[i][1], TEX_UV[i][2], TEX_UV[i][3], TEX_UV[i][2], TEX_UV[i][1]};
         }

         vertices.put(this.toVertices(this.altButtonRects[i], width, height));
         texCoords.put(uv);
      }

      vertices.put(this.toVertices(this.altButtonRects[12], width, height));
      texCoords.put(new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F});
      ((Buffer)vertices).flip();
      ((Buffer)texCoords).flip();
      // The buffer bound at GL_ARRAY_BUFFER must hold 1248 bytes at each offset.
      GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexOffset, 1248, vertices);
      GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordOffset, 1248, texCoords);
   }

   /**
    * Runs the function assigned to extra slot 0, 1 or 2. Most functions act on release. Function 7
    * is a hold action: it calls NLoadJNI.qaapmmtthsduqihwl(true) on press and (false) on release,
    * the same pair setButtonPressed sends for index 26. Slots outside 0 to 2, or with function 0,
    * do nothing.
    */
   private void runExtraFunction(int slot, boolean pressed) {
      if (slot >= 0 && slot < 3) {
         int function = EmulatorSettings.extraFuncs[slot];
         if (function != 0) {
            if (!pressed) {
               switch(function) {
               case 1:
                  // Function 1 flips debugFlag and passes the repacked settings flags to
                  // NLoadJNI.qadvctsmmwh.
                  EmulatorSettings.debugFlag ^= true;
                  NLoadJNI.qadvctsmmwh(EmulatorSettings.packFlags());
                  return;
               case 2:
                  this.listener.quickSave();
                  return;
               case 3:
                  this.listener.quickLoad();
                  return;
               case 4:
                  this.listener.swapScreensAndSave();
                  return;
               case 5:
                  this.listener.swapScreens();
                  return;
               case 6:
                  this.listener.openStatesToSave();
                  return;
               case 7:
                  NLoadJNI.qaapmmtthsduqihwl(false);
                  return;
               case 8:
                  this.listener.openStatesToLoad();
                  return;
               case 9:
                  // Function 9 only arms the auto-fire toggle; the next newly pressed key
                  // completes it, in onTouchEvent or in setButtonPressed.
                  this.autoFireTogglePending = true;
                  return;
               default:
                  return;
               }
            }

            if (function == 7) {
               NLoadJNI.qaapmmtthsduqihwl(true);
            }
         }
      }
   }

   /**
    * Updates the touch-screen state for one event and returns whether touchKeys or touchPosition
    * changed, which tells onTouchEvent whether to notify the listener. The event fields are read
    * as left = action, right = x, top = y and bottom = pointer id. Coordinates are converted with
    * the viewport origin and the scale factors only.
    */
   private boolean handleScreenTouch(Bounds event) {
      int oldKeys = this.touchKeys;
      int oldPosition = this.touchPosition;
      int action = event.left;
      if (action == 0 || action == 1) {
         if (this.touchArea.hitbox.contains(event.right, event.top)) {
            int owner = this.touchArea.pointerId;
            int touchX = (int)((event.right - this.originX) * this.scaleFactorX);
            int touchY = (int)((event.top - this.originY) * this.scaleFactorY);
            // The first pointer, or the owning pointer moving, sets the position directly.
            // Example: 300 pixels right of originX at scale 1/3 gives touchX 100.
            if (owner == -1 || (action == 1 && owner == event.bottom)) {
               this.touchArea.pointerId = event.bottom;
               this.touchKeys |= 0x80000000;
               this.touchPosition = (touchX << 16) | touchY;
            } else {
               // a second pointer moves the touch point halfway towards it
               this.pendingPointerId = event.bottom;
               this.touchKeys |= 0x80000000;
               int position = this.touchPosition;
               // For example, an owner at (100, 50) and a second pointer at (200, 150) give (150,
               // 100).
               int midX = ((position >>> 16) + touchX) / 2;
               int midY = ((0xffff & position) + touchY) / 2;
               this.touchPosition = (midX << 16) | midY;
            }
         } else if (action == 1) {
            if (this.touchArea.pointerId == event.bottom) {
               if (this.pendingPointerId == -1) {
                  this.touchArea.pointerId = -1;
                  this.touchKeys &= 0x7fffffff;
                  this.touchPosition = 0;
               } else {
                  this.touchArea.pointerId = this.pendingPointerId;
                  this.pendingPointerId = -1;
               }
            } else if (this.pendingPointerId == event.bottom) {
               this.pendingPointerId = -1;
            }
         }
      } else if (action == 2) {
         if (this.touchArea.pointerId == event.bottom) {
            if (this.pendingPointerId == -1) {
               this.touchArea.pointerId = -1;
               this.touchKeys &= 0x7fffffff;
               this.touchPosition = 0;
            } else {
               this.touchArea.pointerId = this.pendingPointerId;
               this.pendingPointerId = -1;
            }
         } else if (this.pendingPointerId == event.bottom) {
            this.pendingPointerId = -1;
         }
      } else if (action == 3) {
         if (this.touchArea.pointerId != -1) {
            this.touchArea.pointerId = -1;
            this.touchKeys &= 0x7fffffff;
            this.touchPosition = 0;
            this.pendingPointerId = -1;
         }
      }

      return oldKeys != this.touchKeys || oldPosition != this.touchPosition;
   }

   /**
    * Gives face button index 0 to 3 a circular hitbox in each set. The radius is half the width
    * times buttonModifier, and the center is the rectangle center moved by that set's offset.
    * Example: width 120, buttonModifier 1.2 and offset {0, -0.5} give radius 72 and a center 30
    * pixels above the rectangle center.
    */
   private void layoutDirectionButton(int index, int hostCode) {
      Rect2 r = this.buttonRects[index];
      float[] off = DIR_OFFSETS_A[index];
      int half = r.width / 2;
      int radius = (int) (r.width * 0.5f * EmulatorSettings.buttonModifier);
      int cx = (((int) (off[0] * half)) + r.left) + half;
      int cy = (((int) (off[1] * half)) + r.top) + half;
      int mask = 1 << index;
      this.buttons[index].bitmask = mask;
      this.buttons[index].hostCode = hostCode;
      this.buttons[index].hitbox = new CircleHitArea(cx, cy, radius);
      Rect2 altRect = this.altButtonRects[index];
      float[] altOff = DIR_OFFSETS_B[index];
      int altHalf = altRect.width / 2;
      int altRadius = (int) (altRect.width * 0.5f * EmulatorSettings.buttonModifier);
      int altCx = (((int) (altOff[0] * altHalf)) + altRect.left) + altHalf;
      int altCy = (((int) (altOff[1] * altHalf)) + altRect.top) + altHalf;
      this.altButtons[index].bitmask = mask;
      this.altButtons[index].hostCode = hostCode;
      this.altButtons[index].hitbox = new CircleHitArea(altCx, altCy, altRadius);
   }

   // picks the d-pad texture matching the pressed directions
   private void updateDpadState() {
      // Only single directions and adjacent pairs map to images 1 to 8, going clockwise from up (1
      // up, 2 up-right, 3 right, up to 8 up-left). No direction, opposite directions or three or
      // more directions leave state 0, the idle image. Example: up and left give 0x1000 | 0x8000 =
      // 36864, which maps to 8.
      this.dpadState = 0;
      int state;
      switch(this.buttonMask & 0xf000) {
      case 4096:
         state = 1;
         break;
      case 8192:
         state = 3;
         break;
      case 12288:
         state = 2;
         break;
      case 16384:
         state = 5;
         break;
      case 24576:
         state = 4;
         break;
      case 32768:
         state = 7;
         break;
      case 36864:
         state = 8;
         break;
      case 49152:
         state = 6;
         break;
      default:
         return;
      }

      this.dpadState = state;
   }

   private void layoutButton(int index, int hostCode) {
      this.layoutRectButton(index, hostCode, 1.0F);
   }

   /**
    * Takes analog stick values, zeroes each axis inside ±analogDeadzone, and turns them into
    * touch-screen input according to analogStickMode. Mode 2 only stores a cursor speed for
    * updateCursor; mode 0 starts a touch at (128, 96) and stores a relative speed; mode 1 maps the
    * stick directly to a point. Every mode except 2 notifies the listener at once.
    */
   public void setStickInput(float x, float y) {
      float deadzone = EmulatorSettings.analogDeadzone;
      if (x >= -deadzone && x <= deadzone) {
         x = 0.0F;
      }

      deadzone = EmulatorSettings.analogDeadzone;
      if (y >= -deadzone && y <= deadzone) {
         y = 0.0F;
      }

      int mode = EmulatorSettings.analogStickMode;
      // Example: x = 0.5 gives a cursor step of about 2.13 touch pixels per updateCursor call.
      if (mode == 2) {
         this.stickDeltaX = x * 4.266667F;
         this.stickDeltaY = y * 4.266667F;
      } else {
         if (mode == 0) {
            // When the stick returns to center, a touch in progress is set to end: cursorTimer 10
            // lets updateCursor count ten calls before lifting it, and the cursor jumps back to
            // the center.
            if (x == 0.0F && y == 0.0F) {
               if (this.stickActive && this.cursorTimer == 0) {
                  this.cursorTimer = 10;
                  this.stickDeltaX = 0.0F;
                  this.stickDeltaY = 0.0F;
                  this.cursorX = 128.0F;
                  this.cursorY = 96.0F;
               }
            } else {
               if (!this.stickActive) {
                  this.cursorX = 128.0F;
                  this.cursorY = 96.0F;
                  this.stickActive = true;
                  this.touchKeys |= 0x80000000;
                  this.touchPosition = (128 << 16) | 96;
               }

               // Example: full deflection moves the point about 1.07 pixels per updateCursor call,
               // starting from the center.
               this.stickDeltaX = x * 1.0666667F;
               this.stickDeltaY = y * 1.0666667F;
            }
         } else if (mode == 1) {
            // Any new mode 1 input clears releasePending, so a delayed release started below is dropped
            // if the stick moves again within 100 ms.
            this.releasePending = false;
            if (x == 0.0F && y == 0.0F) {
               if (this.touchPosition != 0) {
                  // release the touch shortly after the stick returns to the center; the flag is
                  // set before the thread starts, so input that comes meanwhile clears it
                  this.releasePending = true;
                  new Thread(new Runnable() {
                     @Override
                     public void run() {
                        try {
                           Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }

                        if (VirtualController.this.releasePending) {
                           VirtualController.this.touchKeys &= Integer.MAX_VALUE;
                           VirtualController.this.touchPosition = 0;
                           VirtualController.this.listener.setInput(VirtualController.this.inputKeys | VirtualController.this.touchKeys, VirtualController.this.touchPosition);
                        }

                     }
                  }).start();
               }
            } else {
               // Example: x = 1 and y = -0.5 give (192, 64); full deflection reaches 64 pixels
               // from (128, 96) in each direction.
               this.touchKeys |= 0x80000000;
               this.touchPosition = (int)(x * 64.0F + 128.0F) << 16 | (int)(y * 64.0F + 96.0F);
            }
         }

         this.listener.setInput(this.inputKeys | this.touchKeys, this.touchPosition);
      }
   }

   /**
    * Records where the touch screen is drawn and the ratios between view pixels and touch pixels.
    * When rotated is set, the view width maps to 192 and the height to 256. Example: an unrotated
    * width of 768 gives scaleFactorX 1/3 and screenScaleX 3. It also clears touch ownership and
    * sets the touch area's host code to the high bit.
    */
   public void setViewport(int x, int y, int width, int height, boolean rotated) {
      this.originX = x;
      this.originY = y;
      this.touchArea.pointerId = -1;
      this.touchArea.bitmask = 0;
      this.touchArea.hostCode = Integer.MIN_VALUE;
      this.touchArea.hitbox = new RectHitbox(x, y, x + width, y + height);
      float fullWidth = width;
      float fullHeight = height;
      float scaleY;
      if (rotated) {
         this.scaleFactorX = 192.0F / fullWidth;
         this.scaleFactorY = 256.0F / fullHeight;
         this.screenScaleX = fullWidth / 192.0F;
         scaleY = fullHeight / 256.0F;
      } else {
         this.scaleFactorX = 256.0F / fullWidth;
         this.scaleFactorY = 192.0F / fullHeight;
         this.screenScaleX = fullWidth / 256.0F;
         scaleY = fullHeight / 192.0F;
      }

      this.screenScaleY = scaleY;
   }

   /**
    * Draws the active set from vertex drawStart + first, 6 vertices per quad, in the order
    * uploadBuffers wrote them.
    */
   public void draw(int first, long frame) {
      // Disabled or suppressed buttons are skipped, but vertex still advances by 6 so that each
      // later quad stays at its fixed place. The d-pad quad follows at vertex drawStart + first +
      // 72.
      GLES20.glEnable(GLES20.GL_BLEND);
      int vertex = this.drawStart + first;

      for(int i = 0; i < 12; ++i) {
         ButtonState button = this.activeButtons[i];
         if (button.enabled && !button.suppressed) {
            // Sheet 1 is bound when buttonMask bit i is set, so both touch presses and hardware
            // presses light the button.
            int texture = 1;
            if ((this.buttonMask & 1 << i) == 0) {
               texture = 0;
            }

            // auto-fire buttons blink between pressed and released
            int autoFire = this.autoFireMask;
            // Example: autoFireSpeed 0 tests bit value 2 of frame, so frames 0 and 1 show the
            // button released and frames 2 and 3 show its real state; each step up in speed
            // doubles the period.
            if (autoFire != 0 && (autoFire & button.hostCode) != 0 && ((2 << EmulatorSettings.autoFireSpeed) & frame) == 0L) {
               texture = 0;
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.buttonTextures[texture]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertex, 6);
         }

         vertex += 6;
      }

      if (this.dpadEnabled) {
         int type = this.layoutType;
         if (type != 1 && type != 3) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.dpadTextures[this.dpadState]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertex, 6);
         }
      }

      GLES20.glDisable(GLES20.GL_BLEND);
   }

   /**
    * In mode 2, draws the stick cursor as a square cursorSize pixels wide by moving the viewport,
    * then restores the full viewport. It returns false when nothing was drawn. The pressed image
    * is used while the pointer-down bit is set in inputKeys, and the cursor shows while
    * cursorTimer is positive or that bit is set.
    */
   public boolean drawCursor(int first, int alphaUniform, int width, int height) {
      if (EmulatorSettings.analogStickMode != 2) {
         return false;
      } else {
         boolean pressed = (this.inputKeys & 0x80000000) != 0;
         if (this.cursorTimer > 0 || pressed) {
            int texture = this.cursorTextures[0];
            if (pressed) {
               texture = this.cursorTextures[1];
            }

            float alpha = 1.0F;
            // The cursor fades over the last 60 timer counts, with alpha equal to cursorTimer /
            // 60; for example, 30 gives 0.5.
            if (this.cursorTimer < 60) {
               alpha = 1.0F - (60 - this.cursorTimer) / 60.0F;
            }

            int left;
            int top;
            float position;
            float scale;
            // Orientations 5 and 6 swap the axes to match a rotated screen: touch y sets the
            // horizontal offset and touch x the vertical one, mirrored in opposite ways for the
            // two orientations.
            switch(this.screenOrientation) {
            case 5:
               left = this.originX + (int)(this.cursorY * this.screenScaleY);
               top = this.originY;
               position = 256.0F - this.cursorX;
               scale = this.screenScaleX;
               break;
            case 6:
               left = this.originX + (int)((192.0F - this.cursorY) * this.screenScaleY);
               top = this.originY;
               position = this.cursorX;
               scale = this.screenScaleX;
               break;
            default:
               left = this.originX + (int)(this.cursorX * this.screenScaleX);
               top = this.originY;
               position = this.cursorY;
               scale = this.screenScaleY;
            }

            int offsetY = (int)(position * scale);
            GLES20.glUniform1f(alphaUniform, alpha);
            // GL viewports count y from the bottom, so height - (top + offsetY) turns the top-down
            // offset around.
            GLES20.glViewport(left, height - (top + offsetY), this.cursorSize, this.cursorSize);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, first, 6);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glViewport(0, 0, width, height);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Presses and releases buttons of the active set for one pointer event, then decides whether
    * the same event also moves the touch screen and whether to notify the listener. It returns
    * true only when the event pressed a button.
    */
   public boolean onTouchEvent(Bounds event) {
      int oldMask = this.buttonMask;
      int oldKeys = this.touchKeys;
      boolean changed = true;
      // This is computed before any button changes. In layout 0, a touch on the main-set d-pad
      // never reaches the touch screen unless touchThrough is on.
      boolean onDpad = !EmulatorSettings.touchThrough && this.layoutType == 0 && this.dpadEnabled && this.dpadArea.contains(event.right, event.top);
      int action = event.left;
      boolean cancelled;
      boolean blocked;
      boolean pressed;
      // Action 0 presses every enabled button under the point, so overlapping hit areas, such as
      // diagonal d-pad bands, press together. Buttons with host code 0 run their extra slot at
      // once; the menu button does nothing until release.
      if (action == 0) {
         pressed = false;

         for (ButtonState button : this.activeButtons) {
            if (button.enabled && !button.suppressed && button.hitbox.contains(event.right, event.top)) {
               button.pointerId = event.bottom;
               this.buttonMask |= button.bitmask;
               this.touchKeys |= button.hostCode;
               if (button.hostCode == 0) {
                  if (button.bitmask == 256) {
                     this.runExtraFunction(0, true);
                  } else if (button.bitmask == 512) {
                     this.runExtraFunction(1, true);
                  } else if (button.bitmask == 2048) {
                     this.runExtraFunction(2, true);
                  }
               }

               pressed = true;
            }
         }

         cancelled = false;
         blocked = false;
      } else if (action == 1) {
         blocked = false;
         pressed = false;

         for (ButtonState button : this.activeButtons) {
            if (button.enabled && !button.suppressed) {
               if (button.hitbox.contains(event.right, event.top)) {
                  int pointerId = event.bottom;
                  if (button.pointerId != pointerId && this.touchArea.pointerId != pointerId) {
                     button.pointerId = pointerId;
                     this.buttonMask |= button.bitmask;
                     this.touchKeys |= button.hostCode;
                     if (button.hostCode == 0) {
                        if (button.bitmask == 256) {
                           this.runExtraFunction(0, true);
                        } else if (button.bitmask == 512) {
                           this.runExtraFunction(1, true);
                        } else if (button.bitmask == 2048) {
                           this.runExtraFunction(2, true);
                        }
                     }

                     pressed = true;
                  } else {
                     blocked = !EmulatorSettings.touchThrough;
                  }
               } else if (button.pointerId == event.bottom) {
                  button.pointerId = -1;
                  this.buttonMask &= ~button.bitmask;
                  this.touchKeys &= ~button.hostCode;
               }
            }
         }

         cancelled = false;
      } else {
         // Action 2 releases every button that this pointer owns or whose area contains the point.
         if (action == 2) {
            for (ButtonState button : this.activeButtons) {
               if (button.enabled && !button.suppressed && (button.pointerId == event.bottom || button.hitbox.contains(event.right, event.top))) {
                  button.pointerId = -1;
                  this.buttonMask &= ~button.bitmask;
                  this.touchKeys &= ~button.hostCode;
                  if (button.hostCode == 0) {
                     // Releasing the menu or an extra-function button returns at once. The
                     // remaining buttons in the loop, the d-pad art update and the setInput call
                     // are skipped for this event.
                     if (button.bitmask == 1024) {
                        this.requestMenu(true);
                        return false;
                     }

                     if (button.bitmask == 256) {
                        this.runExtraFunction(0, false);
                        return false;
                     }

                     if (button.bitmask == 512) {
                        this.runExtraFunction(1, false);
                        return false;
                     }

                     if (button.bitmask == 2048) {
                        this.runExtraFunction(2, false);
                        return false;
                     }
                  }
               }
            }

            cancelled = false;
         } else if (action == 3) {
            for (ButtonState button : this.activeButtons) {
               if (button.enabled && !button.suppressed && button.pointerId != -1) {
                  button.pointerId = -1;
                  if (button.hostCode == 0) {
                     if (button.bitmask == 1024) {
                        this.requestMenu(true);
                     }

                     if (button.bitmask == 256) {
                        this.runExtraFunction(0, false);
                     } else if (button.bitmask == 512) {
                        this.runExtraFunction(1, false);
                     } else if (button.bitmask == 2048) {
                        this.runExtraFunction(2, false);
                     }
                  }
               }
            }

            this.buttonMask = 0;
            this.touchKeys = 0;
            this.touchPosition = 0;
            this.touchArea.pointerId = -1;
            this.pendingPointerId = -1;
            cancelled = true;
         } else {
            cancelled = false;
         }

         blocked = false;
         pressed = false;
      }

      int newMask = this.buttonMask;
      // Bits 8 to 11 (the extra slots and the menu) are left out of this test, so pressing only
      // those buttons does not count as a change. The d-pad image is recomputed only when bits 12
      // to 15 changed.
      if ((oldMask & 0xf0ff) != (newMask & 0xf0ff)) {
         if ((oldMask & 0xf000) != (newMask & 0xf000)) {
            this.updateDpadState();
         }

         if (this.autoFireTogglePending) {
            // Example: A (host bit 16) newly pressed while the toggle is armed gives ~oldKeys &
            // touchKeys & 0x3f0 = 16, so auto-fire for A turns on or off.
            this.autoFireMask ^= ~oldKeys & this.touchKeys & 0x3f0;
            this.listener.setAutoFireMask(this.autoFireMask);
            this.autoFireTogglePending = false;
         }
      } else {
         changed = cancelled;
      }

      int type = this.layoutType;
      boolean notify = changed;
      // The touch screen sees the event only in layouts 0 and 1, and only when no button changed
      // (or touchThrough is on), the point is not on the d-pad, and the button hit was not held
      // back.
      if (type != 2 && type != 3 && (!changed || EmulatorSettings.touchThrough) && !onDpad && !blocked) {
         notify = changed | this.handleScreenTouch(event);
      }

      if (notify) {
         this.listener.setInput(this.inputKeys | this.touchKeys, this.touchPosition);
      }

      return pressed;
   }

   // converts a screen position to a packed DS touch position (x << 16 | y)
   public int toTouchPosition(int x, int y) {
      // Applies the orientation swap and clamps the result to 0 to 256 across and 0 to 192 down.
      // Example: in the default orientation with scale 1/3, a point 300 pixels right of and 90
      // pixels below the origin gives (100, 30), packed as 0x0064001E.
      int dsX;
      int dsY;
      switch(this.screenOrientation) {
      case 5:
         dsY = (int)((x - this.originX) * this.scaleFactorX);
         dsX = 256 - (int)((y - this.originY) * this.scaleFactorY);
         break;
      case 6:
         dsY = 192 - (int)((x - this.originX) * this.scaleFactorX);
         dsX = (int)((y - this.originY) * this.scaleFactorY);
         break;
      default:
         dsX = (int)((x - this.originX) * this.scaleFactorX);
         dsY = (int)((y - this.originY) * this.scaleFactorY);
      }

      if (dsX < 0) {
         dsX = 0;
      }

      if (dsY < 0) {
         dsY = 0;
      }

      return (dsY > 192 ? 192 : dsY) | (dsX > 256 ? 256 : dsX) << 16;
   }

   /**
    * The vertex start must match the chosen set, because uploadBuffers wrote the alternate quads
    * right after the 78 main-set vertices.
    */
   public void selectButtonSet(boolean alternate) {
      synchronized(this) {
         if (alternate) {
            this.drawStart = 78;
            this.activeButtons = this.altButtons;
         } else {
            this.drawStart = 0;
            this.activeButtons = this.buttons;
         }

      }
   }

   /**
    * Modes 1 and 3 suppress every button except the menu and extra slots 8 to 11. Modes 2 and 3
    * also drop touch-screen ownership and the touch bit, without notifying the listener.
    */
   public void setLayoutType(int type) {
      synchronized(this) {
         this.layoutType = type;
         boolean hidden = this.layoutType == 1 || this.layoutType == 3;

         for(int i = 0; i < 16; ++i) {
            if (i != 10 && i != 8 && i != 9 && i != 11) {
               this.buttons[i].suppressed = hidden;
               this.altButtons[i].suppressed = hidden;
            }
         }

         if (this.layoutType == 2 || this.layoutType == 3) {
            this.touchArea.pointerId = -1;
            this.touchKeys &= 0x7fffffff;
         }

      }
   }

   public void requestMenu(boolean requested) {
      if (requested) {
         this.listener.openMenu();
      }

   }

   /**
    * Returns false until setViewport has given the touch area a hitbox.
    */
   public boolean inside(int x, int y) {
      return this.touchArea != null && this.touchArea.hitbox != null ? this.touchArea.hitbox.contains(x, y) : false;
   }

   /**
    * Lays out both sets, loads textures, uploads geometry and builds hit areas, then resets all
    * input state. A GL context must be current, with the target buffer bound, because the method
    * generates textures and calls uploadBuffers. With hideController set, only the stick and
    * cursor setup and reset run; a null context or layout makes the call do nothing.
    */
   public void configure(Context context, int vertexOffset, int texCoordOffset, int width, int height, LayoutState layout, boolean hideController, int orientation) {
      if (context != null && layout != null) {
         this.context = context;
         this.screenOrientation = orientation;
         if (!hideController) {
            float scaledWidth = width;
            if (DeviceUtils.isLargeScreen(context)) {
               scaledWidth *= 0.6F;
            }

            // touchRect.left/top is the center of the face-button diamond. With buttonSize s and
            // half h, the top-left corners are A at (x + h, y - h), B at (x - h, y + h), X at (x -
            // h, y - s - h) and Y at (x - s - h, y - h); for example, s = 129 and h = 64.
            Rect2 pad = layout.touchRect;
            int buttonSize = pad.width / 3;
            int halfButton = (int)(buttonSize * 0.5F);
            int menuSize = (int)(0.1F * scaledWidth);
            int padX = pad.left;
            int padY = pad.top;
            Rect2[] rects = this.buttonRects;
            rects[12].height = layout.mainRect.height;
            rects[12].width = layout.mainRect.width;
            rects[12].left = layout.mainRect.left;
            rects[12].top = layout.mainRect.top;
            rects[3].width = rects[2].width = rects[0].width = rects[1].width = buttonSize;
            rects[3].height = rects[2].height = rects[0].height = rects[1].height = buttonSize;
            rects[3].left = padX + halfButton;
            int rightTop = rects[3].top = padY - halfButton;
            int bottomLeft = rects[2].left = padX - halfButton;
            rects[2].top = padY + halfButton;
            rects[0].left = bottomLeft;
            int far = buttonSize + halfButton;
            rects[0].top = padY - far;
            rects[1].left = padX - far;
            rects[1].top = rightTop;
            rects[5].width = layout.mainCrop.width;
            rects[5].height = layout.mainCrop.height;
            rects[4].width = layout.touchCrop.width;
            rects[4].height = layout.touchCrop.height;
            rects[5].left = layout.mainCrop.left;
            rects[5].top = layout.mainCrop.top;
            rects[4].left = layout.touchCrop.left;
            rects[4].top = layout.touchCrop.top;
            rects[6].width = layout.mainScale.width;
            rects[6].height = layout.mainScale.height;
            rects[6].left = layout.mainScale.left;
            rects[6].top = layout.mainScale.top;
            rects[7].width = layout.touchScale.width;
            rects[7].height = layout.touchScale.height;
            rects[7].left = layout.touchScale.left;
            rects[7].top = layout.touchScale.top;
            // Menu button placement: position 1 is the top edge, 2 the left edge, 3 the right
            // edge, and anything else the bottom edge; side positions use an upright rectangle
            // 0.42 times as wide as it is tall. Example: scaledWidth 1080 gives menuSize 108 and a
            // 108 by 45 bar.
            switch(EmulatorSettings.menuButtonPos) {
            case 1:
               rects[10].width = menuSize;
               rects[10].height = (int)(menuSize * 0.42D);
               rects[10].top = 1;
               rects[10].left = (width - menuSize) / 2;
               break;
            case 2:
               rects[10].width = (int)(menuSize * 0.42D);
               rects[10].height = menuSize;
               rects[10].top = (height - menuSize) / 2;
               rects[10].left = 1;
               break;
            case 3:
               rects[10].width = (int)(menuSize * 0.42D);
               rects[10].height = menuSize;
               rects[10].top = (height - menuSize) / 2;
               rects[10].left = width - rects[10].width - 1;
               break;
            default:
               rects[10].width = menuSize;
               rects[10].height = (int)(menuSize * 0.42D);
               rects[10].top = height - rects[10].height + 1;
               rects[10].left = (width - menuSize) / 2;
            }

            rects[8].width = layout.mainOffset.width;
            rects[8].height = layout.mainOffset.height;
            rects[8].left = layout.mainOffset.left;
            rects[8].top = layout.mainOffset.top;
            rects[9].width = layout.touchOffset.width;
            rects[9].height = layout.touchOffset.height;
            rects[9].left = layout.touchOffset.left;
            rects[9].top = layout.touchOffset.top;
            rects[11].width = layout.windowRect.width;
            rects[11].height = layout.windowRect.height;
            rects[11].left = layout.windowRect.left;
            rects[11].top = layout.windowRect.top;
            pad = layout.touchRect;
            buttonSize = pad.width / 3;
            halfButton = (int)(buttonSize * 0.5F);
            // The alternate set differs only in a larger menu button, 15% of the scaled width, and
            // at the side positions its top is 40% of the height minus its size.
            menuSize = (int)(scaledWidth * 0.15F);
            padX = pad.left;
            padY = pad.top;
            rects = this.altButtonRects;
            rects[12].height = layout.mainRect.height;
            rects[12].width = layout.mainRect.width;
            rects[12].left = layout.mainRect.left;
            rects[12].top = layout.mainRect.top;
            rects[3].width = rects[2].width = rects[0].width = rects[1].width = buttonSize;
            rects[3].height = rects[2].height = rects[0].height = rects[1].height = buttonSize;
            rects[3].left = padX + halfButton;
            rightTop = rects[3].top = padY - halfButton;
            bottomLeft = rects[2].left = padX - halfButton;
            rects[2].top = padY + halfButton;
            rects[0].left = bottomLeft;
            far = buttonSize + halfButton;
            rects[0].top = padY - far;
            rects[1].left = padX - far;
            rects[1].top = rightTop;
            rects[5].height = layout.mainCrop.height;
            rects[5].width = layout.mainCrop.width;
            rects[4].height = layout.touchCrop.height;
            rects[4].width = layout.touchCrop.width;
            rects[5].left = layout.mainCrop.left;
            rects[5].top = layout.mainCrop.top;
            rects[4].left = layout.touchCrop.left;
            rects[4].top = layout.touchCrop.top;
            rects[6].width = layout.mainScale.width;
            rects[6].height = layout.mainScale.height;
            rects[6].left = layout.mainScale.left;
            rects[6].top = layout.mainScale.top;
            rects[7].width = layout.touchScale.width;
            rects[7].height = layout.touchScale.height;
            rects[7].left = layout.touchScale.left;
            rects[7].top = layout.touchScale.top;
            switch(EmulatorSettings.menuButtonPos) {
            case 1:
               rects[10].width = menuSize;
               rects[10].height = (int)(menuSize * 0.42D);
               rects[10].left = (width - menuSize) / 2;
               rects[10].top = 1;
               break;
            case 2:
               rects[10].width = (int)(menuSize * 0.42D);
               rects[10].height = menuSize;
               rects[10].left = 1;
               rects[10].top = (int)(height * 0.4D) - menuSize;
               break;
            case 3:
               rects[10].width = (int)(menuSize * 0.42D);
               rects[10].height = menuSize;
               rects[10].left = width - rects[10].width - 1;
               rects[10].top = (int)(height * 0.4D) - menuSize;
               break;
            default:
               rects[10].width = menuSize;
               rects[10].height = (int)(menuSize * 0.42D);
               rects[10].left = (width - menuSize) / 2;
               rects[10].top = height - rects[10].height + 1;
            }

            rects[8].width = layout.mainOffset.width;
            rects[8].height = layout.mainOffset.height;
            rects[8].left = layout.mainOffset.left;
            rects[8].top = layout.mainOffset.top;
            rects[9].width = layout.touchOffset.width;
            rects[9].height = layout.touchOffset.height;
            rects[9].left = layout.touchOffset.left;
            rects[9].top = layout.touchOffset.top;
            rects[11].width = layout.windowRect.width;
            rects[11].height = layout.windowRect.height;
            rects[11].left = layout.windowRect.left;
            rects[11].top = layout.windowRect.top;
            // Texture names are generated before loading. A skin zip replaces the built-in images
            // when a skin is set and its file exists.
            GLES20.glGenTextures(PAD_RES_IDS.length, this.buttonTextures, 0);
            GLES20.glGenTextures(DPAD_RES_IDS.length, this.dpadTextures, 0);
            boolean skinLoaded;
            if (EmulatorSettings.virtualPadSkinFolder != null) {
               try {
                  File skinFile = new File(EmulatorSettings.systemPath + "/virtual_controller/" + EmulatorSettings.virtualPadSkinFolder + ".zip");
                  if (skinFile.exists()) {
                     // A missing entry makes getInputStream throw into the catch below. The
                     // built-in images are then loaded into the same texture names, replacing any
                     // skin images already loaded.
                     try (ZipFile zip = new ZipFile(skinFile)) {
                        int i;
                        if (EmulatorSettings.useLowResTextures) {
                           for(i = 0; i < DPAD_LOW_FILES.length; ++i) {
                              DeviceUtils.loadTextureFromStream(zip.getInputStream(zip.getEntry(DPAD_LOW_FILES[i])), this.dpadTextures[i]);
                           }

                           for(i = 0; i < PAD_LOW_FILES.length; ++i) {
                              DeviceUtils.loadTextureFromStream(zip.getInputStream(zip.getEntry(PAD_LOW_FILES[i])), this.buttonTextures[i]);
                           }
                        } else {
                           for(i = 0; i < DPAD_FILES.length; ++i) {
                              DeviceUtils.loadTextureFromStream(zip.getInputStream(zip.getEntry(DPAD_FILES[i])), this.dpadTextures[i]);
                           }

                           for(i = 0; i < PAD_FILES.length; ++i) {
                              DeviceUtils.loadTextureFromStream(zip.getInputStream(zip.getEntry(PAD_FILES[i])), this.buttonTextures[i]);
                           }
                        }

                        DeviceUtils.debugLog("VirtualController:: loaded skin " + EmulatorSettings.virtualPadSkinFolder);
                     }
                     skinLoaded = true;
                  } else {
                     skinLoaded = false;
                  }
               } catch (Exception e) {
                  skinLoaded = false;
               }
            } else {
               skinLoaded = false;
            }

            if (!skinLoaded) {
               int i;
               if (!EmulatorSettings.useLowResTextures) {
                  for(i = 0; i < DPAD_RES_IDS.length; ++i) {
                     DeviceUtils.loadTextureFromResource(context, DPAD_RES_IDS[i], this.dpadTextures[i]);
                  }

                  for(i = 0; i < PAD_RES_IDS.length; ++i) {
                     DeviceUtils.loadTextureFromResource(context, PAD_RES_IDS[i], this.buttonTextures[i]);
                  }
               } else {
                  for(i = 0; i < DPAD_RES_IDS.length; ++i) {
                     DeviceUtils.loadTextureFromResource(context, DPAD_LOW_RES_IDS[i], this.dpadTextures[i]);
                  }

                  for(i = 0; i < PAD_RES_IDS.length; ++i) {
                     DeviceUtils.loadTextureFromResource(context, PAD_LOW_RES_IDS[i], this.buttonTextures[i]);
                  }
               }
            }

            // Geometry comes first, then hit areas: both read the rectangles set above, and
            // buildHitAreas sets the enable flags that draw checks.
            this.uploadBuffers(vertexOffset, texCoordOffset, width, height);
            this.buildHitAreas(layout);
         }

         // Stick state is set up even when the controller is hidden. Cursor textures and
         // cursorSize are made only in mode 2; cursorSize is 4% of the shorter side, for example
         // 43 for 1080.
         this.stickBounds = new CircleHitArea(128, 96, 64);
         this.cursorSize = 0;
         if (EmulatorSettings.analogStickMode == 2) {
            GLES20.glGenTextures(2, this.cursorTextures, 0);
            DeviceUtils.loadTextureFromResource(context, R.raw.cursor_0, this.cursorTextures[0]);
            DeviceUtils.loadTextureFromResource(context, R.raw.cursor_1, this.cursorTextures[1]);
            this.cursorSize = (int)((width > height ? height : width) * 0.04F);
         }

         // reset also applies the current touch mode through setLayoutType, after buildHitAreas
         // has cleared suppression.
         this.reset();
      }
   }

   /**
    * Handles a hardware press or release by button index, numbered as in BUTTON_NAMES. Indices 0
    * to 15 set buttonMask for drawing and their BUTTON_MASKS bits in inputKeys; indices 16 to 28
    * run actions or combined directions; negative indices and 29 or more are ignored. Cases that
    * change keys end in one setInput call, while action cases return before it.
    */
   public void setButtonPressed(int index, boolean pressed) {
      if (index >= 0) {
         if (index < 16) {
            if (pressed) {
               int previous = this.inputKeys;
               this.buttonMask |= 1 << index;
               this.inputKeys = BUTTON_MASKS[index] | previous;
               if (this.autoFireTogglePending) {
                  this.autoFireMask ^= ~previous & this.inputKeys & 0x3f0;
                  this.listener.setAutoFireMask(this.autoFireMask);
                  this.autoFireTogglePending = false;
               }
            } else {
               this.buttonMask &= ~(1 << index);
               this.inputKeys &= ~BUTTON_MASKS[index];
            }

            // The held state of L and R keeps updateTriggers from releasing a digital press.
            if (index == 5) {
               this.leftTriggerHeld = pressed;
            }

            if (index == 4) {
               this.rightTriggerHeld = pressed;
            }
         } else {
            if (index >= 29) {
               return;
            }

            if (pressed) {
               switch(index) {
               case 16:
                  this.listener.swapScreensAndSave();
                  return;
               case 17:
                  this.listener.setFastForward(true);
                  return;
               case 18:
                  this.listener.quickSave();
                  return;
               case 19:
                  this.listener.quickLoad();
                  return;
               case 20:
                  this.listener.openMenu();
                  return;
               case 21:
                  // A diagonal presses two direction bits in both masks. For example, index 21
                  // sets 0x9000, up (0x1000) and left (0x8000), and host keys 1 | 4.
                  this.buttonMask |= 0x9000;
                  this.inputKeys = this.inputKeys | BUTTON_MASKS[12] | BUTTON_MASKS[15];
                  break;
               case 22:
                  this.buttonMask |= 0x3000;
                  this.inputKeys = this.inputKeys | BUTTON_MASKS[12] | BUTTON_MASKS[13];
                  break;
               case 23:
                  this.buttonMask |= 0xc000;
                  this.inputKeys = this.inputKeys | BUTTON_MASKS[14] | BUTTON_MASKS[15];
                  break;
               case 24:
                  this.buttonMask |= 0x6000;
                  this.inputKeys = this.inputKeys | BUTTON_MASKS[14] | BUTTON_MASKS[13];
                  break;
               case 25:
                  this.listener.swapScreens();
                  return;
               case 26:
                  NLoadJNI.qaapmmtthsduqihwl(true);
                  return;
               case 28:
                  // Index 28 sets the pointer-down bit in inputKeys, which drawCursor shows with
                  // the pressed image, and keeps the cursor visible for 180 updates.
                  this.inputKeys |= 0x80000000;
                  this.cursorTimer = 180;
                  break;
               default:
                  return;
               }
            } else {
               switch(index) {
               case 17:
                  this.listener.setFastForward(false);
                  return;
               case 21:
                  this.buttonMask &= ~0x9000;
                  this.inputKeys &= ~(BUTTON_MASKS[15] | BUTTON_MASKS[12]);
                  break;
               case 22:
                  this.buttonMask &= ~0x3000;
                  this.inputKeys &= ~(BUTTON_MASKS[13] | BUTTON_MASKS[12]);
                  break;
               case 23:
                  this.buttonMask &= ~0xc000;
                  this.inputKeys &= ~(BUTTON_MASKS[15] | BUTTON_MASKS[14]);
                  break;
               case 24:
                  this.buttonMask &= ~0x6000;
                  this.inputKeys &= ~(BUTTON_MASKS[13] | BUTTON_MASKS[14]);
                  break;
               case 26:
                  NLoadJNI.qaapmmtthsduqihwl(false);
                  return;
               case 27:
                  this.autoFireTogglePending = true;
                  return;
               // Releasing index 28 also stops cursor motion.
               case 28:
                  this.inputKeys &= 0x7fffffff;
                  this.stickDeltaX = 0.0F;
                  this.stickDeltaY = 0.0F;
                  break;
               default:
                  return;
               }
            }
         }

         this.listener.setInput(this.inputKeys | this.touchKeys, this.touchPosition);
      }
   }

   /**
    * Clears all key, touch, pointer and stick state, including the auto-fire mask, without
    * notifying the listener.
    */
   public void reset() {
      this.buttonMask = 0;
      this.touchKeys = 0;
      this.inputKeys = 0;
      this.autoFireMask = 0;
      this.touchPosition = 0;
      this.dpadState = 0;
      this.pendingPointerId = -1;

      for(int i = 0; i < 16; ++i) {
         this.buttons[i].pointerId = -1;
         this.altButtons[i].pointerId = -1;
      }

      this.touchArea.pointerId = -1;
      this.setLayoutType(EmulatorSettings.getTouchMode(this.context));
      this.requestMenu(false);
      this.stickActive = false;
      this.stickDeltaX = 0.0F;
      this.stickDeltaY = 0.0F;
      this.cursorTimer = 0;
      this.stickCooldown = 0;
      this.cursorX = 128.0F;
      this.cursorY = 96.0F;
      this.leftTriggerHeld = false;
      this.rightTriggerHeld = false;
      this.autoFireTogglePending = false;
   }

   /**
    * Turns analog trigger values into digital L and R: a value above 0.5 presses and 0.5 or less
    * releases, so 0.6 presses and dropping to 0.4 releases. A trigger held down through
    * setButtonPressed is left alone, so the analog value cannot release it. The listener is told
    * only when inputKeys changed.
    */
   public void updateTriggers(float left, float right) {
      int previous = this.inputKeys;
      if (!this.leftTriggerHeld) {
         if ((BUTTON_MASKS[5] & previous) != 0) {
            if (!(left > 0.5F)) {
               this.inputKeys = ~BUTTON_MASKS[5] & previous;
            }
         } else if (!(left <= 0.5F)) {
            this.inputKeys = BUTTON_MASKS[5] | previous;
         }
      }

      if (!this.rightTriggerHeld) {
         int current = this.inputKeys;
         if ((BUTTON_MASKS[4] & current) != 0) {
            if (!(right > 0.5F)) {
               this.inputKeys = current & ~BUTTON_MASKS[4];
            }
         } else if (!(right <= 0.5F)) {
            this.inputKeys = current | BUTTON_MASKS[4];
         }
      }

      if (previous != this.inputKeys) {
         this.listener.setInput(this.inputKeys | this.touchKeys, this.touchPosition);
      }

   }

   public void setAutoFireMask(int mask) {
      this.autoFireMask = mask;
   }

   // moves the stick-driven pointer once per frame
   public void updateCursor() {
      // Runs only while analogTouch is on. Mode 2 moves a free cursor and refreshes cursorTimer;
      // mode 0 moves the touch point relative to the center within stickBounds; other modes do
      // nothing.
      if (EmulatorSettings.analogTouch) {
         int mode = EmulatorSettings.analogStickMode;
         if (mode == 2) {
            if (this.stickDeltaX == 0.0F && this.stickDeltaY == 0.0F) {
               if (this.cursorTimer > 0) {
                  --this.cursorTimer;
               }

               return;
            }

            // Orientations 5 and 6 rotate the stick direction to follow the rotated screen; the
            // cursor is then clamped to x 0 to 255 and y 0 to 192.
            if (this.screenOrientation == 5) {
               this.cursorX -= this.stickDeltaY;
               this.cursorY = this.cursorY + this.stickDeltaX;
            } else if (this.screenOrientation == 6) {
               this.cursorX += this.stickDeltaY;
               this.cursorY = this.cursorY - this.stickDeltaX;
            } else {
               this.cursorX += this.stickDeltaX;
               this.cursorY = this.cursorY + this.stickDeltaY;
            }

            if (this.cursorY < 0.0F) {
               this.cursorY = 0.0F;
            } else if (this.cursorY > 192.0F) {
               this.cursorY = 192.0F;
            }

            if (this.cursorX < 0.0F) {
               this.cursorX = 0.0F;
            } else if (!(this.cursorX <= 255.0F)) {
               this.cursorX = 255.0F;
            }

            // The new position is stored, but the touch bit is left to index 28, so the cursor
            // touches only while that key is held.
            this.touchPosition = (int)this.cursorX << 16 | (int)this.cursorY;
            this.cursorTimer = 180;
         } else {
            if (mode != 0 || !this.stickActive) {
               return;
            }

            // A running timer means the stick was released: count down and lift the touch when it
            // reaches zero, 10 calls after the stick returned to center.
            if (this.cursorTimer > 0) {
               --this.cursorTimer;
               if (this.cursorTimer <= 0) {
                  this.touchKeys &= 0x7fffffff;
                  this.touchPosition = 0;
                  this.stickActive = false;
                  this.listener.setInput(this.inputKeys | this.touchKeys, this.touchPosition);
               }

               return;
            }

            if (this.stickCooldown > 0) {
               --this.stickCooldown;
               return;
            }

            this.cursorX += this.stickDeltaX;
            this.cursorY += this.stickDeltaY;
            int x = (int)this.cursorX;
            int y = (int)this.cursorY;
            // Leaving the 64-pixel circle sends the point back to the center and lifts the touch
            // for 6 updates, so a held push repeats short swipes from the center. Example: at a
            // speed of 1.07 from the center, the point leaves the circle after about 60 updates.
            if (this.stickBounds.contains(x, y)) {
               this.touchPosition = x << 16 | y;
               this.touchKeys |= 0x80000000;
            } else {
               this.stickCooldown = 6;
               this.cursorX = 128.0F;
               this.cursorY = 96.0F;
               this.touchKeys &= 0x7fffffff;
            }
         }

         this.listener.setInput(this.inputKeys | this.touchKeys, this.touchPosition);
      }
   }

   /**
    * Per-button state: the hit area, the owning pointer id (-1 when free), the buttonMask bit, and
    * the host key bit (0 for buttons whose actions run locally). Two separate flags can hide a
    * button: enabled, set from settings and layout, and suppressed, set from the touch mode.
    */
   private class ButtonState {
      public HitArea hitbox;
      public int pointerId;
      public int bitmask;
      public int hostCode;
      public boolean enabled;
      public boolean suppressed;

      private ButtonState() {
      }
   }
}
