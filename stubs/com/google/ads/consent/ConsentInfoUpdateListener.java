// Stand-in for the consent SDK, which no registry here serves: it keeps the user's choice in the
// app's preferences and asks for it with a plain dialog.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
