// Stand-in for the foamtrace PhotoPicker library (com.foamtrace.photopicker), not the library
// itself: starts PhotoPickerActivity, which asks the system's image picker for pictures and
// returns their file paths in the "select_result" extra.
package com.foamtrace.photopicker.intent;

import android.content.Context;
import android.content.Intent;

import com.foamtrace.photopicker.PhotoPickerActivity;
import com.foamtrace.photopicker.SelectModel;

public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context context) {
        super(context, PhotoPickerActivity.class);
    }

    public void setSelectModel(SelectModel model) {
        putExtra(PhotoPickerActivity.EXTRA_SELECT_MODE, model);
    }
}
