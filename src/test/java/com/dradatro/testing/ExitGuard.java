/*
 * Security manager for tests that grants every permission check and turns each exit call into a
 * thrown SecurityException.
 */
package com.dradatro.testing;

import java.security.Permission;

// Refuses System.exit so that the test JVM lives on. Kept out of com.dradatro.hugotv, whose
// classes Robolectric instruments.
public final class ExitGuard extends SecurityManager {
	public static final String EXIT = "System.exit";

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		// For status 3 the message reads System.exit(3), so it always starts with EXIT.
		throw new SecurityException(EXIT + "(" + status + ")");
	}
}
