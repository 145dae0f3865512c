/*
 * Plain mutable integer rectangle with an enabled flag, shared by reference.
 */
package com.selnoto.emu.freends.layout;

public class Rect2
{
  public boolean enabled;
  public int left;
  public int top;
  public int width;
  public int height;
}
