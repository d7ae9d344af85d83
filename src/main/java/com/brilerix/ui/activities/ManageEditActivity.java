/*
 * Lets the user edit either a mail account's nickname or its signature on one screen, picking the
 * mode by comparing the TITLE extra with the nickname string resource. gotoManageEditActivity
 * packs title, address and content into the intent that onCreate reads back. onCreate shows only
 * the matching EditText and fills it with the content. It also wires text watchers that enable the
 * toolbar's right button only while the visible field has non-blank text. Pressing that button
 * calls setMailAccount when an address is set, then closes the screen.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.models.TiMailAccount;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.Consts;

public class ManageEditActivity extends AppCompatActivity {
    private TiToolbar toolbar;
    /**
     * Mode selector shared by onCreate, both watchers and setMailAccount; any value other than the
     * nickname string means signature mode.
     */
    private String _title;
    private EditText act_manage_signature_et,act_manage_nickname_et;
    /**
     * Key of the account record in the per-user preferences; when null, the button closes the
     * screen without saving.
     */
    private String _address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_edit);
        toolbar = (TiToolbar) findViewById(R.id.toolbar);
        toolbar.setMode(3);
        _title=getIntent().getStringExtra("TITLE");
        String content=getIntent().getStringExtra("CONTENT");
        _address = getIntent().getStringExtra("ADDRESS");
        toolbar.setLeftText(_title);
        act_manage_signature_et = (EditText) findViewById(R.id.act_manage_signature_et);
        act_manage_nickname_et = (EditText) findViewById(R.id.act_manage_nickname_et);
        if (act_manage_signature_et.getText().toString().trim().equals("")&&act_manage_signature_et.getText().toString().trim().toString().equals("")){
            toolbar.setToolbarRightTvEnable(false);
        }else {
            toolbar.setToolbarRightTvEnable(true);
        }
        // TITLE and CONTENT must be non-null here: the title is compared, and the content's length
        // puts the cursor at the end of the filled-in text.
        if(_title.equals(getString(R.string.email_nikname))){
            act_manage_nickname_et.setVisibility(View.VISIBLE);
            act_manage_signature_et.setVisibility(View.GONE);
            act_manage_nickname_et.setText(content);
            act_manage_nickname_et.setSelection(content.length());
        }else{
            act_manage_nickname_et.setVisibility(View.GONE);
            act_manage_signature_et.setVisibility(View.VISIBLE);
            act_manage_signature_et.setText(content);
            act_manage_signature_et.setSelection(content.length());
        }


        toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_address!=null){
                    setMailAccount();
                }
             // finish runs whether or not a save happened.
             finish();
            }
        });
        act_manage_signature_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher acts only in its own mode, so edits to the hidden field never
                // change the button state.
                if(_title.equals(getString(R.string.email_signture))) {
                    if (!s.toString().trim().equals("")) {
                        toolbar.setToolbarRightTvEnable(true);
                    } else {
                        toolbar.setToolbarRightTvEnable(false);
                    }
                }
            }
        });
        act_manage_nickname_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(_title.equals(getString(R.string.email_nikname))) {
                    if (!s.toString().trim().equals("")) {
                        toolbar.setToolbarRightTvEnable(true);
                    } else {
                        toolbar.setToolbarRightTvEnable(false);
                    }
                }

            }
        });
    }
private void setMailAccount(){
    // The preferences file is per user: for example, domain "d" and user id 7 give the file "d_7",
    // holding one entry per mail address.
    SharedPreferences _mailSharedPreferences = getSharedPreferences(Consts.REGISTER_DOMAIN+"_"+ LoginInfo.getInstance().userId,  MODE_PRIVATE);
    // The entry is a hex string of the serialized account; a missing key reads as an empty string
    // before decoding.
    TiMailAccount _mailAccount =TiObjectConverter.getObject(TiMailAccount.class, TiHelperHex.getBytes(_mailSharedPreferences.getString(_address, "")));
    SharedPreferences.Editor mailEditor = _mailSharedPreferences.edit();
    // When decoding yields no account, a fresh one is used, so only the edited field is set on it.
    if(_mailAccount==null){
        _mailAccount=new TiMailAccount();
    }
    if(_title.equals(getString(R.string.email_nikname))){
        _mailAccount.nickName=act_manage_nickname_et.getText().toString();
    }else {
        _mailAccount.signature=act_manage_signature_et.getText().toString();
    }
    // The whole object is re-encoded, so the field not edited here keeps whatever value was
    // decoded.
    String _saveStr = TiHelperHex.getHexString(TiObjectConverter.getBytes(_mailAccount));
    mailEditor.putString(_address, _saveStr);
    // commit writes synchronously, so the record is stored before finish closes the screen.
    mailEditor.commit();
}
    /**
     * Starter for callers; address may be null to edit without saving anything.
     */
    public static void gotoManageEditActivity(Context context,String title, String address, String content) {
        Intent calldialogIntent = new Intent(context, ManageEditActivity.class);
        calldialogIntent.putExtra("TITLE", title);
        calldialogIntent.putExtra("ADDRESS", address);
        calldialogIntent.putExtra("CONTENT", content);
        context.startActivity(calldialogIntent);
    }
}
