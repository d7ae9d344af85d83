/*
 * Binds one mail-list row: sender label, time, subject, snippet, attachment icon, unread dot and
 * star, styled for the folder mode the list shows. setMode is the single entry point. It stores
 * the mail and the context in fields that the private helpers getMarkString, setTime and
 * hasAttachment then read, so those helpers must run only after setMode has set the fields. The
 * mode constants choose how the unread dot, bold subject, star and sender color appear. A
 * non-empty search mark replaces the plain subject with one whose first match is colored, and
 * senders are checked against the logged-in user's addresses from LoginInfo.
 */
package com.brilerix.ui.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.model.TiSendMailDataModel;
import com.brilerix.models.TiMailAddress;
import com.brilerix.ticommon.tiutil.TiDateFormatter;

public class InboxHolder extends RecyclerView.ViewHolder {
    public ImageView item_inbox_radiobutton_iv;
    public ImageView item_inbox_point_imr;
    public TextView item_inbox_address_tv;
    public TextView item_index_identification_tv;
    public ImageView item_inbox_attachment_iv;
    public TextView item_inbox_time_tv;
    public TextView item_inbox_theme_tv;
    public ImageView item_inbox_sign_iv;
    public TextView item_inbox_content_tv;


    private Context _context;
    /**
     * These are the mode values setMode compares by value, and EMAILTHREAD and STARMODE are styled
     * the same as INBOXMODE. A mode matching none of them, for example 5, still sets the name,
     * time, subject and snippet, but leaves the dot, bold subject, star and sender color as the
     * recycled row last had them.
     */
    public static int SENTMODE = 1;
    public static int DRAFTSMODE = 0;
    public static int INBOXMODE = 2;
    public static int TRASHMODE = -1;
    public static int STARMODE = -2;
    public static int EMAILTHREAD = -3;

    private TiMailData _mailData;
    /**
     * Milliseconds in one day (86,400,000), which setTime compares against an age of one and of
     * two days.
     */
    private final long ONE_DAY = 1000 * 60 * 60 * 24;
    private final String TODAY_FORMAT = "HH:mm";
    private final String LONG_TIME_FORMAT = "dd/MM/yyyy";

    public InboxHolder(View view) {
        super(view);

        initViewId(view);
    }
    private void initViewId(View view){
        item_inbox_radiobutton_iv =(ImageView)view.findViewById(R.id.item_inbox_radiobutton_iv);
        item_inbox_point_imr =(ImageView)view.findViewById(R.id.item_inbox_point_imr);
        item_inbox_address_tv =(TextView)view.findViewById(R.id.item_inbox_address_tv);
        item_index_identification_tv =(TextView)view.findViewById(R.id.item_index_identification_tv);
        item_inbox_attachment_iv =(ImageView)view.findViewById(R.id.item_inbox_attachment_iv);
        item_inbox_time_tv =(TextView)view.findViewById(R.id.item_inbox_time_tv);
        item_inbox_theme_tv =(TextView)view.findViewById(R.id.item_inbox_theme_tv);
        item_inbox_sign_iv =(ImageView)view.findViewById(R.id.item_inbox_sign_iv);
        item_inbox_content_tv =(TextView)view.findViewById(R.id.item_inbox_content_tv);
    }

    /**
     * mark is the text to highlight in the subject, and null or empty shows the subject as is.
     * mailData.mailInfo must be non-null, since its sender, date, subject and snippet are read
     * unconditionally.
     */
    public void setMode(Context context, TiMailData mailData, int mode, String mark) {
        _mailData = mailData;
        _context = context;
        TiMailAddress addr = _mailData.mailInfo.fromMailAddress;
        String name = "";
        // Drafts always show the draft label. For other modes the order is: the user's own address
        // gives the myself label, a null sender gives the no-sender label, and otherwise a
        // non-empty display name wins over the raw address.
        if (mode == DRAFTSMODE) {
            name = _context.getString(R.string.email_draft);
        } else {
            if (isMySelfAddress(addr))
                name = _context.getString(R.string.email_sender_myself);
            else if(addr==null)
                name=_context.getString(R.string.email_no_sender);
            else
                name = (addr.mailName != null && !addr.mailName.equals("")) ? addr.mailName : addr.mailAddress;
        }
        item_inbox_address_tv.setText(name);
        setTime(_mailData.mailInfo.postDateTime);

        // Without a mark, a null or whitespace-only subject shows the no-subject text. With a
        // mark, getMarkString builds the highlighted subject instead.
        if (mark == null || mark.length() <= 0) {
            String subject = _mailData.mailInfo.subject;
            item_inbox_theme_tv.setText((subject != null && !subject.trim().equals("")) ? subject : _context.getString(R.string.email_no_subject));
        }else
            item_inbox_theme_tv.setText(getMarkString(mark));
        item_inbox_attachment_iv.setVisibility(hasAttachment() ? View.VISIBLE : View.GONE);
        setContent();

        // In these modes, unRead == 0 shows the dot and bolds the subject, while any other value
        // hides the dot and clears the bold. Any non-zero starTarget selects the star.
        if (mode == INBOXMODE || mode == EMAILTHREAD || mode == STARMODE) {
            item_inbox_point_imr.setVisibility(mailData.unRead == 0 ? View.VISIBLE : View.GONE);
            // setFakeBoldText changes the TextView's own paint, so each listed mode sets it
            // explicitly and a recycled row does not keep a previous row's bold.
            item_inbox_theme_tv.getPaint().setFakeBoldText(mailData.unRead == 0);
            item_inbox_sign_iv.setVisibility(View.VISIBLE);
            item_inbox_sign_iv.setSelected(mailData.starTarget==0?false:true);
            item_inbox_address_tv.setTextColor(ContextCompat.getColor(context, R.color.text_color));
            item_index_identification_tv.setVisibility(View.GONE);
        } else if (mode == DRAFTSMODE) {
            item_inbox_point_imr.setVisibility(View.GONE);
            item_inbox_theme_tv.getPaint().setFakeBoldText(false);
            item_index_identification_tv.setVisibility(View.GONE);
            item_inbox_sign_iv.setVisibility(View.GONE);
            item_inbox_address_tv.setTextColor(ContextCompat.getColor(context, R.color.red_color));
        } else if (mode == SENTMODE) {
            item_inbox_point_imr.setVisibility(View.GONE);
            item_inbox_theme_tv.getPaint().setFakeBoldText(false);
            item_index_identification_tv.setVisibility(View.GONE);
            item_inbox_sign_iv.setVisibility(View.GONE);
            item_inbox_address_tv.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        } else if (mode == TRASHMODE) {
            item_inbox_sign_iv.setVisibility(View.GONE);
            item_inbox_theme_tv.getPaint().setFakeBoldText(false);
            item_index_identification_tv.setVisibility(View.GONE);
            item_inbox_point_imr.setVisibility(View.GONE);
            item_inbox_address_tv.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        }
    }

