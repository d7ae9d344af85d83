package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import java.util.ArrayList;

/**
 * Mail header as exchanged with the server: sender, recipients, subject, post time (epoch ms) and
 * the first characters of the body.
 */
public class TiMailInfo {
    @TiFieldAnnotation(id = 1)
    public String messageId;
    @TiFieldAnnotation(id = 2, fieldtype = TiFieldAnnotation.TiFieldType.Object)
    public TiMailAddress fromMailAddress;
    @TiFieldAnnotation(id = 3, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiMailAddress> toMailAddresses;
    @TiFieldAnnotation(id = 4, fieldtype = TiFieldAnnotation.TiFieldType.ObjectArray)
    public ArrayList<TiMailAddress> ccMailAddresses;
    @TiFieldAnnotation(id = 5)
    public String subject;
    @TiFieldAnnotation(id = 6)
    public Long postDateTime;
    @TiFieldAnnotation(id = 7)
    public String bodyClip;
}
