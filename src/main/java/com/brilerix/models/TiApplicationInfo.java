package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * Workbench application. appSize 0 means appUrl is opened directly; otherwise it is a zip of that
 * size to download. typeId and typeName are filled from the reply that lists the application.
 */
public class TiApplicationInfo {
    @TiFieldAnnotation(id = 1)
    public int appId;
    @TiFieldAnnotation(id = 2)
    public String name;
    @TiFieldAnnotation(id = 3)
    public String iconUrl;
    @TiFieldAnnotation(id = 4)
    public String appUrl;
    @TiFieldAnnotation(id = 5)
    public long appSize;
    @TiFieldAnnotation(id = 6)
    public long versionCode;
    @TiFieldAnnotation(id = 7)
    public int typeId;
    @TiFieldAnnotation(id = 8)
    public String typeName;
}
