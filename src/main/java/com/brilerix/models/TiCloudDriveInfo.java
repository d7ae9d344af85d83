package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * One cloud drive and its quota. typeId 0 is the shared drive, 1 the personal one and above 1 a
 * group drive; it is also the drive's root id. Sizes are in bytes.
 */
public class TiCloudDriveInfo {
    @TiFieldAnnotation(id = 1)
    public int typeId;
    @TiFieldAnnotation(id = 2)
    public String name;
    @TiFieldAnnotation(id = 3)
    public long sizeUsed;
    @TiFieldAnnotation(id = 4)
    public long sizeLimit;
}
