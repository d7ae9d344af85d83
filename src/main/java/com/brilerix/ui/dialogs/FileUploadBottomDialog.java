/*
 * Bottom-anchored action sheet for uploading into a cloud folder, with options for a new folder,
 * the camera, the gallery or a local file. The constructor configures the window before any
 * content exists, onCreate binds the four options, and each tap dismisses the sheet before
 * starting its action. The parent directory and root ids are only passed on to the new-folder
 * dialog. The camera option defers to a callback the caller supplies.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.ChoiceImagesActivity;
import com.brilerix.ui.activities.SelectLocalFileActivity;

import java.util.ArrayList;

public class FileUploadBottomDialog extends AlertDialog implements View.OnClickListener{

	private Context _context;
	private TextView dialog_newfolder_tv, dialog_shoot_tv, dialog_gallery_tv, dialog_localfile_tv;
	private Long _parentDirectoryId;
	private long _rootId;
	private TiCallback _callback;

	public FileUploadBottomDialog(Context context, Long parentid, long rootId) {
		super(context, R.style.TiDialogGlobal);
		_context = context;
		_parentDirectoryId = parentid;
		_rootId = rootId;
		final Window window = this.getWindow();
        // requestFeature must run before content is set. That holds here because onCreate, which
        // calls setContentView, runs later on show().
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Removing decor padding lets the MATCH_PARENT width reach both screen edges, with the
        // window pinned to the bottom and animated by the popwindow_anima style.
        window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.windowAnimations = R.style.popwindow_anima;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount  = 0.36f;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_file_upload_bottom);
		initFindViewById();
	}

	private void initFindViewById(){
		dialog_newfolder_tv = (TextView) findViewById(R.id.dialog_newfolder_tv);
		dialog_shoot_tv = (TextView) findViewById(R.id.dialog_shoot_tv);
		dialog_gallery_tv = (TextView) findViewById(R.id.dialog_gallery_tv);
		dialog_localfile_tv = (TextView) findViewById(R.id.dialog_localfile_tv);
		dialog_newfolder_tv.setOnClickListener(this);
		dialog_shoot_tv.setOnClickListener(this);
		dialog_gallery_tv.setOnClickListener(this);
		dialog_localfile_tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_gallery_tv:
			dismiss();
			ChoiceImagesActivity.choiceImagesMultiple(_context, new ArrayList<>(), 2);
			break;
		case R.id.dialog_localfile_tv:
			dismiss();
			SelectLocalFileActivity.gotoSelectLocalFileActivity(_context);
			break;
		case R.id.dialog_newfolder_tv:
			dismiss();
			// The parent id is a boxed Long and is handed over as given, including null.
			MyCloudDriveDialog dialog = new MyCloudDriveDialog(_context, _parentDirectoryId, _rootId);
			dialog.show();
			break;
		case R.id.dialog_shoot_tv:
			dismiss();
			showCamera();
			break;
		default:
			break;
		}
	}

	public void setCallback(TiCallback callback){
		_callback = callback;
	}

	private void showCamera(){
		// Requires setCallback beforehand. null is passed as the result, so the caller only learns
		// that the camera option was chosen.
		_callback.process(null);
	}
}
