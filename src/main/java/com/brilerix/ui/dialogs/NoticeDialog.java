/*
 * Shows a non-cancelable, fixed-width notice with a content text, a done button and a close icon,
 * both of which dismiss by default. The text setters work before or after the dialog is shown:
 * they store the value, apply it right away if the view exists, and initLoad applies stored values
 * once onCreate has found the views. setButtonClickListener needs the done view, so it is usable
 * only after onCreate, and it replaces the default dismiss listener.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;

public class NoticeDialog extends AlertDialog {
    private Context _context;

    private ImageView _closeIv;
    private TextView _contentTv, _doneTv;

    private String _OKButtonText;
    private String _contentText;

    public NoticeDialog(Context context) {
        super(context, R.style.TiDialogGlobal);
        _context = context;

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // 300dp in pixels; density 3.0 gives 900 px.
        int width = (int) (300 * context.getResources().getDisplayMetrics().density);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.3f;//Dimness
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);

        // Views first, then listeners, then stored texts, since each step needs the views found in
        // the step before.
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
        _closeIv = (ImageView) findViewById(R.id.dialog_notice_close_tip_iv);
        _contentTv = (TextView) findViewById(R.id.dialog_notice_content_tv);
        _doneTv = (TextView) findViewById(R.id.dialog_notice_done_tv);
    }

    private void initListener() {
        // close
        _closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        _doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void initLoad() {
        // Null means the setter was never called, so the layout's default text stays.
        if (_contentText != null) _contentTv.setText(_contentText);
        if (_OKButtonText != null) _doneTv.setText(_OKButtonText);
    }

    public void setContentText(String content) {
        _contentText = content;
        // Before onCreate, _contentTv is still null, so the text is only stored and initLoad shows
        // it later.
        if (_contentTv != null) _contentTv.setText(content);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        // Requires onCreate to have run, since _doneTv is null before that. The new listener
        // replaces dismiss, so it must close the dialog itself if needed.
        _doneTv.setOnClickListener(listener);
    }

    public void setOKButtonText(String str) {
        _OKButtonText = str;
        if (_doneTv != null) _doneTv.setText(str);
    }
}
