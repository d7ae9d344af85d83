package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * Navigator reply for one company domain: the IM host ("host:port") and the HTTP prefixes. EXPIRE
 * is the validity in seconds; expireTime is the local expiry in epoch milliseconds. The annotation
 * ids set the serialized form shared with the server, so keep them unchanged.
 */
public class TiNavigatorModel {
    @TiFieldAnnotation(id = 1)
    public String URL_DOMAIN;
    @TiFieldAnnotation(id = 2)
    public String IMHOST;
    @TiFieldAnnotation(id = 3)
    public String URL_PREFIX_FILE;
    @TiFieldAnnotation(id = 4)
    public String URL_PREFIX_SYSTEM;
    @TiFieldAnnotation(id = 5)
    public int EXPIRE;
    @TiFieldAnnotation(id = 6)
    public long expireTime;
}
