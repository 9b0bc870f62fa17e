package com.google.android.gms.common.data;

/** Stand-in for the Play services DataBufferUtils: whether more pages follow a buffer. */
public final class DataBufferUtils {
    private DataBufferUtils() {}

    public static boolean hasNextPage(DataBuffer<?> buffer) { return buffer != null && buffer.nextPage; }
}
