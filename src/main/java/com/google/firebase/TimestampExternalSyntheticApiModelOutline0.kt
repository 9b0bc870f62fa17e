/*
 * Exposes static factories for Android media metrics event builders, a codec performance point and
 * a comparator-ordered priority queue, plus a setter for a surface view's captured-pointer
 * listener. Each method only forwards its arguments to the one constructor or call it wraps, holds
 * no state, and can be called in any order; three methods have empty bodies.
 */
package com.google.firebase

import android.media.MediaCodecInfo
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.view.View
import com.google.androidgamesdk.GameActivity
import java.util.Comparator
import java.util.PriorityQueue

public object TimestampExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun newPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    public fun newNetworkEventBuilder(): NetworkEvent.Builder {
        return NetworkEvent.Builder()
    }

    @JvmStatic
    public fun newPlaybackErrorEventBuilder(): PlaybackErrorEvent.Builder {
        return PlaybackErrorEvent.Builder()
    }

    @JvmStatic
    public fun newPlaybackStateEventBuilder(): PlaybackStateEvent.Builder {
        return PlaybackStateEvent.Builder()
    }

    @JvmStatic
    public fun newTrackChangeEventBuilder(trackType: Int): TrackChangeEvent.Builder {
        return TrackChangeEvent.Builder(trackType)
    }

    @JvmStatic
    public fun <T> newPriorityQueue(comparator: Comparator<in T>): PriorityQueue<T> {
        // The queue's head is the least element under the given comparator.
        return PriorityQueue<T>(comparator)
    }

    @JvmStatic
    public fun noOp() {
    }

    @JvmStatic
    public fun setCapturedPointerListener(
        view: GameActivity.InputEnabledSurfaceView,
        listener: View.OnCapturedPointerListener
    ) {
        // Views keep a single captured-pointer listener, so this replaces any listener set
        // earlier.
        view.setOnCapturedPointerListener(listener)
    }

    @JvmStatic
    public fun emptyStub() {
    }

    @JvmStatic
    public fun emptyHook() {
    }
}
