/*
 * Shows one stored email in a screen with a header, a web view for the body and a list of
 * attachments, and lets the user page to neighbouring mails, star it, reply, forward, restore or
 * delete it. onCreate finds the views and reads the mail from the launch intent, then loadData
 * fills the screen, then initListener wires the buttons; each step needs the fields set by the one
 * before. loadData fills the header through loadDataDetail and then the body and attachments
 * through loadAttachment, after first downloading the body if needed. MailWorker callbacks come
 * back through runOnUiThread before they touch views or _mailData. isOk and _sessionKey track a
 * running download so onDestroy can cancel it.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiMailAddress;
import com.brilerix.models.TiMailInfo;
import com.brilerix.network.MailWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.NewEmailAdapter;
import com.brilerix.ui.adapters.TagAdapter;
import com.brilerix.ui.controls.FlowTagLayout;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.OnTagClickListener;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiWebViewUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Launched through gotoEmailReadingActivity, which writes the serialized mail and the star flag
 * under MAIL_DATA and IS_STAR. Paging to another mail reuses this instance and swaps _mailData
 * instead of starting a new activity.
 */
public class EmailReadingActivity extends SwipeBackActivity implements View.OnClickListener {
    private static final String MAIL_DATA = "mail_data";
    private static final String IS_STAR = "is_star";

    /**
     * Main-thread handler, used only for the delayed reveal of the scroll view.
     */
    private Handler _handler;
    private ScrollView scrollView;
    private TiToolbar _toolbar;
    private FlowTagLayout act_emailreading_tag2_recipient_address_ftl;
    private FlowTagLayout act_emailreading_cc_address_ftl;
    private RelativeLayout act_emailreading_tag1_rl;
    private RelativeLayout act_emailreading_tag2_rl;
    private TextView act_emailreading_show_tv;
    private TextView act_emailreading_tag2_hide_iv;
    private TextView act_emailreading_subject_tv;
    private TextView act_emailreading_from_tv;
    private TextView act_emailreading_tag2_from_address_tv;
    private TextView act_emailreading_date_address_tv;
    private RelativeLayout act_emailreading_cc_rl;
    private RelativeLayout act_emailreading_rl;
    private ImageView act_emailreading_star_iv;
    private RelativeLayout act_emailreading_more_rl;
    private RelativeLayout act_emailreading_reply_rl;
    private RelativeLayout act_emailreading_replyall_rl;
    private RelativeLayout act_emailreading_forward_rl;
    private WebView act_emailreading_content_webview;
    private Item_Loading _loading;
    private ImageView act_emailreading_from_iv;
    private WithScrollRecyclerView act_emailreading_attachment_rv;

    private NewEmailAdapter attachmentAdapter;
    /**
     * Attachment models rebuilt by each loadAttachment call, with body parts left out.
     */
    private ArrayList<TiSendMailDataModel> _modelList;
    /**
     * Holds the address behind each recipient tag, in the same order as toAdapter's labels, so a
     * tag's click position can index it.
     */
    private ArrayList<TiMailAddress> _toTagAddresses = new ArrayList<>();
    private ArrayList<TiMailAddress> _ccTagAddresses = new ArrayList<>();

    private TagAdapter<String> toAdapter;
    private TagAdapter<String> ccAdapter;
    private AlertDialog _dialog;

