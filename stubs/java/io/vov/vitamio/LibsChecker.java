// Stand-in for Vitamio's LibsChecker (a native video renderer, not rebuilt here): the
// renderer's libraries count as present, so the check passes.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	public static boolean checkVitamioLibs(Activity ctx) {
		return ctx != null;
	}
}
