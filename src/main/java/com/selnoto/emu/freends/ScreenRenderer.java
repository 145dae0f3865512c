/*
 * Computes where the emulator's top and bottom screens sit in the viewport and keeps that
 * placement in two matching forms: normalized GL coordinates and pixel rectangles. setLayoutMode
 * fills the GL coordinates for a built-in mode and derives the rectangles from them, while
 * loadLayout and setQuads start from rectangles and derive the GL coordinates, so after any of
 * these calls both forms agree. The same object holds the touch layout built by VirtualController
 * and an optional background texture, which is loaded from a file, bound and drawn as one quad.
 * Layouts are saved, loaded and deleted through EmulatorSettings.
 */
package com.selnoto.emu.freends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.GlCoords;
import com.selnoto.emu.freends.layout.LayoutState;
import com.selnoto.emu.freends.layout.ScreenQuads;
import com.selnoto.emu.freends.layout.TextureInfo;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.emu.freends.ui.hitarea.VirtualController;

import java.io.File;

public class ScreenRenderer {

  /**
   * Viewport size in pixels, kept as float so the NDC divisions below are floating point.
   */
  private float screenWidth;
  private float screenHeight;
  private Context context;
  private GlCoords glCoords;
  private LayoutState layout;
  private ScreenQuads quads;
  private TextureInfo texture;
  /**
   * Read only by modes 1 and 2 of setLayoutMode.
   */
  private boolean portrait;

  /**
   * All three holders must exist before setLayoutMode(0) runs, because it writes glCoords, quads
   * and texture; mode 0 falls to the default side-by-side case.
   */
  public ScreenRenderer(Context context, int screenWidth, int screenHeight, boolean portrait) {
    glCoords=new GlCoords();
    quads=new ScreenQuads();
    layout=new LayoutState();
    this.screenWidth=screenWidth;
    this.screenHeight=screenHeight;
    this.context=context;
    this.portrait=portrait;
    this.texture=new TextureInfo();
    setLayoutMode(0);
  }

  // Converts normalized GL coordinates into pixel rectangles (y axis flipped).
  private void glToRects(GlCoords glCoords) {
    this.quads.dual=glCoords.dual;
    // Example at 1920x1080: topLeftX -1 gives left 0, and topRightX 0.578 gives 1920*0.789=1514,
    // so the width is 1514. Widths and heights are differences of truncated edges, so a rectangle
    // can lose a pixel to rounding.
    this.quads.topRect.left=(int)(this.screenWidth*((1.0F+glCoords.topLeftX)/2.0F));
    // topYTop 1 maps to top 0 and topYBottom -1 maps to screenHeight, because GL y grows upward
    // and pixel y grows downward.
    this.quads.topRect.top=(int)(this.screenHeight-(this.screenHeight*((1.0F+glCoords.topYTop)/2.0F)));
    this.quads.topRect.width=((int)(this.screenWidth*((1.0F+glCoords.topRightX)/2.0F))-this.quads.topRect.left);
    this.quads.topRect.height=((int)(this.screenHeight-(this.screenHeight*((1.0F+glCoords.topYBottom)/2.0F)))-this.quads.topRect.top);
    this.quads.bottomRect.left=(int)(this.screenWidth*((1.0F+glCoords.bottomLeftX)/2.0F));
    this.quads.bottomRect.top=(int)(this.screenHeight-(this.screenHeight*((1.0F+glCoords.bottomYTop)/2.0F)));
    this.quads.bottomRect.width=((int)(this.screenWidth*((1.0F+glCoords.bottomRightX)/2.0F))-this.quads.bottomRect.left);
    this.quads.bottomRect.height=((int)(this.screenHeight-(this.screenHeight*((1.0F+glCoords.bottomYBottom)/2.0F)))-this.quads.bottomRect.top);
  }

  /**
   * Answers true for every scaleMode; the argument is not read.
   */
  public static boolean isSupported(int scaleMode) {
    return true;
  }

  // Converts pixel rectangles back into normalized GL coordinates.
  private void rectsToGl(ScreenQuads quads) {
    this.glCoords.dual=quads.dual;
    // Inverse of glToRects: x is px*2/width-1, and y is measured from the bottom edge, so top 0
    // with height 1080 on a 1080-high view gives topYTop 1 and topYBottom -1.
    this.glCoords.topLeftX=((quads.topRect.left*2)/this.screenWidth-1.0F);
    this.glCoords.topRightX=(((quads.topRect.left+quads.topRect.width)*2)/this.screenWidth-1.0F);
    this.glCoords.topYBottom=((this.screenHeight-(quads.topRect.top+quads.topRect.height))*2.0F/this.screenHeight-1.0F);
    this.glCoords.topYTop=((this.screenHeight-quads.topRect.top)*2.0F/this.screenHeight-1.0F);
    this.glCoords.bottomLeftX=((quads.bottomRect.left*2)/this.screenWidth-1.0F);
    this.glCoords.bottomRightX=(((quads.bottomRect.left+quads.bottomRect.width)*2)/this.screenWidth-1.0F);
    this.glCoords.bottomYBottom=((this.screenHeight-(quads.bottomRect.top+quads.bottomRect.height))*2.0F/this.screenHeight-1.0F);
    this.glCoords.bottomYTop=((this.screenHeight-quads.bottomRect.top)*2.0F/this.screenHeight-1.0F);
  }