    private TiMailData _mailData;
    private String _charSet;
    private TiMailInfo _info;
    /**
     * Neighbouring mails from getPrevOrNextMail. Its size and ids decide which toolbar arrows
     * loadData enables and which entry each arrow opens.
     */
    private ArrayList<TiMailData> _list;
    /**
     * False only while a body download started by loadData is in flight. loadAttachment and a null
     * download response set it back to true. onDestroy reads it to decide whether to cancel.
     */
    private boolean isOk = false;
    /**
     * Key of the most recent download. A later download overwrites it, so onDestroy can cancel
     * only the latest one.
     */
    private byte[] _sessionKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_reading);
        // Order matters: loadData reads _mailData and the views set here, and initListener wires
        // views found here.
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        scrollView = findViewById(R.id.scrollView);
        _handler = new Handler();
        // Runs after onCreate returns, 300 ms later, by which time loadData has begun filling the
        // header and body. It makes the scroll view visible and resets it to the top.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, 0);
            }
        }, 300);

        _toolbar = findViewById(R.id.toolbar_emailreading);
        _toolbar.setMode(8);
        act_emailreading_tag2_recipient_address_ftl = findViewById(R.id.act_emailreading_tag2_recipient_address_ftl);
        toAdapter = new TagAdapter<>(this);
        act_emailreading_tag2_recipient_address_ftl.setAdapter(toAdapter);
        act_emailreading_tag2_recipient_address_ftl.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onItemClick(FlowTagLayout parent, View view, int position) {
                // The tag position indexes _toTagAddresses, which holds the address behind each
                // tag in the same order.
                ContactInfoActivity.goToContactInfoActivity(EmailReadingActivity.this, _toTagAddresses.get(position));
            }
        });
        act_emailreading_cc_address_ftl = findViewById(R.id.act_emailreading_cc_address_ftl);
        ccAdapter = new TagAdapter<>(this);
        act_emailreading_cc_address_ftl.setAdapter(ccAdapter);
        act_emailreading_cc_address_ftl.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onItemClick(FlowTagLayout parent, View view, int position) {
                // Same positional rule as the recipient tags, against _ccTagAddresses.
                ContactInfoActivity.goToContactInfoActivity(EmailReadingActivity.this, _ccTagAddresses.get(position));
            }
        });
        act_emailreading_attachment_rv = findViewById(R.id.act_emailreading_attachment_rv);
        act_emailreading_attachment_rv.setLayoutManager();

        act_emailreading_tag1_rl = findViewById(R.id.act_emailreading_tag1_rl);
        act_emailreading_tag2_rl = findViewById(R.id.act_emailreading_tag2_rl);
        act_emailreading_show_tv = findViewById(R.id.act_emailreading_show_tv);
        act_emailreading_tag2_hide_iv = findViewById(R.id.act_emailreading_tag2_hide_iv);
        act_emailreading_subject_tv = findViewById(R.id.act_emailreading_subject_tv);
        act_emailreading_from_tv = findViewById(R.id.act_emailreading_from_tv);
        act_emailreading_tag2_from_address_tv = findViewById(R.id.act_emailreading_tag2_from_address_tv);
        act_emailreading_date_address_tv = findViewById(R.id.act_emailreading_date_address_tv);
        act_emailreading_cc_rl = findViewById(R.id.act_emailreading_cc_rl);
        act_emailreading_star_iv = findViewById(R.id.act_emailreading_star_iv);
        act_emailreading_more_rl = findViewById(R.id.act_emailreading_more_rl);
        act_emailreading_reply_rl = findViewById(R.id.act_emailreading_reply_rl);
        act_emailreading_replyall_rl = findViewById(R.id.act_emailreading_replyall_rl);
        act_emailreading_forward_rl = findViewById(R.id.act_emailreading_forward_rl);
        act_emailreading_from_iv = findViewById(R.id.act_emailreading_from_iv);
        // Must run before loadData, because loadAttachment hands act_emailreading_content_webview
        // to TiWebViewUtil.
        showWebView();

        // Rebuilds the mail from the bytes gotoEmailReadingActivity wrote with
        // TiObjectConverter.getBytes.
        _mailData = TiObjectConverter.getObject(TiMailData.class, this.getIntent().getByteArrayExtra(MAIL_DATA));
        _loading = findViewById(R.id.act_emailreading_loading_iv);
        act_emailreading_rl = findViewById(R.id.act_emailreading_rl);
    }

    /**
     * Fills the whole screen for the current _mailData. It runs on create and again on each paging
     * click, so every view and field it sets is reset for the newly shown mail.
     */
    private void loadData() {
        attachmentAdapter = new NewEmailAdapter();
        act_emailreading_attachment_rv.setAdapter(attachmentAdapter);
        // IS_STAR defaults to 0 when the intent lacks it.
        _list = TiMailListDb.getPrevOrNextMail(_mailData.id, _mailData.dirId, this.getIntent().getIntExtra(IS_STAR, 0));
        if (_list != null && _list.size() != 0) {
            // One neighbour: its id decides which single arrow is enabled. For example, with
            // current id 10 and neighbour id 12, only the first arrow is on. An equal id matches
            // neither branch, so both arrows keep their previous state.
            if (_list.size() == 1) {
                if (_list.get(0).id > _mailData.id) {
                    _toolbar.setToolbarRightIvEnable(true);
                    _toolbar.setToolbarRightIv2Enable(false);
                } else if (_list.get(0).id < _mailData.id) {
                    _toolbar.setToolbarRightIvEnable(false);
                    _toolbar.setToolbarRightIv2Enable(true);
                }
            } else {
                _toolbar.setToolbarRightIvEnable(true);
                _toolbar.setToolbarRightIv2Enable(true);
            }
        } else {
            _toolbar.setToolbarRightIvEnable(false);
            _toolbar.setToolbarRightIv2Enable(false);
        }
        _info = _mailData.mailInfo;
        loadDataDetail();

        // Only type 2 mails are marked read and may need their body downloaded. Other types go
        // straight to the local files in loadAttachment.
        if (_mailData.type == 2) {
            // Asks to set the read flag to 1. On success updateMailList flips the local unRead
            // from 0 to 1.
            if (_mailData.unRead == 0) updateMailList(1, _mailData.id, 1);
            if (_mailData.download == 0) {
                // Mail body not downloaded yet: fetch it with a fresh session key
                isOk = false;
                // Captures which mail this download is for. If the user pages away before the
                // reply, the check against _mailData below discards the stale result.
                final TiMailData requestedMail = _mailData;
                _sessionKey = TiHelperDigest.getRandomKey();
                _loading.setVisibilityMail(View.VISIBLE);
                MailWorker.downloadMail(_mailData.mailId, _mailData.id, _sessionKey, new TiCallback<TiResponse>() {
                    @Override
                    public void process(final TiResponse response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    if (response.getResponseCode() == TiResponseCode.OK) {
                                        _loading.setVisibilityMail(View.GONE);
                                        // Reference check: paging sets _mailData to another
                                        // object, so a late reply for the previous mail stops
                                        // here, after the loader is hidden.
                                        if (requestedMail != _mailData) return;
                                        // Header 9, when present, carries a serialized TiMailData.
                                        // Only its models (body and attachment parts) are copied
                                        // into the current mail before the body is rendered.
                                        if (response.getHeader((byte) 9) != null) {
                                            TiMailData modelData = TiObjectConverter.getObject(TiMailData.class, response.getHeader((byte) 9).getValue());
                                            _mailData.models = modelData.models;
                                        }
                                        loadAttachment();
                                    } else if (response.getResponseCode() == -14) {
                                        _loading.setVisibilityMail(View.GONE);
                                    }
                                } else {
                                    // No response at all: the loader is hidden and isOk is set so
                                    // onDestroy will not try to cancel.
                                    _loading.setVisibilityMail(View.GONE);
                                    isOk = true;
                                }
                            }
                        });
                    }
                });
            } else {
                loadAttachment();
            }
        } else {
            loadAttachment();
        }
    }

    // type 0 toggles the star flag, any other type toggles the read state
    private void updateMailList(final int type, long mailId, final int value) {
        MailWorker.updateMailList(type, mailId, value, new TiCallback<TiResponse>() {
            @Override
            public void process(final TiResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null && response.getResponseCode() == TiResponseCode.OK) {
                            if (type == 0) {
                                _mailData.starTarget = _mailData.starTarget == 0 ? 1 : 0;
                                act_emailreading_star_iv.setSelected(_mailData.starTarget != 0);
                            } else _mailData.unRead = _mailData.unRead == 0 ? 1 : 0;
                        }
                    }
                });
            }
        });
    }

    /**
     * Renders the body in the web view and fills the attachment list for the current mail.
     * Reaching here means no download is pending, hence isOk is set to true.
     */
    private void loadAttachment() {
        isOk = true;
        _charSet = null;
        _modelList = null;
        String path = "", files = "";
        // Type 2 takes the first model of type 0 or 1 whose file exists, along with its charset.
        // For example, models typed [2, 1, 5] with the type 1 file present give the type 1 file as
        // the body. If no such file exists, files stays empty.
        if (_mailData.type == 2) {
            if (_mailData.models != null && _mailData.models.size() > 0) {
                for (TiSendMailDataModel model : _mailData.models) {
                    File file = new File(model.data);
                    if ((model.type.intValue() == 1 || model.type.intValue() == 0) && file.exists()) {
                        files = file.getAbsolutePath();
                        _charSet = model.charset;
                        break;
                    }
                }
            }
        } else {
            // Other types look for a fixed HTML file first and fall back to a plain-text file in
            // the mail's folder.
            File file1 = new File(Consts.getUserMailFilePath(_mailData.id) + "001.html");
            File file2 = new File(Consts.getUserMailFilePath(_mailData.id) + "002.txt");
            if (file1.exists()) files = file1.getAbsolutePath();
            else if (file2.exists()) files = file2.getAbsolutePath();
        }
        // A null or empty charset falls back to utf-8.
        _charSet = (_charSet != null && !_charSet.equals("")) ? _charSet : "utf-8";
        // Base folder handed to the web view along with the models. It is empty when the mail has
        // no id.
        path = _mailData.id != null ? Consts.getUserMailFilePath(_mailData.id) : "";
        TiWebViewUtil.initEmailWebView(act_emailreading_content_webview, _charSet, files, path, null, false, _mailData.models);
        if (_mailData.models != null && _mailData.models.size() > 0) {
            _modelList = new ArrayList<>();
            // Body parts (types 0, 1, 2) are not listed as attachments
            for (TiSendMailDataModel model : _mailData.models) {
                if (model.type.intValue() != 0 && model.type.intValue() != 1 && model.type.intValue() != 2) {
                    _modelList.add(model);
                }
            }
        }
        // With models typed [1, 2, 5], only the type 5 model is listed, so the list is shown. With
        // models typed only 0 to 2, it is hidden.
        if (_modelList != null && _modelList.size() > 0) {
            act_emailreading_attachment_rv.setVisibility(View.VISIBLE);
            attachmentAdapter.setAttDatatoAdapter(_modelList);
            attachmentAdapter.notifyDataSetChanged();
        } else act_emailreading_attachment_rv.setVisibility(View.GONE);
    }

    /**
     * Fills subject, date, sender, To and Cc from _info. Called on every loadData, so both tag
     * lists and their address lists are replaced each time.
     */
    private void loadDataDetail() {
        // A null or whitespace-only subject shows the no-subject string.
        act_emailreading_subject_tv.setText((_info.subject != null && !_info.subject.trim().equals("")) ? _info.subject : getString(R.string.email_no_subject));
        act_emailreading_date_address_tv.setText(TiDateFormatter.format(_info.postDateTime.longValue(), "yyyy-MM-dd HH:mm"));
        // Only dirId 2 reflects the star state. Dirs 1 and -1 hide both the star and the sender
        // icon. Other dirs leave them as they are.
        switch (_mailData.dirId) {
            case 2:
                act_emailreading_star_iv.setSelected(_mailData.starTarget != 0);
                break;
            case 1:
                act_emailreading_star_iv.setVisibility(View.GONE);
                act_emailreading_from_iv.setVisibility(View.GONE);
                break;
            case -1:
                act_emailreading_star_iv.setVisibility(View.GONE);
                act_emailreading_from_iv.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // The current user's own address is shown as the "myself" string. Otherwise the name is
        // shown when not null, even if empty, and the raw address is the fallback.
        if (isMySelfAddress(_info.fromMailAddress))
            act_emailreading_from_tv.setText(getString(R.string.email_sender_myself));
        else
            act_emailreading_from_tv.setText((_info.fromMailAddress.mailName != null) ? _info.fromMailAddress.mailName : _info.fromMailAddress.mailAddress);

        if (_info.toMailAddresses != null && _info.toMailAddresses.size() > 0) {
            act_emailreading_tag2_recipient_address_ftl.setVisibility(View.VISIBLE);
            ArrayList<String> tempList = new ArrayList<>();
            ArrayList<TiMailAddress> tagAddresses = new ArrayList<>();
            for (int i = 0; i < _info.toMailAddresses.size(); i++) {
                TiMailAddress mailAddress = _info.toMailAddresses.get(i);
                if (mailAddress != null) {
                    if (isMySelfAddress(mailAddress)) tempList.add(getString(R.string.email_sender_myself));
                    else if (mailAddress.mailName != null && !mailAddress.mailName.equals(""))
                        tempList.add(mailAddress.mailName);
                    else if (mailAddress.mailAddress != null) tempList.add(mailAddress.mailAddress);
                    // Adds the address only if a label was just added, so tag positions stay
                    // aligned. For example, entries Ann, (no name or address), Bob give labels
                    // [Ann, Bob] and addresses [Ann entry, Bob entry].
                    if (tempList.size() > tagAddresses.size()) tagAddresses.add(mailAddress);
                }
            }
            toAdapter.clearAndAddAll(tempList);
            _toTagAddresses = tagAddresses;
        } else act_emailreading_tag2_recipient_address_ftl.setVisibility(View.GONE);

        if (isMySelfAddress(_info.fromMailAddress))
            act_emailreading_tag2_from_address_tv.setText(getString(R.string.email_sender_myself));
        else
            act_emailreading_tag2_from_address_tv.setText((_info.fromMailAddress.mailName != null) ? _info.fromMailAddress.mailName : _info.fromMailAddress.mailAddress);

        if (_info.ccMailAddresses != null && _info.ccMailAddresses.size() > 0) {
            act_emailreading_cc_rl.setVisibility(View.VISIBLE);
            ArrayList<String> ccTempList = new ArrayList<>();
            ArrayList<TiMailAddress> ccTagAddresses = new ArrayList<>();
            // Null entries are skipped. Unlike the recipient loop, an address with no usable
            // name is added even if the address itself is null.
            for (TiMailAddress mailAddress : _info.ccMailAddresses) {
                if (mailAddress == null) continue;
                ccTagAddresses.add(mailAddress);
                if (isMySelfAddress(mailAddress))
                    ccTempList.add(getString(R.string.email_sender_myself));
                else if (mailAddress.mailName != null && !mailAddress.mailName.equals("")) {
                    ccTempList.add(mailAddress.mailName);
                } else ccTempList.add(mailAddress.mailAddress);
            }
            ccAdapter.clearAndAddAll(ccTempList);
            _ccTagAddresses = ccTagAddresses;
        } else act_emailreading_cc_rl.setVisibility(View.GONE);
    }

    /**
     * True when either the display name or the address equals one of the logged-in user's main
     * emails. Empty strings never match, and a null list of main emails gives false.
     */
    private boolean isMySelfAddress(TiMailAddress mailAddress) {
        if (LoginInfo.getInstance().userInfo.mainEmail != null) {
            for (String mainEmail : LoginInfo.getInstance().userInfo.mainEmail) {
                if (mailAddress.mailName != null && !mailAddress.mailName.equals("") && mailAddress.mailName.equals(mainEmail))
                    return true;
                if (mailAddress.mailAddress != null && !mailAddress.mailAddress.equals("") && mailAddress.mailAddress.equals(mainEmail))
                    return true;
            }
            return false;
        } else return false;
    }

    private void showWebView() {
        act_emailreading_content_webview = findViewById(R.id.act_emailreading_content_webview);
        act_emailreading_content_webview.setHorizontalScrollBarEnabled(false);
        act_emailreading_content_webview.setVerticalScrollBarEnabled(false);
    }

    private void initListener() {
        // First arrow: with two neighbours it opens index 1. With one, that entry, which loadData
        // enables this arrow for only when its id is larger than the current one.
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation reloads this same activity in place through loadData; a new download
                // resets isOk, and loadAttachment resets _charSet and _modelList.
                if (_list != null)
                    if (_list.size() == 1) _mailData = _list.get(0);
                    else _mailData = _list.get(1);
                loadData();
            }
        });
        // Second arrow always opens index 0.
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_list != null) _mailData = _list.get(0);
                loadData();
            }
        });
        act_emailreading_tag2_from_address_tv.setOnClickListener(this);

        act_emailreading_show_tv.setOnClickListener(this);
        act_emailreading_tag2_hide_iv.setOnClickListener(this);

        act_emailreading_star_iv.setOnClickListener(this);
        act_emailreading_more_rl.setOnClickListener(this);
        act_emailreading_reply_rl.setOnClickListener(this);
        act_emailreading_replyall_rl.setOnClickListener(this);
        act_emailreading_forward_rl.setOnClickListener(this);
    }

    /**
     * Bottom dialog, either the "more" menu (true) or the forward choice (false). One AlertDialog
     * is kept and reused, but its content layout is re-inflated on each call, so views, visibility
     * and listeners from a previous mode don't carry over.
     */
    private void showDialog(boolean isMore) {
        if (_dialog == null) {
            _dialog = new AlertDialog.Builder(EmailReadingActivity.this, R.style.TiDialogGlobal).create();
            _dialog.setCancelable(true);
            _dialog.setCanceledOnTouchOutside(true);
            TiDialogGlobal.initAlertDialog(_dialog);
        }
        _dialog.show();
        // Content is set after show(), since AlertDialog installs its own content when first shown
        // and would replace a layout set earlier.
        _dialog.getWindow().setContentView(R.layout.dialog_email_reading_more);
        TextView dialog_one_tv = _dialog.getWindow().findViewById(R.id.dialog_one_tv);
        dialog_one_tv.setText(getString(R.string.email_mark_as) + getString(R.string.unread));
        View v1 = _dialog.getWindow().findViewById(R.id.v1);
        View v2 = _dialog.getWindow().findViewById(R.id.v2);
        TextView dialog_two_tv = _dialog.getWindow().findViewById(R.id.dialog_two_tv);
        dialog_two_tv.setVisibility(View.GONE);

        TextView dialog_three_tv = _dialog.getWindow().findViewById(R.id.dialog_three_tv);

        // The first row defaults to "mark as unread". dirId -1 turns it into restore, 2 gives it
        // the unread action, and 1 hides it with its dividers. Other dirIds leave it with the
        // default text and no listener.
        if (isMore) {
            switch (_mailData.dirId) {
                case -1:
                    dialog_one_tv.setText(getString(R.string.email_restore));
                    dialog_one_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _dialog.dismiss();
                            // On OK the restored mail leaves this view, so the screen closes.
                            MailWorker.restoreMail(2, _mailData.id, _mailData.type, new TiCallback<TiResponse>() {
                                @Override
                                public void process(final TiResponse response) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response != null && response.getResponseCode() == TiResponseCode.OK) {
                                                EmailReadingActivity.this.finish();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                    break;
                case 2:
                    dialog_one_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _dialog.dismiss();
                            // Sends value 0 for the read flag. On success the local unRead is
                            // flipped.
                            updateMailList(1, _mailData.id, 0);
                        }
                    });
                    break;
                case 1:
                    dialog_one_tv.setVisibility(View.GONE);
                    v1.setVisibility(View.GONE);
                    v2.setVisibility(View.GONE);
                    break;
            }
            dialog_two_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                    BrilerixApplication.getInstance().shortToast("Move");
                }
            });
            dialog_three_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                    deleteMail();
                }
            });
        } else {
            // Forward mode: the second row forwards with attachments (composer TYPE 3) and the
            // third without (TYPE 4). Both serialize the current mail and carry FROMCHAT on if
            // this screen got it.
            dialog_one_tv.setVisibility(View.GONE);
            dialog_two_tv.setVisibility(View.VISIBLE);
            dialog_two_tv.setText(getString(R.string.forward_include_attachment));
            dialog_three_tv.setText(getString(R.string.forward_without_attachment));
            dialog_two_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                    Intent forwardIntent = new Intent(EmailReadingActivity.this, NewEmailActivity.class);
                    forwardIntent.putExtra("TIMAILDATA", TiObjectConverter.getBytes(_mailData));
                    forwardIntent.putExtra("TYPE", 3);
                    if (EmailReadingActivity.this.getIntent().hasExtra("FROMCHAT"))
                        forwardIntent.putExtra("FROMCHAT", true);
                    startActivity(forwardIntent);
                    // The reader closes once the composer is opened.
                    EmailReadingActivity.this.finish();
                }
            });
            dialog_three_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                    Intent forwardIntent = new Intent(EmailReadingActivity.this, NewEmailActivity.class);
                    forwardIntent.putExtra("TIMAILDATA", TiObjectConverter.getBytes(_mailData));
                    forwardIntent.putExtra("TYPE", 4);
                    if (EmailReadingActivity.this.getIntent().hasExtra("FROMCHAT"))
                        forwardIntent.putExtra("FROMCHAT", true);
                    startActivity(forwardIntent);
                    EmailReadingActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        switch (vId) {
            case R.id.act_emailreading_tag2_from_address_tv:
                ContactInfoActivity.goToContactInfoActivity(this, _info.fromMailAddress);
                break;
            case R.id.act_emailreading_show_tv:
                act_emailreading_tag1_rl.setVisibility(View.GONE);
                act_emailreading_tag2_rl.setVisibility(View.VISIBLE);
                break;
            case R.id.act_emailreading_tag2_hide_iv:
                act_emailreading_tag1_rl.setVisibility(View.VISIBLE);
                act_emailreading_tag2_rl.setVisibility(View.GONE);
                break;
            case R.id.act_emailreading_star_iv:
                // Sends the opposite of the current star flag. For example, starTarget 0 sends 1,
                // and the icon changes only after the server confirms.
                updateMailList(0, _mailData.id, _mailData.starTarget == 0 ? 1 : 0);
                break;
            case R.id.act_emailreading_more_rl:
                showDialog(true);
                break;
            case R.id.act_emailreading_reply_rl:
                // Reply (TYPE 1) and reply-all (TYPE 2) open the composer with the serialized mail
                // and then close this screen.
                Intent replyIntent = new Intent(this, NewEmailActivity.class);
                replyIntent.putExtra("TIMAILDATA", TiObjectConverter.getBytes(_mailData));
                replyIntent.putExtra("TYPE", 1);
                if (this.getIntent().hasExtra("FROMCHAT"))
                    replyIntent.putExtra("FROMCHAT", true);
                this.startActivity(replyIntent);
                this.finish();
                break;
            case R.id.act_emailreading_replyall_rl:
                Intent replyAllIntent = new Intent(this, NewEmailActivity.class);
                replyAllIntent.putExtra("TIMAILDATA", TiObjectConverter.getBytes(_mailData));
                replyAllIntent.putExtra("TYPE", 2);
                if (this.getIntent().hasExtra("FROMCHAT"))
                    replyAllIntent.putExtra("FROMCHAT", true);
                this.startActivity(replyAllIntent);
                this.finish();
                break;
            case R.id.act_emailreading_forward_rl:
                showDialog(false);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the current mail and closes the screen on OK. The first argument is 0 for dirId
     * above 0 and 1 otherwise; for example dirId 2 gives 0 and dirId -1 gives 1.
     */
    private void deleteMail() {
        MailWorker.deleteMail(_mailData.dirId > 0 ? 0 : 1, _mailData.id, new TiCallback<TiResponse>() {
            @Override
            public void process(final TiResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null && response.getResponseCode() == TiResponseCode.OK) {
                            EmailReadingActivity.this.finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Entry point. The mail is passed as bytes and read back in initFindView. FROMCHAT is set when
     * the caller is ChatActivity, and reply and forward pass it on to the composer.
     */
    public static void gotoEmailReadingActivity(Context context, TiMailData mailData, int isStar) {
        Intent intent = new Intent(context, EmailReadingActivity.class);
        intent.putExtra(MAIL_DATA, TiObjectConverter.getBytes(mailData));
        intent.putExtra(IS_STAR, isStar);
        if (context instanceof ChatActivity) intent.putExtra("FROMCHAT", true);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The web view is detached from its parent and emptied before destroy, and the field is
        // cleared before super.onDestroy.
        act_emailreading_rl.removeView(act_emailreading_content_webview);
        act_emailreading_content_webview.removeAllViews();
        act_emailreading_content_webview.destroy();
        act_emailreading_content_webview = null;
        // Download still running: cancel it
        if (!isOk) {
            // Cancels by the key of the latest download. The reply is ignored because the screen
            // is closing.
            MailWorker.cancelDownloadMail(_sessionKey, new TiCallback<TiResponse>() {
                @Override
                public void process(final TiResponse response) {

                }
            });
        }
        super.onDestroy();
    }
}
