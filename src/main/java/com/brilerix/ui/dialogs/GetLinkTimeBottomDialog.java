/*
 * Bottom-anchored, full-width, dimmed sheet that only inflates its layout and attaches no
 * listeners of its own.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.brilerix.R;

public class GetLinkTimeBottomDialog extends AlertDialog{

	public GetLinkTimeBottomDialog(Context context) {
		super(context, R.style.TiDialogGlobal);
		final Window window = this.getWindow();
        // Window setup happens in the constructor so the no-title feature is requested before
        // onCreate sets the content. Zero decor padding lets the sheet span the full width, slide
        // in with popwindow_anima and dim the screen behind at 0.36.
        window.requestFeature(Window.FEATURE_NO_TITLE);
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
		setContentView(R.layout.dialog_getlink_time_botom);
	}

}
