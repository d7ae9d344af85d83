/*
 * Offers draft actions for the email being edited: saving or deleting it on the server through
 * MailWorker, or starting one of several attachment pickers. Each choice dismisses the dialog
 * first. Server results come back through a callback and are handled on the UI thread, where the
 * hosting Activity is finished only on an OK response. Local-file and cloud-drive picks return to
 * the host Activity under request codes 3 and 6, and the camera choice goes through a callback the
 * caller registers.
 */
package com.brilerix.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiMailData;
import com.brilerix.network.MailWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.ChoiceImagesActivity;
import com.brilerix.ui.activities.CloudDriveActivity;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.activities.SelectLocalFileActivity;

import java.util.ArrayList;

/**
 * Draft action dialog. When isSubject is true it shows the attachment choices (camera, gallery,
 * local file, cloud drive), otherwise save and delete. The context must be an Activity, and the
 * cloud-drive choice needs a NewEmailActivity.
 */
public class EmailDraftsDetailsDialog extends AlertDialog implements View.OnClickListener{

	private Context _context;
	private TextView dialog_save_tv, dialog_delete_tv, dialog_camera_tv, dialog_gallery_tv, dialog_local_file_tv, dialog_myclouddrive_tv;
	private LinearLayout dialog_save_ll, dialog_subject_ll;
	private boolean _isSubject;
	private TiMailData _mailData;
	private TiCallback<Integer> _cameraCallback;

	public EmailDraftsDetailsDialog(Context context, boolean isSubject) {
		super(context, R.style.TiDialogGlobal);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = (int) (250 * context.getResources().getDisplayMetrics().density);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.dimAmount  = 0.36f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		_isSubject = isSubject;
		_context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_email_drafts_details);
		initFindViewById();
	}

	private void initFindViewById(){
		dialog_save_ll = (LinearLayout) findViewById(R.id.dialog_save_ll);
		dialog_save_tv = (TextView) findViewById(R.id.dialog_save_tv);
		dialog_save_tv.setOnClickListener(this);
		dialog_delete_tv = (TextView) findViewById(R.id.dialog_delete_tv);
		dialog_delete_tv.setOnClickListener(this);
		dialog_subject_ll = (LinearLayout) findViewById(R.id.dialog_subject_ll);
		dialog_camera_tv = (TextView) findViewById(R.id.dialog_camera_tv);
		dialog_camera_tv.setOnClickListener(this);
		dialog_gallery_tv = (TextView) findViewById(R.id.dialog_gallery_tv);
		dialog_gallery_tv.setOnClickListener(this);
		dialog_local_file_tv = (TextView) findViewById(R.id.dialog_local_file_tv);
		dialog_local_file_tv.setOnClickListener(this);
		dialog_myclouddrive_tv = (TextView) findViewById(R.id.dialog_myclouddrive_tv);
		dialog_myclouddrive_tv.setOnClickListener(this);

		if(_isSubject){
			dialog_subject_ll.setVisibility(View.VISIBLE);
			dialog_save_ll.setVisibility(View.GONE);
		} else {
			dialog_subject_ll.setVisibility(View.GONE);
			dialog_save_ll.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Must be called before save or delete is tapped, because both read _mailData and delete
	 * dereferences its id.
	 */
	public void setDatatoDialog(TiMailData mailData){
		_mailData = mailData;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_save_tv:
			dismiss();
			// The reply is handled inside runOnUiThread so that finish runs on the main thread,
			// whichever thread delivers the response. A null response or any code other than OK
			// leaves the Activity open.
			MailWorker.saveDraftMail(_mailData, new TiCallback<TiResponse>() {

				@Override
				public void process(final TiResponse rsp) {
					((Activity)_context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(rsp != null) {
								int i = rsp.getResponseCode();
								if (i == TiResponseCode.OK) {
									((Activity)_context).finish();
								}
							}
						}
					});
				}
			});
			break;
		case R.id.dialog_delete_tv:
			dismiss();
			// A null id means the draft has no server copy, so the Activity is finished without a
			// delete request. Otherwise deleteMail is sent, and finish waits for an OK reply.
			if(_mailData.id == null) {
				((Activity)_context).finish();
			} else {
				MailWorker.deleteMail(1, _mailData.id, new TiCallback<TiResponse>() {

					@Override
					public void process(final TiResponse response) {
						((Activity)_context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(response != null) {
									int i = response.getResponseCode();
									if (i == TiResponseCode.OK) {
										((Activity)_context).finish();
									}
								}
							}
						});
					}

				});
			}
			break;
		case R.id.dialog_camera_tv:
			dismiss();
			// Requires setCameraCallback beforehand. The value 1 is passed to the caller
			// unchanged.
			_cameraCallback.process(1);
			break;
		case R.id.dialog_gallery_tv:
			dismiss();
			showGallery();
			break;
		case R.id.dialog_local_file_tv:
			dismiss();
			showFileChooser();
			break;
		case R.id.dialog_myclouddrive_tv:
			dismiss();
			// Uses request code 6 with the "MAIL" extra, and the host's onActivityResult must
			// match that code to receive the cloud-drive choice.
			Intent intent = new Intent(_context, CloudDriveActivity.class);
			intent.putExtra("MAIL","mail");
			((NewEmailActivity)_context).startActivityForResult(intent, 6);
			break;
		default:
			break;
		}
	}


	/**
	 * A raw TiCallback is accepted and stored as TiCallback<Integer>, so the caller's callback
	 * must accept the Integer it receives.
	 */
	public void setCameraCallback(TiCallback cameraCallback) {
		_cameraCallback = cameraCallback;
	}

	private void showGallery() {
		// Starts multiple-image selection with an empty initial list. The 2 is passed to
		// ChoiceImagesActivity unchanged.
		ChoiceImagesActivity.choiceImagesMultiple(_context, new ArrayList<>(), 2);
	}

	private void showFileChooser() {
		// Request code 3 marks the local-file result for the host Activity's onActivityResult.
		Intent intent = new Intent(_context, SelectLocalFileActivity.class);
		((Activity)_context).startActivityForResult(intent, 3);
	}

}
