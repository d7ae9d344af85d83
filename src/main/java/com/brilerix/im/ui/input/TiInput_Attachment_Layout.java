/*
 * Builds the grid of six attachment tiles and gives each one its action. Album and contact open
 * pickers for a result. Camera and location post a local broadcast of a one-header message. File
 * opens a dialog to choose a cloud or local source. Email is handed to the chat screen only when
 * the user has an address. Several handlers cast the constructing Context to Activity or
 * ChatActivity, so the layout needs a ChatActivity context, and results return to that activity
 * under the ChatActivity request codes.
 */
package com.brilerix.im.ui.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.activities.ChoiceImagesActivity;
import com.brilerix.ui.activities.ExclusiveChoiceActivity;
import com.brilerix.ui.activities.SelectLocalFileActivity;
import com.brilerix.ui.dialogs.TiDialogGlobal;

import java.util.ArrayList;

public class TiInput_Attachment_Layout extends LinearLayout{

	private TiInput_Attachment_Item image;
	private TiInput_Attachment_Item camera;
	private TiInput_Attachment_Item file;
	private TiInput_Attachment_Item contact;
	private TiInput_Attachment_Item location;
	private TiInput_Attachment_Item email;
	
	public TiInput_Attachment_Layout(Context context) {
		this(context,null);
	}

	/**
	 * context is final because every anonymous click handler below captures it.
	 */
	public TiInput_Attachment_Layout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.input_attachment_layout, this);
		
		image = (TiInput_Attachment_Item) view.findViewById(R.id.input_attachment_layout_image);
		image.setName(getContext().getString(R.string.inputbar_album));
		image.setImage(R.drawable.selector_inputbar_picture);
		// This replaces the click listener the tile set on itself in its own constructor.
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the multi-image picker with an empty initial selection, so the result
				// arrives under REQUEST_CODE_IMAGE.
				ChoiceImagesActivity.choiceImagesMultiple(context,new ArrayList<>(),ChatActivity.REQUEST_CODE_IMAGE);
			}
		});
		
		camera = (TiInput_Attachment_Item) view.findViewById(R.id.input_attachment_layout_camera);
		camera.setName(getContext().getString(R.string.inputbar_camera));
		camera.setImage(R.drawable.selector_inputbar_camera);
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Camera and location build the same message type and broadcast code; they differ
				// only in the header key they add, 2 here and 5 for location.
				TiMessage message = new TiMessage((byte) 1);
				message.addHeader((byte) 2,1);
				TiBroadcast.sendLocalBroadcast(23, message);
			}
		});
		
		file = (TiInput_Attachment_Item) view.findViewById(R.id.input_attachment_layout_file);
		file.setName(getContext().getString(R.string.inputbar_file));
		file.setImage(R.drawable.selector_inputbar_file);
		file.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectFileDialog(context);
			}
		});
		
		contact = (TiInput_Attachment_Item) view.findViewById(R.id.input_attachment_layout_contact);
		contact.setName(getContext().getString(R.string.inputbar_card));
		contact.setImage(R.drawable.selector_inputbar_contact);
		contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The boolean "vcard" extra is set on the picker intent, and the cast below
				// requires an Activity context.
				Intent selectContact = new Intent(context,ExclusiveChoiceActivity.class);
				selectContact.putExtra("vcard", true);
				((Activity) context).startActivityForResult(selectContact, ChatActivity.REQUEST_CODE_CHOICE_VCARD);
			}
		});

		location = (TiInput_Attachment_Item) view.findViewById(R.id.input_attachment_layout_location);
		location.setName(getContext().getString(R.string.inputbar_location));
		location.setImage(R.drawable.selector_inputbar_location);
		location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TiMessage message = new TiMessage((byte) 1);
				message.addHeader((byte) 5,1);
				TiBroadcast.sendLocalBroadcast(23, message);
			}
		});

		email = (TiInput_Attachment_Item) view.findViewById(R.id.input_attachment_layout_email);
		email.setName(getContext().getString(R.string.inputbar_email));
		email.setImage(R.drawable.selector_inputbar_email);
		email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check comes before size() so that a user with no email list gets the
				// toast instead of an exception.
				if(LoginInfo.getInstance().userInfo.mainEmail != null&&LoginInfo.getInstance().userInfo.mainEmail.size()>0) {
					((ChatActivity)context).requestSendEmail();
				}else{
					BrilerixApplication.getInstance().shortToast(getResources().getString(R.string.user_no_email_address));
				}
			}
		});
	}

	private void showSelectFileDialog(final Context context){
		final AlertDialog cloudDrive = new AlertDialog.Builder(context,R.style.TiDialogGlobal).create();
		// Back and a touch outside both close the dialog without choosing a source.
		cloudDrive.setCancelable(true);
		cloudDrive.setCanceledOnTouchOutside(true);
		TiDialogGlobal.initAlertDialog(cloudDrive);
		cloudDrive.show();
		// Content is set only after show(), because AlertDialog installs its own content while it
		// is first created during show(), and that would overwrite an earlier call.
		cloudDrive.getWindow().setContentView(R.layout.dialog_cloud_drive);
		// The dialog_transmission_tv row becomes the cloud option; it dismisses the dialog before
		// the chat activity takes over.
		TextView uploadTv = (TextView) cloudDrive.getWindow().findViewById(R.id.dialog_transmission_tv);
		uploadTv.setText(getContext().getString(R.string.inputbar_file_menu_cloud));
		uploadTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cloudDrive.dismiss();
				((ChatActivity)context).requestCloudDrive();
			}
		});
		// The dialog_trash_tv row becomes the local-file option and starts SelectLocalFileActivity
		// for REQUEST_CODE_LOCAL_FILE.
		TextView cancelTv = (TextView) cloudDrive.getWindow().findViewById(R.id.dialog_trash_tv);
		cancelTv.setText(getContext().getString(R.string.inputbar_file_menu_local));
		cancelTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cloudDrive.dismiss();
				Intent intent = new Intent(context, SelectLocalFileActivity.class);
				((ChatActivity)context).startActivityForResult(intent, ChatActivity.REQUEST_CODE_LOCAL_FILE);
			}
		});
	}

}
