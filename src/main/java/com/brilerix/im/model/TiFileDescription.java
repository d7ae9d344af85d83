/*
 * Describes a file reference (URL, name, length) and rebuilds it from serialized bytes; getObj
 * never returns null.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiFileDescription {
    @TiFieldAnnotation(id = 1)
    public String fileUrl;
    @TiFieldAnnotation(id = 2)
    public String fileName;
    @TiFieldAnnotation(id = 3)
    public int fileLength;

    public static TiFileDescription getObj(byte[] jsonClsData) {
        TiFileDescription fileDesc = null;
        // Null input, a conversion exception or a null result all fall through to the description
        // with empty strings and length 0 below.
        if (jsonClsData != null) {
            try {
                fileDesc = TiObjectConverter.getObject(TiFileDescription.class, jsonClsData);
            } catch (Exception e) {
                // unreadable data falls back to an empty description
            }
        }
        if (fileDesc == null) {
            fileDesc = new TiFileDescription();
            fileDesc.fileUrl = "";
            fileDesc.fileName = "";
            fileDesc.fileLength = 0;
        }
        return fileDesc;
    }
}
