/*
 * Holds an app's identifier, name, terms and website addresses and support contact, with a
 * labelled multi-line text dump of them.
 */
package com.jalrafen.audiobible.login;

import androidx.annotation.NonNull;

public final class ApplicationInfo {
    public String appId;
    public String name;
    public String termsUrl;
    public String websiteUrl;
    public String supportEmail;

    /**
     * The page with the privacy policy and terms of use (same as termsUrl).
     */
    public final String getPrivacyAndTermsUrl() {
        return termsUrl;
    }

    @NonNull
    @Override
    public final String toString() {
        // Each field gets its own labelled line; fields that were never set print as null.
        return "appID: "
                + appId
                + "\n"
                + "name: "
                + name
                + "\n"
                + "termsAndPrivacy url: "
                + termsUrl
                + "\n"
                + "website: "
                + websiteUrl
                + "\n"
                + "supportEmail: "
                + supportEmail;
    }
}
