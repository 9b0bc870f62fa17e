package com.google.android.gms.games;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play Games FriendsResolutionRequiredException: friends access is not granted;
 * getResolution() is the PendingIntent of the consent screen.
 */
public final class FriendsResolutionRequiredException extends ResolvableApiException {
    FriendsResolutionRequiredException(PendingIntent consentScreen) {
        super(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "friends list access required", consentScreen));
    }
}
