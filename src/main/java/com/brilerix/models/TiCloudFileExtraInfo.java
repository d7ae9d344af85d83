/*
 * Builds the upload record for a local file. It reads the file's name, size and MD5-SHA1 digest
 * into a TiCloudFileInfo, serializes that into model, and adds the target directory, root,
 * thumbnail and a fresh random key. The annotated fields 1 to 13 are what TiObjectConverter
 * serializes when CloudWorker sends this record. The callback overload does the same hashing on a
 * new thread.
 */
package com.brilerix.models;

import com.brilerix.im.util.TiMD5AndSHA1;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;

/**
 * Private Cloud File Extra Information
 */
public class TiCloudFileExtraInfo {
    //已处理大小
    @TiFieldAnnotation(id = 1)
    public long processSize;
    @TiFieldAnnotation(id = 2)
    public int type;
    //数据库Id
    @TiFieldAnnotation(id = 3)
    public long dbId;
    //随机种子
    @TiFieldAnnotation(id = 4)
    public byte[] randomKey;
    //本地存储路径
    @TiFieldAnnotation(id = 5)
    public String localPath;
    //存储父目录ID
    @TiFieldAnnotation(id = 6)
    public long parentDirectoryId;
    //文件信息
    @TiFieldAnnotation(id = 7)
    public byte[] model;
    //文件类型
    @TiFieldAnnotation(id = 8)
    public boolean modelType;
    @TiFieldAnnotation(id = 9)
    public Long rootId;
    @TiFieldAnnotation(id = 10)
    public byte[] thumb;
    @TiFieldAnnotation(id = 11)
    public byte[] specialRandomKey;
    @TiFieldAnnotation(id = 12)
    public int state;
    @TiFieldAnnotation(id = 13)
    public long operationTime;

    /**
     * Initializes Transmission For Upload Information
     *
     * @param filePath          文件路径
     * @param parentDirectoryId 父目录Id
     * @param rootId            根目录Id
     * @param thumb             缩略图
     * @return TiCloudFileExtraInfo
     */
    public static TiCloudFileExtraInfo initUpload(String filePath, long parentDirectoryId, Long rootId, byte[] thumb) {
        // Delegates with isRenameFile false, so the cloud name stays the local file name.
        return initUpload(filePath, parentDirectoryId, rootId, thumb, false);
    }

    /**
     * Initializes Transmission For Upload Information
     *
     * @param filePath          文件路径
     * @param parentDirectoryId 父目录Id
     * @param rootId            根目录Id
     * @param thumb             缩略图
     * @param isRenameFile      是否重命名
     * @return TiCloudFileExtraInfo
     */
    public static TiCloudFileExtraInfo initUpload(String filePath, long parentDirectoryId, Long rootId, byte[] thumb, boolean isRenameFile) {
        File fileUpload = new File(filePath);
        TiCloudFileInfo cloudFileInfo = new TiCloudFileInfo();
        cloudFileInfo.name = fileUpload.getName();
        // File.length gives 0 when the path does not exist, so a bad path yields size 0 here
        // rather than an error.
        cloudFileInfo.size = fileUpload.length();
        // Size and digest come from the local file before any rename, so renaming changes only the
        // name.
        cloudFileInfo.md5sha1 = TiMD5AndSHA1.MD5AndSHA1(fileUpload);

        if (isRenameFile) {
            // Replaces the name with the hex of a random key and keeps the text from the last dot.
            // For example, "notes.tar.gz" keeps ".gz", and a name with no dot gets no extension.
            cloudFileInfo.name = cloudFileInfo.name.contains(".") ? TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + cloudFileInfo.name.substring(cloudFileInfo.name.lastIndexOf("."))
                    : TiHelperHex.getHexString(TiHelperDigest.getRandomKey()); //重命名
        }

        TiCloudFileExtraInfo transFileModel = new TiCloudFileExtraInfo();
        transFileModel.model = TiObjectConverter.getBytes(cloudFileInfo);
        transFileModel.type = 1;
        transFileModel.dbId = -1;
        transFileModel.parentDirectoryId = parentDirectoryId;
        transFileModel.localPath = filePath;
        // This key is drawn separately from the one used for renaming, and uploadCloudFile sends
        // it as header 0x07.
        transFileModel.randomKey = TiHelperDigest.getRandomKey();
        transFileModel.rootId = rootId;
        if (thumb != null)
            transFileModel.thumb = thumb;
        return transFileModel;

    }

    public static void initUpload(final String filePath, final long parentDirectoryId, final Long rootId, final byte[] thumb, final TiCallback<TiCloudFileExtraInfo> callback) {
        // The callback runs on the new thread, not the caller's, and this overload never renames.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TiCloudFileExtraInfo fileExtraInfo = initUpload(filePath, parentDirectoryId, rootId, thumb);
                callback.process(fileExtraInfo);
            }
        }).start();
    }
}