    /**
     * Builds the subject with the first case-sensitive indexOf match of mark in red. For example,
     * subject "Weekly report" with mark "report" gives index 7, so characters 7 to 13 are colored.
     * A null subject yields the no-subject text with no highlight.
     */
    private SpannableStringBuilder getMarkString(String mark) {
        SpannableStringBuilder sp = new SpannableStringBuilder();
        String subject = _mailData.mailInfo.subject;
        if (subject == null)
            return sp.append(_context.getString(R.string.email_no_subject));
        int index = subject.indexOf(mark);
        sp.append(subject);
        // only highlight when the mark actually occurs in the subject
        if (index >= 0)
            sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context, R.color.bottom_red)), index, index + mark.length(), 0);
        return sp;
    }

    /**
     * Formats a post time as HH:mm when it is within 24 hours of now and on the same day-of-month.
     * It shows the yesterday text when the mail is under two days old and carries yesterday's
     * day-of-month, and dd/MM/yyyy otherwise. For example, at 09:00 on the 5th, a mail from 23:00
     * on the 4th is 10 hours old but its "dd" is 04, so it shows yesterday.
     */
    private void setTime(long time) {
        long now = System.currentTimeMillis();
        long check = now - time;
        String stringValue = "";
        // Math.abs lets timestamps slightly in the future still count as today. Comparing only
        // "dd" is enough here, because the 24-hour bound keeps both times on the same or adjacent
        // days.
        if (Math.abs(check) < ONE_DAY && TiDateFormatter.format(now, "dd").equals(TiDateFormatter.format(time, "dd")))
            stringValue = TiDateFormatter.format(time, TODAY_FORMAT);
        else if (check < ONE_DAY * 2 && TiDateFormatter.format(now - ONE_DAY, "dd").equals(TiDateFormatter.format(time, "dd")))
            stringValue = _context.getString(R.string.date_yesterday);
        else
            stringValue = TiDateFormatter.format(time, LONG_TIME_FORMAT);

        item_inbox_time_tv.setText(stringValue);
    }

    /**
     * Returns true when the sender's display name or address exactly equals one of the logged-in
     * user's mainEmail entries. Empty strings never match, and a null sender or a null list gives
     * false.
     */
    private boolean isMySelfAddress(TiMailAddress mailAddress) {
        if (mailAddress == null)
            return false;
        if (LoginInfo.getInstance().userInfo.mainEmail != null) {
            for (String email : LoginInfo.getInstance().userInfo.mainEmail) {
                if (mailAddress.mailName != null && !mailAddress.mailName.equals("") && mailAddress.mailName.equals(email))
                    return true;
                if (mailAddress.mailAddress != null && !mailAddress.mailAddress.equals("") && mailAddress.mailAddress.equals(email))
                    return true;
            }
        }
        return false;
    }

    /**
     * Shows the trimmed body snippet. It sets an empty string rather than leaving the old text, so
     * a recycled row never shows another mail's snippet.
     */
    private void setContent() {
        String content = _mailData.mailInfo.bodyClip;
        if (content != null && !content.trim().equals(""))
            item_inbox_content_tv.setText(content.trim());
        else
            item_inbox_content_tv.setText("");
    }

    /**
     * A mail counts as having an attachment when any model's type is neither 0 nor 1. For example,
     * types [0, 1] give false while [0, 2] give true, and null or empty models give false.
     */
    private boolean hasAttachment() {
        boolean hasAtt = false;
        if (_mailData.models != null && _mailData.models.size() > 0) {
            for (TiSendMailDataModel mailDataModel : _mailData.models) {
                if (mailDataModel.type != 1 && mailDataModel.type != 0) {
                    hasAtt = true;
                    break;
                }
            }
        }
        return hasAtt;
    }

}
