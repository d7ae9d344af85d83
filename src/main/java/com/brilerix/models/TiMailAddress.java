/*
 * Pairs a display name with an address; the annotation ids set the serialized form.
 */
package com.brilerix.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

/**
 * A mail address with an optional display name.
 */
public class TiMailAddress {
    @TiFieldAnnotation(id = 1)
    public String mailName;
    @TiFieldAnnotation(id = 2)
    public String mailAddress;

    public TiMailAddress() {
    }

    public TiMailAddress(String mailName, String mailAddress) {
        this.mailName = mailName;
        this.mailAddress = mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    @Override
    public String toString() {
        // Gives the address alone, without the name, and an empty string when it is unset.
        return mailAddress == null ? "" : mailAddress;
    }
}
