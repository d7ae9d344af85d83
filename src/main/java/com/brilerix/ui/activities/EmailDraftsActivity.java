/*
 * Shows one mail folder's list (inbox, starred, trash, sent, drafts or a single thread, chosen by
 * an int type) with search, multi-select batch actions and a side drawer. The type comes from the
 * TYPE intent extra or from a broadcast, and loadData rebuilds the title, bottom bar and list for
 * it from TiMailListDb. Typing in the search box replaces the list with database search results.
 * The toolbar's right icon enters selection mode, where the adapter reports each selection change
 * through a callback that enables the bottom bar, and bottom bar buttons send the selected mails
 * to MailWorker.mailBatch with a mode number. Four broadcast listeners, registered in onCreate and
 * removed in onDestroy, reload the list, switch folders or update a top toast.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.TiMailData;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.network.MailWorker;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.EmailDraftsAdapter;
import com.brilerix.ui.controls.Item_Top_Toast;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.ui.holders.InboxHolder;

import java.util.ArrayList;

public class EmailDraftsActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Intent extra key for the folder type; written by gotoEmailDraftsActivity and read once in
     * initFindView.
     */
    public static final String TYPE = "TYPE";
    /**
     * Current folder type, compared against InboxHolder constants to pick the bottom bar, title
     * and query; updateListListener can change it at runtime, so each reload reads it afresh.
     * Without the TYPE extra it keeps Java's default of 0.
     */
    private int _type;
    private WithScrollRecyclerView act_emaildrafts_rv;
    private TiToolbar _toolbar;
    private RelativeLayout act_emaildrafts_bottombar_rl;
    private Item_Top_Toast item_top_toast;
    private SearchEditText edit;
    /**
     * List currently held by the adapter; loadData and search replace it, and focusing search
     * empties it in place. The select-all toggle acts only when it is non-empty.
     */
    private ArrayList<TiMailData> mailDatas;
    private EmailDraftsAdapter adapter;
    private ImageView act_emaildrafts_fab;

    private DrawerLayout _drawerLayout;
    private EmailDrawerLayoutView _rightDrawerLayout;
    /**
     * Read from the "sessionid" extra in loadData (-1 when absent) and used only for the thread
     * folder's query.
     */
    private long _sessionId;

    //view in inc bottombar
    private TextView act_emaildrafts_bottombar_delete_tv,act_emaildrafts_bottombar_read_tv;
    /**
     * Visibility of these bottom bar buttons is set per folder by loadBottomBar, and their enabled
     * state by the selection callback.
     */
    private TextView act_emaildrafts_bottombar_delete_trash_tv,act_emaildrafts_bottombar_restore_trash_tv;
    private TextView act_emaildrafts_bottombar_delete_center_tv;


    /**
     * A blank or whitespace-only search empties the list; other text is trimmed, searched within
     * the current folder and passed to the adapter as the term to highlight. For example, "  abc "
     * queries and highlights "abc".
     */
    private SearchEditText.textChangedCallback callback = new SearchEditText.textChangedCallback() {
        @Override
        public void textChanged(String searchText) {
            if(searchText == null || searchText.trim().equals("")){
                if(mailDatas!=null && mailDatas.size()>0){
                    // Cleared in place and notified rather than requeried, so a blank search shows
                    // an empty list instead of the whole folder.
                    mailDatas.clear();
                    adapter.notifyDataSetChanged();
                }
            }else{
                mailDatas = TiMailListDb.getSearchList(searchText.trim(),_type);
                if(mailDatas!=null){
                    adapter.setSelectContent(searchText.trim());
                    adapter.setDataToAdapter(mailDatas);
                }
            }
        }
    };

    /**
     * Called by the adapter with the selected count whenever selection changes; it writes the
     * count plus the "selected" string as the toolbar's left text, then enables the bottom bar to
     * match the selected mails.
     */
    private TiCallback<Integer> _showSelectedCallback = new TiCallback<Integer>() {
        @Override
        public void process(Integer integer) {
            _toolbar.setLeftText(integer + getString(R.string.selected));
            ArrayList<TiMailData> mlist = adapter.getSelectedList();

            //the read/unread button is only enabled when all selected mails share the same read state
            long count = 0;
            for(TiMailData data : mlist){
                if(data!=null){
                    count+=data.unRead;
                }
            }
            if (mlist == null || mlist.size() == 0) {
                initBottombarEnable();
            }else{
                act_emaildrafts_bottombar_delete_tv.setEnabled(true);
                act_emaildrafts_bottombar_delete_trash_tv.setEnabled(true);
                act_emaildrafts_bottombar_restore_trash_tv.setEnabled(true);
                act_emaildrafts_bottombar_delete_center_tv.setEnabled(true);

                // Example: three selected mails with unRead 0, 0, 0 sum to 0, so the label becomes
                // "read"; with 1, 1, 1 the sum 3 equals the size, so it becomes "unread"; with 1,
                // 0, 1 the sum 2 matches neither, so the button is disabled and shows
                // read_or_unread.
                if(count==0 || count==mlist.size()){
                    act_emaildrafts_bottombar_read_tv.setText(count == 0?getString(R.string.read):getString(R.string.unread));
                    act_emaildrafts_bottombar_read_tv.setEnabled(true);
                }else {
                    act_emaildrafts_bottombar_read_tv.setEnabled(false);
                    act_emaildrafts_bottombar_read_tv.setText(getString(R.string.read_or_unread));
                }
            }
        }
    };


    /**
     * Messages without header 11 are ignored. Otherwise the toast is shown with header 11's int as
     * its state, header 9's long as size (0 when absent) and header 7's string as path (null when
     * absent).
     */
    private TiBroadcastListener updateTopToastListener= new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            if(tiMessage != null && tiMessage.getHeader((byte) 11)!=null){
                String pathName = (tiMessage.getHeader((byte) 7) != null) ? tiMessage.getHeader((byte) 7).getString() : null;
                item_top_toast.setVisibility(View.VISIBLE);
                long fileSize =  (tiMessage.getHeader((byte) 9) != null)?tiMessage.getHeader((byte) 9).getLong():0L;
                item_top_toast.setState(tiMessage.getHeader((byte) 11).getInt(),fileSize,pathName);
            }
        }
    };

    /**
     * Switches the shown folder: closes the end drawer, takes header 11's int as the new _type and
     * reloads, so title, bottom bar and list all follow the new type.
     */
    private TiBroadcastListener updateListListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            if(tiMessage != null && tiMessage.getHeader((byte) 11)!=null) {
                _drawerLayout.closeDrawer(GravityCompat.END);
                _type = tiMessage.getHeader((byte) 11).getInt();
                loadData();
            }
        }
    };

    /**
     * Reloads the list only when the message's header 11 matches the folder on screen, but
     * refreshes the drawer's unread counts for each message received.
     */
    private TiBroadcastListener newMailListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            if(tiMessage.getHeader((byte) 11) != null && _type == tiMessage.getHeader((byte) 11).getInt())
                loadData();
            _rightDrawerLayout.initUnreadCount();
        }
    };

    /**
     * Reloads the current folder unconditionally and refreshes drawer unread counts when the
     * drawer view has been bound.
     */
    private TiBroadcastListener updateCurrentListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            loadData();
            if(_rightDrawerLayout != null){
                _rightDrawerLayout.initUnreadCount();
            }
        }
    };

    /**
     * initFindView must run before initListener: the listeners are attached to views it looks up,
     * and initListener adds the drawer listener to the _drawerLayout it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_drafts);

        TiBroadcast.registerBroadcastListener(80,newMailListener);
        TiBroadcast.registerBroadcastListener(81,updateListListener);
        TiBroadcast.registerBroadcastListener(82,updateTopToastListener);
        TiBroadcast.registerBroadcastListener(83,updateCurrentListener);
        initFindView();
        initListener();
    }

    /**
     * When returning with the drawer visible, its content is refreshed for the current type.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(_rightDrawerLayout.getVisibility() == View.VISIBLE)
            _rightDrawerLayout.setData(_type);
    }

    /**
     * The adapter is created with the selection callback and attached before loadData fills it;
     * the search callback is set only after that first load.
     */
    private void initFindView() {
        mailDatas = new ArrayList<>();
        edit = (SearchEditText) findViewById(R.id.edit);
        edit.setNorState();
        act_emaildrafts_rv = (WithScrollRecyclerView) findViewById(R.id.act_emaildrafts_rv);
        act_emaildrafts_rv.setLayoutManager();

        // Only an int extra sets _type; an extra of another type makes getIntExtra return -5,
        // which getDirTitle maps to null.
        if(getIntent().hasExtra(TYPE)){
            _type = getIntent().getIntExtra(TYPE, -5);
        }
        adapter = new EmailDraftsAdapter(_showSelectedCallback);
        act_emaildrafts_rv.setAdapter(adapter);

        _toolbar = (TiToolbar) findViewById(R.id.tiToolbar_emaildrafts);
        _toolbar.setMode(10);

        act_emaildrafts_bottombar_rl = (RelativeLayout) findViewById(R.id.act_emaildrafts_bottombar_rl);

        act_emaildrafts_bottombar_delete_tv = (TextView) findViewById(R.id.act_emaildrafts_bottombar_delete_tv);
        act_emaildrafts_bottombar_read_tv = (TextView) findViewById(R.id.act_emaildrafts_bottombar_read_tv);
        act_emaildrafts_bottombar_delete_trash_tv = (TextView) findViewById(R.id.act_emaildrafts_bottombar_delete_trash_tv);
        act_emaildrafts_bottombar_restore_trash_tv = (TextView) findViewById(R.id.act_emaildrafts_bottombar_restore_trash_tv);
        act_emaildrafts_bottombar_delete_center_tv = (TextView) findViewById(R.id.act_emaildrafts_bottombar_delete_center_tv);

        act_emaildrafts_fab = (ImageView) findViewById(R.id.act_emaildrafts_fab);
        item_top_toast = (Item_Top_Toast) findViewById(R.id.act_item_top_toast);
        loadData();
        edit.setTextChangedCallback(callback);

        //Drawer Layout
        _drawerLayout = (DrawerLayout) findViewById(R.id.act_drawer_layout);
        // The end drawer is locked closed so gestures do not open it; it is opened from the
        // toolbar's second right icon, and the drawer listener relocks it after each close.
        _drawerLayout.setScrimColor(ContextCompat.getColor(this,R.color.black_overlay));//侧滑阴影
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);//侧滑后锁定
        _rightDrawerLayout = (EmailDrawerLayoutView)findViewById(R.id.act_emaildrafts_layout);
        _rightDrawerLayout.setFocusableInTouchMode(true);
    }

    /**
     * Disables all five actions and resets the read label; used on entering selection mode and
     * when the selection becomes empty.
     */
    private void initBottombarEnable() {
        act_emaildrafts_bottombar_delete_tv.setEnabled(false);
        act_emaildrafts_bottombar_read_tv.setEnabled(false);
        act_emaildrafts_bottombar_delete_trash_tv.setEnabled(false);
        act_emaildrafts_bottombar_restore_trash_tv.setEnabled(false);
        act_emaildrafts_bottombar_delete_center_tv.setEnabled(false);
        act_emaildrafts_bottombar_read_tv.setText(getString(R.string.read_or_unread));
    }

    /**
     * Three layouts: inbox, starred and thread show delete plus the read toggle; trash shows
     * permanent delete and restore; any other type (sent, drafts or unknown) shows only the center
     * delete.
     */
    private void loadBottomBar() {
        if(_type == InboxHolder.INBOXMODE || _type == InboxHolder.STARMODE || _type == InboxHolder.EMAILTHREAD){
            act_emaildrafts_bottombar_delete_tv.setVisibility(View.VISIBLE);
            act_emaildrafts_bottombar_read_tv.setVisibility(View.VISIBLE);
            act_emaildrafts_bottombar_delete_trash_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_restore_trash_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_delete_center_tv.setVisibility(View.GONE);
        }else if(_type == InboxHolder.TRASHMODE){
            act_emaildrafts_bottombar_delete_trash_tv.setVisibility(View.VISIBLE);
            act_emaildrafts_bottombar_restore_trash_tv.setVisibility(View.VISIBLE);
            act_emaildrafts_bottombar_delete_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_read_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_delete_center_tv.setVisibility(View.GONE);
        }else{
            act_emaildrafts_bottombar_delete_center_tv.setVisibility(View.VISIBLE);
            act_emaildrafts_bottombar_delete_trash_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_restore_trash_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_delete_tv.setVisibility(View.GONE);
            act_emaildrafts_bottombar_read_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the screen for _type: bottom bar, title (skipped in selection mode so the selected
     * count stays), search box and highlight reset, fab and toolbar shown, then the list reloaded
     * from the database. Showing the toolbar here is what ends search mode.
     */
    private void loadData(){
        loadBottomBar();
        if(!adapter.getChoseState())
            _toolbar.setLeftText(getDirTitle());
        adapter.setType(_type);
        edit.setRestoreEditState();
        adapter.setSelectContent(null);
        act_emaildrafts_fab.setVisibility(View.VISIBLE);
        _toolbar.setVisibility(View.VISIBLE);
        // The thread view reads the session id from the intent on each load, queries with -3 and
        // that id, and hides the compose fab and the drawer icon.
        if(_type == InboxHolder.EMAILTHREAD){
            _sessionId = getIntent().getLongExtra("sessionid",-1L);
            mailDatas = TiMailListDb.getMailList(-3,_sessionId);
            act_emaildrafts_fab.setVisibility(View.GONE);
            _toolbar.setToolbarRightIv2Visibilty(View.GONE);
        }else {
            mailDatas = TiMailListDb.getMailList(_type);
        }
        adapter.setDataToAdapter(mailDatas);

    }

    /**
     * Confirmation before a mode 2 batch; back and outside touches cannot dismiss it, so only
     * cancel, the close icon or delete close it, and delete dismisses before running the batch.
     */
    private void showDeleteDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this,R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        // The content view is set after show() so it replaces the layout AlertDialog builds while
        // being shown; child views are then looked up from that window.
        dialog.getWindow().setContentView(R.layout.dialog_delete_file);
        TextView dialog_title_tv = (TextView) dialog.getWindow().findViewById(R.id.dialog_title_tv);
        dialog_title_tv.setText(getString(R.string.dialog_delete_email_text));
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
        dialog.getWindow().findViewById(R.id.dialog_delete_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                batchMail(2);
            }
        });
    }

    /**
     * Search focus and selection mode each hide parts of the screen; loadData or the selection
     * exit paths bring them back.
     */
    private void initListener() {
        edit._edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus enters search mode: toolbar and fab hidden and the list emptied
                // until text is typed. Losing focus reloads the folder. onBackPressed detects
                // search mode by the toolbar being GONE.
                if(hasFocus){
                    _toolbar.setVisibility(View.GONE);
                    if(mailDatas!=null && mailDatas.size()>0){
                        mailDatas.clear();
                        adapter.notifyDataSetChanged();
                    }
                        act_emaildrafts_fab.setVisibility(View.GONE);
                }else{
                    loadData();
                }
            }
        });

        edit.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            loadData();
            }
        });

        // Enters selection mode: toolbar mode 6, adapter switched to its selection state, search
        // hidden and the bottom bar shown with all actions disabled until the callback enables
        // them.
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _toolbar.setMode(6);
                adapter.setChoseState(true);
                edit.setVisibility(View.GONE);
                act_emaildrafts_bottombar_rl.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

                act_emaildrafts_fab.setVisibility(View.GONE);//隐藏toolbar fab 写邮件
                initBottombarEnable();
            }
        });

        // In selection mode this exits it exactly as onBackPressed and a successful batch do,
        // re-hiding the thread view's fab and drawer icon; otherwise it closes the activity.
        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter.getChoseState()){
                    _toolbar.setBatchmanagementToSimple(getDirTitle());
                    adapter.setChoseState(false);
                    edit.setVisibility(View.VISIBLE);
                    act_emaildrafts_fab.setVisibility(View.VISIBLE);
                    act_emaildrafts_bottombar_rl.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    if(_type == InboxHolder.EMAILTHREAD){
                        act_emaildrafts_fab.setVisibility(View.GONE);//隐藏toolbar fab 写邮件
                        _toolbar.setToolbarRightIv2Visibilty(View.GONE);
                    }
                }else {
                    finish();
                }
            }
        });

        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _drawerLayout.openDrawer(GravityCompat.END);
                _rightDrawerLayout.setData(_type);
            }
        });

        act_emaildrafts_fab.setOnClickListener(this);
        // The label text itself holds the toggle state: if it reads select_all, all mails are
        // selected and the label flips; otherwise all are unselected. Nothing happens on an empty
        // list.
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mailDatas!=null && mailDatas.size()>0){
                    if(_toolbar.getToolbarRightTv().equals(getString(R.string.select_all))){
                        _toolbar.setRightText(getString(R.string.unselect_all));
                        adapter.selectAll();
                    } else {
                        _toolbar.setRightText(getString(R.string.select_all));
                        adapter.unSelectAll();
                    }
                }
            }
        });

        //inc bottombar
        act_emaildrafts_bottombar_read_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //switch read/unread
                batchMail(4);
            }
        });

        act_emaildrafts_bottombar_delete_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inbox-type delete sends mode 1 with no confirmation, unlike the trash delete,
                // which goes through the dialog.
                batchMail(1);
            }
        });

        act_emaildrafts_bottombar_delete_trash_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        act_emaildrafts_bottombar_restore_trash_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batchMail(3);
            }
        });

        // Center delete depends on the folder: sent sends mode 1 directly, drafts confirms and
        // then sends mode 2, and any other type does nothing.
        act_emaildrafts_bottombar_delete_center_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_type == InboxHolder.SENTMODE){
                    batchMail(1);
                }else if(_type == InboxHolder.DRAFTSMODE){
                    showDeleteDialog();
                }
            }
        });
        _drawerLayout.addDrawerListener(listener);
    }

    /**
     * Sends the adapter's selected mails with the mode to MailWorker.mailBatch and handles the
     * response on the UI thread. Only an OK response leaves selection mode and reloads; a null or
     * non-OK response leaves the selection and bottom bar as they are.
     */
    private void batchMail(int mode){
        MailWorker.mailBatch(mode, adapter.getSelectedList(), new TiCallback<TiResponse>() {
            @Override
            public void process(final TiResponse tiResponse) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tiResponse != null && tiResponse.getResponseCode() == TiResponseCode.OK) {
                            _toolbar.setBatchmanagementToSimple(getDirTitle());
                            adapter.setChoseState(false);
                            edit.setVisibility(View.VISIBLE);
                            act_emaildrafts_fab.setVisibility(View.VISIBLE);
                            act_emaildrafts_bottombar_rl.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            if (_type == InboxHolder.EMAILTHREAD) {
                                act_emaildrafts_fab.setVisibility(View.GONE);//隐藏toolbar fab 写邮件
                                _toolbar.setToolbarRightIv2Visibilty(View.GONE);
                            }
                            loadData();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The fab is the only view given this listener; it opens NewEmailActivity to compose a
        // mail.
        switch (view.getId()){
            case R.id.act_emaildrafts_fab:
                Intent i = new Intent(this,NewEmailActivity.class);
                startActivity(i);
                break;
            default:break;
        }
    }

    /**
     * title of the current mail folder
     * @return folder title, or null for an unknown type
     */
    private String getDirTitle() {
        // For example, 0 gives the drafts title, which is also what a missing TYPE extra yields;
        // -5 or any type outside -3..2 gives null.
        if(_type == -3) return getString(R.string.email_thread_titlebar);
        else if(_type == -2) return getString(R.string.star);
        else if(_type == -1) return getString(R.string.trash);
        else if(_type == 0) return getString(R.string.drafts);
        else if(_type == 1) return getString(R.string.sent);
        else if(_type == 2) return getString(R.string.inbox);
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in order: selection mode first, then search mode (toolbar hidden) by
        // reloading, then an open drawer; only after those does the default finish run.
        if(adapter.getChoseState()){
            _toolbar.setBatchmanagementToSimple(getDirTitle());
            adapter.setChoseState(false);
            edit.setVisibility(View.VISIBLE);
            act_emaildrafts_fab.setVisibility(View.VISIBLE);
            act_emaildrafts_bottombar_rl.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            if(_type == InboxHolder.EMAILTHREAD){
                act_emaildrafts_fab.setVisibility(View.GONE);//隐藏toolbar fab 写邮件
                _toolbar.setToolbarRightIv2Visibilty(View.GONE);
            }
        }else {
            if (_toolbar.getVisibility() == View.GONE)
                loadData();
            else if(_rightDrawerLayout.getVisibility() == View.VISIBLE)
                _drawerLayout.closeDrawer(GravityCompat.END);
            else
                super.onBackPressed();
        }
    }

    /**
     * lock the drawer again once it has closed
     */
    DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {

        }

        // Relocks the end drawer after it closes so a swipe cannot reopen it; the other callbacks
        // do nothing.
        @Override
        public void onDrawerClosed(View drawerView) {
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the same four id and listener pairs registered in onCreate.
        TiBroadcast.unRegisterBroadcastListener(81,updateListListener);
        TiBroadcast.unRegisterBroadcastListener(80,newMailListener);
        TiBroadcast.unRegisterBroadcastListener(82,updateTopToastListener);
        TiBroadcast.unRegisterBroadcastListener(83,updateCurrentListener);
        super.onDestroy();
    }

    /**
     * Opens a folder with session id 0, which is stored only when the type is EMAILTHREAD.
     */
    public static void gotoEmailDraftsActivity(Context context,int type){
        gotoEmailDraftsActivity(context,type,0L);
    }
    /**
     * The session id is put only for the thread type; other types leave it out, and loadData reads
     * it only in the thread branch.
     */
    public static void gotoEmailDraftsActivity(Context context,int type,long sessionid){
        Intent i = new Intent(context,EmailDraftsActivity.class);
        i.putExtra(TYPE, type);
        if(type == InboxHolder.EMAILTHREAD)
            i.putExtra("sessionid",sessionid);
        context.startActivity(i);
    }
}
