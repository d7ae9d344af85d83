/*
 * Lists the user's groups from TiGroupDb and handles a tapped group by the state extra read at
 * start: it opens that group's chat, returns its id to the caller, or toggles it in a shared
 * selection. The multi-select selection lives in the public static _selectedMap, which the list
 * adapter, the bottom popup adapter and the count text all read. Typing in the toolbar search
 * filters a private copy of the list by name, by initial-letter string or by pinyin, and gives the
 * adapter one [start, end) mark range per hit.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.BottomSelectedUserAdapter;
import com.brilerix.ui.adapters.MyGroupAdapter;
import com.brilerix.ui.controls.PopupWindowBottomShowList;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.PYDic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 我的群组列表
 */

public class MyGroupActivity extends SwipeBackActivity {
    /**
     * Intent extra key that holds one of the three state constants below; a missing extra means
     * NORMAL_STATE.
     */
    public static final String STATE = "state";
    public static final int NORMAL_STATE = 0;
    public static final int EXCLUSIVE_STATE = 1;
    public static final int MULTIPLE_STATE = 2;
    private RecyclerView act_mygroup_group_rv;
    private MyGroupAdapter adapter;
    private ArrayList<String> arrayList;
    private SearchEditText editText;
    private int _state;
    private TiToolbar _toolbar;

    public static HashMap<Long, TiContactInfo> _unselectMap;// 默认不需要选中的用户
    /**
     * Shared across instances and never created in this class: in MULTIPLE_STATE it must already
     * hold a map, keyed by group id, before the activity starts.
     */
    public static LinkedHashMap<Long, TiChatListModel> _selectedMap;// 选中的

    private RelativeLayout _bottomLayout;
    private PopupWindowBottomShowList _selectedShowLayout;
    private TextView _selectedCountTv;
    private TextView _confirmTv;

