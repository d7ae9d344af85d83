/*
 * Renders one chat message as a reusable bubble view and wires its taps. A caller sets display
 * options, background resource and selection mode, then calls setMessage. setMessage picks click
 * and long-click listeners, hides every sub-view, applies the background, and then shows only the
 * sub-view that matches the message type, filling it from headers decoded with TiObjectConverter.
 * Asynchronous Glide callbacks compare the message they were started for with the message bound
 * now, so a reused view does not show an old picture. Long-click menu entries and taps either
 * start other activities or send requests and local broadcasts built from the bound message.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.TintContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.symera.tiemu.utils.AmrDecoder;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatUrlModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiLocation;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.models.TiMailInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.activities.EmailReadingActivity;
import com.brilerix.ui.activities.EmotionPreviewActivity;
import com.brilerix.ui.activities.MyCloudDriveActivity;
import com.brilerix.ui.activities.ShowLocationActivity;
import com.brilerix.ui.activities.TiWebViewActivity;
import com.brilerix.ui.activities.VideoPlayerActivity;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.TiChatMessageDisplay;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.ui.dialogs.TiDialogConfirm;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;
import com.brilerix.utils.StorageUtils;
import com.brilerix.utils.TiBitmapConverter;
import com.brilerix.utils.TiEmojiHelper;

import java.io.File;
import java.io.IOException;

/**
 * One view serves every message type. init inflates all type layouts once, and each bind only
 * toggles which of them is visible.
 */
public class Item_Chat_Message extends RelativeLayout {

    private View _rootView;
    private TextView _messageTv;
    private TextView _markMessageTv;
    private ImageView _markIv;

    private RelativeLayout _audioRl;
    private TextView _audioTimeTv;
    private ImageView _peerAudioAminIv;
    private ImageView _selfAudioAminIv;

    private ImageView _messagePicIv;

    private ImageView _videoPlayIv;

    private RelativeLayout _fileRl;
    private ImageView _filePicIv;
    private TextView _fileSizeTv;
    private TextView _fileNameTv;

    private RelativeLayout _emailRl;
    private TextView _emailTitleTv;
    private TextView _emailFromTv;
    private TextView _emailContentTv;

    private RelativeLayout _urlRl;
    private TextView _urlTitleTv;
    private TextView _urlContentTv;
    private ImageView _urlPicIv;

    private RelativeLayout _contactRl;
    private ImageView _contactPicIv;
    private TextView _contactNameTv;

    private RelativeLayout _locationRl;
    private ImageView _locationIv;
    private TextView _locaitonAddressTv;

    /**
     * The message bound by the latest setMessage call. Listeners and Glide callbacks read this
     * field when they run, not when they were created.
     */
    private TiChatMessage _message;
    /**
     * Draws decoded bitmaps into image views. Set it before binding image, video, location or
     * local animated-image messages, because those paths call it directly or from load callbacks.
     */
    private TiChatMessageDisplay options;
    /**
     * Chosen again on every bind by initClick and then attached to whichever sub-view showMessage
     * makes visible.
     */
    private View.OnClickListener _onClickListener;
    private View.OnLongClickListener _onLongClickListener;

    /**
     * Stays 0 until setBackgroundResId is called, and is applied only on the next setMessage call.
     */
    private int backgroundResId;
    /**
     * Created on the thread that builds the view, so the recall response can post its dialog back
     * to that thread.
     */
    private Handler _handler;
    /**
     * When true, setMessage installs the selection listeners instead of the per-type ones.
     */
    private boolean isSelect;

    /**
     * Every constructor ends in init, so child views exist before any setter runs.
     */
    public Item_Chat_Message(Context context) {
        super(context);
        init();
    }

