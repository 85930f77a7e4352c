package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;

public class Utils {
	/** Logs the heap in use and its limit, in KiB, under the caller's name. */
	public static void logHeap(Class<?> caller) {
		Runtime runtime = Runtime.getRuntime();
		Dbg.d(caller.getSimpleName(), "Heap: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " of " + runtime.maxMemory() / 1024 + " KiB");
	}
}
