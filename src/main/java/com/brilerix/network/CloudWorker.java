/*
 * Turns each cloud-drive operation into a Service TiRequest sent through a TiBroadcast and reports
 * the outcome to a caller's callback. Every method sets an event, adds byte-keyed headers holding
 * ids, strings or TiObjectConverter-serialized models, installs a TiBroadcastEvent and calls
 * sendRequest last. Drive-size, listing and search replies arrive as a series of Pending
 * responses; the handler folds them into lists created for that call and delivers them, or null,
 * when a final code comes. Other operations pass on the raw response, a decoded result or a
 * success flag. Timeouts give null, or false for deleteCloudDirectoryOrFile.
 */
package com.brilerix.network;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.models.TiBasicModel;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudDriveInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.TiDoubleCallback;

import java.util.ArrayList;

public class CloudWorker {
    /**
     * @param callback 内容为TiCloudDriveInfo
     */
    public static void getCloudDriveSize(final TiCallback<ArrayList<TiCloudDriveInfo>> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_LOAD_CLOUD_DRIVE);
        TiBroadcast broadcast = TiBroadcast.create(request);
        // The list is created per call and filled across several responses, so two concurrent
        // calls never share a list.
        final ArrayList<TiCloudDriveInfo> driveSizeList = new ArrayList<>();
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Unlike the other handlers here, this one checks for a null response first.
                if (tiResponse != null) {
                    // Each Pending reply carrying header 0x0a adds one deserialized
                    // TiCloudDriveInfo. A Pending reply without that header falls to the else and
                    // delivers the list like a final reply.
                    if (tiResponse.getResponseCode() == TiResponseCode.Pending && tiResponse.getHeader((byte) 0x0a) != null) {
                        TiCloudDriveInfo info = TiObjectConverter.getObject(TiCloudDriveInfo.class, tiResponse.getHeader((byte) 0x0a).getValue());
                        driveSizeList.add(info);
                    } else {
                        callback.process(driveSizeList);
                    }
                } else {
                    // A null response gives null. An empty list instead means a final reply
                    // arrived with no drives.
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * @param rootId
     * @param parentDirectoryId
     * @param callback          内容为TiCloudDirectoryInfo与TiCloudFileInfo
     */
    public static void loadCloudDirectory(long rootId, long parentDirectoryId, final TiDoubleCallback<ArrayList<TiCloudDirectoryInfo>, ArrayList<TiCloudFileInfo>> callback) {
        // Passes null extra info, so no 0x0a header is sent.
        loadCloudDirectory(rootId, parentDirectoryId, null, callback);
    }

    /**
     * @param rootId
     * @param parentDirectoryId
     * @param cloudFileExtraInfo
     * @param callback          内容为TiCloudDirectoryInfo与TiCloudFileInfo
     */
    public static void loadCloudDirectory(long rootId, long parentDirectoryId, TiCloudFileExtraInfo cloudFileExtraInfo, final TiDoubleCallback<ArrayList<TiCloudDirectoryInfo>, ArrayList<TiCloudFileInfo>> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_LOAD_CLOUD_DIRECTORY);
        // rootId travels in header 0x0D and the parent directory in 0x07. createCloudDirectory,
        // deleteCloudDirectoryOrFile and modifyOrMoveCloudDirectoryOrFile use the same keys.
        request.addHeader((byte) 0x0D, rootId);
        request.addHeader((byte) 0x07, parentDirectoryId);

        if (cloudFileExtraInfo != null) {
            // The serialized extra info is added as header 0x0a only when it is given.
            request.addHeader((byte) 0x0a, TiObjectConverter.getBytes(cloudFileExtraInfo));
        }
        TiBroadcast broadcast = TiBroadcast.create(request);
        // Both lists are created per call and shared by every reply to that request.
        final ArrayList<TiCloudDirectoryInfo> cloudDirectoryList = new ArrayList<>();
        final ArrayList<TiCloudFileInfo> cloudFileList = new ArrayList<>();
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // A single Pending reply may add a directory from 0x0a, a file from 0x09, both or
                // neither; the lists keep reply order.
                if (tiResponse.getResponseCode() == TiResponseCode.Pending) {
                    if (tiResponse.getHeader((byte) 0x0a) != null) {
                        TiCloudDirectoryInfo info = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, tiResponse.getHeader((byte) 0x0a).getValue());
                        cloudDirectoryList.add(info);
                    }

                    if (tiResponse.getHeader((byte) 0x09) != null) {
                        TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, tiResponse.getHeader((byte) 0x09).getValue());
                        cloudFileList.add(info);
                    }
                } else if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    // OK ends the stream and hands over both accumulated lists, which may be
                    // empty. Any other code, or a timeout, gives null for both.
                    callback.process(cloudDirectoryList, cloudFileList);
                } else {
                    callback.process(null, null);
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null, null);
            }
        });
        broadcast.sendRequest();
    }

    public static void uploadCloudFile(long parentDirectoryId, int type, TiCloudFileExtraInfo info, final TiCallback<TiResponse> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_UPLOAD_CLOUD_FILE);
        // The upload's random key goes in 0x07 and the parent directory in 0x09. The extra info
        // object goes in 0x0a through the object form of addHeader.
        request.addHeader((byte) 0x07, info.randomKey);
        request.addHeader((byte) 0x09, parentDirectoryId);
        request.addHeader(info, (byte) 0x0a);
        // type goes in header 0x0b, separate from the type field inside info.
        request.addHeader((byte) 0x0b, type);

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Every reply is passed on unchecked, whatever its code; a timeout gives null.
                callback.process(tiResponse);
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    public static void createCloudDirectory(Long rootId, Long parentDirectoryId, final TiCloudDirectoryInfo directoryInfo, final TiCallback<TiCloudDirectoryInfo> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_CREATE_CLOUD_DIRECTORY);
        // rootId and parentDirectoryId are unboxed, so both must be non-null.
        request.addHeader((byte) 0x0D, rootId.longValue());
        request.addHeader((byte) 0x07, parentDirectoryId.longValue());
        // directoryInfo is serialized whole into header 0x0a and is not changed by the reply.
        request.addHeader((byte) 0x0a, TiObjectConverter.getBytes(directoryInfo));

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Success needs both an OK code and header 0x0a. The callback then gets the
                // directory decoded from the reply, not directoryInfo.
                if (tiResponse.getResponseCode() == TiResponseCode.OK && tiResponse.getHeader((byte) 0x0a) != null) {
                    TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, tiResponse.getHeader((byte) 0x0a).getValue());
                    callback.process(directoryInfo);
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * @param directoryInfo 不能为空
     * @param callback
     */
    public static void deleteCloudDirectoryOrFile(Long rootId, Long parentDirectoryId, final TiBasicModel directoryInfo, final TiCallback<Boolean> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // getType true (TiCloudDirectoryInfo) selects the directory delete event, and false
        // (TiCloudFileInfo) the file delete event. The whole model is serialized into 0x0a either
        // way.
        if (directoryInfo.getType()) {
            request.setEvent(TiBroadcast.SERVICE_DELETE_CLOUD_DIRECTORY);
        } else {
            request.setEvent(TiBroadcast.SERVICE_DELETE_CLOUD_FILE);
        }
        // Both Long ids are unboxed, so null throws NullPointerException before anything is sent.
        request.addHeader((byte) 0x0D, rootId.longValue());
        request.addHeader((byte) 0x07, parentDirectoryId.longValue());
        request.addHeader((byte) 0x0a, TiObjectConverter.getBytes(directoryInfo));

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Only OK counts as success; any other code or a timeout gives false.
                if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();
    }


    /**
     * @param rootId            不能为空
     * @param parentDirectoryId 不能为空
     * @param directoryInfo     不能为空
     * @param callback
     */
    public static void modifyOrMoveCloudDirectoryOrFile(Long rootId, Long parentDirectoryId, final TiBasicModel directoryInfo, String newFileName, Long targetDirectoryId, final TiCallback<TiResponse> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // getType true picks the directory modify event, and false the file-name modify event.
        if (directoryInfo.getType()) {
            request.setEvent(TiBroadcast.SERVICE_MODIFY_CLOUD_DIRECTORY);
        } else {
            request.setEvent(TiBroadcast.SERVICE_MODIFY_FILE_NAME);
        }
        request.addHeader((byte) 0x0D, rootId.longValue());
        request.addHeader((byte) 0x07, parentDirectoryId.longValue());
        request.addHeader((byte) 0x0a, TiObjectConverter.getBytes(directoryInfo));

        // A null targetDirectoryId omits header 0x09, and a null newFileName leaves the body
        // unset; both may be sent together.
        if(targetDirectoryId != null){
            request.addHeader((byte) 0x09,targetDirectoryId.longValue());
        }

        if (newFileName != null)
            request.setBody(newFileName);

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Only OK replies reach the callback; other codes and timeouts give null.
                if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    callback.process(tiResponse);
                } else
                    callback.process(null);

            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }


    public static void searchFileByNameConditions(Long rootId, String condition, final TiCallback<ArrayList<TiBasicModel>> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_SEARCH_FILE_BY_NAME_CONDITIONS);
        // rootId is unboxed and must be non-null; the search text goes in 0x0a as a string.
        request.addHeader((byte) 0x0D, rootId.longValue());
        request.addHeader((byte) 0x0a, condition);

        TiBroadcast broadcast = TiBroadcast.create(request);
        // Collects both model types in one list through the TiBasicModel interface.
        final ArrayList<TiBasicModel> msgList = new ArrayList<>();
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                if (tiResponse.getResponseCode() == TiResponseCode.Pending) {
                    // Unlike loadCloudDirectory, header 0x0a here carries a file and 0x07 a
                    // directory.
                    if (tiResponse.getHeader((byte) 0x0a) != null) {
                        TiCloudFileInfo directoryInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, tiResponse.getHeader((byte) 0x0a).getValue());
                        msgList.add(directoryInfo);
                    } else {
                        // A Pending reply without 0x0a is read as a directory from 0x07, so every
                        // such reply is expected to carry one of the two headers.
                        TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, tiResponse.getHeader((byte) 0x07).getValue());
                        msgList.add(directoryInfo);
                    }
                } else if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    // OK hands over files and directories mixed in reply order; callers tell them
                    // apart with getType.
                    callback.process(msgList);
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    public static void copyFile(long parentDirectoryId, byte[] oldFileModel, boolean isCopy, final TiCallback<TiResponse> callback) {
        TiCloudFileExtraInfo info = new TiCloudFileExtraInfo();
        info.parentDirectoryId = parentDirectoryId;
        // rootId is set to 1 regardless of the source's root, and no randomKey is set.
        info.rootId = 1L;

        // oldFileModel is a serialized TiCloudFileInfo, such as an extra info's model bytes. It is
        // decoded, renamed if copying, and re-encoded.
        TiCloudFileInfo cloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, oldFileModel);
        if (isCopy)
            cloudFileInfo.name = BrilerixApplication.getInstance().getString(R.string.copy_of) + cloudFileInfo.name;
        info.model = TiObjectConverter.getBytes(cloudFileInfo);

        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // Reuses the upload event with type 1, like uploadCloudFile, but sends no 0x07 random key
        // header.
        request.setEvent(TiBroadcast.SERVICE_UPLOAD_CLOUD_FILE);
        request.addHeader((byte) 0x09, parentDirectoryId);
        request.addHeader(info, (byte) 0x0a);
        request.addHeader((byte) 0x0b, 1);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                callback.process(tiResponse);
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * @param rootId
     * @param parentDirectoryId
     * @param cloudDirectoryInfo
     * @param callback
     */
    public static void copyCoudDirectory(Long rootId, Long parentDirectoryId, TiCloudDirectoryInfo cloudDirectoryInfo, final TiCallback<TiCloudDirectoryInfo> callback) {
        // Event 44. On -16 with header 0x0a the callback gets the server's directory. On timeout
        // or any other final code it gets null.
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_COPY_DIRECTORY_TO_CHAT);
        request.addHeader((byte) 0x07, rootId.longValue());
        request.addHeader((byte) 0x0D, parentDirectoryId.longValue());
        request.addHeader((byte) 0x0A, TiObjectConverter.getBytes(cloudDirectoryInfo));

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Pending replies fall through both branches and are ignored, so only a final
                // reply or the timeout calls back.
                if (tiResponse != null && tiResponse.getResponseCode() == TiResponseCode.OK && tiResponse.getHeader((byte) 0x0a) != null) {
                    TiCloudDirectoryInfo directionCloudDirectoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, tiResponse.getHeader((byte) 0x0a).getValue());
                    callback.process(directionCloudDirectoryInfo);
                } else if (tiResponse == null || tiResponse.getResponseCode() != TiResponseCode.Pending) {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();

    }

    public static void deleteAllTransmission(ArrayList<TiCloudFileExtraInfo> tiCloudFileExtraInfos, final TiCallback<TiResponse> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_DELETE_TRANSMISSION);

        // Each non-null info adds its own 0x0a header, so the key repeats once per transmission. A
        // null or empty list sends the event with no 0x0a header.
        if (tiCloudFileExtraInfos != null) {
            for (TiCloudFileExtraInfo info : tiCloudFileExtraInfos) {
                if (info != null)
                    request.addHeader((byte) 0x0a, TiObjectConverter.getBytes(info));
            }
        }
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // Every reply goes to the callback unchecked; a timeout gives null.
                callback.process(tiResponse);
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    public static void deleteTransmission(TiCloudFileExtraInfo tiCloudFileExtraInfo, final TiCallback<TiResponse> callback) {
        ArrayList<TiCloudFileExtraInfo> tiCloudFileExtraInfos = new ArrayList<>();
        // A null info leaves the list empty, so the delete event is still sent, carrying no 0x0a
        // header.
        if (tiCloudFileExtraInfo != null)
            tiCloudFileExtraInfos.add(tiCloudFileExtraInfo);
        deleteAllTransmission(tiCloudFileExtraInfos, callback);
    }

}
