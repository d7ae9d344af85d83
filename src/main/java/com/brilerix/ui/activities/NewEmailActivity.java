/*
 * Runs the mail compose screen: To, Cc and Bcc token fields, a subject, an attachment list and an
 * HTML body edited inside a WebView page that is driven through JavaScript. onCreate binds the
 * views, wires the listeners, fills the fields from the launching intent, then loads the editor
 * page. The intent can carry a prefilled address, an attachment, or a serialized mail whose TYPE
 * extra decides how recipients, subject and quoted body are built. Sending and the drafts prompt
 * both go through getMailData, which chains three JavaScript calls to gather the body and inline
 * images into the shared models list before sendMail or the drafts dialog reads it. Results from
 * pickers, the camera and a broadcast carrying TiCloudFileInfo headers either feed the attachment
 * adapter or insert images into the editor.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.text.TextUtilsCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiMediaData;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.models.TiMailAccount;
import com.brilerix.models.TiMailAddress;
import com.brilerix.models.TiMailInfo;
import com.brilerix.network.MailWorker;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.NewEmailAdapter;
import com.brilerix.ui.adapters.NewEmailAddressAdapter;
import com.brilerix.ui.controls.ContactsCompletionView;
import com.brilerix.ui.controls.Item_Top_Toast;
import com.brilerix.ui.controls.MailAddressPopupWindow;
import com.brilerix.ui.controls.TiMailEditorLayout;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.TiWebView;
import com.brilerix.ui.controls.TokenCompleteTextView;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.dialogs.EmailDraftsDetailsDialog;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.ui.holders.InboxHolder;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;
import com.brilerix.utils.TiBitmapConverter;
import com.brilerix.utils.TiWebViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class NewEmailActivity extends SwipeBackActivity {

    /**
     * Intent extra keys read by loadData. A non-empty SEND_MAIL_ADDRESS string becomes the first
     * To token and enables sending. SEND_MAIL_ATTACHMENT bytes are hex-encoded into a type 5
     * attachment, and SEND_MAIL_FILE is a path stored as a type 4 attachment. sendMail also checks
     * SEND_MAIL_ADDRESS to decide whether to open the drafts list.
     */
    public static String SEND_MAIL_ADDRESS = "send_mail_address";
    public static String SEND_MAIL_ATTACHMENT = "send_mail_attachment";
    public static String SEND_MAIL_FILE = "send_mail_file";

    private TiToolbar _toolbar;

    private ScrollView act_sv;
    private RelativeLayout act_newemail_rl;
    private TextView act_newemail_from_single_tv;
    private RelativeLayout act_newemail_from_all_rl;
    private TextView act_newemail_from_et;
    private ContactsCompletionView act_newemail_tosb_et;
    private ContactsCompletionView act_newemail_cc_et;
    private ContactsCompletionView act_newemail_bcc_et;
    private TextView act_newemail_ccbcc_tv;
    private RelativeLayout act_newemail_ccbcc_rl;
    private EditText act_newemail_subject_et;
    private WithScrollRecyclerView act_newemail_rv;
    private ImageView act_newemail_add_iv;
    private ImageView act_newemail_cc_iv;
    private ImageView act_newemail_bcc_iv;
    private TiWebView _webView;
    private TiMailEditorLayout _mailEditorLayout;

    private MailAddressPopupWindow _popupWindow;

    private NewEmailAdapter adapter;
    /**
     * Mail this screen was opened from. It starts as an empty TiMailData in initFindView and is
     * replaced in loadData when TIMAILDATA is present. Its id, dirId, type and models decide draft
     * id reuse, which body file is loaded and how cid images are looked up.
     */
    private TiMailData _mailData;
    /**
     * Body and attachment parts, rebuilt on every getMailData call. sendMail passes this field to
     * MailWorker, so it holds the current content only after getMailData's callback has run.
     */
    private ArrayList<TiSendMailDataModel> models;
    /**
     * _type comes from the TYPE extra (0 when absent) and selects how loadData and showWebView
     * reuse the source mail. _addressType records which picker button (1 To, 2 Cc, 3 Bcc) opened
     * the contact chooser, until its result is handled. requestCode is the camera request code
     * handed in through the callCamera callback.
     */
    private int _type, _addressType, requestCode;
    /**
     * Body file and charset chosen by checkHasAttachment. showWebView reads _fileName with
     * _charSet and falls back to utf-8 when the charset is null or empty.
     */
    private String _charSet, _fileName = "";
    /**
     * The logged-in user's main email addresses, set in loadData. getMailData uses the fixed
     * single-sender label only when this is non-null.
     */
    private List<String> list;

    private EmailDraftsDetailsDialog subjectdialog;

    /**
     * Created with the activity on the main thread, so runnables posted from the JavaScript
     * interface methods run where views may be touched.
     */
    private Handler _handler = new Handler();

    /**
     * Bridge object registered as jsObj in showWebView. On pre-KitKat devices doCommand routes
     * script results through it.
     */
    JSCallback _jsCallback;

    /**
     * For each header with key 9, deserializes a TiCloudFileInfo and re-serializes it to a hex
     * string stored as a type 5 attachment, the same form loadData gives to SEND_MAIL_ATTACHMENT
     * bytes. The adapter is refreshed once after all headers, and a null message changes nothing.
     * The listener is registered in onCreate and removed in onDestroy under the same id, 66.
     */
    private TiBroadcastListener selectCloudDriveListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            if (message != null) {
                for (TiHeader header : message.getHeaders((byte) 9)) {
                    if (header != null) {
                        TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, header.getValue());
                        TiSendMailDataModel model = new TiSendMailDataModel();
                        model.data = TiHelperHex.getHexString(TiObjectConverter.getBytes(fileInfo));
                        model.type = 5;
                        adapter.setDatatoAdapter(model);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Called by the sender popup with the chosen address. That text becomes the sender which
     * getMailData falls back to when the single-sender label is not used.
     */
    private TiCallback<String> addressCallback = new TiCallback<String>() {
        @Override
        public void process(String address) {
            act_newemail_from_et.setText(address);
        }
    };

    /**
     * Send button handler. It gathers the mail, builds the flat recipient list, checks the
     * addresses and the subject, then either sends at once or asks for confirmation first.
     */
    private View.OnClickListener sendListenner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getMailData(new TiCallback<TiMailData>() {
                @Override
                public void process(final TiMailData mailData) {
                    if (mailData != null) {
                        final TiMailInfo mailInfo = mailData.mailInfo;
                        // The message id is a hex random key, a dot, then the sender address, in
                        // the form "<hex key>.<sender address>".
                        mailInfo.messageId = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + "." + mailInfo.fromMailAddress.mailAddress;
                        // Flat list of every non-empty To, Cc and Bcc address, in that order,
                        // handed to MailWorker. Any entry failing isValidAddress sets toInValid,
                        // while blank entries are skipped rather than flagged.
                        final List<String> rtcpList = new LinkedList<>();
                        boolean toInValid = false;
                        if (mailInfo.toMailAddresses != null && mailInfo.toMailAddresses.size() > 0) {
                            for (TiMailAddress toMailaddress : mailInfo.toMailAddresses) {
                                if (toMailaddress.mailAddress != null && !toMailaddress.mailAddress.equals("")) {
                                    rtcpList.add(toMailaddress.mailAddress);
                                    if (!isValidAddress(toMailaddress.mailAddress)) {
                                        toInValid = true;
                                    }
                                }
                            }
                        }
                        if (mailInfo.ccMailAddresses != null && mailInfo.ccMailAddresses.size() > 0) {
                            for (TiMailAddress ccMailAddress : mailInfo.ccMailAddresses) {
                                if (ccMailAddress.mailAddress != null && !ccMailAddress.mailAddress.equals("")) {
                                    rtcpList.add(ccMailAddress.mailAddress);
                                    if (!isValidAddress(ccMailAddress.mailAddress)) {
                                        toInValid = true;
                                    }
                                }
                            }
                        }
                        // Bcc is read straight from its token field because getMailData leaves
                        // bccMailAddresses unset. The same addresses are also copied into
                        // mailData, so the draft save in sendMail keeps them.
                        if (act_newemail_bcc_et.getObjects() != null && act_newemail_bcc_et.getObjects().size() > 0) {
                            mailData.bccMailAddresses = new ArrayList<>();
                            for (TiMailAddress bccMailAddress : act_newemail_bcc_et.getObjects()) {
                                if (bccMailAddress.mailAddress != null && !bccMailAddress.mailAddress.equals("")) {
                                    rtcpList.add(bccMailAddress.mailAddress);
                                    mailData.bccMailAddresses.add(bccMailAddress);
                                    if (!isValidAddress(bccMailAddress.mailAddress)) {
                                        toInValid = true;
                                    }
                                }
                            }
                        }
                        // Reuses the source mail's id only when its dirId is 0. Any other source
                        // mail, or a new mail, goes to sendMail with a null id.
                        final Long id = _mailData != null && _mailData.id != null && _mailData.dirId == 0 ? _mailData.id : null;
                        // An invalid address or a blank subject stops the send and shows a
                        // confirmation dialog that neither back nor an outside touch can dismiss.
                        if (toInValid || mailInfo.subject == null || mailInfo.subject.trim().equals("")) {
                            final AlertDialog dialog = new AlertDialog.Builder(NewEmailActivity.this, R.style.TiDialogGlobal).create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            TiDialogGlobal.initAlertDialog(dialog);
                            dialog.show();
                            dialog.getWindow().setContentView(R.layout.dialog_mail_warning);
                            final TextView dialog_title_tv = (TextView) dialog.getWindow().findViewById(R.id.dialog_title_tv);
                            final String title = getString(R.string.dialog_no_subject_text);
                            // With an invalid address the title keeps the layout's own text. Only
                            // the blank-subject-only case swaps in the no-subject warning up
                            // front.
                            if (!toInValid) {
                                dialog_title_tv.setText(title);
                            }
                            dialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.getWindow().findViewById(R.id.dialog_close_tip_iv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // Send in the dialog proceeds when the subject is filled or the
                            // no-subject warning is already showing. Example: with an invalid
                            // address and a blank subject, the first tap only swaps the title to
                            // the warning and the second tap sends. With an invalid address but a
                            // subject, or with a blank subject alone, one tap sends.
                            dialog.getWindow().findViewById(R.id.dialog_send_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ((mailInfo.subject != null && !mailInfo.subject.trim().equals("")) || dialog_title_tv.getText().toString().equals(title)) {
                                        dialog.dismiss();
                                        sendMail(mailData, mailInfo, rtcpList, id);
                                    } else {
                                        dialog_title_tv.setText(title);
                                    }
                                }
                            });
                        } else {
                            sendMail(mailData, mailInfo, rtcpList, id);
                        }
                    }
                }
            });
        }
    };

    /**
     * Finishes the screen first and lets MailWorker send in the background, so its callback can
     * arrive after the activity has finished and only runOnUiThread work follows. When the screen
     * was opened with SEND_MAIL_ADDRESS, MAIN_ACTIVITY or FROMCHAT, it first opens the drafts list
     * in INBOXMODE.
     */
    private void sendMail(final TiMailData mailData, final TiMailInfo mailInfo, final List<String> rtcpList, final Long id) {
        if (getIntent().hasExtra(SEND_MAIL_ADDRESS) || getIntent().hasExtra("MAIN_ACTIVITY") || getIntent().hasExtra("FROMCHAT")) {
            EmailDraftsActivity.gotoEmailDraftsActivity(this, InboxHolder.INBOXMODE);
        }
        finish();
        MailWorker.sendMail(mailInfo.fromMailAddress.mailAddress, rtcpList, mailInfo, models, id, new TiCallback<TiResponse>() {
            @Override
            public void process(TiResponse response) {
                if (response != null) {
                    // Only response code -4 is acted on. The mail is then saved as a draft with
                    // type 0, dirId 0 and the same id used for sending, and the toast broadcast
                    // follows once the save answers. Other codes and a null response do nothing
                    // here.
                    if (response.getResponseCode() == -4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mailData.type = 0;
                                mailData.dirId = 0;
                                mailData.id = id;
                                MailWorker.saveDraftMail(mailData, new TiCallback<TiResponse>() {
                                    @Override
                                    public void process(TiResponse response) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendBroadCast();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends a local broadcast on id 82 with a type 1 message whose header 11 carries
     * Item_Top_Toast.SENDNOTNET.
     */
    private void sendBroadCast() {
        TiMessage message = new TiMessage((byte) 1);
        message.addHeader((byte) 11, Item_Top_Toast.SENDNOTNET);
        TiBroadcast.sendLocalBroadcast(82, message);
    }

    private boolean isValidAddress(String email) {
        String regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        return Pattern.matches(regex, email);
    }

    /**
     * initFindView runs first because every later step uses its views and the attachment adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_email);
        // Registered before the views exist; the listener only touches the adapter when a
        // broadcast arrives.
        TiBroadcast.registerBroadcastListener(66, selectCloudDriveListener);
        initFindView();
        initListener();
        // loadData must precede showWebView, which reads _type, _mailData and the body file name
        // and charset that loadData sets through checkHasAttachment.
        loadData();
        showWebView();
    }

    /**
     * Besides binding views, creates the attachment adapter and an empty _mailData, so later code
     * can read _mailData.id and _mailData.models even for a brand-new mail.
     */
    private void initFindView() {
        act_sv = (ScrollView) findViewById(R.id.act_sv);
        _toolbar = (TiToolbar) findViewById(R.id.toolbar_newemail);
        _toolbar.setMode(11);
        act_newemail_rl = (RelativeLayout) findViewById(R.id.act_newemail_rl);
        act_newemail_from_single_tv = (TextView) findViewById(R.id.act_newemail_from_single_tv);
        act_newemail_from_all_rl = (RelativeLayout) findViewById(R.id.act_newemail_from_all_rl);
        act_newemail_from_et = (TextView) findViewById(R.id.act_newemail_from_et);
        act_newemail_tosb_et = (ContactsCompletionView) findViewById(R.id.act_newemail_tosb_et);
        act_newemail_cc_et = (ContactsCompletionView) findViewById(R.id.act_newemail_cc_et);
        act_newemail_bcc_et = (ContactsCompletionView) findViewById(R.id.act_newemail_bcc_et);
        act_newemail_ccbcc_tv = (TextView) findViewById(R.id.act_newemail_ccbcc_tv);
        act_newemail_ccbcc_rl = (RelativeLayout) findViewById(R.id.act_newemail_ccbcc_rl);
        act_newemail_subject_et = (EditText) findViewById(R.id.act_newemail_subject_et);
        act_newemail_rv = (WithScrollRecyclerView) findViewById(R.id.act_newemail_rv);
        act_newemail_rv.setLayoutManager();
        act_newemail_add_iv = (ImageView) findViewById(R.id.act_newemail_add_iv);
        act_newemail_cc_iv = (ImageView) findViewById(R.id.act_newemail_cc_iv);
        act_newemail_bcc_iv = (ImageView) findViewById(R.id.act_newemail_bcc_iv);
        _mailEditorLayout = (TiMailEditorLayout) findViewById(R.id.act_newemail_editor_vw);
        // The editor layout gets the callCamera TiCallback, which receives a request code and
        // starts the permission check.
        _mailEditorLayout.setCameraCallback(callCamera);
        adapter = new NewEmailAdapter();
        act_newemail_rv.setAdapter(adapter);
        _mailData = new TiMailData();
    }

    /**
     * The left toolbar icon runs the drafts check, right icon 2 sends, and the right icon opens an
     * EmailDraftsDetailsDialog built with true and the camera callback.
     */
    private void initListener() {
        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDraftsDialog();
            }
        });
        _toolbar.setToolbarRightIv2ClickListener(sendListenner);
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subjectdialog = new EmailDraftsDetailsDialog(NewEmailActivity.this, true);
                subjectdialog.setCameraCallback(callCamera);
                subjectdialog.show();
            }
        });

        // Tapping the combined Cc/Bcc label expands the two separate fields and focuses Cc.
        act_newemail_ccbcc_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act_newemail_ccbcc_tv.setVisibility(View.GONE);
                act_newemail_ccbcc_rl.setVisibility(View.VISIBLE);
                act_newemail_cc_et.requestFocus();
            }
        });
        // Focus changes on Cc or Bcc go to showDetail, which collapses the pair back to the label
        // once both are empty and unfocused.
        act_newemail_cc_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showDetail(hasFocus);
            }
        });
        act_newemail_bcc_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showDetail(hasFocus);
            }
        });
        act_newemail_from_all_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
        // Each picker button records its target field in _addressType before the contact chooser
        // opens; onActivityResult reads that value to file the chosen addresses.
        act_newemail_add_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _addressType = 1;
                goToMultipleChoiceActivity();
            }
        });
        act_newemail_cc_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _addressType = 2;
                goToMultipleChoiceActivity();
            }
        });
        act_newemail_bcc_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _addressType = 3;
                goToMultipleChoiceActivity();
            }
        });
    }

    /**
     * Back-key and left-icon path. It reads the plain body text first; if To, Cc, Bcc,
     * attachments, subject or the trimmed body hold anything, it builds the mail and offers it in
     * the drafts dialog. With everything empty the screen just finishes.
     */
    private void showDraftsDialog() {
        doCommand("getText()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if ((act_newemail_tosb_et.getObjects() != null && act_newemail_tosb_et.getObjects().size() > 0) ||
                        (act_newemail_cc_et.getObjects() != null && act_newemail_cc_et.getObjects().size() > 0) ||
                        (act_newemail_bcc_et.getObjects() != null && act_newemail_bcc_et.getObjects().size() > 0) ||
                        adapter.getItemCount() > 0 ||
                        !act_newemail_subject_et.getText().toString().equals("") ||
                        (value != null && !value.trim().equals(""))) {
                    getMailData(new TiCallback<TiMailData>() {
                        @Override
                        public void process(TiMailData mailData) {
                            if (act_newemail_bcc_et.getObjects() != null && act_newemail_bcc_et.getObjects().size() > 0) {
                                mailData.bccMailAddresses = new ArrayList<>();
                                for (TiMailAddress bccMailAddress : act_newemail_bcc_et.getObjects()) {
                                    mailData.bccMailAddresses.add(bccMailAddress);
                                }
                            }
                            // Same id rule as the send path: keep the source id only when its
                            // dirId is 0. type and dirId are then forced to 0 for the draft.
                            if (_mailData != null && _mailData.id != null && _mailData.dirId == 0) {
                                mailData.id = _mailData.id;
                            }
                            mailData.type = 0;
                            mailData.dirId = 0;
                            subjectdialog = new EmailDraftsDetailsDialog(NewEmailActivity.this, false);
                            subjectdialog.setDatatoDialog(mailData);
                            subjectdialog.show();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds a TiMailData from the form and the editor and hands it to callback asynchronously.
     * The three doCommand calls are nested so each starts only after the previous result. That
     * fixes the models order (HTML type 1, plain text type 0, inline images type 2, then list
     * attachments) and keeps one JavaScript result pending at a time on pre-KitKat devices. Bcc is
     * not filled here; callers add it.
     */
    private void getMailData(final TiCallback<TiMailData> callback) {
        final TiMailData mailData = new TiMailData();
        final TiMailInfo info = new TiMailInfo();
        // When the user's main emails are loaded, the fixed sender label wins. Its nickname is
        // looked up in per-user shared preferences, keyed by address and stored as a
        // hex-serialized TiMailAccount. Otherwise the popup-chosen address is used, and if both
        // are empty fromMailAddress stays null.
        if (list != null && act_newemail_from_single_tv.getText().toString() != null && !act_newemail_from_single_tv.getText().toString().equals("")) {
            TiMailAddress addr = new TiMailAddress();
            addr.setMailAddress(act_newemail_from_single_tv.getText().toString());
            byte[] bytes = TiHelperHex.getBytes(getSharedPreferences(Consts.REGISTER_DOMAIN + "_" + LoginInfo.getInstance().userId, Context.MODE_PRIVATE).getString(act_newemail_from_single_tv.getText().toString(), ""));
            TiMailAccount mailAccount = TiObjectConverter.getObject(TiMailAccount.class, bytes);
            if (mailAccount != null && mailAccount.nickName != null) {
                addr.mailName = mailAccount.nickName;
            }
            info.fromMailAddress = addr;
        } else if (!act_newemail_from_et.getText().toString().equals("")) {
            TiMailAddress addr = new TiMailAddress();
            addr.setMailAddress(act_newemail_from_et.getText().toString());
            info.fromMailAddress = addr;
        }
        // Only tokens with a non-empty address are kept. The list stays null when none qualify,
        // which the send path checks for.
        if (act_newemail_tosb_et.getObjects() != null && act_newemail_tosb_et.getObjects().size() > 0) {
            for (TiMailAddress toMailaddress : act_newemail_tosb_et.getObjects()) {
                if (toMailaddress.mailAddress != null && !toMailaddress.mailAddress.equals("")) {
                    if (info.toMailAddresses == null) {
                        info.toMailAddresses = new ArrayList<>();
                    }
                    info.toMailAddresses.add(toMailaddress);
                }
            }
        }
        if (act_newemail_cc_et.getObjects() != null && act_newemail_cc_et.getObjects().size() > 0) {
            for (TiMailAddress ccMailaddress : act_newemail_cc_et.getObjects()) {
                if (ccMailaddress.mailAddress != null && !ccMailaddress.mailAddress.equals("")) {
                    if (info.ccMailAddresses == null) {
                        info.ccMailAddresses = new ArrayList<>();
                    }
                    info.ccMailAddresses.add(ccMailaddress);
                }
            }
        }
        info.subject = act_newemail_subject_et.getText().toString();
        // Post time is stamped every time the mail is collected, whether for sending or for the
        // drafts dialog.
        info.postDateTime = System.currentTimeMillis();
        mailData.mailInfo = info;
        mailData.fromId = LoginInfo.getInstance().userId;
        // Reset here, so each call replaces whatever an earlier send or draft attempt collected.
        models = new ArrayList<>();
        doCommand("getHTML()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // An empty HTML result adds no type 1 part.
                if (!value.equals("")) {
                    TiSendMailDataModel dataModel = new TiSendMailDataModel(1, value);
                    models.add(dataModel);
                }
                doCommand("getText()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!value.equals("")) {
                            // bodyClip is the trimmed text cut to 100 characters. A 250-character
                            // body keeps characters 0 to 99, while a 60-character body is kept
                            // whole. The type 0 part keeps the untrimmed text.
                            mailData.mailInfo.bodyClip = value.trim().length() > 100 ? value.trim().substring(0, 100) : value.trim();
                            TiSendMailDataModel dataModel = new TiSendMailDataModel(0, value);
                            models.add(dataModel);
                        }
                        // getAllImages receives this mail's folder path, escaped for a JavaScript
                        // string literal, and answers with image references joined by "|". An
                        // empty or "null" answer adds no image parts.
                        doCommand("getAllImages('" + StringEscapeUtils.escapeEcmaScript(Consts.getUserMailFilePath(_mailData.id)) + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (!value.equals("") && !value.equals("null")) {
                                    String[] images = value.split("\\|");
                                    for (String data : images) {
                                        // The last path segment decides whether an image is a cid
                                        // reference. Example: ".../cid:img01" gives "cid:img01",
                                        // so a source model with contentId "img01" supplies its
                                        // stored data in place of the reference. Without a match
                                        // the reference is kept as it is.
                                        String type = data.substring(data.lastIndexOf("/") + 1);
                                        if(type.startsWith("cid:") && _mailData.models != null && _mailData.models.size() > 0){
                                            String cid = type.replace("cid:", "");
                                            for (TiSendMailDataModel model : _mailData.models){
                                                if(model.contentId != null && model.contentId.equals(cid)){
                                                    data = model.data;
                                                }
                                            }
                                        }
                                        TiSendMailDataModel dataModel = new TiSendMailDataModel(2, data);
                                        // Relies on TiSendMailDataModel equality to skip an image
                                        // already collected.
                                        if (!models.contains(dataModel)) {
                                            models.add(dataModel);
                                        }
                                    }
                                }
                                // List attachments (picked files, broadcast items and attachments
                                // copied from the source mail) follow the body parts.
                                if (adapter.getItemCount() > 0) {
                                    models.addAll(adapter.getDatafromAdapter());
                                }
                                mailData.models = models;
                                callback.process(mailData);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Creates the sender popup once, with the address shown at that moment, then toggles it on
     * each tap.
     */
    private void showPopupWindow(View clickView) {
        if (_popupWindow == null) {
            _popupWindow = new MailAddressPopupWindow(this, act_newemail_from_et.getText().toString(), addressCallback);
        }
        if (_popupWindow.isShowing()) {
            _popupWindow.dismiss();
        } else {
            _popupWindow.show(clickView);
        }
    }

    /**
     * Opens the multi-choice screen in recipient mode over TiContactsMap.List. onActivityResult's
     * case 5 reads an ADDRESS list and files it by _addressType.
     */
    private void goToMultipleChoiceActivity() {
        MultipleChoiceActivity.goToMultipleChoiceActivity(this, MultipleChoiceActivity.STATE_EMAIL_RECIPIENT, 5, TiContactsMap.List);
    }

    /**
     * The pair collapses only when focus is lost and both the Cc and Bcc texts are empty. Any
     * focus gain or leftover text keeps the fields open.
     */
    private void showDetail(boolean hasFocus) {
        if (!hasFocus && act_newemail_cc_et.getText().toString().equals("") && act_newemail_bcc_et.getText().toString().equals("")) {
            act_newemail_ccbcc_tv.setVisibility(View.VISIBLE);
            act_newemail_ccbcc_rl.setVisibility(View.GONE);
        } else {
            act_newemail_ccbcc_tv.setVisibility(View.GONE);
            act_newemail_ccbcc_rl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Send starts disabled. It is enabled only by a prefilled address or, for TIMAILDATA, by
     * initSendEnabled once the recipients are placed. SEND_MAIL_ADDRESS takes precedence over the
     * attachment extras, while TIMAILDATA is handled independently and can add to either.
     */
    private void loadData() {
        _toolbar.setToolbarRightIv2Enable(false);
        if (getIntent().hasExtra(SEND_MAIL_ADDRESS)) {
            String address = getIntent().getStringExtra(SEND_MAIL_ADDRESS);
            if (address != null && !address.equals("")) {
                TiMailAddress mailAddress = new TiMailAddress();
                mailAddress.mailAddress = address;
                act_newemail_tosb_et.addObject(mailAddress);
                _toolbar.setToolbarRightIv2Enable(true);
            }
        } else if (getIntent().hasExtra(SEND_MAIL_ATTACHMENT) || getIntent().hasExtra(SEND_MAIL_FILE)) {
            TiSendMailDataModel model = new TiSendMailDataModel();
            if (getIntent().hasExtra(SEND_MAIL_ATTACHMENT)) {
                model.data = TiHelperHex.getHexString(getIntent().getByteArrayExtra(SEND_MAIL_ATTACHMENT));
                model.type = 5;
            } else {
                model.data = getIntent().getStringExtra(SEND_MAIL_FILE);
                model.type = 4;
            }
            adapter.setDatatoAdapter(model);
            adapter.notifyDataSetChanged();
        }
        if (getIntent().hasExtra("TIMAILDATA")) {
            if (getIntent().hasExtra("TYPE")) {
                _type = getIntent().getIntExtra("TYPE", 0);
            }
            _mailData = TiObjectConverter.getObject(TiMailData.class, getIntent().getByteArrayExtra("TIMAILDATA"));
            // First recipient pass by _type. Types 1 and 2 address the source mail's sender, and 3
            // and 4 start with no To. Any other type copies the To list and the non-null Bcc
            // entries unchanged.
            switch (_type) {
                case 1:
                case 2:
                    act_newemail_tosb_et.addObject(_mailData.mailInfo.fromMailAddress);
                    break;
                case 3:
                case 4:
                    break;
                default:
                    if (_mailData.mailInfo.toMailAddresses != null) {
                        for (TiMailAddress address : _mailData.mailInfo.toMailAddresses) {
                            act_newemail_tosb_et.addObject(address);
                        }
                    }
                    if (_mailData.bccMailAddresses != null && _mailData.bccMailAddresses.size() > 0) {
                        for (TiMailAddress address : _mailData.bccMailAddresses) {
                            if (address != null)
                                act_newemail_bcc_et.addObject(address);
                        }
                    }
                    break;
            }
            // Type 2 also copies the source To recipients into Cc, leaving out the user's own
            // addresses and the source sender.
            if (_type == 2) {
                if (_mailData.mailInfo.toMailAddresses != null) {
                    for (TiMailAddress address : _mailData.mailInfo.toMailAddresses) {
                        if (!isMySelfAddress(address)) {
                            if (!address.mailAddress.equals(_mailData.mailInfo.fromMailAddress.mailAddress)) {
                                act_newemail_cc_et.addObject(address);
                            }
                        }
                    }
                }
            }
            // Cc is copied for type 2 and for types outside 1, 3 and 4, with type 2 again
            // filtering out the user's own addresses and the source sender. The Cc/Bcc area opens
            // whenever the source mail has Cc or Bcc entries, even if filtering removed them all.
            switch (_type) {
                case 1:
                case 3:
                case 4:
                    break;
                default:
                    if (_mailData.mailInfo.ccMailAddresses != null && _mailData.mailInfo.ccMailAddresses.size() > 0) {
                        for (TiMailAddress address : _mailData.mailInfo.ccMailAddresses) {
                            if (address != null) {
                                if (!(_type == 2 && (isMySelfAddress(address) || address.mailAddress.equals(_mailData.mailInfo.fromMailAddress.mailAddress))))
                                    act_newemail_cc_et.addObject(address);
                            }
                        }
                    }
                    if ((_mailData.mailInfo.ccMailAddresses != null && _mailData.mailInfo.ccMailAddresses.size() > 0) || (_mailData.bccMailAddresses != null && _mailData.bccMailAddresses.size() > 0)) {
                        act_newemail_ccbcc_tv.setVisibility(View.GONE);
                        act_newemail_ccbcc_rl.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // A blank subject is replaced by email_no_subject before prefixing. So a type 3 mail
            // with subject "  " becomes email_forward_text followed by email_no_subject. Types
            // outside 1 to 4 get the raw subject, unprefixed.
            String subject = (_mailData.mailInfo.subject != null && !_mailData.mailInfo.subject.trim().equals("")) ? _mailData.mailInfo.subject : getString(R.string.email_no_subject);
            switch (_type) {
                case 1:
                case 2:
                    act_newemail_subject_et.setText(getString(R.string.email_reply_text) + subject);
                    break;
                case 3:
                case 4:
                    act_newemail_subject_et.setText(getString(R.string.email_forward_text) + subject);
                    break;
                default:
                    act_newemail_subject_et.setText(_mailData.mailInfo.subject);
                    break;
            }
            // Chooses the body file that showWebView will read, then enables Send if recipients
            // were placed.
            checkHasAttachment();
            initSendEnabled();
        }
        // With any main email present, the fixed sender label replaces the sender picker and shows
        // the first address.
        list = LoginInfo.getInstance().userInfo.mainEmail;
        if (list != null && list.size() > 0) {
            act_newemail_from_all_rl.setVisibility(View.GONE);
            act_newemail_from_single_tv.setVisibility(View.VISIBLE);
            act_newemail_from_single_tv.setText(list.get(0));
        }
        // Suggestions come from every main email of every contact, one nameless TiMailAddress
        // each. Contacts with no main emails are skipped.
        List<TiMailAddress> contactArray = new ArrayList<>();
        for (TiContactInfo info : TiContactsMap.List) {
            if (info.mainEmail == null) continue;
            for (String email : info.mainEmail) {
                TiMailAddress address = new TiMailAddress();
                address.mailAddress = email;
                contactArray.add(address);
            }
        }
        // This local adapter shadows the attachment adapter field inside this method only. All
        // three fields share it.
        NewEmailAddressAdapter adapter = new NewEmailAddressAdapter(NewEmailActivity.this, R.layout.item_address_name, contactArray);
        act_newemail_tosb_et.setAdapter(adapter);
        act_newemail_tosb_et.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        act_newemail_cc_et.setAdapter(adapter);
        act_newemail_cc_et.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        act_newemail_bcc_et.setAdapter(adapter);
        act_newemail_bcc_et.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

        // Each token added or removed rechecks whether Send can be enabled.
        act_newemail_tosb_et.setTokenListener(tokenListener);
        act_newemail_cc_et.setTokenListener(tokenListener);
        act_newemail_bcc_et.setTokenListener(tokenListener);
    }

    TokenCompleteTextView.TokenListener<TiMailAddress> tokenListener = new TokenCompleteTextView.TokenListener<TiMailAddress>() {
        @Override
        public void onTokenAdded(TiMailAddress token) {
            initSendEnabled();
        }

        @Override
        public void onTokenRemoved(TiMailAddress token) {
            initSendEnabled();
        }
    };

    /**
     * Send is enabled while any of To, Cc or Bcc holds at least one token, valid or not.
     * Validation waits for the send tap.
     */
    private void initSendEnabled() {
        if ((act_newemail_tosb_et.getObjects() != null && act_newemail_tosb_et.getObjects().size() > 0) || (act_newemail_cc_et.getObjects() != null && act_newemail_cc_et.getObjects().size() > 0) || (act_newemail_bcc_et.getObjects() != null && act_newemail_bcc_et.getObjects().size() > 0)) {
            _toolbar.setToolbarRightIv2Enable(true);
        } else {
            _toolbar.setToolbarRightIv2Enable(false);
        }
    }

    /**
     * Compares both the display name and the address against each of the user's main emails, so a
     * token whose name field holds one of them also counts. With no main emails nothing matches.
     */
    private boolean isMySelfAddress(TiMailAddress address) {
        if (LoginInfo.getInstance().userInfo.mainEmail == null) {
            return false;
        }
        for (String name : LoginInfo.getInstance().userInfo.mainEmail) {
            if (address.mailName != null && !address.mailName.equals("")) {
                if (address.mailName.equals(name)) {
                    return true;
                }
            }
            if (address.mailAddress != null && !address.mailAddress.equals("")) {
                if (address.mailAddress.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a source mail of type 2, the first model of type 0 or 1 whose data path exists becomes
     * the body, and its charset comes along. Otherwise the mail folder is probed for 001.html,
     * then 001.txt. If nothing is found, _fileName stays empty.
     */
    private void checkHasAttachment() {
        if (_mailData.type == 2) {
            if (_mailData.models != null && _mailData.models.size() > 0) {
                for (TiSendMailDataModel model : _mailData.models) {
                    File file = new File(model.data);
                    if (model.type == 1 || model.type == 0) {
                        if (file.exists()) {
                            _fileName = file.getAbsolutePath();
                            _charSet = model.charset;
                            break;
                        }
                    }
                }
            }
        } else {
            File file1 = new File(Consts.getUserMailFilePath(_mailData.id) + "001.html");
            File file2 = new File(Consts.getUserMailFilePath(_mailData.id) + "001.txt");
            if (file1.exists()) {
                _fileName = file1.getAbsolutePath();
            } else if (file2.exists()) {
                _fileName = file2.getAbsolutePath();
            }
        }
        // Source attachments, meaning models of any type but 0, 1 or 2, are listed for type 0,
        // type 3 and types outside 1 to 4. Types 1, 2 and 4 start without them.
        switch (_type) {
            case 1:
            case 2:
            case 4:
                break;
            default:
                if (_mailData.models != null) {
                    for (TiSendMailDataModel model : _mailData.models) {
                        if (model.type != 0 && model.type != 1 && model.type != 2)
                            adapter.setDatatoAdapter(model);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Every branch requires RESULT_OK, so a cancelled picker leaves the form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A single file path from the picker becomes a type 4 attachment.
                case 1:
                    if (data.hasExtra("path")) {
                        String path = data.getStringExtra("path");
                        TiSendMailDataModel model = new TiSendMailDataModel();
                        model.data = path;
                        model.type = 4;
                        adapter.setDatatoAdapter(model);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Images chosen as originals are attached by path. Otherwise getRevisionPaths
                // resizes them on a worker thread, and the thumbnails are attached back on the UI
                // thread because adapter changes must happen there.
                case 2:
                    if (data != null) {
                        ArrayList<String> files = TiMediaData.paths(data.<TiMediaData>getParcelableArrayListExtra("result_image_list"));
                        boolean isOriginal = data.getBooleanExtra("original", false);
                        if (isOriginal) {
                            for (String path : files) {
                                TiSendMailDataModel model = new TiSendMailDataModel();
                                model.data = path;
                                model.type = 4;
                                adapter.setDatatoAdapter(model);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            getRevisionPaths(files, new TiCallback<ArrayList<String>>() {
                                @Override
                                public void process(final ArrayList<String> paths) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (String path : paths) {
                                                TiSendMailDataModel model = new TiSendMailDataModel();
                                                model.data = path;
                                                model.type = 4;
                                                adapter.setDatatoAdapter(model);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }
                    }
                    break;
                case 3:
                    // A null intent gives an empty list, so only the refresh runs.
                    ArrayList<String> filePaths = data == null ? new ArrayList<String>() : data.getStringArrayListExtra("FILES");
                    for (String path : filePaths) {
                        TiSendMailDataModel model = new TiSendMailDataModel();
                        model.data = path;
                        model.type = 4;
                        adapter.setDatatoAdapter(model);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // Body images are inserted into the editor with insertImage rather than attached.
                // Non-original picks get one worker thread per image, each inserting its thumbnail
                // when ready, so insertion order can follow completion order.
                case TiMailEditorLayout.REQUEST_GALLERY_INSERT:
                    if (data != null) {
                        final ArrayList<String> files = TiMediaData.paths(data.<TiMediaData>getParcelableArrayListExtra("result_image_list"));
                        boolean isOriginal = data.getBooleanExtra("original", false);
                        if (isOriginal) {
                            for (final String path : files) {
                                doCommand("insertImage('" + StringEscapeUtils.escapeEcmaScript(path) + "')", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {

                                    }
                                });
                            }
                        } else {
                            for (final String path : files) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap bitmap = TiBitmapConverter.revisionImageSize(path);
                                            if (bitmap != null) {
                                                // The thumbnail name is "thumb_" plus the last path
                                                // segment, inside the temp mail folder. So
                                                // "/sdcard/DCIM/a.jpg" becomes the temp path
                                                // followed by "thumb_a.jpg".
                                                final String thumbPAth = Consts.getUserMailFileTempPath() + "thumb_" + path.substring(path.lastIndexOf("/") + 1);
                                                TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserMailFileTempPath(), "thumb_" + path.substring(path.lastIndexOf("/") + 1));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        doCommand("insertImage('" + StringEscapeUtils.escapeEcmaScript(thumbPAth) + "')", new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String value) {

                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                    break;
                // Chosen addresses go to the field recorded in _addressType, skipping any address
                // string already present there exactly. _addressType is reset to 0 afterward, so a
                // later result with no button press adds nothing.
                case 5:
                    List<String> newAddress = data.getStringArrayListExtra("ADDRESS");
                    for (String nAddress : newAddress) {
                        TiMailAddress address = new TiMailAddress();
                        address.mailAddress = nAddress;
                        switch (_addressType) {
                            case 1:
                                boolean isExist = false;
                                for (TiMailAddress mailAddress : act_newemail_tosb_et.getObjects()) {
                                    if (mailAddress != null && mailAddress.mailAddress != null && mailAddress.mailAddress.equals(nAddress)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist) {
                                    act_newemail_tosb_et.addObject(address);
                                }
                                break;
                            case 2:
                                boolean isExist1 = false;
                                for (TiMailAddress mailAddress : act_newemail_cc_et.getObjects()) {
                                    if (mailAddress != null && mailAddress.mailAddress != null && mailAddress.mailAddress.equals(nAddress)) {
                                        isExist1 = true;
                                        break;
                                    }
                                }
                                if (!isExist1) {
                                    act_newemail_cc_et.addObject(address);
                                }
                                break;
                            case 3:
                                boolean isExist2 = false;
                                for (TiMailAddress mailAddress : act_newemail_bcc_et.getObjects()) {
                                    if (mailAddress != null && mailAddress.mailAddress != null && mailAddress.mailAddress.equals(nAddress)) {
                                        isExist2 = true;
                                        break;
                                    }
                                }
                                if (!isExist2) {
                                    act_newemail_bcc_et.addObject(address);
                                }
                                break;
                        }
                    }
                    _addressType = 0;
                    break;
                // The camera result path is inserted into the body as an image.
                case TiMailEditorLayout.REQUEST_CAMERA_INSERT:
                    if (data.hasExtra("path")) {
                        doCommand("insertImage('" + StringEscapeUtils.escapeEcmaScript(data.getStringExtra("path")) + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Resizes each image on a new thread and reports the thumbnail paths through callback on that
     * same thread, so callers must switch to the UI thread themselves. An image whose bitmap is
     * null is skipped, so the result can be shorter than the input.
     */
    private void getRevisionPaths(final ArrayList<String> oldPaths, final TiCallback<ArrayList<String>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> paths = new ArrayList<>();
                for (String path : oldPaths) {
                    try {
                        Bitmap bitmap = TiBitmapConverter.revisionImageSize(path);
                        if (bitmap != null) {
                            paths.add(Consts.getUserMailFileTempPath() + "thumb_" + path.substring(path.lastIndexOf("/") + 1));
                            TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserMailFileTempPath(), "thumb_" + path.substring(path.lastIndexOf("/") + 1));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                callback.process(paths);
            }
        }).start();
    }

    /**
     * The back key goes to the drafts check instead of closing the screen. Every key returns false
     * without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showDraftsDialog();
                break;
        }
        return false;
    }

    /**
     * Builds a javascript: URL that calls function with every parameter as a single-quoted string,
     * escaping backslashes, single quotes, CR and LF. Example: callJS("setSign", "it's") loads
     * javascript:setSign('it\'s'), and two parameters give f('a', 'b').
     */
    public void callJS(String function, String... params) {
        final StringBuilder buffer = new StringBuilder("javascript:").append(function).append("('");
        boolean flag = false;
        for (String param : params) {
            if (flag) {
                buffer.append(", '");
            } else {
                flag = true;
            }
            // Backslashes are doubled first, so the backslashes added afterward for quotes and
            // line breaks are not doubled again.
            buffer.append(param.replaceAll("\\\\", "\\\\\\\\")
                    .replaceAll("'", "\\\\'")
                    .replaceAll("\r", "\\\\r")
                    .replaceAll("\n", "\\\\n")).append("'");
        }
        buffer.append(")");
        _webView.loadUrl(buffer.toString());
    }

    /**
     * Reads the body file, then sets up the editor page with the mail folder path (empty when
     * _mailData.id is null) and finishedCallback, which fills the editor. The bridge is registered
     * as jsObj, and the formatting bar follows the WebView's focus.
     */
    private void showWebView() {
        _webView = (TiWebView) findViewById(R.id.act_emaildrafts_webview);
        _charSet = _charSet == null || _charSet.equals("") ? "utf-8" : _charSet;
        String fileContent = null;
        try {
            fileContent = FileUtils.readFile(_fileName, _charSet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final String data = fileContent == null ? "" : fileContent;
        Runnable finishedCallback = new Runnable() {
            @Override
            public void run() {
                // Types 1 to 4 quote the source mail. The header holds its post time as
                // "yyyy-MM-dd HH:mm", the sender nickname with a trailing space when present, and
                // the address. It is HTML-encoded and combined with the old body through
                // reply_title_string.
                String quoteHeader = "";
                if (_type == 1 || _type == 2 || _type == 3 || _type == 4) {
                    String nickName = "";
                    if (_mailData.mailInfo.fromMailAddress.mailName != null) {
                        nickName = _mailData.mailInfo.fromMailAddress.mailName;
                    }
                    String email = _mailData.mailInfo.fromMailAddress.mailAddress;
                    quoteHeader = String.format(getString(R.string.email_reply_title_inner), TiDateFormatter.format(_mailData.mailInfo.postDateTime, "yyyy-MM-dd HH:mm"), nickName.equals("") ? "" : nickName + " ", email);
                }
                String html = "";
                switch (_type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        html = String.format(getString(R.string.reply_title_string), TextUtilsCompat.htmlEncode(quoteHeader), data);
                        break;
                    default:
                        html = data;
                        break;
                }
                byte[] bytes = TiHelperHex.getBytes(getSharedPreferences(Consts.REGISTER_DOMAIN + "_" + LoginInfo.getInstance().userId, Context.MODE_PRIVATE).getString(act_newemail_from_single_tv.getText().toString(), ""));
                TiMailAccount mailAccount = TiObjectConverter.getObject(TiMailAccount.class, bytes);
                // The signature is added for types 1 to 4 and for a mail with no id; a saved mail
                // reopened as type 0 gets none. Carriage returns are dropped and line feeds become
                // <br />, so "a\r\nb" is sent as "a<br />b". setSign runs before setHTML.
                if ((_type > 0 && _type < 5) || (_mailData.id == null)) {
                    if (mailAccount != null && mailAccount.signature != null) {
                        if (!mailAccount.signature.equals("")) {
                            callJS("setSign", mailAccount.signature.replaceAll("\r", "").replaceAll("\n", "<br />"));
                        }
                    }
                }
                callJS("setHTML", html);
                // Each type 2 model with a contentId is passed to replaceImageSrc together with
                // the mail folder and the file name taken from its data path.
                if (_mailData.models != null && _mailData.models.size() > 0) {
                    for (TiSendMailDataModel model : _mailData.models) {
                        if (model.type == 2 && model.contentId != null) {
                            callJS("replaceImageSrc", Consts.getUserMailFilePath(_mailData.id), model.contentId, model.data.substring(model.data.lastIndexOf("/") + 1));
                        }
                    }
                }
                // The CONTEXT extra additionally runs replaceDraftImageSrc over the mail folder.
                if(getIntent().hasExtra("CONTEXT")){
                    callJS("replaceDraftImageSrc", Consts.getUserMailFilePath(_mailData.id));
                }
                // After 300 ms the scroll view returns to the top and To takes focus.
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        act_sv.scrollTo(0, 0);
                        act_newemail_tosb_et.requestFocus();
                    }
                }, 300);
            }
        };
        TiWebViewUtil.initEmailWebView(_webView, _charSet, "/android_asset/TiMailEditor/tieditor.html", _mailData.id != null ? Consts.getUserMailFilePath(_mailData.id) : "", finishedCallback, true, null);
        _jsCallback = new JSCallback();
        _webView.addJavascriptInterface(_jsCallback, "jsObj");
        // Gaining focus shows the formatting layout with anim_in, and losing it hides the layout
        // with exit_in.
        _webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    _mailEditorLayout.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(NewEmailActivity.this, R.anim.anim_in);
                    _mailEditorLayout.startAnimation(anim);
                } else {
                    _mailEditorLayout.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(NewEmailActivity.this, R.anim.exit_in);
                    _mailEditorLayout.startAnimation(anim);
                }
            }
        });
    }

    /**
     * Runs a JavaScript expression and passes its string result to callback. From KitKat on,
     * evaluateJavascript returns a JSON-encoded value, so a quoted result is stripped and
     * unescaped. Older devices go through jsObj, which holds one pending callback, so a second
     * command must not be issued before the first answers.
     */
    void doCommand(final String command, final ValueCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript(command, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // strip the quotes around a string result
                    if (s.startsWith("\"")) {
                        // For "\"abc\"" (length 5), substring(1) gives abc" and the cut to length
                        // 3 gives abc.
                        s = s.substring(1).substring(0, s.length() - 2);
                    }
                    callback.onReceiveValue(StringEscapeUtils.unescapeJava(s));
                }
            });
        } else {
            // Replaces any callback still pending on the bridge.
            _jsCallback.setCallback(callback);
            callJS("jsObj.jsCallBack", command);
        }
    }

    private class JSCallback {
        private ValueCallback<String> _callback;

        public void setCallback(ValueCallback<String> callback) {
            _callback = callback;
        }

        @JavascriptInterface
        public void jsCallBack(String result) {
            if (result.startsWith("\"")) {
                result = result.substring(1).substring(0, result.length() - 2);
            }
            // The callback is cleared before it runs. That way a callback which issues the next
            // command, as getMailData does, can register its successor without having it wiped
            // afterward.
            ValueCallback<String> callback = _callback;
            _callback = null;
            if (callback != null) {
                callback.onReceiveValue(StringEscapeUtils.unescapeJava(result));
            }
        }

        /**
         * Toolbar button states mirror what the editor reports. status goes through
         * Boolean.parseBoolean, so anything but "true" (ignoring case) deselects.
         */
        @JavascriptInterface
        public void setBold(final String status) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _mailEditorLayout.getBoldView().setSelected(Boolean.parseBoolean(status));
                }
            });
        }

        @JavascriptInterface
        public void setCenter(final String status) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _mailEditorLayout.getCenterView().setSelected(Boolean.parseBoolean(status));
                }
            });
        }

        @JavascriptInterface
        public void setOrderedList(final String status) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _mailEditorLayout.getListView().setSelected(Boolean.parseBoolean(status));
                }
            });
        }

        /**
         * Only sizes "2", "4" and "5" have buttons. The matching one is selected and the others
         * cleared, and an unlisted size clears all three.
         */
        @JavascriptInterface
        public void setFontSize(final String fontSize) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    String[] sizes = new String[]{"2", "4", "5"};
                    for (String size : sizes) {
                        if (size.equals(fontSize)) {
                            _mailEditorLayout.getFontSizeView(size).setSelected(true);
                        } else {
                            _mailEditorLayout.getFontSizeView(size).setSelected(false);
                        }
                    }
                }
            });
        }

        /**
         * Same rule for the four colour buttons, matched exactly and case-sensitively on the hex
         * string, so "#ff0000" selects none.
         */
        @JavascriptInterface
        public void setColor(final String fontColor) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    String[] fontColors = new String[]{"#000000", "#FF0000", "#0000FF", "#CCCCCC"};
                    for (String color : fontColors) {
                        if (color.equals(fontColor)) {
                            _mailEditorLayout.getColorView(color).setSelected(true);
                        } else {
                            _mailEditorLayout.getColorView(color).setSelected(false);
                        }
                    }
                }
            });
        }

        /**
         * The block button is selected only when the reported block is exactly BLOCKQUOTE.
         */
        @JavascriptInterface
        public void setFormatBolck(final String formatBlock) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _mailEditorLayout.getBlockView().setSelected(formatBlock.equals("BLOCKQUOTE"));
                }
            });
        }

        /**
         * While the editor has focus, the outer scroll view moves by three times top after 100 ms.
         * A top of 40 scrolls 120 pixels further down, and negative values scroll up.
         */
        @JavascriptInterface
        public void scrollTo(final int top) {
            if (_webView.hasFocus()) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        act_sv.scrollTo(0, act_sv.getScrollY() + top * 3);
                    }
                }, 100);
            }
        }

        /**
         * Opens the multi-image chooser with REQUEST_GALLERY_INSERT, so the chosen images are
         * inserted into the body rather than attached.
         */
        @JavascriptInterface
        public void insertFiles() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    ChoiceImagesActivity.choiceImagesMultiple(NewEmailActivity.this, new ArrayList<String>(), TiMailEditorLayout.REQUEST_GALLERY_INSERT);
                }
            });
        }
    }

    /**
     * Only the first grant result is checked. Denied shows a short toast, granted opens the
     * camera, and an empty result does neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            BrilerixApplication.getInstance().shortToast("请到系统设置页打开相机和录音权限");
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.callback();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the camera screen for a picture, passing the requestCode saved by the callCamera
     * callback.
     */
    private TiPermissionManager.PermissionCallback callback = new TiPermissionManager.PermissionCallback() {
        @Override
        public void callback() {
            ChatCallCameraActivity.goToChatCallCameraActivityForPicture(NewEmailActivity.this, requestCode);
        }
    };

    /**
     * Asks for camera and audio-recording permissions under code 702, with callback as the
     * follow-up.
     */
    private void callCamera() {
        String[] permissions = new String[]{TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA),
                TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_RECORD_AUDIO)};
        TiPermissionManager.checkPermission(this, permissions, 702, callback);
    }

    /**
     * Receives an Integer request code from the editor layout or the details dialog and stores it
     * for the camera launch. It then calls the method of the same name, which Java resolves
     * separately from this field.
     */
    private TiCallback callCamera = new TiCallback() {
        @Override
        public void process(Object valueObject) {
            int requestCode = (int) valueObject;
            NewEmailActivity.this.requestCode = requestCode;
            callCamera();
        }
    };

    /**
     * Unregisters the listener added in onCreate and detaches the WebView from its parent layout
     * before destroying it.
     */
    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(66, selectCloudDriveListener);
        act_newemail_rl.removeView(_webView);
        _webView.removeAllViews();
        _webView.destroy();
        _webView = null;
        super.onDestroy();
    }
}
