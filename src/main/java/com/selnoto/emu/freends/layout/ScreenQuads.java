/*
 * Holds the pixel rectangles of the top and bottom screens plus a dual flag; the constructor
 * zeroes both rectangles.
 */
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
   * Bottom rectangles are compared only when dual is set, so two single-screen quads with
   * different bottom rects still match; null gives false.
   */
  public boolean matches(ScreenQuads other)
  {
    if ((other != null) && (other.dual == this.dual) && (other.topRect.left == this.topRect.left) &&
      (other.topRect.top == this.topRect.top) && (other.topRect.width == this.topRect.width) &&
      (other.topRect.height == this.topRect.height)) {
      if (this.dual)
      {
        if ((other.bottomRect.left != this.bottomRect.left) ||
          (other.bottomRect.top != this.bottomRect.top) ||
          (other.bottomRect.width != this.bottomRect.width) ||
          (other.bottomRect.height != this.bottomRect.height))return false; 
        return true;
      }
      return true;
    }
    return false;
  }
}
