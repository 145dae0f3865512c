/*
 * Mutable layout record: rectangles placing and cropping the main and touch screens, display
 * flags, and scale, offset and window rectangles, all public and shared by reference.
 */
package com.selnoto.emu.freends.layout;

public class LayoutState
{
  public Rect2 mainRect = new Rect2();
  public Rect2 touchRect = new Rect2();
  public Rect2 mainCrop = new Rect2();
  public Rect2 touchCrop = new Rect2();
  public boolean vsync = false;
  public boolean smoothing = false;
  public boolean rotated = false;
  public boolean fullscreen = false;
  public Rect2 mainScale = new Rect2();
  public Rect2 touchScale = new Rect2();
  public Rect2 mainOffset = new Rect2();
  public Rect2 touchOffset = new Rect2();
  public Rect2 windowRect = new Rect2();
}
