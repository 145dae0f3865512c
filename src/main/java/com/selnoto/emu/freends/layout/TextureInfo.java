/*
 * Pairs a GL texture id, -1 when unset, with an image path.
 */
package com.selnoto.emu.freends.layout;

public class TextureInfo
{
  public int textureId = -1;
  public String filePath = null;
}
