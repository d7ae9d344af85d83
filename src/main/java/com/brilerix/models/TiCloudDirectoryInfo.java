/*
 * Carries a cloud directory's id, name, creator id and creation time in annotated fields 1 to 4
 * for TiObjectConverter, and through TiBasicModel reports getType true, which CloudWorker uses to
 * pick its directory events.
 */
package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiCloudDirectoryInfo implements TiBasicModel {

    @TiFieldAnnotation(id = 1)
    public Long id;

    @TiFieldAnnotation(id = 2)
    public String name;
    @TiFieldAnnotation(id = 3)
    public Long creatorId;
    @TiFieldAnnotation(id = 4)
    public Long createTime;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Long getCreatorId() {
        return this.creatorId;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean getType() {
        return true;
    }
}
