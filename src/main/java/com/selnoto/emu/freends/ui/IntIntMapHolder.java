/*
 * Wraps a private Integer-to-Integer HashMap that callers can only empty.
 */
package com.selnoto.emu.freends.ui;

import java.util.HashMap;
import java.util.Map;

public class IntIntMapHolder {

	private Map<Integer, Integer> entries = new HashMap<Integer, Integer>();
	
	public void clear() {
		entries.clear();
	}
	
}
