/*
 * Describes one cloud file in annotated fields 1 to 7: id, name, creator, creation time, path
 * bytes, size and a combined MD5-SHA1 digest. initUpload fills name, size and digest, and getType
 * returns false so CloudWorker treats it as a file.
 */
package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiCloudFileInfo implements TiBasicModel {
    @TiFieldAnnotation(id = 1)
    public long id;
    @TiFieldAnnotation(id = 2)
    public String name;
    @TiFieldAnnotation(id = 3)
    public long creatorId;
    @TiFieldAnnotation(id = 4)
    public long createTime;
    @TiFieldAnnotation(id = 5)
    public byte[] path;
    @TiFieldAnnotation(id = 6)
    public long size;
    //MD5-SHA1;
    @TiFieldAnnotation(id = 7)
    public byte[] md5sha1;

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
        return false;
    }
}
