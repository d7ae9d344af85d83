package com.brilerix.models;

/**
 * Common view of cloud-drive entries: a directory (getType() true) or a file (false).
 */
public interface TiBasicModel {

    Long getId();

    String getName();

    void setName(String name);

    Long getCreatorId();

    boolean getType();
}
