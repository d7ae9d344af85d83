// Stand-in for the foamtrace PhotoPicker library (com.foamtrace.photopicker), not the library
// itself: how many pictures may be picked.
package com.foamtrace.photopicker;

public enum SelectModel {
    SINGLE
}
