package com.selnoto.emu.freends.layout;

public class ScreenQuads
{
  public Rect2 topRect = new Rect2();
  public Rect2 bottomRect = new Rect2();
  public boolean dual;

  public ScreenQuads()
  {
    this.topRect.height = 0; this.topRect.width = 0; this.topRect.top = 0; this.topRect.left = 0;
    this.bottomRect.height = 0; this.bottomRect.width = 0; this.bottomRect.top = 0; this.bottomRect.left = 0;
  }

  /**
   * Requires equal dual flags and top rects. Bottom rects count only when dual, and enabled is
   * never compared. A null argument gives false.
   */
  public boolean matches(ScreenQuads defaultQuads)
  {
    if ((defaultQuads != null) && (defaultQuads.dual == this.dual) && (defaultQuads.topRect.left == this.topRect.left) &&
      (defaultQuads.topRect.top == this.topRect.top) && (defaultQuads.topRect.width == this.topRect.width) &&
      (defaultQuads.topRect.height == this.topRect.height)) {
      if (this.dual)
      {
        if ((defaultQuads.bottomRect.left != this.bottomRect.left) ||
          (defaultQuads.bottomRect.top != this.bottomRect.top) ||
          (defaultQuads.bottomRect.width != this.bottomRect.width) ||
          (defaultQuads.bottomRect.height != this.bottomRect.height))return false; 
        return true;
      }
      return true;
    }
    return false;
  }
}
