/*
 * Text-entry dialog that hands the typed string to a TextCallback when the create button is
 * pressed. The constructor sizes a 250dp dimmed window, and onCreate inflates the layout, binds
 * the views, applies the hint and raises the keyboard. A TextWatcher decides on each edit whether
 * the create button is enabled, using the optional byte limit and the empty-input switch. Every
 * close path hides the keyboard before dismissing.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiUtil;

public class EmailAddTagDialog extends AlertDialog{

	private Context _context;
	private TextView dialog_cancel_tv, dialog_create_tv,dialog_title_tv;
	private ImageView dialog_close_iv;
	private EditText dialog_et;
	private boolean _emptyInputEnable;
	private int editLengthLimit;
	private TextCallback _callback;
	private String hintText;
	
	public EmailAddTagDialog(Context context, final String hintText, TextCallback callback) {
		super(context, R.style.TiDialogGlobal);
		_context = context;
		_callback = callback;
		this.hintText = hintText;
		// -1 means no length limit. groupNameLimit replaces it, and only values above zero are
		// enforced.
		editLengthLimit = -1;
		_handler=new Handler();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density; 
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		setCancelable(true);
        setCanceledOnTouchOutside(false);
        params.width = (int) (250 * density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount  = 0.36f;
        getWindow().setAttributes(params);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The placeholder EditText, together with clearing FLAG_ALT_FOCUSABLE_IM, lets AlertDialog
        // allow the soft keyboard. The content is replaced later in onCreate.
        setView(new EditText(getContext()));
	}
	
	public EmailAddTagDialog(Context context, TextCallback callback) {
		this(context, "", callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_email_add_tag);
		initFindViewById();
		// The two-argument constructor passes an empty hint, and in that case the layout's own
		// hint is kept.
		if(hintText.length()>0){
			dialog_et.setHint(hintText);
		}
		// Posting delays the keyboard request until the EditText is attached and laid out, so
		// showSoftInput has a view it can act on.
		dialog_et.post(new Runnable() {

			@Override
			public void run() {
				showKeyBoard(dialog_et);
			}
		});
	}
	
	private void initFindViewById(){
		dialog_close_iv = (ImageView) findViewById(R.id.dialog_close_iv);
		dialog_title_tv = (TextView) findViewById(R.id.dialog_title_tv);
		dialog_cancel_tv = (TextView) findViewById(R.id.dialog_cancel_tv);
		dialog_create_tv = (TextView) findViewById(R.id.dialog_create_tv);
		dialog_et = (EditText) findViewById(R.id.dialog_et);
		dialog_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With a limit, the byte count from TiUtil.getBytes must not exceed it. For
				// example, with limit 10 a 12-byte entry disables the button, and an empty entry
				// is allowed only after setEmptyInputEnable. Without a limit, any non-empty text
				// or the empty-input switch enables it.
				if(editLengthLimit > 0){
					if(_emptyInputEnable) {
						setSaveButtonEnable(TiUtil.getBytes(s.toString()).length <= editLengthLimit);
					} else {
						setSaveButtonEnable(s.length() > 0 && TiUtil.getBytes(s.toString()).length <= editLengthLimit);
					}
				} else {
					setSaveButtonEnable(s.length() > 0 || _emptyInputEnable);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		dialog_close_iv.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				dismiss();
			}
		});
		
		dialog_cancel_tv.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				dismiss();
			}
		});
		dialog_create_tv.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// The callback gets the text before dismiss. Hiding the keyboard first uses the
				// window token while the window is still showing.
				hideKeyBoard();
				_callback.getText(dialog_et.getText().toString());
				dismiss();
			}
		});
	}
	/**
	 * Like setTitle and setButtonText, this touches views bound in onCreate, so it must be called
	 * after show(). The cursor is placed at the end of the new text.
	 */
	public void setText(String text){
		dialog_et.setText(text);
		dialog_et.setSelection(text.length());
	}
	

	private void setSaveButtonEnable(boolean enabled) {
		dialog_create_tv.setEnabled(enabled);
	}
	
	public void groupNameLimit(int limit){
		editLengthLimit = limit;
	}
	
	public void setTitle(String text){
		dialog_title_tv.setText(text);
	}
	
	public void setButtonText(String leftText,String rightText){
		dialog_cancel_tv.setText(leftText);
		dialog_create_tv.setText(rightText);
	}
	
	public void setEmptyInputEnable() {
		_emptyInputEnable = true;
	}
	
	public String getText(){
		return dialog_et.getText().toString();
	}
	
	private void showKeyBoard(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}
	
	private void hideKeyBoard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
	private Handler _handler;

	public interface TextCallback{
		public void getText(String text);
	}
}
