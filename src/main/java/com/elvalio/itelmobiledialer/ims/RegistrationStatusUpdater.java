/*
 * Runnable that sets the registration status view's background to the drawable resource given at
 * construction. It looks the view up on each run.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

final class RegistrationStatusUpdater implements Runnable {
    final SendMessageActivity activity;
    final int resId;

    RegistrationStatusUpdater(SendMessageActivity activity, int resId) {
        this.activity = activity;
        this.resId = resId;
    }

    @Override
    public final void run() {
        ImageView registrationView = (ImageView) activity.findViewById(R.id.registration_status);
        // This sets the background, not the image source, of the ImageView.
        registrationView.setBackgroundResource(resId);
    }
}
