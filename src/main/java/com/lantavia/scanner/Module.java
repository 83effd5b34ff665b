/*
 * Registers modules into one static HashSet and initializes them together. addModules stores each
 * module once by equals, and initializeModules calls init on each one and logs its class, in the
 * set's unspecified order.
 */
package com.lantavia.scanner;

import com.bd.android.shared.BDUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface Module extends Serializable {
	void init();

	final class Factory {
		private Factory() {
		}

		private static Set<Module> mModules = new HashSet<Module>();

		public static void addModules(Module... modules) {
			mModules.addAll(Arrays.asList(modules));
		}

		public static void initializeModules() {
			for (Module module : mModules) {
				module.init();
				BDUtils.logDebugDebug(Module.class.getSimpleName(), "loading " + module.getClass().getCanonicalName());
			}
		}
	}
}
