// Stand-in for the consent SDK, which no registry here serves: it keeps the user's choice in the
// app's preferences and asks for it with a plain dialog.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
    }

    /**
     * This stub reports the form as loaded at once, whereas the real SDK loads the form in a
     * WebView and calls onConsentFormLoaded later.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    /**
     * Asks for personalised or non-personalised ads, stores the answer and reports it.
     */
    public void show() {
        // This stub shows the dialog whether or not load ran, whereas the real SDK reports
        // onConsentFormError for a form that is not loaded.
        new AlertDialog.Builder(context)
                .setMessage("Personalised ads? Privacy policy: " + privacyUrl)
                .setCancelable(false)
                .setPositiveButton("Personalised", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        close(ConsentStatus.PERSONALIZED);
                    }
                })
                .setNegativeButton("Non-personalised", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        close(ConsentStatus.NON_PERSONALIZED);
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    private void close(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener = new ConsentFormListener() {
        };

        public Builder(Context context, URL privacyUrl) {
            if (privacyUrl == null)
                throw new IllegalArgumentException("the privacy policy URL is needed");
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