    public Item_Chat_Message(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Item_Chat_Message(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDisplayImageOptions(TiChatMessageDisplay displayImageOptions) {
        this.options = displayImageOptions;
    }

    public void setSelectState(boolean val) {
        isSelect = val;
    }

    /**
     * The order matters. initClick runs first so showMessage attaches the right listeners.
     * initAllView hides whatever an earlier message left visible. showBackground runs before
     * showMessage so that image-like types can replace it with a transparent background.
     */
    public void setMessage(TiChatMessage msg) {
        _message = msg;
        initClick();
        initAllView();
        showBackground();
        showMessage();
    }

    /**
     * inflate with this as root attaches the layout to this view, which is why the findViewById
     * calls below can locate the children.
     */
    private void init() {
        _handler = new Handler();
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_holder, this);
        _rootView = findViewById(R.id.item_chat_message_root_layout);
        _messageTv = (TextView) findViewById(R.id.item_chat_message_msg_tv);
        _markIv = (ImageView) findViewById(R.id.item_chat_message_mark_iv);
        _markMessageTv = (TextView) findViewById(R.id.item_chat_message_mark_msg_tv);

        _audioRl = (RelativeLayout) findViewById(R.id.item_chat_message_audio_rl);
        _peerAudioAminIv = (ImageView) findViewById(R.id.item_chat_message_audio_peer_amin_iv);
        _selfAudioAminIv = (ImageView) findViewById(R.id.item_chat_message_audio_self_amin_iv);
        _audioTimeTv = (TextView) findViewById(R.id.item_chat_message_audio_tv);

        _messagePicIv = (ImageView) findViewById(R.id.item_chat_message_image_iv);

        _videoPlayIv = (ImageView) findViewById(R.id.item_chat_message_video_play_iv);

        _fileRl = (RelativeLayout) findViewById(R.id.item_chat_message_file_rl);
        _filePicIv = (ImageView) findViewById(R.id.item_chat_message_file_pic_iv);
        _fileSizeTv = (TextView) findViewById(R.id.item_chat_message_file_size_tv);
        _fileNameTv = (TextView) findViewById(R.id.item_chat_message_file_name_tv);

        _emailRl = (RelativeLayout) findViewById(R.id.item_chat_message_email_rl);
        _emailTitleTv = (TextView) findViewById(R.id.item_chat_message_email_title_tv);
        _emailFromTv = (TextView) findViewById(R.id.item_chat_message_email_name_tv);
        _emailContentTv = (TextView) findViewById(R.id.item_chat_message_email_content_tv);

        _urlRl = (RelativeLayout) findViewById(R.id.item_chat_message_url_rl);
        _urlTitleTv = (TextView) findViewById(R.id.item_chat_message_url_title_tv);
        _urlContentTv = (TextView) findViewById(R.id.item_chat_message_url_content_tv);
        _urlPicIv = (ImageView) findViewById(R.id.item_chat_message_url_pic_iv);

        _contactRl = (RelativeLayout) findViewById(R.id.item_chat_message_contact_rl);
        _contactPicIv = (ImageView) findViewById(R.id.item_chat_message_contact_pic_iv);
        _contactNameTv = (TextView) findViewById(R.id.item_chat_message_contact_name_tv);

        _locationRl = (RelativeLayout) findViewById(R.id.item_chat_message_location_rl);
        _locationIv = (ImageView) findViewById(R.id.item_chat_message_location_iv);
        _locaitonAddressTv = (TextView) findViewById(R.id.item_chat_message_location_address_tv);
    }

    /**
     * Only visibility is reset here. Texts, images and tags keep their old values until the
     * matching case writes them again.
     */
    private void initAllView() {
        _messageTv.setVisibility(View.GONE);
        _markMessageTv.setVisibility(View.GONE);
        _messagePicIv.setVisibility(View.GONE);
        _videoPlayIv.setVisibility(View.GONE);
        _audioRl.setVisibility(View.GONE);
        _fileRl.setVisibility(View.GONE);
        _emailRl.setVisibility(View.GONE);
        _urlRl.setVisibility(View.GONE);
        _contactRl.setVisibility(View.GONE);
        _locationRl.setVisibility(View.GONE);
    }

    private void showMessage() {
        String exName;
        // Captured for the asynchronous Glide callbacks below. If setMessage binds another message
        // before a load finishes, the identity check drops the late result.
        final TiChatMessage boundMessage = _message;
        // A type with no case below leaves every sub-view hidden, so only the background shows.
        switch (_message.type) {
            case 0:
                _messageTv.setVisibility(View.VISIBLE);
                _messageTv.setOnClickListener(_onClickListener);
                _messageTv.setOnLongClickListener(_onLongClickListener);

                // A missing body is replaced with fixed text chosen by the request method. This
                // changes the message object itself, so a later copy action reads that text.
                if (_message.message.getBody() == null) {
                    if (_message.message.getId() == TiRequestMethod.Notify)
                        _message.message.setBody("|这是个通知|");
                    else if (_message.message.getId() == TiRequestMethod.GroupNotify)
                        _message.message.setBody("|这是个群通知|");
                    else
                        _message.message.setBody("|未知消息类型|");
                }
                // The size argument 30 is passed to TiEmojiHelper.findEmoji unchanged.
                _messageTv.setText(TiEmojiHelper.findEmoji(_message.message.getBody().getString(), getContext(), 30));
                break;
            case 1:
                _fileRl.setVisibility(View.VISIBLE);
                // The two-argument getHeader returns the given default, here null, when the header
                // is absent. Directory info is decoded from it, and the size text is left blank
                // for directories.
                byte[] fl = _message.message.getHeader((byte) 10, (byte[]) null);
                // Click listeners are attached only when the header exists. Without it the row
                // shows a generic icon and empty text.
                if (fl != null) {
                    TiCloudDirectoryInfo fileInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, fl);
                    _filePicIv.setImageResource(R.drawable.drive_ic_filecommon_default);
                    _fileNameTv.setText(fileInfo.getName());
                    _fileSizeTv.setText("");
                    _fileRl.setOnClickListener(_onClickListener);
                    _fileRl.setOnLongClickListener(_onLongClickListener);
                } else {
                    _filePicIv.setImageResource(R.drawable.drive_ic_filecommon_default);
                    _fileNameTv.setText("");
                    _fileSizeTv.setText("");
                }
                break;
            case 2:
                _fileRl.setVisibility(View.VISIBLE);
                fl = null;
                // Header 10 is tried before header 13. Both are decoded as TiCloudFileInfo.
                if (_message.message.getHeader((byte) 10) != null) {
                    fl = _message.message.getHeader((byte) 10, (byte[]) null);
                } else if (_message.message.getHeader((byte) 13) != null) {
                    fl = _message.message.getHeader((byte) 13, (byte[]) null);
                }
                if (fl != null) {
                    TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, fl);
                    // If decoding fails, an empty TiCloudFileInfo whose name is the literal text
                    // null is shown, so the icon lookup and the name text still get a value.
                    if (fileInfo == null) {
                        fileInfo = new TiCloudFileInfo();
                        fileInfo.name = "null";
                    }
                    _filePicIv.setImageResource(FileUtils.getImageResouse(fileInfo.getName(),true));
                    _fileNameTv.setText(fileInfo.getName());
                    _fileSizeTv.setText(FileUtils.FormatFileSize(fileInfo.size));
                    _fileRl.setOnClickListener(_onClickListener);
                    _fileRl.setOnLongClickListener(_onLongClickListener);
                } else {
                    // With neither header present, header 12 is read as a path. An existing file
                    // shows its name and length. A missing file shows the whole path as the name
                    // with size 0. None of these fallback branches attaches listeners.
                    if (_message.message.getHeader((byte) 12) != null) {
                        String filePath = _message.message.getHeader((byte) 12).getString();
                        File file = new File(filePath);
                        if (file.exists()) {
                            _filePicIv.setImageResource(FileUtils.getImageResouse(file.getName(),true));
                            _fileNameTv.setText(file.getName());
                            _fileSizeTv.setText(FileUtils.FormatFileSize(file.length()));
                        } else {
                            _filePicIv.setImageResource(FileUtils.getImageResouse(filePath,true));
                            _fileNameTv.setText(filePath);
                            _fileSizeTv.setText(FileUtils.FormatFileSize(0L));
                        }
                    } else {
                        _filePicIv.setImageResource(R.drawable.drive_ic_documentunknow_default);
                        _fileNameTv.setText("");
                        _fileSizeTv.setText(FileUtils.FormatFileSize(0L));
                    }
                }
                break;
            case 3:
                _audioRl.setVisibility(View.VISIBLE);
                if (_message.message.getHeader((byte) 10) != null) {
                    TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _message.message.getHeader((byte) 10).getValue());
                    // Duration is the byte size divided by 8 * 200.0 and rounded up. For example,
                    // 16000 bytes gives 10, and 16001 bytes gives 11 seconds on the label.
                    setVoiceLength((int) Math.ceil(fileInfo.size / (8 * 200.0)));
                }
                else if (_message.message.getHeader((byte) 12) != null) {
                    File file = new File(_message.message.getHeader((byte) 12).getString());
                    if (file.exists()) {
                        setVoiceLength((int) Math.ceil(file.length() / (8 * 200.0)));
                    } else {
                        setVoiceLength(0);
                    }
                }

