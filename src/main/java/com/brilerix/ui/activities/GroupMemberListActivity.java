/*
 * Shows the members of one group read from TiGroupDb, lets the user search them by nickname, and
 * invites more members. onCreate reads the group id, then finds the views, fills _groupMemberList,
 * and wires the add button and the search box, in that order, because each later step uses views
 * set up by initFindView. The add button opens MultipleChoiceActivity, and onActivityResult sends
 * the chosen contacts to GroupProcessor and reloads the list on success. Search filters
 * _groupMemberList into separate result lists, which go to the adapter with highlight ranges;
 * cancelling search restores the full list.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.models.TiContactsMap;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.GroupMemberListAdapter;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.PYDic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GroupMemberListActivity extends SwipeBackActivity {

    private TiToolbar _toolbar;
    private RecyclerView _recyclerView;
    private GroupMemberListAdapter _adapter;
    private long groupId;
    private SearchEditText editText;
    /**
     * One list instance that loadData refills in place, so the adapter and the search cancel
     * handler keep referring to the same object.
     */
    private ArrayList<TiGroupMember> _groupMemberList = new ArrayList<>();
    private final int REQUEST_CODE_ADD_MEMBER = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_member_list);
        // A missing or zero extra leaves groupId at 0, and onCreate returns before any view is set
        // up, so the view fields stay null.
        groupId = getIntent().getLongExtra("groupid", 0);
        if (groupId == 0)
            return;
        initFindView();
        loadData();
        initListener();
        initSearch();
    }

    private void initFindView() {
        _toolbar = (TiToolbar)findViewById(R.id.act_group_member_toolbar);
        _toolbar.setMode(7);
        _toolbar.setSearchLayout(0);
        _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_plus);

        _recyclerView = (RecyclerView)findViewById(R.id.act_group_member_recyclerview);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _adapter = new GroupMemberListAdapter(groupId);
        _recyclerView.setAdapter(_adapter);
    }

    private void loadData() {
        // Reads members straight from the local database on the calling thread; this runs at
        // startup and again after a successful invite.
        List<TiGroupMember> tempList = TiGroupDb.getGroupMembers(BrilerixApplication.getInstance(), groupId);
        _groupMemberList.clear();
        _groupMemberList.addAll(tempList);
        _adapter.setData(_groupMemberList);
    }

    private void initListener() {
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Existing members are passed so the picker can mark them
                HashMap<Long, TiContactInfo> mapMembers = new HashMap<>();
                for (int i = 0 ; i < _groupMemberList.size() ; i ++) {
                    TiGroupMember member = _groupMemberList.get(i);
                    mapMembers.put(member.userId, TiContactsMap.get(member.userId));
                }

                MultipleChoiceActivity.goToMultipleChoiceActivity(GroupMemberListActivity.this, MultipleChoiceActivity.STATE_ADD_GROUP_MEMBER, REQUEST_CODE_ADD_MEMBER, TiContactsMap.List, new LinkedHashMap<Long, TiChatListModel>(), mapMembers);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick is ignored whatever the request code is.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_ADD_MEMBER:
                ArrayList<TiContactInfo> contacts = new ArrayList<>();
                // Selected ids are read from MultipleChoiceActivity's static _selectedContactMap
                // rather than from the result Intent. Contacts are collected in TiContactsMap.List
                // order, and ids not found in that list are dropped.
                for (TiContactInfo temp : TiContactsMap.List) {
                    if (MultipleChoiceActivity._selectedContactMap.containsKey(temp.userId))
                        contacts.add(temp);
                }
                GroupProcessor.inviteGroupMember(groupId, contacts, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean success) {
                        // The result is handled through a post to the RecyclerView, so the reload
                        // or the toast runs on the UI thread whichever thread the callback uses.
                        _recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // On success the member list is reread from TiGroupDb; on failure
                                // only a toast is shown and the list is left as it was.
                                if (success)
                                    loadData();
                                else
                                    BrilerixApplication.getInstance().shortToast(getString(R.string.add_group_member_failure));
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // _toolbar is null when onCreate returned early for a missing group id. Otherwise the
        // toolbar gets the first chance to handle back, and the activity only finishes when that
        // returns false.
        if (_toolbar == null || !_toolbar.toobarBackPerformClick())
            super.onBackPressed();
    }

    private void initSearch() {
        // Both result lists are created once and reused for every keystroke; searchContactsWithKey
        // clears and refills them, so while search is active the adapter shows these same
        // instances.
        final ArrayList<TiGroupMember> resultContactInfos = new ArrayList<>();
        final ArrayList<int[]> resultIndexs = new ArrayList<>();
        _toolbar.setSearchEditTextChange(new SearchEditText.textChangedCallback() {
            @Override
            public void textChanged(String temp) {
                // A null text shows an empty list.
                if (temp != null) {
                    searchContactsWithKey(temp, _groupMemberList, resultContactInfos, resultIndexs);
                    _adapter.setMarkIndex(resultIndexs);
                    _adapter.setData(resultContactInfos);
                }
                else {
                    resultContactInfos.clear();
                    _adapter.setData(resultContactInfos);
                }
            }
        });
        _toolbar.setSearchCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the highlight ranges and puts the full member list back.
                _adapter.setMarkIndex(null);
                _adapter.setData(_groupMemberList);
            }
        });
    }

    /**
     * Matches each member against three strings in turn: the nickname itself, PYDic.getIndexString
     * of it and PYDic.getPYString of it, stopping at the first that hits. Each hit adds the member
     * and a {start, end} range to the two result lists at the same position. Members whose
     * getNickName() is null are skipped.
     */
    private void searchContactsWithKey(String data, ArrayList<TiGroupMember> contactInfos, ArrayList<TiGroupMember> resultContactInfos, ArrayList<int[]> resultIndexs) {
        resultContactInfos.clear();
        resultIndexs.clear();

        // The nickname and getIndexString checks use the upper-cased key, while the getPYString
        // check uses the lower-cased copy.
        data = data.toUpperCase();
        String dataTemp = data.toLowerCase();
        for (int a = 0; a < contactInfos.size(); a++) {
            TiGroupMember contactInfo = contactInfos.get(a);
            // Stores getNickName() in the nickName field before matching, so the tests below and
            // later reads of nickName see that value.
            contactInfo.nickName = contactInfo.getNickName();
            if (contactInfo.nickName == null)
                continue;
            else if (contactInfo.nickName.contains(data)) {
                int[] temp = new int[2];
                // Example: nickname "ABCD" and key "BC" give {1, 3}, with the end exclusive.
                temp[0] = contactInfo.nickName.indexOf(data);
                temp[1] = temp[0] + data.length();

                resultContactInfos.add(contactInfo);
                resultIndexs.add(temp);
            }
            else if (PYDic.getIndexString(contactInfo.nickName).contains(data)) {
                int[] temp = new int[2];
                // Here the range is an offset into the getIndexString result, and its end is again
                // the start plus the key length.
                temp[0] = PYDic.getIndexString(contactInfo.nickName).indexOf(data);
                temp[1] = temp[0] + data.length();

                resultContactInfos.add(contactInfo);
                resultIndexs.add(temp);
            }
            else if (PYDic.getPYString(contactInfo.nickName).contains(dataTemp)) {
                int[] temp = new int[2];
                temp[0] = PYDic.getPYString(contactInfo.nickName).indexOf(dataTemp);
                // A match that does not start at offset 0 of the getPYString result must be mapped
                // back to a character position before a range can be built.
                if (temp[0] != 0) {
                    // Find the character whose pinyin starts the match
                    String py = PYDic.getPYString(contactInfo.nickName);
                    for (int b = 0; b < contactInfo.nickName.length(); b++) {
                        String temp1 = PYDic.getPYString("" + contactInfo.nickName.charAt(b));
                        // Cuts py just after this character's own getPYString piece, so py then
                        // holds the part for characters b+1 onward. Once that part no longer
                        // contains the key, the loop stops without adding the member.
                        py = py.substring(py.indexOf(temp1) + temp1.length());
                        if (py.contains(dataTemp)) {
                            if (py.indexOf(dataTemp) == 0) {
                                // The key starts exactly at character b+1, so getIndex measures
                                // the range on the rest of the nickname and both ends are shifted
                                // by b+1. For example, b = 1 with getIndex returning {0, 2} gives
                                // {2, 4}.
                                temp = getIndex(contactInfo.nickName.substring(b + 1), dataTemp);
                                temp[0] += b + 1;
                                temp[1] += b + 1;

                                resultContactInfos.add(contactInfo);
                                resultIndexs.add(temp);
                                break;
                            }
                        }
                        else
                            break;
                    }
                }
                else {
                    temp[0] = 0;
                    // The match begins at the first character, so the range from getIndex is used
                    // as it is.
                    temp = getIndex(contactInfo.nickName, dataTemp);

                    resultContactInfos.add(contactInfo);
                    resultIndexs.add(temp);
                }
            }
        }
    }

    /**
     * Returns {0, n}, where n is the number of leading characters of data whose getPYString
     * lengths add up to at least search.length(). Example: pieces of length 3 and 4 with a
     * 5-character search give a = 3, then 7, so the result is {0, 2}. If the pieces never reach
     * the search length, the end stays 0.
     */
    private int[] getIndex(String data, String search) {
        int[] temp = new int[2];
        temp[0] = 0;

        int a = 0;
        for (int b = 0; b < data.length(); b++) {
            a += PYDic.getPYString("" + data.charAt(b)).length();
            if (search.length() - a <= 0) {
                temp[1] = b + 1;
                break;
            }
        }
        return temp;
    }
}
