/*
 * Shows the settings screen for the contact whose id arrives in the "userid" extra: an alias row,
 * rows to share the contact card or save it to the phone, and favorite and block switches.
 * initLoad reads the contact from TiContactsMap and redraws every view from it. It runs in
 * onCreate, again whenever broadcast channel 1 fires, and after any favorite or block request that
 * fails or times out, so the switches go back to the stored state. Alias, favorite and block
 * changes are sent as TiRequest service calls through TiBroadcast, and this screen never writes
 * the contact object itself. The single flag field decides the state: 1 shows the alias row and
 * checks favorite, -1 checks block.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.controls.TiSwitchButton;
import com.brilerix.ui.dialogs.EmailAddTagDialog;
import com.brilerix.ui.dialogs.TiDialogGlobal;

public class ContactSettingActivity extends SwipeBackActivity{
    private RelativeLayout _aliasLayout;
    private TextView _aliasName;
    private RelativeLayout _shareVCardLayout;
    private RelativeLayout _downloadToPhoneLayout;
    private TiSwitchButton _favoriteSwitch;
    private TiSwitchButton _blockSwitch;

    /**
     * Read from the "userid" extra; a missing extra defaults to 0, which initIntent treats like
     * any other non-positive id.
     */
    private long userId;
    /**
     * Replaced on every initLoad. Every click and switch handler reads it, so initLoad finishes
     * the activity when the lookup returns null.
     */
    private TiContactInfo _contactInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_setting);

        // Registered with channel 1 and this listener instance; onDestroy must unregister the same
        // pair.
        TiBroadcast.registerBroadcastListener(1,contacts_cache_change_listener);
        // initIntent must run first because initLoad looks up the contact by userId. initListener
        // runs before initLoad, which is why initLoad's setChecked calls reach the listeners.
        initIntent();
        initFindView();
        initListener();
        initLoad();
    }

    /**
     * Ignores the message contents and reloads the whole screen from the contact cache.
     */
    private TiBroadcastListener contacts_cache_change_listener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            initLoad();
        }
    };

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(1,contacts_cache_change_listener);
        super.onDestroy();
    }

    private void initIntent()
    {
        userId = getIntent().getLongExtra("userid",0);
        if (userId<=0){
            // finish() does not leave onCreate. The remaining setup steps still run, and initLoad
            // then looks up the non-positive id.
            finish();
        }
    }
    private void initFindView()
    {
        _aliasLayout = (RelativeLayout)findViewById(R.id.act_contactsetting_alias_rl);
        _aliasName = (TextView)findViewById(R.id.act_contactsetting_alias_content_tv);
        _shareVCardLayout = (RelativeLayout)findViewById(R.id.act_contactsetting_share_vcard_layout);
        _downloadToPhoneLayout = (RelativeLayout)findViewById(R.id.act_contactsetting_download_to_phone_layout);
        _favoriteSwitch = (TiSwitchButton)findViewById(R.id.act_contactsetting_favorite_switch);
        _blockSwitch = (TiSwitchButton)findViewById(R.id.act_contactsetting_block_switch);
    }
    private void initListener()
    {
        _aliasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered text goes straight to setAliasName. The alias label changes only on
                // a later initLoad.
                EmailAddTagDialog dialog = new EmailAddTagDialog(ContactSettingActivity.this, getString(R.string.dialog_contact_set_alias_inputbox),new EmailAddTagDialog.TextCallback() {
                    @Override
                    public void getText(String inpName) {
                        setAliasName(inpName);
                    }
                });
                dialog.show();
                // Prefills the stored alias, or an empty string when it is null or empty.
                dialog.setText(_contactInfo.aliasName!=null&&_contactInfo.aliasName.length()>0?_contactInfo.aliasName:"");

                dialog.setTitle(getString(R.string.contact_set_alias));
                dialog.setButtonText(getString(R.string.cancel),getString(R.string.save));
                // Lets an empty alias be saved; setAliasName sends it unchanged.
                dialog.setEmptyInputEnable();
                dialog.groupNameLimit(64);
            }
        });
        _shareVCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Message request that carries the contact object. Its serialized bytes
                // go to ExclusiveChoiceActivity under "forwardmessage", and nothing is sent from
                // this screen.
                TiRequest tiRequest = new TiRequest(TiRequestMethod.Message);
                tiRequest.addHeader((byte) 11, 6);
                tiRequest.addHeader(_contactInfo, (byte) 10);

                Intent intent = new Intent(v.getContext(), ExclusiveChoiceActivity.class);
                intent.putExtra("forwardmessage", tiRequest.toBytes());
                v.getContext().startActivity(intent);
            }
        });
        _downloadToPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same test initLoad uses to hide this row, so a contact with no main
                // phone never opens the dialog.
                if(_contactInfo.mainPhone!=null&&_contactInfo.mainPhone.length()>0){
                    downloadToPhone();
                }
            }
        });
        _favoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends a request only when the switch differs from the stored flag. This is what
                // keeps initLoad's setChecked from sending a request. Example: flag is 1 and the
                // user unchecks, so false differs from true and setFavorite(false) runs.
                if (isChecked != (_contactInfo.flag == 1))
                    setFavorite(isChecked);
            }
        });
        _blockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule for block. With flag -1, turning the switch off sends
                // setBlockContact(false); with flag 0, turning it off sends nothing. Because both
                // switches read one flag, the stored state can be favorite or blocked but never
                // both.
                if (isChecked != (_contactInfo.flag == -1))
                    setBlockContact(isChecked);
            }
        });
    }
    private void initLoad()
    {
        // Looks the contact up again on each call, so each load picks up whatever object the cache
        // now holds.
        _contactInfo = TiContactsMap.get(userId);
        if (_contactInfo == null) {
            finish();
            return;
        }
        // The alias row appears only for contacts whose flag is 1.
        if(_contactInfo.flag==1){
            if (_contactInfo.aliasName != null&&_contactInfo.aliasName.length()>0) {
                _aliasName.setText(_contactInfo.aliasName);
            } else {
                _aliasName.setText("");
            }
            _aliasLayout.setVisibility(View.VISIBLE);
        }else {
            _aliasLayout.setVisibility(View.GONE);
        }

        if(_contactInfo.mainPhone!=null&&_contactInfo.mainPhone.length()>0){
            _downloadToPhoneLayout.setVisibility(View.VISIBLE);
        }else {
            _downloadToPhoneLayout.setVisibility(View.GONE);
        }

        // The change listeners are already attached when this runs. A change made here matches the
        // stored flag, so the listeners send no request for it.
        _favoriteSwitch.setChecked(_contactInfo.flag == 1);
        _blockSwitch.setChecked(_contactInfo.flag==-1);
    }

    private void setAliasName(String inputName)
    {
        TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        // The contact id goes under key 2 and the new alias under key 10. The alias may be an
        // empty string.
        tiRequest.addHeader((byte) 2,_contactInfo.userId);
        tiRequest.addHeader((byte) 10,inputName);
        tiRequest.setEvent(TiBroadcast.SERVICE_SET_CONTACT_ALIAS_NAME);
        TiBroadcast broadcast = TiBroadcast.create(tiRequest);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                // any response code other than -16 means the request failed
                if(tiResponse.getResponseCode()!=TiResponseCode.OK){
                    BrilerixApplication.getInstance().shortToast(getString(R.string.set_alias_failure));
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                // Called off the UI thread, which has no looper for a toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BrilerixApplication.getInstance().shortToast(getString(R.string.set_alias_failure));
                    }
                });
            }
        });
        // Nothing is shown on success; the label is refreshed only by a later initLoad.
        broadcast.sendRequest();
    }

    private void downloadToPhone()
    {
        // Two-choice dialog. Its layout is put on the window after show(), and the two
        // findViewById calls below look in that layout.
        final AlertDialog dialog = new AlertDialog.Builder(this,R.style.TiDialogGlobal).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_download_to_phone);
        dialog.findViewById(R.id.dialog_download_to_phone_new_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // New-contact path: inserts a contact prefilled with the main phone, and with the
                // alias as its name when one is set.
                Intent intent = new Intent(Intent.ACTION_INSERT,Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType("vnd.android.cursor.dir/contact");
                intent.setType("vnd.android.cursor.dir/raw_contact");

                intent.putExtra(ContactsContract.Intents.Insert.PHONE,_contactInfo.mainPhone);
                if(_contactInfo.aliasName!=null&&_contactInfo.aliasName.length()>0){
                    intent.putExtra(ContactsContract.Intents.Insert.NAME,_contactInfo.aliasName);
                }

                startActivity(intent);
            }
        });
        dialog.findViewById(R.id.dialog_download_to_phone_existing_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Existing-contact path: ACTION_INSERT_OR_EDIT lets the user pick a contact to
                // receive the phone, typed as a work number. No name is passed on this path.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType("vnd.android.cursor.item/contact");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE,_contactInfo.mainPhone);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

                startActivity(intent);
            }
        });
    }

    /**
     * Adding sends SERVICE_ADD_CONTACT with header 11 set to 3 and the id under key 7. Removing
     * sends SERVICE_REMOVE_CONTACT with only the id. A non-OK response or a timeout shows a
     * failure toast and calls initLoad.
     */
    private void setFavorite(final boolean add)
    {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        if(add){
            request.addHeader((byte) 11, 3);
            request.addHeader((byte) 7, _contactInfo.userId);
            request.setEvent(TiBroadcast.SERVICE_ADD_CONTACT);
        }else{
            request.addHeader((byte) 7, _contactInfo.userId);
            request.setEvent(TiBroadcast.SERVICE_REMOVE_CONTACT);
        }

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                if(tiResponse.getResponseCode()!=TiResponseCode.OK){
                    BrilerixApplication.getInstance().shortToast("设置失败");
                    // The stored flag is unchanged after a failure, so initLoad sets the switch
                    // back. The listener then sees no difference and sends nothing.
                    initLoad();
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                BrilerixApplication.getInstance().shortToast("设置失败");
                initLoad();
            }
        });
        broadcast.sendRequest();
    }

    /**
     * One event serves both directions: header 11 carries 1 to block and 0 to unblock. Failures
     * are handled the same way as in setFavorite, by a toast and a reload.
     */
    private void setBlockContact(boolean block)
    {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_SET_BLOCK_CONTACT);
        request.addHeader((byte) 7,_contactInfo.userId);
        if(block){
            request.addHeader((byte) 11,1);
        }else{
            request.addHeader((byte) 11,0);
        }
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                if(tiResponse.getResponseCode()!=TiResponseCode.OK){
                    BrilerixApplication.getInstance().shortToast("设置失败");
                    initLoad();
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {
                BrilerixApplication.getInstance().shortToast("设置失败");
                initLoad();
            }
        });
        broadcast.sendRequest();
    }
}