  /**
   * Decodes the image file again on each call and returns null when no path is set or
   * EmulatorSettings resolves none.
   */
  public Bitmap loadBitmap() {
    if (hasTexture()) {
      String path=EmulatorSettings.getBackgroundPath(this.texture.filePath);
      if (path != null) {
        return BitmapFactory.decodeFile(path);
      }
    }
    return null;
  }

  /**
   * The built-in geometry, touch layout and empty texture for mode are applied first, so a stored
   * config only overrides them, and a false result applies the built-in mode again. rectsToGl runs
   * last so that glCoords follow whichever quads remain.
   */
  public void loadLayout(int mode, boolean forGame) {
    setLayoutMode(mode);
    if (!EmulatorSettings.loadLayoutConfig(mode, this.quads, this.layout, forGame, this.texture))
    {
      setLayoutMode(mode);
    }
    rectsToGl(this.quads);
  }

  /**
   * Copies only position and size of the main and touch rectangles and crops; their enabled flags,
   * the display flags and the scale, offset and window rectangles keep this renderer's values.
   */
  public void copyLayout(LayoutState layout) {
    this.layout.touchRect.width=layout.touchRect.width;
    this.layout.touchRect.height=layout.touchRect.height;
    this.layout.touchRect.left=layout.touchRect.left;
    this.layout.touchRect.top=layout.touchRect.top;
    this.layout.mainRect.left=layout.mainRect.left;
    this.layout.mainRect.top=layout.mainRect.top;
    this.layout.mainRect.width=layout.mainRect.width;
    this.layout.mainRect.height=layout.mainRect.height;
    this.layout.mainCrop.width=layout.mainCrop.width;
    this.layout.mainCrop.height=layout.mainCrop.height;
    this.layout.mainCrop.left=layout.mainCrop.left;
    this.layout.mainCrop.top=layout.mainCrop.top;
    this.layout.touchCrop.width=layout.touchCrop.width;
    this.layout.touchCrop.height=layout.touchCrop.height;
    this.layout.touchCrop.left=layout.touchCrop.left;
    this.layout.touchCrop.top=layout.touchCrop.top;
  }

  /**
   * Copies values into the renderer's own quads, so later changes to the argument do not leak in,
   * then recomputes glCoords from them.
   */
  public void setQuads(ScreenQuads quads) {
    this.quads.topRect.left=quads.topRect.left;
    this.quads.topRect.top=quads.topRect.top;
    this.quads.topRect.width=quads.topRect.width;
    this.quads.topRect.height=quads.topRect.height;
    this.quads.bottomRect.left=quads.bottomRect.left;
    this.quads.bottomRect.top=quads.bottomRect.top;
    this.quads.bottomRect.width=quads.bottomRect.width;
    this.quads.bottomRect.height=quads.bottomRect.height;
    this.quads.dual=quads.dual;
    rectsToGl(quads);
  }

  /**
   * Only the path changes; textureId stays as it is, and no image is reloaded until loadTexture
   * runs.
   */
  public void setTexturePath(String path) {
    if (this.texture != null) {
      this.texture.filePath=path;
    }
  }

  /**
   * The current quads, layout and texture are stored under mode, with forGame passed through as in
   * loadLayout.
   */
  public void saveLayout(boolean forGame, int mode) {
    EmulatorSettings.saveLayoutConfig(mode, this.quads, this.layout, forGame,
      this.texture);
  }

  /**
   * Returns the live object, but setLayoutMode replaces it, so a reference taken earlier stops
   * tracking the renderer after a mode change.
   */
  public LayoutState getLayout() {
    return this.layout;
  }

  public void deleteLayout(int mode) {
    EmulatorSettings.deleteLayoutConfig(mode);
  }

  public GlCoords getGlCoords() {
    return this.glCoords;
  }

  /**
   * The id is recorded before the file check. If the resolved file is missing, the path is
   * cleared, hasTexture turns false and drawTexture draws nothing.
   */
  public void loadTexture(int textureId) {
    if (hasTexture()) {
      String filePath=EmulatorSettings.getBackgroundPath(this.texture.filePath);
      this.texture.textureId=textureId;
      File file=new File(filePath);
      if (!file.exists()) {
        this.texture.filePath=null;
        return;
      }
      DeviceUtils.loadTextureFromFile(filePath, textureId);
    }
  }

