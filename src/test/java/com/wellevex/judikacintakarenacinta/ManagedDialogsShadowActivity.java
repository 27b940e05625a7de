/*
 * Replaces three ShadowActivity dialog methods with calls into the real Activity implementations.
 * Each @Implementation builds a reflector proxy on realActivity, and the @Direct marks on
 * ManagedDialogs make those calls run Android's own code rather than the shadow again. This avoids
 * recursion and leaves showing, dismissing and removing dialogs to the framework.
 */
package com.wellevex.judikacintakarenacinta;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part for every test (robolectric.properties): the screens' managed dialogs go through
 * Android's own Activity code, which prepares them each time they are shown, dismisses them with
 * their activity, and saves and restores them across re-creation. Robolectric's ShadowActivity keeps
 * them in a map of its own instead.
 */
@Implements(Activity.class)
public class ManagedDialogsShadowActivity extends ShadowActivity {

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// The real showDialog's boolean result is returned unchanged.
		return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
