/*
 * Reacts to a consent status update: only an UNKNOWN status makes the activity build and load its
 * consent form, while other statuses and failed updates are ignored.
 */
package com.stack.booklib2;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

class ConsentInfoUpdateHandler implements ConsentInfoUpdateListener {
    final MainActivity activity;

    ConsentInfoUpdateHandler(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        if(consentStatus == ConsentStatus.UNKNOWN) {
            activity.displayConsentForm();
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(String error) {}
}