  public float getScreenHeight() {
    return this.screenHeight;
  }

  /**
   * firstVertex indexes into whatever vertex attribute arrays are enabled at the time.
   */
  public void drawTexture(int firstVertex) {
    if (hasTexture()) {
      // Six vertices draw one quad. The stored texture id is bound.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.textureId);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertex, 6);
    }
  }

  public ScreenQuads getQuads() {
    return this.quads;
  }

  /**
   * Fills glCoords for a built-in mode, then derives quads, rebuilds the touch layout and clears
   * the background. Mode 1 puts a large top screen beside a small bottom one, 2 stacks them, 3 and
   * 4 show one screen, 5 and 6 place two full-height screens side by side, and any other value
   * gives equal halves. Modes 3 and 4 clear dual and leave the bottom coordinates from the
   * previous mode in place.
   */
  public void setLayoutMode(int mode) {
    glCoords.dual = true;
    switch (mode) {
    case 1:
      // Fixed pixel size of the small bottom screen, made 1.5 times larger on portrait views at
      // least 1080 high.
      float smallWidth=256.0f;
      float smallHeight=192.0f;
      
      if ((this.portrait) && (this.screenHeight>=1080))
      {
        smallWidth=384.0f;
        smallHeight=288.0f;
      }
      // Height that a 4:3 top screen would have if it took the width left beside the small one; it
      // picks between the two arrangements below.
      float topScreenHeight=(this.screenWidth-smallWidth)*3.0f/4.0f;
      if (topScreenHeight<=this.screenHeight)
      {
        // The small screen sits flush right, and the top screen ends one pixel to its left.
        glCoords.bottomLeftX = 1.0f - (smallWidth / screenWidth * 2.0f + 1f / screenWidth);
        glCoords.bottomRightX = 1.0f;
        glCoords.topLeftX = -1.0f;
        glCoords.topRightX = glCoords.bottomLeftX - (2f / screenWidth);

        // The top screen is centred vertically: an NDC span of 2*topScreenHeight/screenHeight
        // covers topScreenHeight pixels.
        glCoords.topYBottom = -topScreenHeight / screenHeight;
        glCoords.topYTop = topScreenHeight / screenHeight;
        glCoords.bottomYBottom = -0.05f;
        // The bottom screen is smallHeight pixels tall and starts 0.05 below the centre.
        glCoords.bottomYTop = smallHeight / screenHeight * 2.0f - 0.05f;
      }
      else
      {
        // Example at 1920x1080: topScreenHeight is (1920-256)*0.75=1248, which is more than 1080,
        // so the top screen becomes 1440 wide. The 224 spare pixels make three gaps of about 74.7
        // px (0.078 in NDC), so the top spans -0.922 to 0.578 and the bottom spans 0.656 to 0.922,
        // which is 256 px.
        float topScreenWidth=this.screenHeight*4.0f/3.0f;
        float gap=(this.screenWidth-(smallWidth+topScreenWidth))/3.0f/this.screenWidth*2.0f;

        glCoords.topLeftX = gap - 1.0f;
        glCoords.topRightX = glCoords.topLeftX + topScreenWidth / screenWidth * 2.0f;
        glCoords.topYBottom = -1.0f;
        glCoords.topYTop = 1.0f;

        glCoords.bottomLeftX = glCoords.topRightX + gap;
        glCoords.bottomRightX = 1.0f - gap;

        glCoords.bottomYBottom = -0.05f;
        glCoords.bottomYTop = smallHeight / screenHeight * 2.0f - 0.05f;
      }
      break;
    case 2:
        // Portrait stacks two half-height screens, each 4:3 wide, centred horizontally with a
        // one-pixel gap at y 0.
        if (portrait) {
          glCoords.topYBottom = 1.0f / screenHeight;
          glCoords.topYTop = 1.0f;
          glCoords.bottomYBottom = -1.0f;
          glCoords.bottomYTop = -glCoords.topYBottom;

          float screenScale = screenHeight * 4.0f / 3.0f / screenWidth;

          glCoords.topLeftX = -0.5f * screenScale;
          glCoords.topRightX = screenScale * 0.5f;
          glCoords.bottomLeftX = -0.5f * screenScale;
          glCoords.bottomRightX = screenScale * 0.5f;
        } else if (this.screenWidth < this.screenHeight && this.screenWidth * 3 / 2 > this.screenHeight)
        {
          glCoords.topYBottom = 1.0f / screenHeight;
          glCoords.topYTop = 1.0f - glCoords.topYBottom;
          glCoords.bottomYBottom = -glCoords.topYTop;
          glCoords.bottomYTop = -glCoords.topYBottom;

          float quadWidth=this.screenHeight*0.5f*4.0f/3.0f;
          float topLeftX = -quadWidth / this.screenWidth;
          float topRightX = quadWidth / this.screenWidth;

          glCoords.topLeftX = topLeftX;
          glCoords.topRightX = topRightX;
          glCoords.bottomLeftX = topLeftX;
          glCoords.bottomRightX = topRightX;
        } else
        {
          // Otherwise both screens take the full width at 4:3 and stack down from the top,
          // separated by a one-pixel gap.
          glCoords.topLeftX = -1.0f;
          glCoords.topRightX = 1.0f;
          glCoords.bottomLeftX = -1.0f;
          glCoords.bottomRightX = 1.0f;
          float quadHeight = screenWidth * 3.0f / 4.0f;
          glCoords.topYTop = 1.0f - 1.0f / screenHeight;
          glCoords.topYBottom = glCoords.topYTop - quadHeight / screenHeight * 2.0f;
          glCoords.bottomYTop = glCoords.topYBottom - 1.0f / screenHeight;
          glCoords.bottomYBottom = glCoords.bottomYTop - quadHeight / screenHeight * 2.0f;
        }
        break;
    case 3:
      {
        // Single screen at full height, 4:3 wide and centred.
        glCoords.dual = false;

        glCoords.topYBottom = -1.0f;
        glCoords.topYTop = 1.0f;
        float halfWidth = screenHeight * 4.0f / 3.0f / screenWidth;
        glCoords.topLeftX = -halfWidth;
        glCoords.topRightX = halfWidth;
        break;
      }
    case 4:
      // Single screen stretched over the whole viewport.
      glCoords.dual = false;

        glCoords.topYBottom = -1.0f;
        glCoords.topYTop = 1.0f;
        glCoords.topLeftX = -1.0f;
        glCoords.topRightX = 1.0f;
        break;
    case 5:
      {
        // Each screen is full height and screenHeight*3/4 pixels wide, meeting at the centre with
        // a one-pixel gap; here the top screen is on the left.
        float halfWidth = screenHeight * 3.0f / 4.0f / screenWidth;
        glCoords.topYBottom = -1.0f;
        glCoords.bottomYBottom = -1.0f;
        glCoords.topYTop = 1.0f;
        glCoords.bottomYTop = 1.0f;
        glCoords.topLeftX = -2.0f * halfWidth;
        glCoords.topRightX = -1.0f / screenWidth;
        glCoords.bottomLeftX = 1.0f / screenWidth;
        glCoords.bottomRightX = halfWidth * 2.0f;
        break;
      }
    case 6:
      {
        // Mirror of mode 5, with the top screen on the right.
        float halfWidth = screenHeight * 3.0f / 4.0f / screenWidth;
        glCoords.topYBottom = -1.0f;
        glCoords.bottomYBottom = -1.0f;
        glCoords.topYTop = 1.0f;
        glCoords.bottomYTop = 1.0f;
        glCoords.bottomLeftX = -2.0f * halfWidth;
        glCoords.bottomRightX = -1.0f / screenWidth;
        glCoords.topLeftX = 1.0f / screenWidth;
        glCoords.topRightX = halfWidth * 2.0f;
        break;
      }
    default:
      {
        // Two equal side-by-side screens pinned to the top, each a 4:3 box about half the width.
        // At 1920x1080 topYBottom is 1-960*0.75/1080*2, about -0.333, so both screens are 720 px
        // tall.
        float pixelWidth = 1.0f / screenWidth;
        glCoords.topLeftX = -1.0f;
        glCoords.topRightX = -pixelWidth;
        glCoords.bottomLeftX = pixelWidth;
        glCoords.bottomRightX = 1.0f;
        glCoords.topYTop = 1.0f;
        glCoords.topYBottom = 1.0f - (screenWidth * 0.5f - pixelWidth) * 3.0f / 4.0f / screenHeight * 2.0f;
        glCoords.bottomYTop = 1.0f;
        glCoords.bottomYBottom = glCoords.topYBottom;
        glCoords.dual = true;
        break;
      }
    }

    glToRects(glCoords);
    // Replaces the layout object instead of updating it; the flag passed is true only for mode 2.
    this.layout = VirtualController.createLayout(this.context, (int)this.screenWidth,
      (int)this.screenHeight, mode == 2);
    // Any background is dropped here; loadLayout brings one back only from a stored config.
    this.texture.filePath=null;
    this.texture.textureId=-1;
  }

  public float getScreenWidth() {
    return this.screenWidth;
  }

  /**
   * True only while a background path is set; loadTexture and setLayoutMode can clear it.
   */
  public boolean hasTexture() {
    return (this.texture != null) && (this.texture.filePath != null);
  }
}
