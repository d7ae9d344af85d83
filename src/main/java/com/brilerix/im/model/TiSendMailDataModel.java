/*
 * Holds one serialized mail content part: type, data, charset and content id. Fields a constructor
 * does not take stay null.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * 邮件内容
 */
public class TiSendMailDataModel {
    @TiFieldAnnotation(id = 1)
    public Integer type;

    @TiFieldAnnotation(id = 2)
    public String data;

    @TiFieldAnnotation(id = 3)
    public String charset;

    @TiFieldAnnotation(id = 4)
    public String contentId;

    public TiSendMailDataModel() {

    }

    public TiSendMailDataModel(Integer type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * charset stays null with this constructor.
     */
    public TiSendMailDataModel(Integer type, String data, String contentId) {
        this.type = type;
        this.data = data;
        this.contentId = contentId;
    }
}
