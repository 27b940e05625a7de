package com.wellevex.judikacintakarenacinta;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio548782$19 implements Runnable {
	
	final Audio548782 owner;
	
	Audio548782$19(Audio548782 pOwner) {
		owner = pOwner;
	}
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
