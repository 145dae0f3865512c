/*
 * Wraps one GL ES 2.0 program that draws textured 2D quads. The constructor compiles and links
 * both shader sources; on success it looks up the aPosition and aTextureCoord attributes and the
 * sTexture sampler, otherwise program is 0 and the lookups are skipped. setVertexBuffers then
 * makes the program current, selects texture unit 0 and points both attributes at byte offsets in
 * the bound array buffer before a draw. Every method issues GL calls, so each needs a current GL
 * context on the calling thread.
 */
package com.selnoto.emu.freends.layout;

import android.opengl.GLES20;

import com.selnoto.emu.freends.ui.DeviceUtils;

public class ShaderProgram
{
  int program;
  int texCoordLocation;
  int positionLocation;
  int textureLocation;
  private boolean linked;

  public ShaderProgram(String vertexShader, String fragmentShader)
  {
    this.program = linkProgram(vertexShader, fragmentShader);
    // Valid program ids are positive, so the 0 returned on any failure leaves linked false.
    this.linked = (this.program > 0);
    this.texCoordLocation = -1;
    this.positionLocation = -1;
    // The program is left current after construction.
    if (this.linked)
    {
      GLES20.glUseProgram(this.program);
      this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
      this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
      this.textureLocation = GLES20.glGetUniformLocation(this.program, "sTexture");
    }
  }

  private static int compileShader(int type, String source)
  {
    int shader = GLES20.glCreateShader(type);
    if (shader != 0)
    {
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] compiled = new int[1];
      // A failed shader is deleted and 0 returned, which linkProgram treats as failure.
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
      if (compiled[0] == 0)
      {
        DeviceUtils.debugLog("Could not compile shader " + type + ":");
        DeviceUtils.debugLog(GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
      }
    }
    return shader;
  }

  /**
   * Returns a linked program id or 0. Each failure path deletes what it created, so the caller
   * only needs to check for 0.
   */
  private static int linkProgram(String vertexSource, String fragmentSource)
  {
    int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    if (vertexShader == 0) {
      return 0;
    }
    int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    if (pixelShader == 0) {
      GLES20.glDeleteShader(vertexShader);
      return 0;
    }
    int program = GLES20.glCreateProgram();
    if (program != 0)
    {
      GLES20.glAttachShader(program, vertexShader);
      checkGlError("glAttachShader");
      GLES20.glAttachShader(program, pixelShader);
      checkGlError("glAttachShader");
      GLES20.glLinkProgram(program);
      int[] linkStatus = new int[1];
      // Anything but GL_TRUE deletes the program and returns 0.
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
      if (linkStatus[0] != GLES20.GL_TRUE)
      {
        GLES20.glDeleteProgram(program);
        program = 0;
      }
    }
    // Attached shaders are only flagged here; they go with the program.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(pixelShader);
    return program;
  }

  /**
   * glGetError returns one pending flag per call, so the loop drains and logs them until
   * GL_NO_ERROR.
   */
  private static void checkGlError(String op)
  {
    while (true)
    {
      int error = GLES20.glGetError();
      if (error == GLES20.GL_NO_ERROR) {
        break;
      }
      DeviceUtils.debugLog(op + ": glError: " + error);
    }
  }

  /**
   * Makes this program current as a side effect; GL returns -1 when the name is not an active
   * uniform.
   */
  public int getUniformLocation(String name)
  {
    GLES20.glUseProgram(this.program);
    return GLES20.glGetUniformLocation(this.program, name);
  }

  public void use()
  {
    GLES20.glUseProgram(this.program);
  }

  public void setVertexBuffers(int vertexOffset, int texOffset)
  {
    GLES20.glUseProgram(this.program);
    // GL_TEXTURE0 matches the sampler uniform set to unit 0.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glUniform1i(this.textureLocation, 0);
    GLES20.glEnableVertexAttribArray(this.positionLocation);
    // Each vertex has two tightly packed floats, and the offsets are byte offsets into the bound
    // array buffer.
    GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexOffset);
    GLES20.glEnableVertexAttribArray(this.texCoordLocation);
    GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texOffset);
  }
}
