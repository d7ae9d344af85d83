/*
 * Shows a company's organization tree one level at a time and lets the user open departments, move
 * back along a breadcrumb, search contacts and, depending on the "state" extra, return one contact
 * or toggle many. loadData fetches one level by department id (0 is the root), and the UI-thread
 * result refills the adapter and redraws the breadcrumb. _historyStructureList holds the path of
 * opened departments and drives the breadcrumb, its clicks and the back key. In multi-select mode,
 * contact taps edit the static _selectedMap, which the caller must create before starting this
 * screen. The bottom bar, the popup list and the "select all" label are refreshed from that map.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.models.TiStructureInfo;
import com.brilerix.network.ProcessStructure;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.BottomSelectedUserAdapter;
import com.brilerix.ui.adapters.OrganizationAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.MyLinkMovementMethod;
import com.brilerix.ui.controls.PopupWindowBottomShowList;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.PYDic;
import com.brilerix.utils.TiDoubleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class OrganizationActivity extends SwipeBackActivity {
    /**
     * Values of the "state" extra; any value other than STATE_NORMAL (0) replaces the contact-tap
     * handler, and only STATE_MULTIPLE also shows the bottom selection bar.
     */
    public static final int STATE_EXCLUSIVE = 200;//独占
    public static final int STATE_MULTIPLE = 300;//多选
    /**
     * Shared with whoever starts this screen: contact taps add or remove entries keyed by userId,
     * and confirm returns only RESULT_OK, so the caller reads the selection back from here;
     * LinkedHashMap keeps the order in which contacts were picked.
     */
    public static LinkedHashMap<Long, TiChatListModel> _selectedMap;
    /**
     * Contacts listed here by userId ignore taps in multi-select mode; it may be null, which the
     * tap handler checks before use.
     */
    public static HashMap<Long, TiContactInfo> _unselectMap;
    private static final int STATE_NORMAL = 0;

    private TiToolbar _toolbar;
    private TextView _companyNameTv, _companyDepTv, _selectedCountTv, _confirmTv;
    private RecyclerView _recyclerView;
    private RelativeLayout _bottomLayout, _companyDepLayout;
    private int state;
    /**
     * Departments opened from the root, in order; empty means the root level (id 0) is shown, and
     * the last entry is the department currently listed.
     */
    private ArrayList<TiStructureInfo> _historyStructureList;
    private OrganizationAdapter adapter;
    /**
     * Set only by setBottomLayout from adapter.checkSelectState() and read by the toolbar's right
     * button to decide between select all and unselect all.
     */
    private boolean _selectedAll;//是否全选
    private PopupWindowBottomShowList _selectedListLayout;
    private BottomSelectedUserAdapter _bottomAdapter;

    private Item_Loading _loadingIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_organization);
        // Created before loadData and the breadcrumb code, which read and change it.
        _historyStructureList = new ArrayList<>();
        // state must be read before initFindView, which wires the toolbar, tap handling and bottom
        // bar according to it.
        initIntent();
        initFindView();
        // Id 0 requests the root level; the department history starts empty.
        loadData(0);
        initListener();
    }

    /**
     * 获取上一个页面跳转传递的状态
     */
    private void initIntent() {
        // A missing extra and an explicit 0 both give normal browse mode with the search bar.
        if (getIntent().hasExtra("state"))
            state = getIntent().getIntExtra("state", STATE_NORMAL);
        else state = STATE_NORMAL;
    }

    /**
     * 初始化相关控件
     */
    private void initFindView() {
        _loadingIv = findViewById(R.id.act_organization_loading_iv);
        _selectedListLayout = findViewById(R.id.act_organization_selected_list_layout);
        _selectedListLayout.setVisibility(View.GONE);
        _toolbar = findViewById(R.id.act_organization_toolbar);
        _recyclerView = findViewById(R.id.act_organization_contact_list);
        _companyDepLayout = findViewById(R.id.act_organization_company_rl);
        _companyNameTv = findViewById(R.id.act_organization_company_name_tv);
        _companyNameTv.setMovementMethod(new MyLinkMovementMethod());
        _companyNameTv.setLongClickable(false);
        _companyDepTv = findViewById(R.id.act_organization_company_dep_tv);
        _companyDepTv.setMovementMethod(new MyLinkMovementMethod());
        _companyDepTv.setHorizontallyScrolling(true);
        _companyDepTv.setLongClickable(false);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The callback passed here handles department taps; contact taps get their own handler
        // below when state is not normal.
        adapter = new OrganizationAdapter(callback);
        _recyclerView.setAdapter(adapter);

        if (state != STATE_NORMAL) {
            _toolbar.setLeftText(getString(R.string.select_contact_titlebar));
            // In exclusive mode one tap ends the screen with that contact; in any other non-normal
            // state a tap toggles the contact in _selectedMap.
            adapter.setCallback((TiCallback<TiContactInfo>) info -> {
                if (state == STATE_EXCLUSIVE) {
                    Intent intent = new Intent(this, ExclusiveChoiceActivity.class);
                    // The contact travels as a byte array made by TiObjectConverter, so the
                    // receiver must convert it back the same way.
                    intent.putExtra("contactinfo", TiObjectConverter.getBytes(info));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Contacts in _unselectMap cannot be toggled at all, neither selected nor
                    // cleared.
                    if (_unselectMap != null && _unselectMap.containsKey(info.userId))
                        return;
                    if (_selectedMap.containsKey(info.userId)) {
                        _selectedMap.remove(info.userId);
                    } else {
                        // Only the model from TiChatListModel.get is stored, keyed by userId, so a
                        // second tap on the same contact removes it.
                        TiChatListModel model = TiChatListModel.get(info.userId, false);
                        _selectedMap.put(info.userId, model);
                    }
                    // The count and "select all" label are refreshed before the list redraws its
                    // check marks.
                    setBottomLayout();
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            _toolbar.setSearchLayout(View.VISIBLE);
            initSearch();
        }

        if (state == STATE_MULTIPLE) {
            _bottomLayout = findViewById(R.id.act_organization_choice_bottom_layout);
            _selectedCountTv = findViewById(R.id.act_organization_choice_selected_tv);
            _confirmTv = findViewById(R.id.act_organization_choice_confirm_tv);
            _bottomLayout.setVisibility(View.VISIBLE);
            // Confirm sends back no data; the caller is expected to read _selectedMap.
            _confirmTv.setOnClickListener(v -> {
                setResult(RESULT_OK);
                finish();
            });
            _toolbar.setMode(6);
            _toolbar.setLeftText(getString(R.string.select_contact_titlebar));
            _toolbar.setRightText(getString(R.string.select_all));
            // The button's meaning follows _selectedAll as last computed, and setBottomLayout then
            // flips the label to match the new state.
            _toolbar.setToolbarRightTvClickListener(v -> {
                if (_selectedAll)
                    adapter.unSelectAll();
                else adapter.selectAll();
                setBottomLayout();
            });
            // The adapter gets the same map objects, so selections made in the list and in the
            // bottom popup change one shared map.
            adapter.setSelectedMap(_selectedMap, _unselectMap);

            // The bar toggles the popup; its adapter is built on first open and later only told to
            // reload from _selectedMap.
            _bottomLayout.setOnClickListener(v -> {
                if (_selectedListLayout.getVisibility() == View.VISIBLE) {
                    _selectedListLayout.setVisibility(View.GONE);
                } else {
                    if (_bottomAdapter == null) {
                        // Whenever the popup adapter calls back, the main list and the bar are
                        // refreshed so both views agree on _selectedMap.
                        _bottomAdapter = new BottomSelectedUserAdapter(_selectedMap, new TiCallback() {
                            @Override
                            public void process(Object object) {
                                adapter.notifyDataSetChanged();
                                setBottomLayout();
                            }
                        });
                        _selectedListLayout.setRecyclerViewAdapter(_bottomAdapter);
                    } else {
                        _bottomAdapter.changedData();
                    }
                    _selectedListLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * 根据id获取服务器数据，并设置给适配器
     *
     * @param id 部门id
     */
    private void loadData(int id) {
        // The spinner stays up until the result arrives; no failure path is handled here.
        _loadingIv.setVisibility(View.VISIBLE);
        ProcessStructure.getStructure(id, new TiDoubleCallback<ArrayList<TiStructureInfo>, ArrayList<TiContactInfo>>() {
            @Override
            public void process(ArrayList<TiStructureInfo> tiStructureInfos, ArrayList<TiContactInfo> tiContactInfos) {
                // View.post runs the update on the UI thread, since the structure callback may
                // arrive on another thread.
                _loadingIv.post(new Runnable() {
                    @Override
                    public void run() {
                        _loadingIv.setVisibility(View.GONE);
                        adapter.setData(tiStructureInfos, tiContactInfos);
                        // Each new level starts at the top of the list.
                        _recyclerView.scrollToPosition(0);
                        initCompanyDepartment();
                        // The bottom bar views exist only in multi-select mode, so setBottomLayout
                        // is called only then.
                        if (state == STATE_MULTIPLE) setBottomLayout();
                    }
                });
            }
        });
    }

    private void initListener() {
        _companyNameTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        _companyDepTv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * The adapter calls this when a department is tapped: the department is appended to the path
     * first, so the breadcrumb drawn after loading already ends with it.
     */
    private OrganizationAdapter.OrganizationCallback callback = new OrganizationAdapter.OrganizationCallback() {
        @Override
        public void onSucceed(TiStructureInfo operationStructureInfo) {
            // Order matters: initCompanyDepartment runs after the load and reads this list.
            _historyStructureList.add(operationStructureInfo);
            loadData(operationStructureInfo.id);
        }
    };

    /**
     * 将历史记录中的公司和部门数据进行拼接，并设置给TextView
     */
    private void initCompanyDepartment() {
        initCompanyName();
        // The department text is rebuilt from scratch on every load, one clickable span per
        // history entry.
        _companyDepTv.setText("");

        for (int i = 0; i < _historyStructureList.size(); i++) {
            TiStructureInfo structureInfo = _historyStructureList.get(i);
            _companyDepTv.append(appendDepartment(structureInfo.name, structureInfo.id, i == _historyStructureList.size() - 1));
        }

        // If the first line is wider than the view, it scrolls so the end stays visible; for
        // example, with text 600 px wide in a 400 px view, it scrolls to x = 200 and shows the
        // current department.
        int textLine = (int) _companyDepTv.getLayout().getLineWidth(0);
        if (textLine > _companyDepTv.getRight() - _companyDepTv.getLeft()) {
            _companyDepTv.scrollTo(textLine - _companyDepTv.getWidth(), 0);
        } else {
            _companyDepTv.scrollTo(0, 0);
        }
    }

    /**
     * 当TextView中的链接被点击时，将已经跳转过的部门和记录删除，留下跳转部门和之前的记录
     *
     * @param id 跳转部门id
     */
    private void removeHistoryList(int id) {
        // Keeps entries up to and including the first one whose id matches and drops the rest; for
        // example, path [5, 8, 9] and id 8 give [5, 8]. If no id matches, the whole list is kept.
        ArrayList<TiStructureInfo> list = new ArrayList<>();
        for (int i = 0; i < _historyStructureList.size(); i++) {
            TiStructureInfo info = _historyStructureList.get(i);
            list.add(info);
            if (id == info.id)
                break;
        }
        _historyStructureList.clear();
        _historyStructureList.addAll(list);
    }

    /**
     * 初始化公司名称，TextView内容为公司名称>
     */
    private void initCompanyName() {
        // At the root the company name is the last breadcrumb item, so it is drawn in the plain
        // text color with no " > " after it.
        final boolean isLastOne = _historyStructureList.size() == 0;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(LoginInfo.getInstance().userInfo.company);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                // Below the root, tapping the company clears the path and reloads id 0; at the
                // root it reloads only when the adapter reports it is empty.
                if (!isLastOne) {
                    _historyStructureList.clear();
                    loadData(0);
                } else if (adapter.isEmpty()) {
                    loadData(0);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(OrganizationActivity.this, isLastOne ? R.color.text_color : R.color.green_color));
                ds.setUnderlineText(false);//去掉下划线
            }
        };
        builder.setSpan(clickableSpan, 0, builder.length(), 0);
        // The separator is added after the span is set, so it is not part of the clickable area.
        if (!isLastOne)
            builder.append(" > ");
        _companyNameTv.setText(builder);
    }

    /**
     * 将部门以链接形式拼接字符串，单击能跳转到指定部门
     *
     * @param name       部门名称
     * @param id         部门id
     * @param isLastOne  是否是TextView中部门数据的最后一个
     * @return 附加好数据的部门内容
     */
    private SpannableStringBuilder appendDepartment(String name, int id, boolean isLastOne) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(name);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Only earlier departments react to a tap: the path is cut back to that
                // department, then its level is loaded; the last item, the current department,
                // does nothing.
                if (!isLastOne) {
                    removeHistoryList(id);
                    loadData(id);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(OrganizationActivity.this, isLastOne ? R.color.text_color : R.color.green_color));
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan(clickableSpan, 0, builder.length(), 0);
        // No separator after the last item, so the text ends with the current department's name.
        if (!isLastOne) builder.append(" > ");
        return builder;
    }

    @Override
    public void onBackPressed() {
        // Falls through only when the toolbar's back handling returns false; then an open popup
        // closes first, then the list steps up one level, and only at the root does the activity
        // close.
        if (!_toolbar.toobarBackPerformClick()) {
            if (_selectedListLayout.getVisibility() == View.VISIBLE) {
                _selectedListLayout.setVisibility(View.GONE);
            } else if (_historyStructureList.size() > 1) {
                // For a path [5, 8, 9] this takes 8, cuts the path to [5, 8] and loads department
                // 8.
                int id = _historyStructureList.get(_historyStructureList.size() - 2).id;
                removeHistoryList(id);
                loadData(id);
            } else if (_historyStructureList.size() > 0) {
                _historyStructureList.clear();
                loadData(0);
            } else super.onBackPressed();
        }
    }

    /**
     * 设置底部操作条相关数据
     */
    private void setBottomLayout() {
        // Uses views found only in multi-select mode, so it must not run in other states; with an
        // empty map the confirm and count views are disabled.
        _selectedCountTv.setText(_selectedMap.size() + " " + getString(R.string.selected));
        if (_selectedMap.size() == 0) {
            _confirmTv.setEnabled(false);
            _selectedCountTv.setEnabled(false);
        } else {
            _confirmTv.setEnabled(true);
            _selectedCountTv.setEnabled(true);
        }
        // The adapter decides whether everything is already selected, and the toolbar label offers
        // the opposite action.
        _selectedAll = adapter.checkSelectState();
        if (_selectedAll)
            _toolbar.setRightText(getString(R.string.unselect_all));
        else
            _toolbar.setRightText(getString(R.string.select_all));
    }

    /**
     * 初始化搜索栏文字改变事件和搜索后取消点击事件
     */
    private void initSearch() {
        // The contact list is read from the database once, when search is set up; later keystrokes
        // search that same snapshot.
        final ArrayList<TiContactInfo> contactInfoArrayList = TiContactDb.getContactList();
        final ArrayList<TiContactInfo> resultContactInfos = new ArrayList<>();
        // One int[] {start, end} per matched contact, in the same order as resultContactInfos,
        // which the adapter uses for highlighting.
        final ArrayList<int[]> resultIndexs = new ArrayList<>();

        final ArrayList<TiStructureInfo> emptystructures = new ArrayList<>();
        final ArrayList<TiContactInfo> emptyContacts = new ArrayList<>();

        _toolbar.setSearchEditTextChange(new SearchEditText.textChangedCallback() {
            @Override
            public void textChanged(String text) {
                // The breadcrumb is hidden while search results replace the level listing.
                _companyDepLayout.setVisibility(View.GONE);
                if (text != null) {
                    searchContactsWithKey(text, contactInfoArrayList, resultContactInfos, resultIndexs);
                    adapter.setMarkIndex(resultIndexs);
                    adapter.setData(emptystructures, resultContactInfos);
                } else {
                    // A null text shows an empty list, not the current department.
                    adapter.setData(emptystructures, emptyContacts);
                }
            }
        });

        _toolbar.setSearchCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the highlights and returns to the root level, not to the department
                // open before searching.
                adapter.setMarkIndex(null);
                _historyStructureList.clear();
                loadData(0);
                _companyDepLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 获取符合搜索条件的联系人
     *
     * @param key               搜索关键字
     * @param searchList        联系人列表
     * @param resultContactInfos 返回符合条件的联系人列表
     * @param resultIndexs       符合条件需要标记的索引
     */
    private void searchContactsWithKey(String key, ArrayList<TiContactInfo> searchList, ArrayList<TiContactInfo> resultContactInfos, ArrayList<int[]> resultIndexs) {
        // The result lists are reused across keystrokes, so they are emptied before each search.
        resultContactInfos.clear();
        resultIndexs.clear();

        // Name and index-string matching use the uppercased key, while pinyin matching uses the
        // lowercase form.
        key = key.toUpperCase();
        String pinYinKey = key.toLowerCase();
        for (int i = 0; i < searchList.size(); i++) {
            TiContactInfo contactInfo = searchList.get(i);
            // nickName is overwritten with getName() on the shared contact objects before
            // matching; contacts without a name are skipped.
            contactInfo.nickName = contactInfo.getName();

            if (contactInfo.nickName == null)
                continue;

            // Checks run in order (name, then PYDic index string, then pinyin), and each contact
            // is added at most once, with a highlight range measured in name characters.
            if (contactInfo.nickName.contains(key)) {
                int[] searchIndexs = new int[2];
                searchIndexs[0] = contactInfo.nickName.indexOf(key);
                searchIndexs[1] = searchIndexs[0] + key.length();
                resultContactInfos.add(contactInfo);
                resultIndexs.add(searchIndexs);
            } else if (PYDic.getIndexString(contactInfo.nickName).contains(key)) {
                int[] searchIndexs = new int[2];
                searchIndexs[0] = PYDic.getIndexString(contactInfo.nickName).indexOf(key);
                searchIndexs[1] = searchIndexs[0] + key.length();
                resultContactInfos.add(contactInfo);
                resultIndexs.add(searchIndexs);
            } else if (PYDic.getPYString(contactInfo.nickName).contains(pinYinKey)) {
                int[] searchIndexs = new int[2];
                searchIndexs[0] = PYDic.getPYString(contactInfo.nickName).indexOf(pinYinKey);
                if (searchIndexs[0] != 0) {
                    String pyRemain = PYDic.getPYString(contactInfo.nickName);
                    for (int j = 0; j < contactInfo.nickName.length(); j++) {
                        String str = PYDic.getPYString("" + contactInfo.nickName.charAt(j));
                        // Example: a two-character name with pinyin "zhang" and "san" and the key
                        // "san" gives index 5; at j = 0, "zhang" is stripped, the rest "san"
                        // starts with the key, and getIndex on the remaining character gives [0,
                        // 1], shifted to [1, 2].
                        pyRemain = pyRemain.substring(pyRemain.indexOf(str) + str.length());
                        if (pyRemain.contains(pinYinKey)) {
                            if (pyRemain.indexOf(pinYinKey) == 0) {
                                int[] startEndIndex = getIndex(contactInfo.nickName.substring(j + 1), pinYinKey);
                                startEndIndex[0] = startEndIndex[0] + j + 1;
                                startEndIndex[1] = startEndIndex[1] + j + 1;

                                resultContactInfos.add(contactInfo);
                                resultIndexs.add(startEndIndex);
                                break;
                            }
                        } else break;
                    }
                } else {
                    // A match at pinyin offset 0 highlights from the first character up to the one
                    // where the key is covered.
                    searchIndexs[0] = 0;
                    int[] startEndIndex = getIndex(contactInfo.nickName, pinYinKey);
                    resultContactInfos.add(contactInfo);
                    resultIndexs.add(startEndIndex);
                }
            }
        }
    }

    /**
     * Returns {0, end}, where end counts the leading characters whose pinyin lengths add up to at
     * least the key length; for example, key "zhangs" (6) with lengths 5 and 3 gives end 2, and if
     * the key is never covered, end stays 0.
     */
    private int[] getIndex(String name, String key) {
        int[] startEndIndex = new int[2];
        startEndIndex[0] = 0;

        int pyLenSum = 0;
        for (int i = 0; i < name.length(); i++) {
            pyLenSum += PYDic.getPYString(name.charAt(i) + "").length();
            if (key.length() - pyLenSum <= 0) {
                startEndIndex[1] = i + 1;
                break;
            }
        }
        return startEndIndex;
    }
}
