// Stand-in for the User Messaging Platform's ConsentRequestParameters: the under-age tag.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tag) { tagForUnderAgeOfConsent = tag; }

    /**
     * This builder sets only the under-age tag, while the library's also takes consent debug
     * settings.
     */
    public static class Builder {
        private boolean tag;

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            this.tag = tag;
            return this;
        }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(tag); }
    }
}