    private BottomSelectedUserAdapter _bottomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);
        // initIntent runs first because initFindView, loadData and initListener all branch on
        // _state. initFindView must then precede loadData so the adapter exists when its callback
        // is set.
        initIntent();
        initFindView();
        loadData();
        initListener();
    }

    private void initIntent() {
        Intent intent = getIntent();
        _state = intent.getIntExtra(STATE, NORMAL_STATE);
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_mygroup_toolbar);

        _bottomLayout = (RelativeLayout) findViewById(R.id.act_mygroup_bottom_layout);
        _selectedShowLayout = (PopupWindowBottomShowList) findViewById(R.id.act_mygroup_bottom_selected_layout);
        _selectedCountTv = (TextView) findViewById(R.id.act_mygroup_selected_tv);
        _confirmTv = (TextView) findViewById(R.id.act_mygroup_confirm_tv);

        act_mygroup_group_rv = (RecyclerView) findViewById(R.id.act_mygroup_recyclerview);
        act_mygroup_group_rv.setLayoutManager(new LinearLayoutManager(this));
        // This one list feeds both the adapter and initSearch, which copies it so the full set can
        // be restored after a search.
        ArrayList<TiGroupInfo> groupList = TiGroupDb.getGroupList(BrilerixApplication.getInstance());
        adapter = new MyGroupAdapter(groupList);

        act_mygroup_group_rv.setAdapter(adapter);
        initSearch(groupList);
    }

    private void loadData() {
        // Despite its name, this only wires the tap callback and the mode-specific UI; the groups
        // themselves are read in initFindView.
        adapter.setCallback(new TiCallback<TiGroupInfo>() {
            @Override
            public void process(TiGroupInfo para) {
                if (_state == EXCLUSIVE_STATE) {
                    Intent data = new Intent(MyGroupActivity.this, ExclusiveChoiceActivity.class);
                    // The chosen group's id goes back under the "groupid" extra with RESULT_OK,
                    // and the screen closes at once.
                    data.putExtra("groupid",para.id);
                    setResult(RESULT_OK,data);
                    MyGroupActivity.this.finish();
                } else if (_state == MULTIPLE_STATE) {
                    // A tap on a selected group removes it; a tap on an unselected one adds the
                    // TiChatListModel fetched for that id. Either way, the row marks and the count
                    // text then refresh.
                    if (_selectedMap.containsKey(para.id)) {
                        _selectedMap.remove(para.id);
                    } else {
                        TiChatListModel chatListModel= TiChatListModel.get(para.id, true);
                        _selectedMap.put(para.id,chatListModel);
                    }
                    adapter.notifyDataSetChanged();
                    setBottomLayout();
                } else {
                    ChatActivity.startGroupChat(MyGroupActivity.this,para.id);
                }
            }
        });
        if (_state == MULTIPLE_STATE) {
            // The adapter gets the same map object, so later toggles show up without passing it
            // again.
            adapter.setSelectedMap(_selectedMap);
            _bottomLayout.setVisibility(View.VISIBLE);
            setBottomLayout();
        }
        if (_state==NORMAL_STATE){
            _toolbar.setSearchLayout(View.VISIBLE);
        }
    }

    private void initListener() {
        if (_state == MULTIPLE_STATE) {
            // In multi-select, both this toolbar text and the confirm text end with RESULT_OK and
            // no data; the picked groups stay in the static _selectedMap.
            _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        // Tapping the bottom bar shows or hides the selected-items popup. Its adapter is built on
        // the first open only; later opens just refresh it with changedData.
        _bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_selectedShowLayout.getVisibility()== View.VISIBLE){
                    _selectedShowLayout.setVisibility(View.GONE);
                }else {
                    if (_bottomAdapter==null){
                        _bottomAdapter= new BottomSelectedUserAdapter(_selectedMap, new TiCallback() {
                            @Override
                            public void process(Object para) {
                                adapter.notifyDataSetChanged();
                                setBottomLayout();
                            }
                        });
                        _selectedShowLayout.setRecyclerViewAdapter(_bottomAdapter);
                    }else {
                        _bottomAdapter.changedData();
                    }

                    _selectedShowLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        _confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void setBottomLayout() {
        String format = getString(R.string.selected);
        // Shows the count before the localised label; for example, three selected groups give "3 "
        // followed by the selected string.
        _selectedCountTv.setText(_selectedMap.size() + " " + format);
    }

    @Override
    public void onBackPressed() {
        // Back is offered to the toolbar first; only when it returns false does the default
        // handling close the activity.
        if (!_toolbar.toobarBackPerformClick()) {
            super.onBackPressed();
        }
    }

    private void initSearch(final ArrayList<TiGroupInfo> list) {
        // The search source is a private copy of the list. resultContactInfos and resultIndexs are
        // reused on every keystroke and are cleared and refilled by searchContactsWithKey.
        final ArrayList<TiGroupInfo> contactInfoArrayList = new ArrayList<>();
        contactInfoArrayList.addAll(list);
        final ArrayList<TiGroupInfo> resultContactInfos = new ArrayList<>();
        final ArrayList<int[]> resultIndexs = new ArrayList<>();
        final ArrayList<TiGroupInfo> emptyContacts = new ArrayList<TiGroupInfo>();
        _toolbar.setSearchEditTextChange(new SearchEditText.textChangedCallback() {
            @Override
            public void textChanged(String text) {
                if (text != null) {
                    searchContactsWithKey(text, contactInfoArrayList, resultContactInfos, resultIndexs);
                    adapter.setMarkIndex(resultIndexs);
                    adapter.setData(resultContactInfos);
                } else {
                    // A null text shows an empty list, not every group.
                    adapter.setData(emptyContacts);
                }
            }
        });
        _toolbar.setSearchCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setMarkIndex(null);
                // Cancelling clears the marks and restores the full copied list.
                adapter.setData(contactInfoArrayList);
            }
        });
    }

    /**
     * Tests each group name in three tiers and keeps the first that hits: the upper-cased key in
     * the name itself, then in PYDic.getIndexString of the name, then the lower-cased key in
     * PYDic.getPYString of the name. Each hit appends the group to result and an int pair to index
     * at the same position, so the two lists stay aligned.
     */
    private void searchContactsWithKey(String key, ArrayList<TiGroupInfo> all, ArrayList<TiGroupInfo> result, ArrayList<int[]> index) {
        result.clear();
        index.clear();

        String KEY = key.toUpperCase();// 全大写
        String key1 = KEY.toLowerCase();// 全小写
        for (int i = 0; i < all.size(); i++) {
            TiGroupInfo contactInfo = all.get(i);
            // Writes getName back into the name field before matching; a group whose name is null
            // is skipped.
            String name = contactInfo.name = contactInfo.getName();
            if (name != null) {
                // The direct match is case-sensitive against the upper-cased key, so typing "ab"
                // matches only "AB" in a name.
                if (name.contains(KEY)) {
                    int[] ints = new int[2];
                    ints[0] = name.indexOf(KEY);
                    ints[1] = ints[0] + KEY.length();
                    result.add(contactInfo);
                    index.add(ints);
                } else if (PYDic.getIndexString(name).contains(KEY)) {// 首字母
                    int[] ints = new int[2];
                    ints[0] = PYDic.getIndexString(name).indexOf(KEY);
                    ints[1] = ints[0] + KEY.length();
                    result.add(contactInfo);
                    index.add(ints);
                } else if (PYDic.getPYString(name).contains(key1)) {
                    int[] ints = new int[2];
                    ints[0] = PYDic.getPYString(name).indexOf(key1);

                    // For a pinyin hit past offset 0, this walks the name one character at a time
                    // and cuts each character's pinyin off the front of PY until the rest starts
                    // with the key. It stops early once the key no longer occurs in the rest.
                    if (ints[0] != 0) {// 是中文 且 不为首字母
                        String PY = PYDic.getPYString(name);
                        for (int m = 0; m < name.length(); m++) {
                            String sub = PYDic.getPYString(name.charAt(m) + "");
                            PY = PY.substring(PY.indexOf(sub) + sub.length());
                            if (!PY.contains(key1)) {
                                break;
                            }

                            if (PY.indexOf(key1) == 0) {// 搜索范围已接近实际范围
                                int[] indexes = getIndex(name.substring(m + 1), key1);
                                // getIndex counts from the cut point, so adding m + 1 moves both
                                // ends back to positions in the full name.
                                indexes[0] = indexes[0] + m + 1;
                                indexes[1] = indexes[1] + m + 1;
                                result.add(contactInfo);
                                index.add(indexes);
                                break;
                            }
                        }
                    } else {// 拼音从开头匹配
                        ints[0] = 0;
                        int[] indexes = getIndex(name, key1);
                        result.add(contactInfo);
                        index.add(indexes);
                    }
                }
            }
        }
    }

    /**
     * Returns [0, end), where end is the number of leading characters whose pinyin lengths first
     * add up to at least the key length. With a three-letter key and two-letter pinyin per
     * character, the sum is 2 after the first character and 4 after the second, which gives [0,
     * 2]. If the whole name falls short, end stays 0.
     */
    private int[] getIndex(String name, String key) {
        int length = 0;
        int[] indexes = new int[2];
        indexes[0] = 0;
        for (int i = 0; i < name.length(); i++) {
            String PY = PYDic.getPYString(name.charAt(i) + "");
            length = length + PY.length();
            if (key.length() - length <= 0) {
                indexes[1] = i + 1;
                break;
            }
        }

        return indexes;
    }

    /**
     * Starts the list in the given state without asking for a result; the ForResult variant below
     * is the one that receives what EXCLUSIVE_STATE and MULTIPLE_STATE set on exit.
     */
    public static void goToMyGroupActivity(Context context, int state) {
        Intent data = new Intent(context, MyGroupActivity.class);
        data.putExtra(STATE, state);
        context.startActivity(data);
    }

    public static void goToMyGroupActivityForResult(Activity activity, int state, int requestCode) {
        Intent data = new Intent(activity, MyGroupActivity.class);
        data.putExtra(STATE, state);
        activity.startActivityForResult(data, requestCode);
    }

}
