/*
 * Handles consent form events for the activity: once the form has loaded it shows the form held in
 * the activity's form field, and any failure to show is only printed; the opened, closed and error
 * callbacks do nothing.
 */
package com.stack.booklib2;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

class ConsentFormHandler extends ConsentFormListener {
    final MainActivity activity;

    ConsentFormHandler(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentFormLoaded() {
        try {
            activity.form.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConsentFormOpened() {
        // Consent form was displayed.
    }

    @Override
    public void onConsentFormClosed(
            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    @Override
    public void onConsentFormError(String errorDescription) {

    }
}
