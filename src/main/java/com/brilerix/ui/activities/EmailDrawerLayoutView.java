/*
 * The whole drawer is built once in the constructor; later calls only restyle folder rows and
 * refresh counts. FOLDERS and FOLDER_NAMES are parallel arrays, and _folderViews keeps each
 * folder's name view at the same index, so setData can restyle it. Only the inbox and star rows
 * get a count view, which initUnreadCount fills from the mail database.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.EmailDrawerLayoutAdapter;
import com.brilerix.ui.holders.InboxHolder;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

/**
 * End drawer of the mail list: the user's mail addresses (a tap opens that account's settings),
 * then the folders with their unread counts. A tap on a folder sends local broadcast 81 with the
 * folder type in header 11, which EmailDraftsActivity loads. The last rows open the filters and tags screens.
 */
public class EmailDrawerLayoutView extends LinearLayout {

    /**
     * The order here is the row order on screen and must match FOLDER_NAMES one to one, so a new
     * folder needs its name at the same index.
     */
    private static final int[] FOLDERS = {InboxHolder.INBOXMODE, InboxHolder.STARMODE,
            InboxHolder.DRAFTSMODE, InboxHolder.SENTMODE, InboxHolder.TRASHMODE};
    private static final int[] FOLDER_NAMES = {R.string.inbox, R.string.star, R.string.drafts,
            R.string.sent, R.string.trash};

    /**
     * Every slot is filled by addFolderRow during construction, so setData can use each one.
     */
    private final TextView[] _folderViews = new TextView[FOLDERS.length];
    /**
     * These are set only by the inbox and star rows; initUnreadCount needs both, which holds as
     * long as FOLDERS contains both types.
     */
    private TextView _inboxCountTv, _starCountTv;

    public EmailDrawerLayoutView(Context context) {
        this(context, null);
    }

    public EmailDrawerLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        // Touches on empty parts of the drawer must not reach the list behind it.
        setClickable(true);

        // The login info or its user info may be missing, and then the adapter is given null
        // instead of a list.
        ArrayList<String> addresses = LoginInfo.getInstance() != null && LoginInfo.getInstance().userInfo != null
                ? LoginInfo.getInstance().userInfo.mainEmail : null;
        RecyclerView addressRv = new RecyclerView(context);
        addressRv.setLayoutManager(new LinearLayoutManager(context));
        addressRv.setAdapter(new EmailDrawerLayoutAdapter(addresses, new TiCallback<String>() {
            @Override
            public void process(String address) {
                Intent intent = new Intent(getContext(), AccountSettingsActivity.class);
                intent.putExtra("address", address);
                getContext().startActivity(intent);
            }
        }));
        addView(addressRv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_background));
        // A grey strip, 8 scaled by Consts.getDensity in height, separates the address list from
        // the folder rows.
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Consts.getDensity(context, 8)));

        // Folder rows follow in FOLDERS order, and the two screen rows come last.
        for (int i = 0; i < FOLDERS.length; i++) {
            addFolderRow(i);
        }
        addScreenRow(R.string.filters, FiltersManageActivity.class);
        addScreenRow(R.string.titlebar_tags, EmailAddTagActivity.class);
    }

    /** A row that opens the mail filters or tags screen. */
    private void addScreenRow(int name, final Class<?> screen) {
        int padding = Consts.getDensity(getContext(), 16);
        TextView row = label(name);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), screen));
            }
        });
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The name of a drawer row, in the drawer's text size and colour. */
    private TextView label(int name) {
        TextView label = new TextView(getContext());
        label.setText(name);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
        return label;
    }

    private void addFolderRow(int index) {
        Context context = getContext();
        int padding = Consts.getDensity(context, 16);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        TextView nameTv = label(FOLDER_NAMES[index]);
        // Width 0 with weight 1 gives the name all the space left over, which pushes the count to
        // the right end of the row.
        row.addView(nameTv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        _folderViews[index] = nameTv;

        // The type is copied to a final local so that the click listener can capture it.
        final int type = FOLDERS[index];
        // Only the inbox and star rows show an unread count; the other folder rows show just the
        // name.
        if (type == InboxHolder.INBOXMODE || type == InboxHolder.STARMODE) {
            TextView countTv = new TextView(context);
            countTv.setTextColor(ContextCompat.getColor(context, R.color.bottom_red));
            row.addView(countTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (type == InboxHolder.INBOXMODE) {
                _inboxCountTv = countTv;
            } else {
                _starCountTv = countTv;
            }
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message carries the int folder type, for example InboxHolder.TRASHMODE for
                // the trash row. The tap does not highlight the row itself; that happens only when
                // setData is called.
                TiMessage message = new TiMessage((byte) 1);
                message.addHeader((byte) 11, type);
                TiBroadcast.sendLocalBroadcast(81, message);
            }
        });
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Marks the folder of the given type as the one on screen and refreshes the counts.
     */
    public void setData(int type) {
        // Each folder is reset on every call, so at most one row is highlighted: the one whose
        // type matches, or none for a type that is not in FOLDERS. Both the selected state and the
        // text colour change.
        int selected = ContextCompat.getColor(getContext(), R.color.tabbar_text_press);
        int normal = ContextCompat.getColor(getContext(), R.color.text_color);
        for (int i = 0; i < FOLDERS.length; i++) {
            _folderViews[i].setSelected(FOLDERS[i] == type);
            _folderViews[i].setTextColor(FOLDERS[i] == type ? selected : normal);
        }
        // The counts are reread every time the shown folder changes.
        initUnreadCount();
    }

    /**
     * Unread inbox mails, and the starred ones among them; a count of 0 is not shown.
     */
    public void initUnreadCount() {
        // Index 0 is the unread inbox count and index 1 the starred count, and the list must hold
        // both. For example, counts [3, 0] show "3" beside the inbox and nothing beside star.
        ArrayList<Integer> counts = TiMailListDb.getInboxUnreadCount();
        _inboxCountTv.setText(counts.get(0) > 0 ? String.valueOf(counts.get(0)) : "");
        _starCountTv.setText(counts.get(1) > 0 ? String.valueOf(counts.get(1)) : "");
    }
}
