/*
 * Shows one contact's details in one of three layouts chosen by the "state" extra. State 0 (the
 * default) is an app contact with avatar, names, gender, favourite or blocked mark, and
 * department, phone and email rows. State 1 is a phone contact with phone rows only. State 2 is a
 * mail address. The static goTo methods build the intents. initIntent decodes or looks up the
 * contact, and loadData picks the drawing method. In state 0 the contact is refreshed from
 * TiContactsMap, both by the reload callback and by cache-change broadcast 1.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiContactsMap;
import com.brilerix.models.TiMailAddress;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.Item_ContactInfo_Phone;
import com.brilerix.ui.controls.TiToolbar;

//显示联系人信息
public class ContactInfoActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Intent extra keys. USER_ID carries a long user id, INFOTYPE an int, and USER_INFO a
     * TiContactInfo serialized with TiObjectConverter.
     */
    public static final String USER_ID = "user_id";
    public static final String INFOTYPE = "info_type";
    public static final String USER_INFO = "user_info";

    private TiToolbar toolbar;
    private ImageView _avatarIv, _genderIv, _collectionIv;
    private TextView _contactNameTv, _nickNameTv, _departmentTitleTv, _phoneTitleTv, _emailTitleTv, _mailNameTv, _mailAddressTv, _collectionTv, _startChatTv;
    private LinearLayout _departmentLayout, _phoneLayout, _emailLayout;
    private TiContactInfo _contactInfo;
    private RelativeLayout _contactRl, _emailRl, _emailAddressRl;
    /**
     * Layout selector read from the "state" extra: 0 app contact, 2 mail address, and any other
     * value a phone contact.
     */
    private int state;

    /**
     * In state 0, when the contact cache changes, the contact is re-read from TiContactsMap by its
     * current userId and drawn with the app-contact layout. Other states ignore it.
     */
    private TiBroadcastListener contacts_cache_change_listener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            if (state != 0) {
                return;
            }
            _contactInfo = TiContactsMap.get(_contactInfo.userId);
            setTiContactInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        // Registered before the contact is read, and removed in onDestroy with the same id and
        // listener.
        TiBroadcast.registerBroadcastListener(1, contacts_cache_change_listener);
        // The order matters. initIntent sets state and _contactInfo, initFindView fills the view
        // fields, and loadData needs both of these. initListener comes last because it uses the
        // views.
        initIntent();
        initFindView();
        loadData();
        initListener();
    }

    private void initIntent() {
        // Callers that do not put "state" get 0, the app-contact layout.
        state = getIntent().getIntExtra("state", 0);
        if (getIntent().hasExtra(USER_INFO)) {
            // The passed bytes are decoded back into a TiContactInfo. For states 1 and 2 this
            // decoded object is used as is.
            _contactInfo = TiObjectConverter.getObject(TiContactInfo.class, getIntent().getByteArrayExtra(USER_INFO));
            if (state == 0) {
                // In state 0 the passed object is used only for its userId and flag. The displayed
                // data comes from the cache entry, and the reload callback then replaces it and
                // redraws.
                _contactInfo = TiContactsMap.get(_contactInfo.userId);
                TiContactsMap.reload(_contactInfo.userId, _contactInfo.flag, new TiCallback<TiContactInfo>() {
                    @Override
                    public void process(TiContactInfo contactInfo) {
                        _contactInfo = contactInfo;
                        setTiContactInfo();
                    }
                });
            }
        } else if (getIntent().hasExtra(USER_ID)) {
            // When only a user id is passed, the contact comes from the cache. A missing long
            // extra would give 0.
            _contactInfo = TiContactsMap.get(getIntent().getLongExtra(USER_ID, 0));
        }
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.act_contactinfo_toolbar);
        _avatarIv = (ImageView) findViewById(R.id.act_contactinfo_iv);
        _contactNameTv = (TextView) findViewById(R.id.act_contactinfo_name_tv);
        _nickNameTv = (TextView) findViewById(R.id.act_contactinfo_nickname_tv);
        _genderIv = (ImageView) findViewById(R.id.act_contactinfo_gender_iv);
        _collectionIv = (ImageView) findViewById(R.id.act_contactinfo_collection_iv);
        _collectionTv = (TextView) findViewById(R.id.act_contactinfo_collection_tv);
        _departmentTitleTv = (TextView) findViewById(R.id.act_contactinfo_department_tv);
        _phoneTitleTv = (TextView) findViewById(R.id.act_contactinfo_phone_tv);
        _emailTitleTv = (TextView) findViewById(R.id.act_contactinfo_email_tv);
        _departmentLayout = (LinearLayout) findViewById(R.id.act_contactinfo_department_layout);
        _phoneLayout = (LinearLayout) findViewById(R.id.act_contactinfo_phone_layout);
        _emailLayout = (LinearLayout) findViewById(R.id.act_contactinfo_email_layout);
        _startChatTv = (TextView) findViewById(R.id.act_contactinfo_bottombar_tv);
        _contactRl = (RelativeLayout) findViewById(R.id.act_contactinfo_main_rl);
        _emailRl = (RelativeLayout) findViewById(R.id.act_contactinfo_email_rl);
        _mailNameTv = (TextView) findViewById(R.id.act_contactinfo_email_name_content_tv);
        _mailAddressTv = (TextView) findViewById(R.id.act_contactinfo_email_address_content_tv);
        _emailAddressRl = (RelativeLayout) findViewById(R.id.act_contactinfo_email_address_rl);
    }

    private void loadData() {
        if (state == 0) {
            setTiContactInfo();
        } else if (state == 2) {
            setEmailContact();
        } else {
            setPhoneContact();
        }
    }

    private void setTiContactInfo() {
        // Switches the toolbar to mode 7 with the settings icon, whose click opens
        // ContactSettingActivity.
        toolbar.setMode(7);
        toolbar.setToolbarRightIv2ImageResource(R.drawable.nav_ic_setting_nor);
        String avatarUrl = _contactInfo.getPicUrl();
        Glide.with(this)
                .load(avatarUrl)
                .centerCrop()
                .placeholder(R.drawable.img_defaulthead_nor)
                .crossFade()
                .bitmapTransform(new CropCircleTransformation(this))
                .into(_avatarIv);

        _contactNameTv.setText(_contactInfo.getName());
        // The name shown is contactName when it is non-empty. Otherwise the numeric userId is
        // shown, for example "10001".
        if (_contactInfo.contactName != null && _contactInfo.contactName.length() > 0) {
            _contactNameTv.setText(_contactInfo.contactName);
        } else {
            _contactNameTv.setText(String.valueOf(_contactInfo.userId));
        }
        String nickName = "";
        if (_contactInfo.nickName != null && _contactInfo.nickName.length() > 0) {
            nickName = _contactInfo.nickName;
        }
        // aliasName is checked after nickName, so when both are non-empty the alias wins.
        if (_contactInfo.aliasName != null && _contactInfo.aliasName.length() > 0) {
            nickName = _contactInfo.aliasName;
        }
        if (nickName.length() > 0) {
            _nickNameTv.setVisibility(View.VISIBLE);
            _nickNameTv.setText(nickName);
        } else {
            // hide nickname view
            _nickNameTv.setVisibility(View.GONE);
        }

        // Gender 0 hides the icon, 1 shows the male icon, and any other non-zero value shows the
        // female icon.
        if (_contactInfo.gender != 0) {
            _genderIv.setVisibility(View.VISIBLE);
            if (_contactInfo.gender == 1) {
                _genderIv.setImageResource(R.drawable.contacts_ic_gender_male_nor);
            } else {
                _genderIv.setImageResource(R.drawable.contacts_ic_gender_female_nor);
            }
        } else {
            // hide gender view
            _genderIv.setVisibility(View.GONE);
        }

        // Flag 0 hides the mark, 1 shows the favourite mark and -1 the blocked mark. Any other
        // value leaves both views as they were.
        switch (_contactInfo.flag) {
            case 0:
                _collectionIv.setVisibility(View.GONE);
                _collectionTv.setVisibility(View.GONE);
                break;
            case 1:
                _collectionTv.setText(getString(R.string.contact_info_favorite));
                _collectionIv.setImageResource(R.drawable.contacts_pic_collection_default);
                _collectionIv.setVisibility(View.VISIBLE);
                _collectionTv.setVisibility(View.VISIBLE);
                break;
            case -1:
                _collectionTv.setText(getString(R.string.contact_info_block));
                _collectionIv.setImageResource(R.drawable.contacts_pic_blocklist_default);
                _collectionIv.setVisibility(View.VISIBLE);
                _collectionTv.setVisibility(View.VISIBLE);
                break;
        }
        // Each add method clears its layout first, so the repeated redraws from the reload
        // callback and the broadcast do not pile up duplicate rows.
        addDepartment();
        addPhone();
        addEmail();
    }

    private void setPhoneContact() {
        // Phone contacts use the default avatar with no image load, and hide the chat button and
        // the department and email titles.
        _avatarIv.setImageResource(R.drawable.img_defaulthead_nor);
        _contactNameTv.setText(_contactInfo.getName());
        _nickNameTv.setVisibility(View.GONE);
        _genderIv.setVisibility(View.GONE);
        _collectionIv.setVisibility(View.GONE);
        _collectionTv.setVisibility(View.GONE);
        _startChatTv.setVisibility(View.GONE);
        _departmentTitleTv.setVisibility(View.GONE);
        _emailTitleTv.setVisibility(View.GONE);
        addPhone();
    }

    private void setEmailContact() {
        // Swaps the main contact block for the email block and decodes the "mailaddress" extra
        // stored by the matching goTo method.
        _contactRl.setVisibility(View.GONE);
        _emailRl.setVisibility(View.VISIBLE);
        TiMailAddress mailaddress = TiObjectConverter.getObject(TiMailAddress.class, getIntent().getByteArrayExtra("mailaddress"));
        _mailAddressTv.setText(mailaddress.mailAddress);
        // With no mailName, the address is shown in both the name and the address lines.
        if (mailaddress.mailName == null)
            _mailNameTv.setText(mailaddress.mailAddress);
        else
            _mailNameTv.setText(mailaddress.mailName);
    }

    //add department item bar,if _contactInfo has more one value
    private void addDepartment() {
        // One row is added per department. Only the last row gets a white divider, so no line
        // shows below the list.
        _departmentLayout.removeAllViews();
        if (_contactInfo.department != null) {
            for (int i = 0; i < _contactInfo.department.size(); i++) {
                Item_ContactInfo_Phone item_contactInfo_phone = new Item_ContactInfo_Phone(_departmentLayout.getContext());
                item_contactInfo_phone.setDepartment(_contactInfo.department.get(i));
                if (i == _contactInfo.department.size() - 1) {
                    item_contactInfo_phone.setDividerBackground(ContextCompat.getColor(this, R.color.white));
                }
                _departmentLayout.addView(item_contactInfo_phone);
            }
        }
        // With no departments, one cleared placeholder row is added, so the section is never
        // empty.
        if (_departmentLayout.getChildCount() == 0) {
            Item_ContactInfo_Phone item_contactInfo_phone = new Item_ContactInfo_Phone(_departmentLayout.getContext());
            item_contactInfo_phone.cleanLayout();
            _departmentLayout.addView(item_contactInfo_phone);
        }
    }

    //add phone item bar,if _contactInfo has more one value
    private void addPhone() {
        _phoneLayout.removeAllViews();
        // The main phone, if present, comes first with the "main" label.
        if (_contactInfo.mainPhone != null) {
            Item_ContactInfo_Phone item_contactInfo_phone = new Item_ContactInfo_Phone(_phoneLayout.getContext());
            item_contactInfo_phone.setPhoneNumber(getString(R.string.contact_info_main), _contactInfo.mainPhone);
            _phoneLayout.addView(item_contactInfo_phone);
        }

        if (_contactInfo.phoneArray != null) {
            for (int i = 0; i < _contactInfo.phoneArray.size(); i++) {
                Item_ContactInfo_Phone item_contactInfo_phone = new Item_ContactInfo_Phone(_phoneLayout.getContext());
                String phone = _contactInfo.phoneArray.get(i);
                // Each phoneArray entry is split at its first "|" into label and number. For
                // example, "work|100" gives the label "work" and the number "100", so each entry
                // must contain a "|".
                item_contactInfo_phone.setPhoneNumber(phone.substring(0, phone.indexOf("|")),
                        phone.substring(phone.indexOf("|") + 1, phone.length()));
                if (i == _contactInfo.phoneArray.size() - 1) {
                    item_contactInfo_phone.setDividerBackground(ContextCompat.getColor(this, R.color.white));
                }
                _phoneLayout.addView(item_contactInfo_phone);
            }

        }
        // With no phones at all, one cleared placeholder row fills the section.
        if (_phoneLayout.getChildCount() == 0) {
            Item_ContactInfo_Phone item_contactInfo_phone = new Item_ContactInfo_Phone(_phoneLayout.getContext());
            item_contactInfo_phone.cleanLayout();
            _phoneLayout.addView(item_contactInfo_phone);
        }
    }

    //add email item bar,if _contactInfo has more one value
    private void addEmail() {
        _emailLayout.removeAllViews();
        if (_contactInfo.mainEmail != null) {
            // Each mainEmail entry becomes a row with the "main" label. These rows come before the
            // labelled emailArray rows.
            for (int i = 0; i < _contactInfo.mainEmail.size(); i++) {
                Item_ContactInfo_Phone mContactInfo_email = new Item_ContactInfo_Phone(_phoneLayout.getContext());
                mContactInfo_email.setEmailAddress(getString(R.string.contact_info_main), _contactInfo.mainEmail.get(i));
                _emailLayout.addView(mContactInfo_email);
            }
        }
        if (_contactInfo.emailArray != null) {
            for (int i = 0; i < _contactInfo.emailArray.size(); i++) {
                Item_ContactInfo_Phone mContactInfo_email = new Item_ContactInfo_Phone(_phoneLayout.getContext());
                String email = _contactInfo.emailArray.get(i);
                // Split at the first "|" in the same way as phone entries: the label comes before
                // it and the address after it. Only the last emailArray row gets the white
                // divider.
                mContactInfo_email.setEmailAddress(email.substring(0, email.indexOf("|")), email.substring(email.indexOf("|") + 1, email.length()));
                if (i == _contactInfo.emailArray.size() - 1) {
                    mContactInfo_email.setDividerBackground(ContextCompat.getColor(this, R.color.white));
                }
                _emailLayout.addView(mContactInfo_email);
            }
        }
        // With no email at all, one cleared placeholder row fills the section.
        if (_emailLayout.getChildCount() == 0) {
            Item_ContactInfo_Phone item_contactInfo_phone = new Item_ContactInfo_Phone(_phoneLayout.getContext());
            item_contactInfo_phone.cleanLayout();
            _emailLayout.addView(item_contactInfo_phone);
        }
    }

    private void initListener() {
        toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ContactInfoActivity.this, ContactSettingActivity.class);
                // Passes the contact's userId under the key "userid".
                intent.putExtra("userid",_contactInfo.userId);
                startActivity(intent);
            }
        });
        _avatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String avatarUrl = _contactInfo.getPicUrl();
                // The full-size avatar is opened only when getPicUrl returns a non-empty string.
                if (avatarUrl.length() > 0) {
                    AvatarDisplayActivity.showAvatorImage(view.getContext(), avatarUrl);
                }
            }
        });
        // The chat button is handled by this activity's own onClick, which matches on the view id.
        _startChatTv.setOnClickListener(this);
        _emailAddressRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ContactInfoActivity.this, NewEmailActivity.class);
                // The mail extra is decoded again on each click. The recipient is prefilled only
                // when both the object and its address are non-null, and otherwise the compose
                // screen opens empty.
                TiMailAddress tiMailAddress = TiObjectConverter.getObject(TiMailAddress.class, getIntent().getByteArrayExtra("mailaddress"));
                if (tiMailAddress != null && tiMailAddress.mailAddress != null)
                    intent.putExtra(NewEmailActivity.SEND_MAIL_ADDRESS, tiMailAddress.mailAddress);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == _startChatTv.getId()) {
            // Opens a chat with the current contact's userId.
            ChatActivity.startChat(view.getContext(), _contactInfo.userId);
        }
    }

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(1, contacts_cache_change_listener);
        super.onDestroy();
    }

    /**
     * Opens the screen by user id in the default state 0, so the contact is looked up in
     * TiContactsMap.
     */
    public static void goToContactInfoActivity(Context context, long userid, int info_type) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra(USER_ID, userid);
        intent.putExtra(INFOTYPE, info_type);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with a serialized contact in state 0, which triggers the cache lookup and
     * reload in initIntent.
     */
    public static void goToContactInfoActivity(Context context, TiContactInfo contactInfo) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra(USER_INFO, TiObjectConverter.getBytes(contactInfo));
        context.startActivity(intent);
    }

    /**
     * State 1 draws the passed contact with the phone-contact layout, using only its name and
     * phone rows.
     */
    public static void goToContactInfoActivityWithPhoneContact(Context context, TiContactInfo contactInfo) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra(USER_INFO, TiObjectConverter.getBytes(contactInfo));
        intent.putExtra("state", 1);
        context.startActivity(intent);
    }

    /**
     * State 2 draws only the mail name and address, and no TiContactInfo is passed.
     */
    public static void goToContactInfoActivity(Context context, TiMailAddress mailAddress) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra("mailaddress", TiObjectConverter.getBytes(mailAddress));
        intent.putExtra("state", 2);
        context.startActivity(intent);
    }

}
