package com.brilerix.im.model;

import com.brilerix.models.TiMailAddress;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import java.util.ArrayList;

/**
 * One mail of the local mail list: its row id, server mail id, header, parts and folder state.
 * The annotation ids set the serialized form kept in maillist.db, so keep them unchanged.
 */
public class TiMailData {
    @TiFieldAnnotation(id = 1)
    public Long id;
    @TiFieldAnnotation(id = 2)
    public long mailId;
    @TiFieldAnnotation(id = 3)
    public long fromId;
    @TiFieldAnnotation(id = 4, fieldtype = TiFieldAnnotation.TiFieldType.Object)
    public TiMailInfo mailInfo;
    @TiFieldAnnotation(id = 5, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiSendMailDataModel> models;
    @TiFieldAnnotation(id = 6, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiMailAddress> bccMailAddresses;
    @TiFieldAnnotation(id = 7)
    public int type;
    @TiFieldAnnotation(id = 8)
    public int dirId;
    @TiFieldAnnotation(id = 9)
    public int download;
    @TiFieldAnnotation(id = 10)
    public int unRead;
    @TiFieldAnnotation(id = 11)
    public int starTarget;
}
