package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * Location message content. latitude and longitude are degrees times 1048576 (2^20), truncated;
 * thumb is the JPEG map snapshot.
 */
public class TiLocation {
    @TiFieldAnnotation(id = 1)
    public long latitude;
    @TiFieldAnnotation(id = 2)
    public long longitude;
    @TiFieldAnnotation(id = 3)
    public String address;
    @TiFieldAnnotation(id = 4)
    public byte[] thumb;
}
