/*
 * Edits one tagged phone number or email address and returns it through setResult; the "addphone"
 * extra picks the mode and defaults to phone. Prefill comes from the phone_tag and phone_number
 * extras, or else from email_tag and email_address. A "position" extra marks an existing entry: it
 * shows the delete row and is sent back with the result. Confirm returns the tag and value under
 * the keys for the current mode. Delete returns only addphone and position, with no tag or value
 * keys. Both text watchers call checkConfirmEnable, so confirm stays enabled only while both
 * fields are non-empty.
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
import com.brilerix.ui.controls.TiToolbar;

public class EditContactPhoneActivity extends SwipeBackActivity {

    /**
     * Defaults to true, so a missing extra means phone mode.
     */
    private boolean addPhone;//true:add phone , false: add email

    private TiToolbar _toolbar;
    private TextView _tagTv;
    private EditText _tagEdit;
    private EditText _contentEdit;
    private TextView _deleteTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_phone);

        initIntent();
        initFindView();
        initListener();
        loadData();
        // A prefill calls setText and fires the watchers, but an empty prefill calls neither. This
        // call therefore sets the starting state, disabled when both fields are empty.
        checkConfirmEnable();
    }

    private void initIntent(){
        addPhone = getIntent().getBooleanExtra("addphone",true);
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_edit_contact_phone_toolbar);
        _toolbar.setMode(3);

        _tagTv = (TextView)findViewById(R.id.act_edit_contact_phone_number_tv);
        _tagEdit = (EditText)findViewById(R.id.act_edit_contact_phone_tag_edit);
        _contentEdit = (EditText)findViewById(R.id.act_edit_contact_phone_number_edit);
        _deleteTv = (TextView)findViewById(R.id.act_edit_contact_phone_delete_tv);

        _tagEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(_tagEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void loadData(){
        if(addPhone){
            // Both modes set the same toolbar text; only the field label differs.
            _toolbar.setLeftText(getString(R.string.add_tag));
            _tagTv.setText(getString(R.string.add_phone));
        }else{
            _toolbar.setLeftText(getString(R.string.add_tag));
            _tagTv.setText(getString(R.string.add_email));
        }

        if(getIntent().hasExtra("position")){
            _deleteTv.setVisibility(View.VISIBLE);
        }else{
            _deleteTv.setVisibility(View.GONE);
        }

        String tagText = "";
        String addressText = "";
        // Phone keys are checked first, so when both sets of extras are present the phone values
        // are used.
        if(getIntent().hasExtra("phone_tag")){
            tagText = getIntent().getStringExtra("phone_tag");
            addressText = getIntent().getStringExtra("phone_number");
        }else if(getIntent().hasExtra("email_tag")){
            tagText = getIntent().getStringExtra("email_tag");
            addressText = getIntent().getStringExtra("email_address");
        }

        // With no tag to prefill, focus goes to the tag field instead.
        if(tagText.length()>0){
            _tagEdit.setText(tagText);
            _tagEdit.setSelection(tagText.length());
        }else{
            _tagEdit.setFocusable(true);
            _tagEdit.requestFocus();
        }

        if(addressText.length()>0){
            _contentEdit.setText(addressText);
            _contentEdit.setSelection(addressText.length());
        }
    }

    private void initListener() {
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only the tag here; an empty value is already blocked because the action
                // is disabled.
                if(_tagEdit.getText()!=null&&_tagEdit.getText().length()>0){
                    confirmText();
                }
            }
        });

        _deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        _tagEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkConfirmEnable();
                // Removes every '|' from the tag. The setText call re-enters this watcher once
                // with text that has no '|', so the recursion stops there.
                if(s.toString().contains("|")){
                    String origText = s.toString();
                    _tagEdit.setText(origText.replace("|",""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkConfirmEnable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void checkConfirmEnable(){
        // Only length is tested, so a field holding only spaces counts as filled.
        _toolbar.setToolbarRightTvEnable(_tagEdit.getText().length()>0&&_contentEdit.getText().length()>0);
    }

    private void confirmText(){
        Intent intent = new Intent(this,MyContactInfoSettingActivity.class);
        if(addPhone){
            intent.putExtra("phone_tag",_tagEdit.getText().toString());
            intent.putExtra("phone_number",_contentEdit.getText().toString());
        }else{
            intent.putExtra("email_tag",_tagEdit.getText().toString());
            intent.putExtra("email_address",_contentEdit.getText().toString());
        }
        if(getIntent().hasExtra("position")){
            // The -1 default cannot be returned here because the extra has already been checked
            // for.
            intent.putExtra("position",getIntent().getIntExtra("position",-1));
        }

        setResult(RESULT_OK,intent);
        finish();
    }

    private void delete(){
        Intent intent = new Intent(this,MyContactInfoSettingActivity.class);
        intent.putExtra("addphone",addPhone);
        // Falls back to -1 without a position extra, but the delete row is visible only when that
        // extra exists.
        intent.putExtra("position",getIntent().getIntExtra("position",-1));
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
