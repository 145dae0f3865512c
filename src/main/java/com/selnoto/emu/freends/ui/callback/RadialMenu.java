/*
 * Draws and drives an on-screen radial menu with OpenGL ES 2.0, fed by touch events and by a bit
 * mask of held buttons. init lays the menu out around a center point sized from the physical
 * screen size, builds circular hit areas, uploads fourteen textured quads into the caller's bound
 * array buffer and loads two textures; it must run, with a GL context current, before show, draw
 * or onTouch. onTouch, setButtonBits and handleKey all end in applyAction for the center dot and
 * eight ring sectors, or set selectedIndex for four corner buttons, which draw then highlights.
 * selectedIndex, mode, buttonBits and visible are the shared state that show and hide reset.
 */
package com.selnoto.emu.freends.ui.callback;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.emu.freends.ui.SaveStateActivity;
import com.selnoto.emu.freends.ui.hitarea.Bounds;
import com.selnoto.emu.freends.ui.hitarea.CircleHitArea;
import com.selnoto.free.dsemulatorv6.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RadialMenu {
	private boolean tvMode;
	private Context context;
	/**
	 * Indices into uvTable, one per quad uploaded by init; uvUpper and uvLower name the same
	 * rectangle.
	 */
	private int uvBackground = 0x00, uvUpper = 0x01, uvLower = 0x02, uvSide = 0x03, uvSideAlt = 0x04, uvOuter = 0x05,
			uvSmall = 0x06, uvSmallAlt = 0x07, uvDot = 0x08, uvDotAlt = 0x09;
	/**
	 * Values of direction bits 12 to 15 of buttonBits, indexed by ring sector: bit 15 alone is
	 * sector 0, bits 15 and 12 sector 1, bit 12 alone sector 2, and so on round to bits 14 and 15
	 * for sector 7.
	 */
	final private int[] angleBreaks = { 0x8000, 0x9000, 0x1000, 0x3000, 0x2000, 0x6000, 0x4000, 0xC000 };
	/**
	 * Touch mode 0 to 3, read by draw as two flags: the quad at offset+6 shows for 0 and 2, the
	 * one at offset+12 for 0 and 1.
	 */
	private int mode;
	// Textures, selection and layout
	private int mainTexture, iconTexture, selectedIndex, screenWidth, screenHeight, centerX, centerY, iconRadius;
	private float scale;
	private boolean quickSaveExists;
	private boolean visible;
	/**
	 * centerHit covers the whole menu, innerRingHit the area inside the sectors and dotHit the
	 * middle dot; the four corner circles sit diagonally off the center.
	 */
	private CircleHitArea dotHit, centerHit, innerRingHit, upperLeftHit, upperRightHit, lowerLeftHit, lowerRightHit;
	/**
	 * Held button bits; setButtonBits changes one bit per call and reacts to that bit's edge.
	 */
	private int buttonBits;
	private StateListener listener;
	// Texture rectangles {u0, v0, u1, v1}
	private static final float[][] uvTable = {
		{0f, 0f, 1f, 1f},
        {0.5f, 0f, 0.75f, 0.25f},
        {0.5f, 0f, 0.75f, 0.25f},
        {0f, 0f, 0.5f, 0.5f},
        {0f, 0.5f, 0.5f, 1f},
        {0.5f, 0.25f, 0.75f, 0.5f},
        {0.5f, 0.5f, 1f, 0.75f},
        {0.5f, 0.75f, 1f, 1f},
        {0.75f, 0f, 1f, 0.25f},
        {0.75f, 0.25f, 1f, 0.5f}
};
	/**
	 * Hit areas and textures are built only by init, so init must run before show lets draw or
	 * onTouch use them.
	 */
	public RadialMenu(StateListener listener) {
		this.listener = listener;
		this.scale = 1f;
	}
	/**
	 * Maps a point to one of eight 45-degree sectors: atan2 gives -180 to 180, adding 180 and 22.5
	 * moves it to 22.5..382.5, and values past 360 wrap. dx<0, dy=0 gives 382.5, wrapped to 22.5,
	 * sector 0; dx=0, dy<0 gives 112.5, sector 2; dx>0, dy=0 gives 202.5, sector 4; dx=0, dy>0
	 * gives 292.5, sector 6.
	 */
	private int sectorIndex(int x, int y) {
		
	   final double angle = Math.atan2(y - centerY, x - centerX) * 180.0 / Math.PI + 180 + 22.5;
	   return (int)((angle > 360 ? angle - 360 : angle) / 45.0);
	}
	/**
	 * Expands a {u0,v0,u1,v1} rectangle into six coordinate pairs for two triangles, in the corner
	 * order of init's position quads: top-left, bottom-left, bottom-right, then top-left,
	 * bottom-right, top-right.
	 */
	private static float[] uvCoords(int index) {
	    float[] uv = RadialMenu.uvTable[index];

	    return new float[] {
	        uv[0], uv[1],
	        uv[0], uv[3],
	        uv[2], uv[3],
	        uv[0], uv[1],
	        uv[2], uv[3],
	        uv[2], uv[1]
	    };
	}
	/**
	 * index -1 is the center dot and 0 to 7 the ring sectors. With actionDown nothing runs and
	 * only selectability is reported; on release the matching listener call is made and true is
	 * returned for every index.
	 */
	private boolean applyAction(int index, boolean actionDown) {
		// On press only report whether the entry can be selected
		if (actionDown) {
			// Sector 0 can only be highlighted when quickSaveExists; setButtonBits applies the same rule.
			if (index== 0)
				return quickSaveExists;
			return true;
		}
		switch (index) {
			case -1: listener.setDebugFlag(!EmulatorSettings.debugFlag); return true;
			case 0 : if (quickSaveExists) listener.quickLoad(); return true;
			// Flips one flag of mode: 0 and 1 swap, as do 2 and 3, so the icon at offset+6 appears
			// or disappears while the other stays.
			case 1 : if (tvMode) listener.openStatesToLoad(); else 
				switch (EmulatorSettings.getTouchMode(context)) {
				case 0: mode = 1; break;
				case 1: mode = 0; break;
				case 2: mode = 3; break;
				case 3: mode = 2; break;
				}
				break;
			case 2 : listener.swapScreens(); return true; 
			// Flips the other flag: 0 and 2 swap, as do 1 and 3, toggling the icon at offset+12.
			case 3 : if (tvMode) listener.openStatesToSave(); else 
					switch (EmulatorSettings.getTouchMode(context)) {
						case 0: mode = 2; break;
						case 1: mode = 3; break;
						case 2: mode = 0; break;
						case 3: mode = 1; break;
						}
						break; 
			case 4 : listener.resetGame(); return true;
			case 5 : listener.exitGame(); return true;
			case 6 : listener.quickSave(); return true;
			case 7 : listener.openGameMenu(); return true;
			default: return true;
		}
		// Only a touch-mode change reaches here; it is stored and reported. In TV mode sectors 1
		// and 3 call openStatesToLoad or openStatesToSave instead and nothing is stored.
		if (tvMode) return true;
		EmulatorSettings.setTouchMode(context, mode);
		listener.onTouchModeChanged(mode);
		return true;
	}
	/**
	 * Clears held bits, selection and visibility; no listener is notified.
	 */
	public void hide() { buttonBits = 0; selectedIndex = -1; visible = false; }
	/**
	 * Turns a position into bits 5 and 4, each set at 0.5 or above; setButtonBits is called only
	 * when a bit must change, so holding x at 0.8 sets bit 5 once instead of on every call.
	 */
	public void updateEdgeKeys(float x, float y) {
		if ((buttonBits & 0x20) != 0) { if (x < 0.5f) setButtonBits(5, false); } else { if (x >= 0.5f) setButtonBits(5, true); }
		if ((buttonBits & 0x10) != 0) { if (y < 0.5f) setButtonBits(4, false); } else { if (y >= 0.5f) setButtonBits(4, true); }
	}
	public void setMode(int mode) { this.mode = mode;	}
	/**
	 * positionLocation and texCoordLocation are byte offsets into the GL_ARRAY_BUFFER the caller
	 * has bound, which needs room for 672 bytes at each.
	 */
	public void init(Context context, int positionLocation, int texCoordLocation, int width, int height, boolean tvMode) {
		
		 int byteSize = 4;
		 screenWidth = width; screenHeight = height;	selectedIndex = -1; visible = false;
		 
		 this.context = context; buttonBits = 0; this.tvMode = tvMode;
		 mode = EmulatorSettings.getTouchMode(context);
		 // quickSaveExists gates sector 0 and picks one of two icons in draw; reopen reads it
		 // again.
		 quickSaveExists = SaveStateActivity.slotExists(8);
		
	 	 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		 DisplayMetrics dm = new DisplayMetrics();
    		 wm.getDefaultDisplay().getMetrics(dm);
    		// Shorter display side in millimetres: pixels divided by dots per inch, times 25.4.
    		final float shortSideMm = (dm.widthPixels > dm.heightPixels) ? dm.heightPixels / dm.ydpi * 25.4f :
                                  		 (dm.widthPixels / dm.xdpi * 25.4f);
    		// Menu radius as a fraction of the short side: 0.3 in TV mode, else 0.4 until 80% of
    		// the short side passes 60 mm, then a fixed 30 mm. A 150 mm side gives 120 > 60, so
    		// 60/150*0.5 = 0.2; a 75 mm side gives exactly 60, so 0.4, which the other branch also
    		// yields.
    		final float ratio = tvMode ? 0.3f : (shortSideMm * 0.8f) > 60 ? (60 / shortSideMm) * 0.5f : 0.4f;
    		 
    		 //Positions
    		 centerX = width / 2;
    		 // In both orientations centerY lies (ratio + 0.1) of the short side above the bottom,
    		 // since in portrait scale*height equals width. Landscape 1920x1080 with ratio 0.4
    		 // gives 1080 - 540 = 540; portrait 1080x1920 gives 1920 - 540 = 1380.
    		 if (screenWidth < screenHeight) {
    		    	scale = (float)screenWidth / screenHeight;
    		    	centerY  = height - (int) ((ratio * scale + scale * 0.1f) * height);
    		     } else {
    		    	scale = (float)screenHeight / screenWidth;
    		    	centerY = height - (int) ((0.1f + ratio) * height);
    		     }
    		 final float shortSide = width > height ? height : width;
    		 // Every radius and offset is a fraction of shortSide*ratio, the iconRadius draw uses
    		 // for its viewport. A 1080 short side with ratio 0.4 gives 432 px: inner ring 177,
    		 // dot 131, corners 361 px off each axis with radius 70.
    		 centerHit = new CircleHitArea(centerX, centerY, (int)(shortSide * ratio));
    		 innerRingHit = new CircleHitArea(centerX, centerY, (int)(shortSide * ratio * 0.41015625f));
    		 dotHit = new CircleHitArea(centerX, centerY, (int)(shortSide * ratio * 0.3046875f));
    		 upperLeftHit = new CircleHitArea(centerX - (int)(shortSide * ratio * 0.8359375f), centerY + (int)(shortSide * ratio * 0.8359375f), (int)(shortSide * ratio * 0.1640625f ));
    		 upperRightHit = new CircleHitArea(centerX + (int)(shortSide * ratio * 0.8359375f), centerY + (int)(shortSide * ratio * 0.8359375f), (int)(shortSide * ratio * 0.1640625f ));
    		 lowerRightHit = new CircleHitArea(centerX + (int)(shortSide * ratio * 0.8359375f), centerY - (int)(shortSide * ratio * 0.8359375f), (int)(shortSide * ratio * 0.1640625f ));
    		 lowerLeftHit = new CircleHitArea(centerX - (int)(shortSide * ratio * 0.8359375f), centerY - (int)(shortSide * ratio * 0.8359375f), (int)(shortSide * ratio * 0.1640625f ));
    		 iconRadius =(int)(shortSide * ratio);
		 // 14 quads of 6 vertices with 2 floats each
		 final int floatCount = 168;
		 FloatBuffer quadPositionBuffer, quadTexBuffer;
		 // Direct buffers in native byte order, the form glBufferSubData reads from native memory.
		 quadPositionBuffer = ByteBuffer.allocateDirect((floatCount * byteSize)).order(ByteOrder.nativeOrder()).asFloatBuffer();
		 quadTexBuffer = ByteBuffer.allocateDirect((floatCount * byteSize)).order(ByteOrder.nativeOrder()).asFloatBuffer();
		//main body
		 quadPositionBuffer.put(new float[] {
		         -1.0f,  1.0f, -1.0f, -1.0f,  1.0f, -1.0f,
		         -1.0f,  1.0f,  1.0f, -1.0f,  1.0f,  1.0f
		     });
		     // Quad 0, the full background, is drawn with mainTexture at offset; every later quad
		     // uses iconTexture at offset plus six vertices per quad number.
		     quadTexBuffer.put(RadialMenu.uvCoords(uvBackground));
		
		// Quads 1 and 2, the icons switched by mode, at vertex offsets 6 and 12.
		quadPositionBuffer.put(new float[] {
		         -0.6328125f,  0.6328125f, -0.6328125f,  0.3828125f,  -0.3828125f,  0.3828125f,
		         -0.6328125f,  0.6328125f, -0.3828125f,  0.3828125f,  -0.3828125f,  0.6328125f
		    });
		    quadTexBuffer.put(RadialMenu.uvCoords(uvUpper));
		    
		    quadPositionBuffer.put(new float[] {
		        0.3828125f,  0.6328125f,  0.3828125f,  0.3828125f,  0.6328125f,  0.3828125f,
		        0.3828125f,  0.6328125f,  0.6328125f,  0.3828125f,  0.6328125f,  0.6328125f
		    });
		    quadTexBuffer.put(RadialMenu.uvCoords(uvLower));
		    
		    float[] sideQuad = new float[] {
		    		-0.96875f, 0.25f, -0.96875f, -0.25f, -0.46875f, -0.25f,
		    		-0.96875f, 0.25f, -0.46875f, -0.25f, -0.46875f, 0.25f
		    	};
		    // Quads 3 and 4 share a position and differ only in texture; draw picks offset 18 or
		    // 24 by quickSaveExists.
		    quadPositionBuffer.put(sideQuad);
		    quadTexBuffer.put(RadialMenu.uvCoords(uvSide));
		    
		    quadPositionBuffer.put(sideQuad);
		    quadTexBuffer.put(RadialMenu.uvCoords(uvSideAlt));
		    
		    // Quad 5, drawn at offset 30 only while sound is enabled.
		    quadPositionBuffer.put(new float[] {
		        -0.96875f,  0.96875f, -0.96875f,  0.6953125f,  -0.6953125f,  0.6953125f,
		        -0.96875f,  0.96875f, -0.6953125f,  0.6953125f,  -0.6953125f,  0.96875f
		    });
		    quadTexBuffer.put(RadialMenu.uvCoords(uvOuter));
		    
		    float[] smallQuad = new float[] {
		    		-0.250f, 0.125f, -0.250f, -0.125f, 0.250f, -0.125f,
		    		-0.250f, 0.125f, 0.250f, -0.125f, 0.250f, 0.125f
		    	};
		    // Quads 6 and 7 at offsets 36 and 42, chosen by EmulatorSettings.debugFlag.
		    quadPositionBuffer.put(smallQuad);
		    quadTexBuffer.put(RadialMenu.uvCoords(uvSmall));
		    
		    quadPositionBuffer.put(smallQuad);
		    quadTexBuffer.put(RadialMenu.uvCoords(uvSmallAlt));
		    
		    // Quad 8 at offset 48, drawn when nothing is selected.
		    float dotSize = 0.28346458f;
		    quadPositionBuffer.put(new float[] {
		    		-dotSize,  dotSize, -dotSize, -dotSize,  dotSize, -dotSize,
		    		-dotSize,  dotSize,  dotSize, -dotSize,  dotSize,  dotSize
		    });
		    quadTexBuffer.put(RadialMenu.uvCoords(uvDot));
		    
		    // Quad 9 spans the viewport and is rotated by 45 degrees per selected sector in draw.
		    quadPositionBuffer.put(new float[] {
		         -1.0f,  1.0f, -1.0f, -1.0f,  1.0f, -1.0f,
		         -1.0f,  1.0f,  1.0f, -1.0f,  1.0f,  1.0f
		     });
		    quadTexBuffer.put(RadialMenu.uvCoords(uvDotAlt));
		    
		    // Quads 10 to 13 at offsets 60, 66, 72 and 78 highlight selectedIndex 8, 9, 10 and 11;
		    // in GL's upward y they are bottom-left, bottom-right, top-left and top-right.
		    quadPositionBuffer.put(new float[] {
		    		-0.96875f, -0.6953125f, -0.96875f, -0.96875f, -0.6953125f, -0.96875f,
		    		-0.96875f, -0.6953125f, -0.6953125f, -0.96875f, -0.6953125f, -0.6953125f
		    	});
		       quadTexBuffer.put(RadialMenu.uvCoords(uvDot));
		       
		       quadPositionBuffer.put(new float[] {
		    		0.6953125f, -0.6953125f, 0.6953125f, -0.96875f, 0.96875f, -0.96875f,
		    		0.6953125f, -0.6953125f, 0.96875f, -0.96875f, 0.96875f, -0.6953125f
		    	});
		       quadTexBuffer.put(RadialMenu.uvCoords(uvDot));
		       
		       quadPositionBuffer.put(new float[] {
		    			-0.96875f,  0.96875f, -0.96875f,  0.6953125f,  -0.6953125f,  0.6953125f,
		    			-0.96875f,  0.96875f, -0.6953125f,  0.6953125f,  -0.6953125f,  0.96875f
		    		});
		 	quadTexBuffer.put(RadialMenu.uvCoords(uvDot));
		 	
		 	quadPositionBuffer.put(new float[] {
		    		0.6953125f,  0.96875f, 0.6953125f,  0.6953125f,  0.96875f,  0.6953125f,
		    		0.6953125f,  0.96875f, 0.96875f,  0.6953125f,  0.96875f,  0.96875f
		    		});
		 	quadTexBuffer.put(RadialMenu.uvCoords(uvDot));
		       
		// flip sets the limit to the 168 floats written and the position to 0, so the upload reads
		// from the start.
		quadPositionBuffer.flip(); quadTexBuffer.flip();

		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, positionLocation, quadPositionBuffer.capacity() * byteSize, quadPositionBuffer);	
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordLocation, quadTexBuffer.capacity() * byteSize, quadTexBuffer);	
		
		// mainTexture serves the background quad and iconTexture every other quad; the image set
		// depends on TV mode, then on the low-res setting.
		int[] texIds = new int[2];
		GLES20.glGenTextures(2, texIds, 0);
		mainTexture = texIds[0];
		iconTexture = texIds[1];
		final int resId;
		if (tvMode) {
			DeviceUtils.loadTextureFromResource(context, R.raw.radial_menu_tv, mainTexture);
			resId = R.raw.radial_menu_icons_tv;
		}
		else if (EmulatorSettings.useLowResTextures) {	
			DeviceUtils.loadTextureFromResource(context, R.raw.radial_menu_low, mainTexture);
			resId = R.raw.radial_menu_icons_low;
		}else {
			DeviceUtils.loadTextureFromResource(context, R.raw.radial_menu, mainTexture);
			resId = R.raw.radial_menu_icons;
		}
		DeviceUtils.loadTextureFromResource(context, resId, iconTexture);	
	}

	/**
	 * offset is the first vertex of quad 0, and the caller's program must own the matrix and alpha
	 * locations. The highlight is drawn first, then background and icons blend over it; the
	 * viewport returns to full screen at the end.
	 */
	public void draw(float[] mvpMatrix, int matrixLocation, int alphaLocation, int offset) {
		if (!visible) return;
		GLES20.glEnable(GLES20.GL_BLEND);
		// Square viewport of side 2*iconRadius around the menu, so -1..1 quad coordinates span
		// exactly the menu; GL counts viewport y from the bottom, hence screenHeight - centerY.
		GLES20.glViewport(screenWidth / 2 - iconRadius, screenHeight - centerY - iconRadius, iconRadius * 2, iconRadius * 2);	
		GLES20.glUniform1f(alphaLocation, 1.0f);
		Matrix.setIdentityM(mvpMatrix, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);	
		if (selectedIndex < 0) {	
			GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 48, 6);
		}else if (selectedIndex < 8) {
			// Quad 9 turned about z by 45 degrees per sector, 135 degrees for sector 3.
			Matrix.rotateM(mvpMatrix, 0, 45.0f * selectedIndex, 0f,0f,1f);
			GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 54, 6);
		}else {
			GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
			switch(selectedIndex) { 
				case 11: GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 78, 6); break;
				case 10: GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 72, 6); break;
				// Highlights for corners 8 and 9 are skipped in TV mode.
				case  9: if (!tvMode) GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 66, 6); break;
				case  8: if (!tvMode) GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 60, 6); break;
			}
		}
		/////////////////////////////////////////////////////////////////////
		//Draw controls
		Matrix.setIdentityM(mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mainTexture);	
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset, 6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);	
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, EmulatorSettings.debugFlag ? offset + 42 : offset + 36, 6);
		if (!tvMode) {
			// Mode 0 shows both icons, 1 only the second, 2 only the first, 3 neither.
			if (mode==0 || mode==2) GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 6, 6); 
			if (mode==0 || mode==1) GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 12, 6); 
		}
		if (EmulatorSettings.soundEnabled) GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 30, 6); 
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, quickSaveExists ? offset + 18 : offset + 24, 6);
		GLES20.glUniform1f(alphaLocation, 1.0f);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);	
	}
    /**
     * key is used directly as a menu index, -1 for the dot and 0 to 7 for sectors; down chooses
     * press or release handling.
     */
    public boolean handleKey(int key, boolean down) { return applyAction(key, down); }
    /**
     * bounds carries the event: left is the action code, right is x and top is y. Code 0 is a
     * press and 2 or 3 a release; others are ignored. Every path returns false.
     */
    public boolean onTouch(Bounds bounds) {
    	if (!visible) return false;
		if (bounds.left == 0) {
			if (centerHit.contains(bounds.right, bounds.top)) {
				if (innerRingHit.contains(bounds.right, bounds.top)) {
					// A press inside the inner ring but off the dot changes nothing; on the dot it
					// falls through and clears the selection.
					if (!dotHit.contains(bounds.right, bounds.top)) return false;
				}else {
					final int index = sectorIndex(bounds.right, bounds.top);
					// A sector is highlighted only if applyAction allows it, so sector 0 stays
					// unselected without a quick save; the action waits for release.
					if (applyAction(index,true)) selectedIndex = index; 
					return false;
				}
			}else {
				if (upperLeftHit.contains(bounds.right, bounds.top)) {
					// In TV mode the upper corners do nothing on press; the lower corners select
					// 10 or 11 in both modes.
					if (!tvMode) { selectedIndex = 8; listener.toggleTouchScreen(true); }
				}else if (upperRightHit.contains(bounds.right, bounds.top)) { 
					if (!tvMode) { selectedIndex = 9; listener.holdFastForward(true); } 
				}else if (lowerLeftHit.contains(bounds.right, bounds.top)) { selectedIndex = 10; 
				}else if (lowerRightHit.contains(bounds.right, bounds.top)) { selectedIndex = 11; listener.holdMic(true); }
				return false;
			}
		}else if (bounds.left == 2 || bounds.left == 3) { 
			// A held fast-forward or mic corner is let go wherever the finger lifts.
			if (!tvMode && selectedIndex == 9 && !upperRightHit.contains(bounds.right, bounds.top)) listener.holdFastForward(false);
			if (selectedIndex == 11 && !lowerRightHit.contains(bounds.right, bounds.top)) listener.holdMic(false);
			if (centerHit.contains(bounds.right, bounds.top)) {
				if (!innerRingHit.contains(bounds.right, bounds.top)) {
					final int index = sectorIndex(bounds.right, bounds.top);
					// The sector runs only when the release lands in the pressed sector, so
					// sliding to another sector cancels it.
					if (index == selectedIndex) applyAction(index, false);
				}else {
					if (dotHit.contains(bounds.right, bounds.top)) applyAction(-1, false);
					else listener.close();
				}
			}else {
				if (upperLeftHit.contains(bounds.right, bounds.top)) { if (!tvMode) listener.toggleTouchScreen(false); 
				}else if (upperRightHit.contains(bounds.right, bounds.top)) { if (!tvMode) listener.holdFastForward(false);
				}else if (lowerLeftHit.contains(bounds.right, bounds.top)) { listener.setSoundEnabled(!EmulatorSettings.soundEnabled);
				}else if (lowerRightHit.contains(bounds.right, bounds.top)) { listener.holdMic(false); }
				// Any release outside the menu circle closes the menu, after the corner's own
				// release action if one was hit.
				listener.close();
			}
		}else return false;
		// Reached by every handled release and by a press on the dot; both clear the selection.
		selectedIndex = -1;
	 	return false;
	}
    /**
     * Reads quickSaveExists again, then reopens the menu with the selection cleared.
     */
    public void reopen() { quickSaveExists = SaveStateActivity.slotExists(8); show(); }
    /**
     * Only bit index & 31 can differ from old (index 37 touches bit 5), so at most one edge branch
     * fires per call. Bits 12 to 15 pick the sector first; later branches override selectedIndex
     * for corner bits.
     */
    public void setButtonBits(int index,boolean pressed) {
    	int newbits = buttonBits, old = buttonBits;; final int bit = index & 31;
   	   	if (pressed) newbits = buttonBits |  (1 << bit);
   	   	else newbits = buttonBits &  ~ (1 << bit);
		buttonBits = newbits;
	   	// A direction combination not in angleBreaks, or sector 0 without a quick save, leaves
	   	// selectedIndex unchanged.
	   	if ((buttonBits & 0xF000) != 0) {
	       	for(int i=0;i<angleBreaks.length;++i) {
	       		if ((buttonBits & 0xF000) == angleBreaks[i]) { if (i==0 && !quickSaveExists) break; selectedIndex = i; break; }
	       	}
	   	}else selectedIndex = -1;
	   	// Bit 2: press checks the highlighted entry, release applies it
	   	if ((old & 0x4) == 0 && ((buttonBits & 0x4) != 0 )) applyAction(selectedIndex, true); else if ((old & 0x4) != 0 && ((buttonBits & 0x4) == 0 ))  applyAction(selectedIndex, false); 
	   	// Releasing bit 3 or bit 20 notifies the listener
	   	else if (((old & 0x8) != 0 && ((buttonBits & 0x8) == 0 )) || ((old & 0x100000) != 0 && ((buttonBits & 0x100000) == 0 ))) listener.close();
	   	// Bit 6 holds fast-forward only in TV mode; outside it bit 1 drives the touch screen
	   	// toggle and bit 0 fast-forward.
	   	if (tvMode && ((old & 0x40) == 0 && ((buttonBits & 0x40) != 0 ))) {
	   		selectedIndex = 9; listener.holdFastForward(true);
	   	}else if (tvMode && ((old & 0x40) != 0 && ((buttonBits & 0x40) == 0 ))) {
	   		selectedIndex = -1; listener.holdFastForward(false);
	   	}else {
	   		if (!tvMode && ((old & 0x2) == 0 && ((buttonBits & 0x2) != 0 ))) {
	   			selectedIndex = 8; listener.toggleTouchScreen(true);
			}else if (!tvMode && ((old & 0x2) != 0 && ((buttonBits & 0x2) == 0 ))) {
	   			selectedIndex = -1; listener.toggleTouchScreen(false);
	   		}
	   		if (!tvMode && ((old & 0x1) == 0 && ((buttonBits & 0x1) != 0 ))) {
	   			selectedIndex = 9; listener.holdFastForward(true);
			}else if (!tvMode && ((old & 0x1) != 0 && ((buttonBits & 0x1) == 0 ))) {
	   			selectedIndex = -1; listener.holdFastForward(false);
	   		}
	   	}
		// Bit 5, also set by updateEdgeKeys, highlights corner 10 while held and toggles sound on
		// release; bit 4 holds the mic and highlights corner 11.
		if (((old & 0x20) == 0 && ((buttonBits & 0x20) != 0 ))) {
	   		selectedIndex = 10;
		}else if (((old & 0x20) != 0 && ((buttonBits & 0x20) == 0 ))) {
	   		selectedIndex = -1; listener.setSoundEnabled(!EmulatorSettings.soundEnabled);
	   	}
		if (((old & 0x10) == 0 && ((buttonBits & 0x10) != 0 ))) {
	   		selectedIndex = 11; listener.holdMic(true);
		}else if (((old & 0x10) != 0 && ((buttonBits & 0x10) == 0 ))) {
	   		selectedIndex = -1; listener.holdMic(false);
	   	}
    }
    public void show() { buttonBits = 0; selectedIndex = -1; visible = true; }
}
