/*
 * Group record for the cheat list: display text, member cheats, and expand and selection flags.
 */
package com.selnoto.emu.cheateditor;

import java.util.List;

public class CheatFolder {
    public String name;
    public String note;
    public List<Cheat> cheats;
    public boolean expanded;
    public boolean isMulti;
    public boolean isAssorted;
    int index;

    CheatFolder() {
    }
}