                _audioRl.setOnLongClickListener(_onLongClickListener);
                _audioRl.setOnClickListener(_onClickListener);
                break;
            case 4:
                // Pictures are drawn without the bubble background.
                clearBackground();
                _messagePicIv.setVisibility(View.VISIBLE);
                if (_message.message.getHeader((byte) 10) != null) {
                    // Only the first header with key 10 is used, through getHeaders(...).get(0).
                    TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _message.message.getHeaders((byte) 10).get(0).getValue());

                    Glide.with(getContext())
                            .load(getImageUrl(fileInfo))
                            .asBitmap()
                            .placeholder(R.drawable.chat_bg_pic_default)
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // A load that finishes after the view was bound to another
                                    // message is ignored.
                                    if (boundMessage != _message) return;
                                    options.displayBitmap(resource, _messagePicIv);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    if (boundMessage != _message) return;
                                    // A failed remote load draws the bundled default picture
                                    // through options, so the frame keeps the same treatment as a
                                    // loaded image.
                                    options.displayBitmap(BitmapFactory.decodeResource(_messagePicIv.getContext().getResources(), R.drawable.chat_bg_pic_default), _messagePicIv);
                                }
                            });
                } else if (_message.message.getHeader((byte) 12) != null) {
                    String imagePath = _message.message.getHeader((byte) 12).getString();

                    // The default picture is drawn at once, because the local load below has no
                    // placeholder.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bg_pic_default);
                    if (bitmap != null)
                        options.displayBitmap(bitmap, _messagePicIv);

                    Uri imageUri = StorageUtils.getImageContentUri(getContext(), imagePath);
                    Glide.with(getContext()).load(imageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (boundMessage != _message) return;
                            // Local images are cropped to a centered square through
                            // centerSquareScaleBitmap with 180 before display.
                            options.displayBitmap(TiBitmapConverter.centerSquareScaleBitmap(resource, 180), _messagePicIv);
                        }
                    });
                }
                _messagePicIv.setOnClickListener(_onClickListener);
                _messagePicIv.setOnLongClickListener(_onLongClickListener);
                break;
            case 5:
                clearBackground();
                _messagePicIv.setVisibility(View.VISIBLE);
                // The play icon is laid over the thumbnail, and both views get the same listeners.
                _videoPlayIv.setVisibility(View.VISIBLE);
                if (_message.message.getHeader((byte) 10) != null) {
                    TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _message.message.getHeader((byte) 10).getValue());

                    Glide.with(getContext())
                            .load(getImageUrl(fileInfo))
                            .asBitmap()
                            .placeholder(R.drawable.chat_bg_pic_default)
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (boundMessage != _message) return;
                                    options.displayBitmap(resource, _messagePicIv);
                                }
                            });
                } else if (_message.message.getHeader((byte) 12) != null) {
                    // A local video path is handed to Glide as a plain string.
                    String path = _message.message.getHeader((byte) 12).getString();
                    Glide.with(getContext())
                            .load(path)
                            .asBitmap()
                            .placeholder(R.drawable.chat_bg_pic_default)
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (boundMessage != _message) return;
                                    options.displayBitmap(resource, _messagePicIv);
                                }
                            });
                } else {
                    // With neither header present, the bundled default picture is drawn directly.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bg_pic_default);
                    options.displayBitmap(bitmap, _messagePicIv);
                }

                _messagePicIv.setOnClickListener(_onClickListener);
                _messagePicIv.setOnLongClickListener(_onLongClickListener);

                _videoPlayIv.setOnClickListener(_onClickListener);
                _videoPlayIv.setOnLongClickListener(_onLongClickListener);
                break;
            case 6:
                _contactRl.setVisibility(View.VISIBLE);
                String imageUrl = "";
                // Contact messages need header 10. The decoded card is replaced by the entry
                // cached in TiContactsMap for the same userId when one exists.
                TiContactInfo contact = TiObjectConverter.getObject(TiContactInfo.class, _message.message.getHeader((byte) 10).getValue());
                if (contact != null) {
                    TiContactInfo temp = TiContactsMap.get(contact.userId);
                    contact = temp != null ? temp : contact;

                    imageUrl = contact.getPicUrl();
                    _contactNameTv.setText(contact.getName());
                } else {
                    _contactNameTv.setText("EMPTY VCARD");
                }
                // imageUrl stays empty when the card cannot be decoded, and the round placeholder
                // is configured for that case.
                Glide.with(_contactPicIv.getContext())
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.img_defaulthead_nor)
                        .bitmapTransform(new CropCircleTransformation(_contactPicIv.getContext()))
                        .into(_contactPicIv);
                _contactRl.setOnClickListener(_onClickListener);
                _contactRl.setOnLongClickListener(_onLongClickListener);
                break;
            case 7:
                _urlRl.setVisibility(View.VISIBLE);
                // Each of the title, description and icon keeps its default unless the decoded
                // field is non-null and non-empty.
                String linkTitle = "网页链接";
                String linkDesc = "";
                String linkIcon = "";
                byte[] chatUrlByte = _message.message.getHeader((byte) 10, (byte[]) null);
                if (chatUrlByte != null) {
                    TiChatUrlModel chatUrl = TiObjectConverter.getObject(TiChatUrlModel.class, chatUrlByte);
                    linkTitle = (chatUrl.title != null && chatUrl.title.length() > 0) ? chatUrl.title : linkTitle;
                    linkDesc = (chatUrl.shortDesc != null && chatUrl.shortDesc.length() > 0) ? chatUrl.shortDesc : linkDesc;
                    linkIcon = (chatUrl.thumbUrl != null && chatUrl.thumbUrl.length() > 0) ? chatUrl.thumbUrl : linkIcon;
                }
                _urlTitleTv.setText(linkTitle);
                _urlContentTv.setText(linkDesc);
                Glide.with(_contactPicIv.getContext())
                        .load(linkIcon)
                        .centerCrop()
                        .placeholder(R.drawable.chat_pic_link_default)
                        .into(_urlPicIv);
                _urlRl.setOnClickListener(_onClickListener);
                _urlRl.setOnLongClickListener(_onLongClickListener);
                break;
            case 8:
                clearBackground();
                _locationRl.setVisibility(View.VISIBLE);
                // Location messages need header 10. Its thumb bytes are decoded into the map
                // preview.
                TiLocation location = TiObjectConverter.getObject(TiLocation.class, _message.message.getHeader((byte) 10).getValue());
                _locaitonAddressTv.setText(location.address);

                Bitmap map = BitmapFactory.decodeByteArray(location.thumb, 0, location.thumb.length);
                // If the bytes do not decode, a plain light gray 360 by 240 bitmap is drawn
                // instead, so the card keeps a fixed size.
                if (map == null) {
                    map = Bitmap.createBitmap(360, 240, Bitmap.Config.RGB_565);
                    map.eraseColor(Color.LTGRAY);
                }
                options.displayBitmap(map, _locationIv);
                _locationRl.setOnClickListener(_onClickListener);
                _locationRl.setOnLongClickListener(_onLongClickListener);
                break;
            case 9:
                _emailRl.setVisibility(View.VISIBLE);
                _emailRl.setOnClickListener(_onClickListener);
                _emailRl.setOnLongClickListener(_onLongClickListener);

                // An empty array is passed as the default for an absent header.
                byte[] value = new byte[0];
                value = _message.message.getHeader((byte) 10, value);
                TiMailInfo mailinfo = null;
                if (value != null) mailinfo = TiObjectConverter.getObject(TiMailInfo.class, value);

                // The default content text survives only when mailinfo is null. A decoded mail
                // with an empty bodyClip shows empty content.
                String mailTitle = "无标题";
                String mailContent = "这是一封空邮件";
                exName = "";
                if (mailinfo != null) {
                    mailTitle = (mailinfo.subject != null && mailinfo.subject.length() > 0) ? mailinfo.subject : mailTitle;
                    mailContent = (mailinfo.bodyClip != null && mailinfo.bodyClip.length() > 0) ? mailinfo.bodyClip.trim() : "";
                    // The sender's display name is preferred. The raw address is used only when
                    // the name is empty, and an empty label results when both are missing.
                    if(mailinfo.fromMailAddress != null){
                        if(mailinfo.fromMailAddress.mailName !=null && mailinfo.fromMailAddress.mailName.length()>0){
                            exName = mailinfo.fromMailAddress.mailName;
                        }else if(mailinfo.fromMailAddress.mailAddress !=null && mailinfo.fromMailAddress.mailAddress.length()>0){
                            exName = mailinfo.fromMailAddress.mailAddress;
                        }

                    }
                }
                _emailTitleTv.setText(TiEmojiHelper.findEmoji(mailTitle, getContext(), 30));
                _emailFromTv.setText(exName);
                _emailContentTv.setText(TiEmojiHelper.findEmoji(mailContent, getContext(), 30));
                break;
            case 10:
                clearBackground();
                _messagePicIv.setVisibility(View.VISIBLE);

                // Header 10 holds an image name that is appended to PREFIX_EMOTION_GIF_URL.
                String imageName = _message.message.getHeader((byte) 10).getString();

                String gifImageUrl = Consts.PREFIX_EMOTION_GIF_URL + imageName;

                Glide.with(getContext())
                        .load(gifImageUrl)
                        .fitCenter()
                        .placeholder(R.drawable.chat_bg_pic_default)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .crossFade()
                        .into(_messagePicIv);

                // The emotion listener reads these tags. tag_first carries the URL and tag_second
                // the display name.
                _messagePicIv.setTag(R.id.tag_first, gifImageUrl);

                // Square brackets are stripped from the body, so a body of [smile] gives the name
                // smile. This case reads the body without a null check.
                String preName = _message.message.getBody().getString().replaceAll("\\[", "");
                preName = preName.replaceAll("]", "");

                _messagePicIv.setTag(R.id.tag_second, preName);

                _messagePicIv.setOnClickListener(_onClickListener);
                _messagePicIv.setOnLongClickListener(_onLongClickListener);
                break;
            case 11:
                clearBackground();
                _messagePicIv.setVisibility(View.VISIBLE);
                if (_message.message.getHeader((byte) 10) != null) {
                    TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _message.message.getHeader((byte) 10).getValue());

                    // Unlike pictures, this uses the full-file prefix rather than the thumbnail
                    // prefix.
                    gifImageUrl = getGIFUrl(fileInfo);
                    Glide.with(getContext()).load(gifImageUrl)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(_messagePicIv);
                    // The remote path sets the tags and the local path clears tag_first. The emotion
                    // listener acts only when tag_first is present and not empty.
                    _messagePicIv.setTag(R.id.tag_first, gifImageUrl);
                    // An empty name is stored, so the preview receives an empty title for these
                    // images.
                    _messagePicIv.setTag(R.id.tag_second, "");
                } else if (_message.message.getHeader((byte) 12) != null) {
                    _messagePicIv.setTag(R.id.tag_first, null);
                    String imagePath = _message.message.getHeader((byte) 12).getString();

                    Uri imageUri = StorageUtils.getImageContentUri(getContext(), imagePath);
                    Glide.with(getContext())
                            .load(imageUri)
                            .asBitmap()
                            .placeholder(R.drawable.chat_bg_pic_default)
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (boundMessage != _message) return;
                                    options.displayBitmap(resource, _messagePicIv);
                                }
                            });
                }
                _messagePicIv.setOnClickListener(_onClickListener);
                _messagePicIv.setOnLongClickListener(_onLongClickListener);
                break;
        }
    }

    /**
     * Takes effect on the next setMessage call, not immediately.
     */
    public void setBackgroundResId(int resId) {
        backgroundResId = resId;
    }

    private void showBackground() {
        _rootView.setBackgroundResource(backgroundResId);
    }

    /**
     * Called after showBackground inside showMessage, so it overrides the bubble for the types
     * that call it.
     */
    private void clearBackground() {
        _rootView.setBackgroundResource(R.color.transparent);
    }

    /**
     * In selection mode a tap toggles selection through a broadcast and a long click is consumed
     * without a menu.
     */
    private void initClick() {
        if (isSelect) {
            _onClickListener = selectListener;
            _onLongClickListener = selectLongClickListener;
        } else {
            initClickListener();
            initLongClickListener();
        }
    }

    /**
     * Types 10 and 11 share the emotion listener. Any type not listed, including types without a
     * view, gets the no-op listener.
     */
    private void initClickListener() {
        switch (_message.type) {
            case 0:
                _onClickListener = defaultListener;
                break;
            case 4:
                _onClickListener = imageListener;
                break;
            case 5:
                _onClickListener = videoListener;
                break;
            case 6:
                _onClickListener = vcardListener;
                break;
            case 3:
                _onClickListener = audioListener;
                break;
            case 1:
                _onClickListener = directoryListener;
                break;
            case 2:
                _onClickListener = fileListener;
                break;
            case 7:
                _onClickListener = urlListener;
                break;
            case 9:
                _onClickListener = mailListener;
                break;
            case 8:
                _onClickListener = locationListener;
                break;
            case 11:
            case 10:
                _onClickListener = emotion;
                break;
            default:
                _onClickListener = defaultListener;
                break;
        }
    }

    /**
     * Status 0 is the same value that puts the voice bubble on the peer side. For it, text offers
     * copy, forward, delete and more, type 3 offers delete and more, and other types offer
     * forward, delete and more. Status 2 adds recall, with forward left out for types 3 and 9. Any
     * other nonzero status offers only delete and more, plus copy for text.
     */
    private void initLongClickListener() {
        int[] contents;
        if (_message.status != 0) {
            if (_message.status == 2) {
                if (_message.type == 0) {
                    contents = new int[]{LONG_CLICK_TYPE_COPY, LONG_CLICK_TYPE_FORWARD, LONG_CLICK_TYPE_RECALL, LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
                } else if (_message.type != 3 && _message.type != 9)
                    contents = new int[]{LONG_CLICK_TYPE_FORWARD, LONG_CLICK_TYPE_RECALL, LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
                else
                    contents = new int[]{LONG_CLICK_TYPE_RECALL, LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
            } else {
                if (_message.type == 0)
                    contents = new int[]{LONG_CLICK_TYPE_COPY, LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
                else
                    contents = new int[]{LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
            }
        } else {
            if (_message.type == 0)
                contents = new int[]{LONG_CLICK_TYPE_COPY, LONG_CLICK_TYPE_FORWARD, LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
            else if (_message.type == 3)
                contents = new int[]{LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
            else
                contents = new int[]{LONG_CLICK_TYPE_FORWARD, LONG_CLICK_TYPE_DELETE, LONG_CLICK_TYPE_MORE};
        }

        // Each menu type constant is used as an index into longClickItems to get the visible
        // label.
        final String[] itemTitles = new String[contents.length];
        for (int i = 0; i < contents.length; i++)
            itemTitles[i] = longClickItems[contents[i]];

        // Keeps the type order so the dialog's clicked position can be mapped back to a menu type.
        final int[] typeArray = contents;
        _onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // AppCompat may wrap the view context in a TintContextWrapper. Unwrapping it gives
                // the dialog the underlying context.
                AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext(view.getContext()), R.style.TiDialogWhiteBackground);
                builder.setItems(itemTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the outer class's dispatcher, not this listener's own onLongClick.
                        Item_Chat_Message.this.onLongClick(typeArray[which]);
                    }
                });

                AlertDialog dialog = builder.create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();

                return true;
            }
        };
    }

    private View.OnClickListener defaultListener = new OnClickListener() {
        @Override
        public void onClick(View v) {}
    };
    /**
     * Returning true consumes the long click, so no menu appears during selection.
     */
    private View.OnLongClickListener selectLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };
    /**
     * Every tap in selection mode only broadcasts the session and message ids. The receiver
     * decides what selection means.
     */
    private View.OnClickListener selectListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sendSelectState();
        }
    };
    private View.OnClickListener imageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only type 4 reacts, and only remote images with header 10. Local-only images are not
            // opened.
            if (_message.type == 4) {
                TiHeader header = _message.message.getHeader((byte) 10);
                if (header != null) {


                    TiCloudFileInfo file = TiObjectConverter.getObject(TiCloudFileInfo.class, header.getValue());
                    if (file != null) {
                        String imageName = Consts.getFileInfoPath(file);

                        // The cast requires the host of this view to be a ChatActivity. The
                        // unwrapped context is used for the same reason as in the long-click
                        // dialog.
                        ChatActivity chatActivity = (ChatActivity)getBaseContext(v.getContext());
                        chatActivity.showPictureList(imageName);
                    }


                }
            }
        }
    };
    private View.OnClickListener videoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_message.message.getHeader((byte) 10) != null) {
                // The raw header bytes are handed to the player activity without decoding here.
                VideoPlayerActivity.goToVideoPlayerActivity(getBaseContext(v.getContext()), _message.message.getHeader((byte) 10).getValue());
            }
        }
    };
    private View.OnClickListener vcardListener = new OnClickListener() {
        @Override

        public void onClick(View v) {
            if (_message.message.getHeader((byte) 10) != null) {
                // The card is decoded again from the header, not taken from TiContactsMap, so this
                // can differ from the name shown in the row.
                TiContactInfo contact = TiObjectConverter.getObject(TiContactInfo.class, _message.message.getHeader((byte) 10).getValue());
                ContactInfoActivity.goToContactInfoActivity(v.getContext(), contact);
            }
        }
    };
    private View.OnClickListener fileListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only header 10 is read. A file shown from header 13 or from a local path opens
            // nothing on tap.
            if (_message.message.getHeader((byte) 10) != null) {
                byte[] value = _message.message.getHeader((byte) 10, (byte[]) null);
                if (value != null) {
                    Intent attachmentPreviewIntent = new Intent(v.getContext(), AttachmentPreviewActivity.class);
                    // The preview activity receives the still-encoded header bytes under the desc
                    // extra.
                    attachmentPreviewIntent.putExtra("desc", value);
                    v.getContext().startActivity(attachmentPreviewIntent);
                }
            }
        }
    };
    private View.OnClickListener directoryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_message.message.getHeader((byte) 10) != null) {
                byte[] value = _message.message.getHeader((byte) 10, (byte[]) null);
                if (value != null) {
                    TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, value);
                    if (directoryInfo != null) {
                        Intent intent = new Intent(v.getContext(), MyCloudDriveActivity.class);
                        intent.putExtra("NAME", directoryInfo.getName());
                        intent.putExtra("DIRID", directoryInfo.getId());
                        // The directory opens with ROOTID set to -1 and the CHAT_DIR flag set.
                        intent.putExtra("ROOTID", (long) -1);
                        intent.putExtra("CHAT_DIR", true);
                        v.getContext().startActivity(intent);
                    }
                }
            }
        }
    };
    private View.OnClickListener mailListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Header 10 only gates the tap. The mail is looked up by the id in header 3, which
            // defaults to -1 when absent.
            if (_message.message.getHeader((byte) 10) != null) {

                long m_mailId = _message.message.getHeader((byte) 3, -1L);
                TiMailData mail = TiMailListDb.getMailData(m_mailId);

                if (mail != null) {
                    EmailReadingActivity.gotoEmailReadingActivity(getContext(), mail, 0);
                } else {
                    NoticeDialog dialog = new NoticeDialog(v.getContext());
                    dialog.setContentText(v.getContext().getString(R.string.dialog_email_not_exist_text));
                    dialog.show();
                }
            }
        }
    };
    private View.OnClickListener locationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The location is decoded and then encoded again with TiObjectConverter.getBytes
            // before being passed as the location extra.
            TiLocation tiLocation = TiObjectConverter.getObject(TiLocation.class, _message.message.getHeader((byte) 10).getValue());
            Intent intent = new Intent(getBaseContext(v.getContext()), ShowLocationActivity.class);
            intent.putExtra("location", TiObjectConverter.getBytes(tiLocation));
            getBaseContext(v.getContext()).startActivity(intent);
        }
    };
    private View.OnClickListener urlListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the decoded address in the in-app web view under the URL extra.
            if (_message.message.getHeader((byte) 10, (byte[]) null) != null) {
                TiChatUrlModel urlClip = TiObjectConverter.getObject(TiChatUrlModel.class, _message.message.getHeader((byte) 10).getValue());
                Intent intent = new Intent(v.getContext(), TiWebViewActivity.class);
                intent.putExtra("URL", urlClip.address);
                v.getContext().startActivity(intent);
            }
        }
    };
    private View.OnClickListener audioListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A local path in header 12 is tried first. If that file is missing, the tap does
            // nothing and no download is attempted.
            if (_message.message.getHeader((byte) 12) != null) {
                String audioFile = _message.message.getHeader((byte) 12).getString();
                File file = new File(audioFile);
                if (file.exists()) {
                    play(true);
                    AmrDecoder.play(file.getAbsolutePath(), _playOverCallback);
                }
            } else if (_message.message.getHeader((byte) 10) != null) {
                final TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, _message.message.getHeader((byte) 10).getValue());
                // The remote file name is appended to the user's voice folder to form the cache
                // path.
                final File localFile = new File(Consts.getUserLocalVoicePath() + fileInfo.getName());
                // The canonical path must lie inside the voice folder. A name such as ../a.amr
                // resolves outside it, so the method returns without playing or downloading.
                if (!isInsideFolder(Consts.getUserLocalVoicePath(), localFile)) {
                    return;
                }
                // A cached copy plays at once. Otherwise the file is downloaded to the same path
                // and played only when the response code is OK.
                if (localFile.exists()) {
                    play(true);
                    AmrDecoder.play(localFile.getAbsolutePath(), _playOverCallback);
                } else {
                    TiDownloader.downloadChatFile(fileInfo, Consts.getUserLocalVoicePath() + fileInfo.getName(), new TiCallback<TiResponse>() {
                        @Override
                        public void process(TiResponse value) {
                            if (value != null && value.getResponseCode() == TiResponseCode.OK) {
                                // play posts its work to the view, so it can also be called from
                                // this download callback.
                                play(true);
                                AmrDecoder.play(localFile.getAbsolutePath(), _playOverCallback);
                            }
                        }
                    });
                }
            }
        }
    };
    private View.OnClickListener emotion = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Tags are set by showMessage for types 10 and 11. A null or empty URL means nothing
            // is previewed.
            if (v.getTag(R.id.tag_first) != null) {

                String url = v.getTag(R.id.tag_first).toString();
                String name = v.getTag(R.id.tag_second).toString();

                if (!url.equals("")) {
                    EmotionPreviewActivity.showImage(v.getContext(), url, name);
                }
            }
        }
    };

    /**
     * 自定义长点击项
     **/
    private final static int LONG_CLICK_TYPE_COPY = 0;
    /**
     * These values are indexes into longClickItems and are also the codes passed to onLongClick.
     */
    private final static int LONG_CLICK_TYPE_FAVORITE = 1;
    private final static int LONG_CLICK_TYPE_FORWARD = 2;
    private final static int LONG_CLICK_TYPE_RECALL = 3;
    private final static int LONG_CLICK_TYPE_DELETE = 4;
    private final static int LONG_CLICK_TYPE_MORE = 5;

    /**
     * Field initializers run after the RelativeLayout constructor returns and before init, so
     * getContext is already available. There are six entries, in the order of indexes 0 to 5.
     */
    private String[] longClickItems = new String[]{getContext().getString(R.string.copy), getContext().getString(R.string.forward),
            getContext().getString(R.string.forward), getContext().getString(R.string.recall),
            getContext().getString(R.string.delete), getContext().getString(R.string.more)};

    /**
     * Receives one code from the long-click menu and runs the matching action. An unknown code
     * does nothing.
     */
    private void onLongClick(int type) {
        switch (type) {
            case LONG_CLICK_TYPE_COPY:
                copyMessage();
                break;
            case LONG_CLICK_TYPE_FAVORITE:
                setfavorite();
                break;
            case LONG_CLICK_TYPE_FORWARD:
                setForward();
                break;
            case LONG_CLICK_TYPE_RECALL:
                recallMessage();
                break;
            case LONG_CLICK_TYPE_DELETE:
                deleteMessage();
                break;
            case LONG_CLICK_TYPE_MORE:
                sendSelectState();
                break;
        }
    }

    /**
     * Copies the body text to the clipboard through the application context. The copy entry is
     * offered only for type 0, whose body showMessage never leaves null.
     */
    private void copyMessage() {
        Consts.ClipBoardHelper(BrilerixApplication.getInstance(), _message.message.getBody().getString());
    }

    private void setfavorite() {

    }

    /**
     * The forward target is not chosen here. Local broadcast 24 carries only the message id for a
     * receiver to act on.
     */
    private void setForward() {
        TiMessage message = new TiMessage((byte) 1);
        message.addHeader((byte) 10, _message.messageId);
        TiBroadcast.sendLocalBroadcast(24, message);
    }

    /**
     * Builds a Service request carrying the sender id, session, timestamp, the original header 7
     * and the body. Header 11 is 1 for group messages and 0 otherwise.
     */
    private void recallMessage() {
        final TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.addHeader((byte) 16, 16);
        req.addHeader((byte) 11, _message.message.getId() == TiRequestMethod.GroupMessage ? 1 : 0);
        req.addHeader((byte) 1, LoginInfo.getInstance().userId);
        req.addHeader((byte) 2, _message.sessionId);
        req.addHeader((byte) 8, _message.dateTime);
        req.addHeader(_message.message.getHeader((byte) 7));
        // An empty string is sent when the message has no body.
        if (_message.message.getBody() != null)
            req.setBody(_message.message.getBody());
        else
            req.setBody("");

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast sender, final TiResponse rsp) {
                // The response may arrive on another thread, so the dialog work is posted through
                // the handler created with the view.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a non-OK response that has a body produces a dialog, and that
                        // dialog shows the server text. An OK response changes nothing in this
                        // view.
                        if (rsp.getResponseCode() != TiResponseCode.OK) {
                            if (rsp.getBody() != null) {
                                NoticeDialog dialog = new NoticeDialog(getContext());
                                dialog.setContentText(rsp.getBody().getString());
                                dialog.setOKButtonText(getContext().getString(R.string.ok));
                                dialog.show();
                            }
                        }
                    }
                });
            }

            @Override
            public void timeOut(TiBroadcast sender) {

            }
        });
        broadcast.sendRequest();
    }

    private void deleteMessage() {
        // Nothing is sent until the user confirms in the dialog.
        TiDialogConfirm dialogConfirm = new TiDialogConfirm(getContext(), new TiDialogConfirm.TiConfirmCallback() {
            @Override
            public void confirm() {

                final TiRequest req = new TiRequest(TiRequestMethod.Service);
                req.addHeader((byte) 1, _message.sessionId);
                // Header 11 is 1 only when sourceId is present and positive. A null or
                // non-positive sourceId gives 0.
                req.addHeader((byte) 11, (_message.sourceId == null || _message.sourceId <= 0L) ? 0 : 1);
                req.addHeader((byte) 7, _message.messageId);
                req.addHeader((byte) 6, _message.status);
                req.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_MESSAGE);

                TiBroadcast broadcast = TiBroadcast.create(req);
                broadcast.setEvent(new TiBroadcastEvent() {
                    @Override
                    public void responseReceived(TiBroadcast sender, TiResponse rsp) {
                        // The response code is not checked. Every response triggers local
                        // broadcast 224 carrying the original request.
                        TiBroadcast.sendLocalBroadcast(224, req);
                    }

                    @Override
                    public void timeOut(TiBroadcast sender) {

                    }
                });
                broadcast.sendRequest();
            }
        });

        dialogConfirm.setOnlyContent(getContext().getString(R.string.dialog_delete_message_text));
        dialogConfirm.setButtonText(getContext().getString(R.string.cancel), getContext().getString(R.string.delete));
        dialogConfirm.show();
    }

    /**
     * The long-click more entry and every tap in selection mode both end here.
     */
    private void sendSelectState() {
        TiMessage message = new TiMessage((byte) 1);
        message.addHeader((byte) 1, _message.sessionId);
        message.addHeader((byte) 7, _message.messageId);
        TiBroadcast.sendLocalBroadcast(226, message);
    }

    /**
     * Formats seconds as a label. For example, 45 gives 45", 65 gives 1'05" and 75 gives 1'15".
     */
    public void setVoiceLength(int length) {
        // Both animation icons are hidden first, and then only the one for this message's side is
        // shown again below.
        _peerAudioAminIv.setVisibility(GONE);
        _selfAudioAminIv.setVisibility(GONE);
        StringBuilder lengthStr = new StringBuilder();
        int m = length / 60;
        int s = length % 60;
        if (m == 0) {
            lengthStr.append(s).append("\"");
        } else {
            lengthStr.append(m).append("'");
            if (s >= 10) {
                lengthStr.append(s).append("\"");
            } else {
                lengthStr.append("0").append(s).append("\"");
            }
        }
        StringBuilder time = new StringBuilder();
        // Adds one space per two seconds to widen the bubble. The check after the append stops the
        // loop at 31 spaces. For example, 10 seconds gives 5 spaces, and 100 or more gives 31,
        // followed by six more spaces.
        for (int i=0; i<length/2; i++) {
            time.append(" ");
            if (i >= 30)
                break;
        }
        time.append("      ");
        // Status 0 puts the label before the padding with start gravity. Other statuses put it
        // after the padding, aligned to the end and bottom, with a right padding from
        // Consts.getDensity(getContext(), 35).
        if (_message.status == 0) {
            _peerAudioAminIv.setImageResource(R.drawable.chat_amin_voice_five_default);
            _peerAudioAminIv.setVisibility(VISIBLE);
            time.insert(0, lengthStr);
            _audioTimeTv.setGravity(Gravity.START);
            _audioTimeTv.setPadding(0, 0, 0, 0);
        } else {
            _selfAudioAminIv.setImageResource(R.drawable.chat_amin_voice_five_default);
            _selfAudioAminIv.setVisibility(VISIBLE);
            time.append(lengthStr);
            _audioTimeTv.setGravity(Gravity.END | Gravity.BOTTOM);
            _audioTimeTv.setPadding(0, 0, Consts.getDensity(getContext(), 35), 0);
        }
        _audioTimeTv.setText(time.toString());
    }

    /**
     * Posting to the view lets callers on any thread call this method. Status picks the same side
     * icon that setVoiceLength made visible.
     */
    public void play(final boolean playing) {
        post(new Runnable() {
            @Override
            public void run() {
                ImageView aminIv;
                if (_message.status == 0) {
                    aminIv = _peerAudioAminIv;
                } else {
                    aminIv = _selfAudioAminIv;
                }

                if (playing) {
                    aminIv.setImageResource(R.drawable.anim_chat_message_voice);
                    // The cast requires anim_chat_message_voice to load as an AnimationDrawable.
                    // Starting it animates the icon until play(false) swaps in the static frame.
                    AnimationDrawable audioAminIvDrawable = (AnimationDrawable) aminIv.getDrawable();
                    audioAminIvDrawable.start();
                } else {
                    aminIv.setImageResource(R.drawable.chat_amin_voice_five_default);
                }
            }
        });
    }

    /**
     * Passed to every AmrDecoder.play call. Whenever it is invoked, it resets the icon through
     * play(false).
     */
    private TiCallback<Boolean> _playOverCallback = new TiCallback<Boolean>() {
        @Override
        public void process(Boolean value) {
            play(false);
        }
    };

    private String getLocationImgUrl(TiLocation location) {
        return Consts.PREFIX_FILE_URL + location.thumb;
    }

    /**
     * Remote images are shown from the thumbnail prefix plus the file path from
     * Consts.getFileInfoPath.
     */
    private String getImageUrl(TiCloudFileInfo fileInfo) {
        return Consts.PREFIX_THUMB_URL + Consts.getFileInfoPath(fileInfo);
    }

    /**
     * Remote animated images use the full-file prefix, so the whole file is fetched rather than a
     * thumbnail.
     */
    private String getGIFUrl(TiCloudFileInfo fileInfo) {
        return Consts.PREFIX_FILE_URL + Consts.getFileInfoPath(fileInfo);
    }

    private String getLocalImagePath(String path) {
        return "file://" + path;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The base gets
     * a trailing separator, so /voice2/a is not accepted as lying inside /voice. An IOException
     * during resolution returns false.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unwraps a single TintContextWrapper layer. Any other context is returned as it is.
     */
    private Context getBaseContext(Context context) {
        Context rtn = null;
        if (context instanceof TintContextWrapper) {
            rtn = ((TintContextWrapper)context).getBaseContext();

        }else {
            rtn = context;
        }
        return rtn;
    }
}
