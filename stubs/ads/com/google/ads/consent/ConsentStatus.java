/* Stand-in for Google's EU consent SDK: the user's choice of ads. */
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
