/*
 * Reports which BIOS halves are present only as freends_ files in the system folder under
 * EmulatorSettings.systemPath. It returns 0 when that path is null, the folder is missing, or the
 * nds_ files exist.
 */
package com.selnoto.emu.freends.layout;

import java.io.File;

public class BiosChecker
{
  // Bit 0 (ARM7) and bit 1 (ARM9) are set when only the freends_ BIOS file is present.
  public static final int checkBios()
  {
    if (EmulatorSettings.systemPath != null)
    {
      File systemDir = new File(EmulatorSettings.systemPath + "/system");
      if (systemDir.exists())
      {
        int results = 0;
        if ((!new File(systemDir.getAbsolutePath() + "/nds_bios_arm7.bin").exists()) &&
          (new File(systemDir.getAbsolutePath() + "/freends_bios_arm7.bin").exists())) {
          results |= 0x1;
        }
        if ((!new File(systemDir.getAbsolutePath() + "/nds_bios_arm9.bin").exists()) &&
          (new File(systemDir.getAbsolutePath() + "/freends_bios_arm9.bin").exists())) {
          results |= 0x2;
        }
        return results;
      }
    }
    return 0;
  }
}
