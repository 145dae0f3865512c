/*
 * Plain record for one cheat: name, note, enabled flag and native index.
 */
package com.selnoto.emu.cheateditor;

import java.util.ArrayList;

//The cheat
public class Cheat {
    String name;
    String note;
    boolean enabled;
    private ArrayList<Integer> codes;
    int index;

    Cheat() {
        codes = new ArrayList<Integer>();
    }
}
