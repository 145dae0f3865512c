package com.selnoto.emu.freends.layout;

/**
 * Corners of the two screen quads in GL normalized device coordinates (x -1 left to 1 right, y 1
 * top to -1 bottom). The bottom quad is drawn only when dual is set.
 */
public class GlCoords
{
  public boolean dual;
  public float topLeftX, topRightX, topYTop, topYBottom;
  public float bottomLeftX, bottomRightX, bottomYTop, bottomYBottom;
}
