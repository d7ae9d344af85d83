/*
 * Shows the user's contacts in a list, with a batch mode for selecting and removing contacts and a
 * plus button that opens a picker for adding them. The list starts as a copy of TiContactsMap.List
 * and is refreshed from that list whenever broadcast channel 1 delivers a message. Adding and
 * removing send one service request per user id through TiBroadcast, and failures are reported
 * asynchronously. The toolbar back icon and the hardware back button share one listener, which
 * leaves batch mode first and finishes the activity only when batch mode is off.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiChatListModel;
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
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.MyContactsAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.TiDialogConfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.solovyev.android.views.llm.LinearLayoutManager;

public class MyContactInfoListActivity extends SwipeBackActivity{

    // controller
    private RecyclerView _recyclerView;
    private TiToolbar _toolbar;
    private TextView _bottomRemove_tv;
    private MyContactsAdapter _adapter;
    private ArrayList<TiContactInfo> arrayList;
    /**
     * Set to true before a batch of add requests; the first failing response clears it, so a batch
     * shows at most one failure toast.
     */
    private boolean _showAddToast;
    /**
     * Works like _showAddToast for the remove batch started from the confirm dialog.
     */
    private boolean _showRemoveToast;

    /**
     * Copied from the adapter on every selection callback; it decides whether the right toolbar
     * text selects or unselects every row.
     */
    private boolean _selectAll;

    private final int REQUEST_CODE_ADD_FRIENDS = 100;

    /**
     * Registered in onCreate and unregistered in onDestroy with the same id 1; on any message it
     * swaps the adapter data for the current TiContactsMap.List.
     */
    private TiBroadcastListener friends_change_listener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            reloadFriends();
        }
    };

    /**
     * Given to the adapter and also called directly with 0 on entering batch mode. For example, a
     * count of 3 sets the left text to "3 " plus the selected string and enables remove, while 0
     * disables remove.
     */
    private TiCallback<Integer> callback = new TiCallback<Integer>() {
        @Override
        public void process(Integer selectedCount) {
            _toolbar.setLeftText(selectedCount+" "+getString(R.string.selected));
            _bottomRemove_tv.setEnabled(selectedCount != 0);
            _selectAll = _adapter.checkSelectAll();
            if (_selectAll) {
                _toolbar.setRightText(getString(R.string.unselect_all));
            } else {
                _toolbar.setRightText(getString(R.string.select_all));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contactinfo_list);
        TiBroadcast.registerBroadcastListener(1,friends_change_listener);
        initFindView();
        initListener();
    }
    private void initFindView() {
        _recyclerView = (RecyclerView)findViewById(R.id.act_mycontact_list_rv);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        arrayList = new ArrayList<>();
        // Copies the elements into a list the activity owns, whereas reloadFriends later hands the
        // shared list straight to the adapter.
        arrayList.addAll(TiContactsMap.List);

        _adapter = new MyContactsAdapter(arrayList, callback);
        _recyclerView.setAdapter(_adapter);
        _toolbar = (TiToolbar)findViewById(R.id.act_mycontact_list_toolbar);
        _toolbar.setMode(4);
        _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_edit);
        _toolbar.setToolbarRightIvImageResource(R.drawable.selector_toolbar_plus);
        _bottomRemove_tv = (TextView)findViewById(R.id.act_mycontact_list_bottombar_tv);
    }

    private void reloadFriends() {
        _adapter.setData(TiContactsMap.List);
    }

    /**
     * 事件
     */
    private void initListener() {
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters batch mode. The call to process(0) resets the count label and disables
                // remove before any row is picked.
                _toolbar.setMode(6);
                _adapter.setChoseState(true);
                _bottomRemove_tv.setVisibility(View.VISIBLE);
                callback.process(0);
                _adapter.notifyDataSetChanged();
            }
        });
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<TiContactInfo> contactInfos = new ArrayList<>();
                // The picker gets an empty preselection list and an empty chat map, plus every
                // current contact keyed by userId, where a repeated id keeps the last entry. Its
                // result returns through onActivityResult under REQUEST_CODE_ADD_FRIENDS.
                LinkedHashMap<Long, TiChatListModel> chatListMap = new LinkedHashMap<>();

                HashMap<Long, TiContactInfo> contactInfoMap = new HashMap<>();
                for (TiContactInfo ci : TiContactsMap.List) {
                    contactInfoMap.put(ci.userId, ci);
                }
                MultipleChoiceActivity.goToMultipleChoiceActivity(v.getContext(),
                        MultipleChoiceActivity.STATE_ADD_CONTACT_FRIENDS, REQUEST_CODE_ADD_FRIENDS,
                        contactInfos, chatListMap, contactInfoMap);
            }
        });
        _toolbar.setToolbarLeftIvClickListener(toolbarBackListener);
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the select-all state recorded by the most recent callback, not a fresh
                // check of the adapter.
                if (_selectAll) {
                    _adapter.setUnselectAll();
                } else {
                    _adapter.setAllSelect();
                }
            }
        });
        _bottomRemove_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final TiDialogConfirm dialog = new TiDialogConfirm(
                        v.getContext(),
                        new TiDialogConfirm.TiConfirmCallback() {
                            @Override
                            public void confirm() {
                                // The toast flag is set before any request goes out so that an
                                // early failure can still report. Because batch mode is on,
                                // onBackPressed then only leaves batch mode; responses arrive
                                // later.
                                _showRemoveToast = true;
                                for (TiContactInfo info : _adapter.getSelectedList()) {
                                    removeContacts(info.userId);
                                }
                                onBackPressed();
                            }
                        });
                dialog.setOnlyContent(getString(R.string.dialog_remove_contact_text));
                dialog.setButtonText(getString(R.string.cancel),getString(R.string.remove));
                dialog.show();
            }
        });
    }

    private void removeContacts(long userId) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // Header key 7 carries the target user id, just as it does in addContactFriend.
        request.addHeader((byte) 7, userId);
        request.setEvent(TiBroadcast.SERVICE_REMOVE_CONTACT);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void timeOut(TiBroadcast broadcast) {

            }

            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                // Only a non-OK response counts as a failure; a timeout does nothing.
                if (response.getResponseCode() != TiResponseCode.OK) {
                    showRemoveFailureToast();
                }
            }
        });
        broadcast.sendRequest();
    }

    private void showRemoveFailureToast() {
        // Clearing the flag here stops later failures in the same batch from toasting again.
        if (_showRemoveToast) {
            _showRemoveToast = false;
            BrilerixApplication.getInstance().shortToast(getString(R.string.remove_contact_failure));
        }
    }

    private View.OnClickListener toolbarBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In batch mode this restores the plain toolbar, hides the remove bar and clears the
            // selection, so the next batch starts empty. Outside batch mode it finishes the
            // activity.
            if (_adapter.getChoseState()) {
                _toolbar.setBatchmanagementToSimple(getString(R.string.my_contact));
                _adapter.setChoseState(false);
                _bottomRemove_tv.setVisibility(View.GONE);
                _adapter.clearSelectedMap();
                _adapter.notifyDataSetChanged();
            } else {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (_adapter.getChoseState()) {
          // The recycler view only fills the View parameter; the listener never reads it.
          toolbarBackListener.onClick(_recyclerView);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picker results and other request codes are ignored.
        if (Activity.RESULT_OK == resultCode) {
            if (REQUEST_CODE_ADD_FRIENDS == requestCode) {
                // 点击加号 选择朋友 返回
                _showAddToast = true;
                // The picker returns ids as strings under "result". Long.valueOf throws
                // NumberFormatException for any entry that is not a decimal number.
                ArrayList<String> results = data.getStringArrayListExtra("result");
                for (String userId : results) {
                    addContactFriend(Long.valueOf(userId));
                }
            }
        }
    }

    private void addContactFriend(long userId) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        // Unlike the remove request, this one also sends header 11 with value 3 ahead of the user
        // id header 7.
        request.addHeader((byte) 11, 3);
        request.addHeader((byte) 7, userId);
        request.setEvent(TiBroadcast.SERVICE_ADD_CONTACT);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void timeOut(TiBroadcast broadcast) {

            }

            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                // Failures go through showAddFailureToast, which uses the same one-toast-per-batch
                // flag as removal.
                if (response.getResponseCode() != TiResponseCode.OK) {
                    showAddFailureToast();
                }
            }
        });
        broadcast.sendRequest();
    }

    private void showAddFailureToast() {
        if (_showAddToast) {
            _showAddToast = false;
            BrilerixApplication.getInstance().shortToast(getString(R.string.add_contact_failure));
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so channel 1 messages stop reaching this
        // activity's adapter once it is destroyed.
        TiBroadcast.unRegisterBroadcastListener(1,friends_change_listener);
        super.onDestroy();
    }
}
