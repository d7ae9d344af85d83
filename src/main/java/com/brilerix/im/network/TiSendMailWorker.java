/*
 * Sends one outgoing mail to the server as a chain of Pending responses on a transaction the
 * server opened, and records the mail locally as sent or as a draft. sendMailInfo answers first
 * with the serialized mail info, then checkTotalLength compares the local total against the limit
 * in request header 9: over the limit saves a draft, otherwise sendMail walks the parts. Each part
 * goes out through sendModel and sendData, and each file chunk is sent only from the completion
 * callback of the previous one, so parts and chunks leave in order and the final OK follows the
 * last part. Progress and failures are reported through remote broadcast 82, keyed by the random
 * key given with the SENDING state.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ticommon.tiutil.TiUtil;
import com.brilerix.ui.controls.Item_Top_Toast;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TiSendMailWorker {

    private TiTransaction _trans;
    /**
     * Set by cancelSendMail; every sending step checks it first, so a cancel stops the chain at
     * the next chunk or part.
     */
    private boolean _isCancelled;
    private TiMailInfo _mailInfo;
    /**
     * Iterator over the caller's list: each part sent is removed from that list, while _list keeps
     * a full copy used for totals, database rows and file copies.
     */
    private Iterator<TiSendMailDataModel> _iterator;
    private ArrayList<TiSendMailDataModel> _list;
    private String _randomKey;
    /**
     * Read buffer reused for every chunk; its length is the chunk size.
     */
    private byte[] bytes = new byte[16384];
    /**
     * Nonzero only after an over-size stop, where it holds the server's limit for the broadcast.
     */
    private long _size = 0;
    /**
     * Row id of an existing mail record, or null; when set, both database inserts reuse it as the
     * row's id.
     */
    private Long _id;

    public TiSendMailWorker(TiMailInfo mailInfo, List<TiSendMailDataModel> list, Long id) {
        _mailInfo = mailInfo;
        _iterator = list.iterator();
        _list = new ArrayList<>();
        _list.addAll(list);
        _id = id;
    }

    /**
     * Answers the pending transaction with -5 if sending had started, then saves the mail as a
     * draft and broadcasts the cancel state.
     */
    public void cancelSendMail(String randomKey) {
        _isCancelled = true;
        if (_trans != null) {
            _trans.sendResponse((byte) -5);
        }
        insertDraftDb();
        updateMailState(Item_Top_Toast.CANCEL_SAVEDRAFT, randomKey);
    }

    public void sendFailed(String randomKey) {
        // A cancel or an over-size stop has already saved a draft, so nothing more is saved after one.
        if (!_isCancelled) {
            if (_size == 0) {
                insertDraftDb();
                updateMailState(Item_Top_Toast.SENT_FAILURE_SAVEDRAFT, randomKey);
            }
        }
    }

    private void sendOverSize() {
        insertDraftDb();
        updateMailState(Item_Top_Toast.SENT_FAILURE_OVERSIZE, _randomKey);
    }

    public void updateMailState(int mailState, String randomKey) {
        // The key passed with SENDING is kept because sendOverSize has no key argument; SENDING
        // has to be broadcast before the size check for an over-size report to carry the key.
        if (mailState == Item_Top_Toast.SENDING) {
            _randomKey = randomKey;
        }
        TiMessage msg = new TiMessage((byte) 1);
        msg.addHeader((byte) 11, mailState);
        if (mailState == Item_Top_Toast.SENT_FAILURE_OVERSIZE) {
            msg.addHeader((byte) 9, _size);
        }
        msg.addHeader((byte) 7, randomKey);
        TiBroadcast.sendRemoteBroadcast(82, msg);
    }

    /**
     * The mail info goes out first, then the size check decides whether the parts follow.
     */
    public void sendMailInfo(TiTransaction trans) {
        _trans = trans;
        if (_isCancelled) return;
        TiResponse response = trans.buildResponse(TiResponseCode.Pending);
        response.addHeader((byte) 10, TiObjectConverter.getBytes(_mailInfo));
        trans.sendResponse(response);
        checkTotalLength(trans);
    }

    private void sendMail(TiTransaction transaction) {
        if (_isCancelled) {
            return;
        }
        // When no parts remain, the transaction is finished with OK.
        if (_iterator.hasNext()) {
            TiSendMailDataModel model = _iterator.next();
            _iterator.remove();
            sendModel(transaction, model);
        } else {
            transaction.sendResponse(TiResponseCode.OK);
        }
    }

    /**
     * Stores the mail as sent (type 1, folder 1) under the server mail id. Text and HTML parts
     * (types 0 and 1) are not kept as models, since copyFileToLocal writes them as files; a return
     * of -1 means no row, so nothing is copied.
     */
    public void insertDb(long mailId) {
        TiMailData mailData = new TiMailData();
        mailData.mailId = mailId;
        mailData.mailInfo = _mailInfo;
        mailData.type = 1;
        mailData.dirId = 1;
        mailData.fromId = LoginInfo.getInstance().userId;
        mailData.models = new ArrayList<>();
        for (TiSendMailDataModel model : _list) {
            if (model.type == 0
                    || model.type == 1) {
                continue;
            }
            mailData.models.add(model);
        }
        if (_id != null) {
            mailData.id = _id;
        }
        long dbId = TiMailListDb.insert(mailData);
        if (dbId != -1) {
            copyFileToLocal(dbId);
        }
    }

    /**
     * Same steps as insertDb but as a draft (type 0, folder 0) with no server mail id.
     */
    private void insertDraftDb() {
        TiMailData mailData = new TiMailData();
        mailData.mailInfo = _mailInfo;
        mailData.type = 0;
        mailData.dirId = 0;
        mailData.fromId = LoginInfo.getInstance().userId;
        mailData.models = new ArrayList<>();
        for (TiSendMailDataModel model : _list) {
            if (model.type == 0
                    || model.type == 1) {
                continue;
            }
            mailData.models.add(model);
        }
        if (_id != null) {
            mailData.id = _id;
        }
        long dbId = TiMailListDb.insert(mailData);
        if (dbId != -1) {
            copyFileToLocal(dbId);
        }
    }


    /**
     * Writes non-empty text to 001.txt and HTML to 001.html in the mail's folder; type 4 files are
     * copied to the attachment folder and other types to the mail folder, each under the part of
     * the path after the last slash, e.g. /a/b/photo.jpg becomes photo.jpg.
     */
    private void copyFileToLocal(long dbId) {
        for (TiSendMailDataModel model : _list) {
            String path = null;
            if (model.type == 0) {
                if (model.data != null && !model.data.equals("")) {
                    path = Consts.getUserMailFilePath(dbId) + "001.txt";
                    FileUtils.writeToFile(model.data, path);
                }
            } else if (model.type == 1) {
                if (model.data != null && !model.data.equals("")) {
                    path = Consts.getUserMailFilePath(dbId) + "001.html";
                    FileUtils.writeToFile(model.data, path);
                }
            } else if (model.type == 4) {
                path = Consts.getUserMailAttachmentPath(dbId) + model.data.substring(model.data.lastIndexOf("/")+1);
                FileUtils.copyFile(model.data, path);
            } else {
                path = Consts.getUserMailFilePath(dbId) + model.data.substring(model.data.lastIndexOf("/")+1);
                FileUtils.copyFile(model.data, path);
            }
        }
    }

    private void checkTotalLength(TiTransaction transaction) {
        // Header 9 of the request is required and holds the allowed total. Text and HTML count by
        // string length, cloud files by the size in their hex-decoded info, other parts by file
        // length, which is 0 for a missing file; e.g. a limit of 1000 with 200 characters of text
        // and a 900-byte file gives 1100, so the mail stops as over size and 1000 is reported.
        long remoteTotalSize = transaction.getRequest().getHeader((byte) 9).getLong();
        long totalSize = 0;
        for (TiSendMailDataModel model : _list) {
            if (model.type == 0 || model.type == 1) {
                totalSize += model.data == null ? 0 : model.data.length();
            } else if (model.type == 5) {
                TiCloudFileInfo cloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, TiHelperHex.getBytes(model.data));
                totalSize += cloudFileInfo.size;
            } else {
                File f = new File(model.data);
                totalSize += f.length();
            }
        }
        if (remoteTotalSize < totalSize) {
            _size = remoteTotalSize;
            sendOverSize();
        } else {
            sendMail(transaction);
        }
    }

    private void sendModel(TiTransaction transaction, final TiSendMailDataModel model) {
        _trans = transaction;
        if (_isCancelled) {
            return;
        }

        // sendData may have shrunk the buffer on the previous model's last chunk
        bytes = new byte[16384];

        if (model.type == 0
                || model.type == 1) {
            InputStream is = new ByteArrayInputStream(TiUtil.getBytes(model.data));
            sendData(transaction, is, model.type, null);
        } else if (model.type == 2
                || model.type == 3
                || model.type == 4) {
            File file = new File(model.data);
            if (file.exists()) {
                try {
                        String fileName;
                        // Type 2 sends the full path as the name; types 3 and 4 send only the file
                        // name.
                        if (model.type == 2) {
                            fileName = model.data;
                        } else {
                            fileName = file.getName();
                        }
                        sendData(transaction, new FileInputStream(file), model.type, fileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // A missing file is skipped and the next part is sent.
                sendMail(transaction);
            }
        } else if (model.type == 5) {
            TiResponse response = transaction.buildResponse(TiResponseCode.Pending);
            response.addHeader((byte) 11, model.type.intValue());
            response.addHeader((byte) 10, TiHelperHex.getBytes(model.data));
            transaction.sendResponse(response);
            sendMail(transaction);
        }
    }

    private void sendData(final TiTransaction trans, final InputStream inputStream, int type, String fileName) {
        if (_isCancelled) {
            return;
        }
        // If the connection is down, nothing more is sent and the chain stops without an OK.
        if (trans.getConnection().isConnected()) {
            try {
                int n = inputStream.read(bytes);
                if (n > 0) {
                    TiResponse response = trans.buildResponse(TiResponseCode.Pending);
                    // Only the first chunk carries the part type and, for files, the name; type is
                    // then set to -1 so later chunks are bare data.
                    if (type >= 0) {
                        response.addHeader((byte) 11, type);
                        if (type > 1) {
                            response.addHeader((byte) 7, fileName);
                        }
                        type = -1;
                    }
                    // A short read, normally the last chunk, is copied into an array of exactly n
                    // bytes so the body has no stale tail; e.g. a 40,000-byte file goes out as
                    // 16,384, 16,384 and 7,232 bytes.
                    if (n < bytes.length) {
                        byte[] t = new byte[n];
                        System.arraycopy(bytes, 0, t, 0, t.length);
                        bytes = t;
                    }
                    response.setBody(bytes);
                    final int nextType = type;
                    // The next chunk is read only from the send-completion callback, so one chunk
                    // is in flight at a time.
                    trans.sendResponse(response, new Runnable() {
                        @Override
                        public void run() {
                            sendData(trans, inputStream, nextType, fileName);
                        }
                    });
                } else if (n <= 0) {
                    // End of stream closes it and moves on to the next part.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sendMail(trans);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
