package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * Department in the organization structure; id 0 is the root.
 */
public class TiStructureInfo {
    @TiFieldAnnotation(id = 1)
    public int id;
    @TiFieldAnnotation(id = 2)
    public String name;
}
