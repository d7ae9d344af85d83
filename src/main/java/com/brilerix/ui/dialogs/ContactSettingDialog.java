/*
 * Confirmation dialog whose title, confirm label and text-field visibility depend on the mode
 * passed in. The constructor fixes a 250dp-wide, content-high, dimmed window that neither back nor
 * an outside touch can cancel. onCreate inflates the layout and applies the mode, and either
 * button only dismisses the dialog.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.R;

public class ContactSettingDialog extends AlertDialog implements View.OnClickListener{

	/** 1.下载  2.屏蔽 */
	private int _mode;
	private TextView dialog_title_tv,dialog_cancel_tv,dialog_save_tv;
	private EditText dialog_et;

	public ContactSettingDialog(Context context, int mode) {
		super(context, R.style.TiDialogGlobal);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density; 
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		setCancelable(false);
        setCanceledOnTouchOutside(false);
        // 250 dp is converted to pixels through the screen density, for example 500 px at density
        // 2.0.
        params.width = (int) (250 * density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount  = 0.6f;
        getWindow().setAttributes(params);
        // Clearing FLAG_ALT_FOCUSABLE_IM and giving AlertDialog a placeholder EditText view keeps
        // the window able to show the soft keyboard for the layout's EditText. The layout set in
        // onCreate replaces what is displayed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setView(new EditText(getContext()));
        _mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_contact_setting);
		initFindViewById();
	}
	
	private void initFindViewById() {
		dialog_title_tv = (TextView) findViewById(R.id.dialog_title_tv);
		dialog_et = (EditText) findViewById(R.id.dialog_et);
		dialog_cancel_tv = (TextView) findViewById(R.id.dialog_cancel_tv);
		dialog_save_tv = (TextView) findViewById(R.id.dialog_save_tv);
		dialog_cancel_tv.setOnClickListener(this);
		dialog_save_tv.setOnClickListener(this);
		
		// For any mode other than 1 or 2, the layout's own title, label and visible edit field are
		// left unchanged.
		if(_mode == 1){
			dialog_title_tv.setText("Download this contact to Phone Address Book?");
			dialog_save_tv.setText("Download");
			dialog_et.setVisibility(View.GONE);
		}else if(_mode == 2){
			dialog_title_tv.setText("Blocked contacts will no longer be able to call you or send you messages and emails.");
			dialog_save_tv.setText("Block");
			dialog_et.setVisibility(View.GONE);
		}
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_cancel_tv:
			dismiss();
			break;
		case R.id.dialog_save_tv:
			dismiss();
			break;
		default:
			break;
		}
	}

}
