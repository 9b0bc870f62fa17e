package com.utils;

/**
 * The bytes of a loaded snapshot together with the name of the device that saved it.
 */
class CloudLoadDataAndDeviceName {
    public byte[]   mData = null;
    public String   mDeviceName = null;
}
