/*
 * Lets the user edit one name, starting from the "text" extra, and returns it as the "text" extra
 * with RESULT_OK when the toolbar's right action is tapped. A text watcher enables that action
 * only while the text is at most 64 bytes as counted by TiUtil.getBytes, and non-empty unless the
 * "emptyinputenable" extra is present. The same watcher shows the byte count against 64. The
 * keyboard is requested 200 ms after loading and hidden on pause.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiUtil;
import com.brilerix.ui.controls.TiToolbar;

public class EditContactNameActivity extends SwipeBackActivity {
    private TiToolbar _toolbar;
    private EditText _edit;
    private TextView _lengthTv;
    /**
     * Set by the mere presence of the "emptyinputenable" extra; its value is never read.
     */
    private boolean _emptyInputEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_name);

        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_edit_contact_name_toolbar);
        _toolbar.setMode(3);
        // Starts disabled; only the text watcher enables it.
        _toolbar.setToolbarRightTvEnable(false);

        _edit = (EditText)findViewById(R.id.act_edit_contact_name_edit);
        _lengthTv = (TextView)findViewById(R.id.act_edit_contact_name_length_tv);
    }

    private void loadData(){
        if(getIntent().hasExtra("text")){
            String text = getIntent().getStringExtra("text");
            // The watcher is already attached by now, so this setText updates the counter and the
            // save action.
            _edit.setText(text);
            _edit.setSelection(text.length());
        }

        // Requests the keyboard 200 ms after loading rather than at once.
        _edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(_edit,InputMethodManager.SHOW_FORCED);
            }
        },200);

        if(getIntent().hasExtra("emptyinputenable")){
            _emptyInputEnable = true;
        }
    }

    private void initListener() {
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to an empty string when the field has no text.
                String inputName = _edit.getText()!=null?_edit.getText().toString():"";
                confirmText(inputName);
            }
        });

        _edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int inputNameLimit = 64;
                // The limit counts bytes from TiUtil.getBytes, not characters. Text of fewer than
                // 64 characters whose bytes come to 65 still disables save.
                byte[] str = TiUtil.getBytes(s.toString());
                if(_emptyInputEnable){
                    // When empty input is allowed, only the byte limit matters.
                    _toolbar.setToolbarRightTvEnable(str.length > inputNameLimit?false:true);
                }else{
                    _toolbar.setToolbarRightTvEnable(s.length() > 0&&str.length <= inputNameLimit);
                }
                // Shows the count, for example "12/64".
                _lengthTv.setText(""+(str.length)+"/"+inputNameLimit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void confirmText(String text){
        // Used only as the result for setResult; the named class is not started.
        Intent intent = new Intent(this,MyContactInfoSettingActivity.class);
        intent.putExtra("text",text);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard whenever the screen pauses, including when it finishes after
        // confirming.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
