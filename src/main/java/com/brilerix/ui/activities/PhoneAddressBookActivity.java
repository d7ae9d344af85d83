/*
 * Shows the phone contacts in a ListMainContacts list with an alphabet side bar and a toolbar
 * search box that filters by name, by initial letters or by full pinyin. The contact list is
 * reloaded on a new background thread on every onResume, sharing the Handler created in
 * initFindView, which also hides the letter overlay. The search callback copies all contacts once
 * into contactInfoArrayList, then on each text change rebuilds a result list plus one highlight
 * range per hit and hands both to the list. Cancelling the search clears the ranges and restores
 * that copy, and back presses go to the toolbar first.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.ui.listview.ListMainContacts;
import com.brilerix.im.util.TiLetterListView;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.PYDic;

import java.util.ArrayList;

/**
 * 手机通讯录列表显示界面
 */
public class PhoneAddressBookActivity extends AppCompatActivity {
    private TiToolbar _toolbar;

    private Handler _handler;
    private View rootView;
    private ListMainContacts contacts;
    private TextView charView;
    private TextView mask;
    private TiLetterListView letterList;
    /**
     * Last scroll state seen; starts at 0, so hideInput runs only when the state actually changes.
     */
    private int _lastState;

    /**
     * Filled lazily on the first search keystroke and never refreshed afterwards, so later loads
     * do not change what search and cancel use.
     */
    private ArrayList<TiContactInfo> contactInfoArrayList;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_address_book);
        initFindView();
        loadData();
        initListener();
        initSearch();
    }

    private void initFindView() {
        _handler = new Handler();

        _toolbar = (TiToolbar)findViewById(R.id.tiToolbar);
        _toolbar.setSearchLayout(0);

        rootView = findViewById(R.id.im_root_view);

        contacts = (ListMainContacts)rootView.findViewById(R.id.im_main_contacts_list);

        contacts.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
        // init is skipped when the list has no data yet.
        if(contacts.getList()!=null) {
            contacts.init();
        }

        // 滑动逻辑
        contacts.setOnScrollListener(new android.widget.AbsListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != _lastState) {
                    _lastState = scrollState;
                    hideInput();
                }
            }
        });


        charView = (TextView) rootView.findViewById(R.id
                .im_char_view_for_letter_list);
        letterList = (TiLetterListView)rootView.findViewById(R.id
                .act_phonebook_letterlist_view);
        letterList.setOnTouchingLetterChangedListener(new TiLetterListView
                .OnTouchingLetterChangedListener() {
            // 下面是关于右侧搜索字母表中的运行逻辑
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    charView.setVisibility(View.GONE);
                }
            };

            @Override
            public void onTouchingLetterChanged(char letter) {
                // 实现字母表悬浮显示
                charView.setText(String.valueOf(letter));
                charView.setVisibility(View.VISIBLE);

                contacts.moveTo(letter);

                if (run != null) {
                    // Removing the pending hide before reposting restarts the timer, so the
                    // overlay disappears 1600 ms after the last letter touched, not the first.
                    _handler.removeCallbacks(run);
                }
                charView.removeCallbacks(run);
                _handler.postDelayed(run, 1600);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh thread is started on each resume, so contacts are reloaded every time
                // the activity returns to the foreground.
                contacts.loadContacts(_handler, 100);
            }
        })).start();
    }

    private void initSearch(){
        // These two lists are reused for every search; searchContactsWithKey clears and refills
        // them, and the list is given the same instances each time.
        final ArrayList<TiContactInfo> resultContactInfos = new ArrayList<>();
        final ArrayList<int[]> resultIndexs = new ArrayList<>();
        _toolbar.setSearchEditTextChange(new SearchEditText.textChangedCallback() {
            @Override
            public void textChanged(String result) {
                if(contactInfoArrayList == null){
                    contactInfoArrayList = new ArrayList<>();
                contactInfoArrayList.addAll(contacts.getAllContacts());}
                // A null result empties the list rather than restoring all contacts; only cancel
                // restores the full copy.
                if (result != null) {
                    searchContactsWithKey(result, contactInfoArrayList, resultContactInfos, resultIndexs);
                    contacts.setMarkIndex(resultIndexs);
                    contacts.setData(resultContactInfos);
                } else {
                    resultContactInfos.clear();
                    contacts.setData(resultContactInfos);
                }
            }
        });

        _toolbar.setSearchCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mark indices are cleared before the full list is set again so no stale highlight
                // ranges apply to it.
                contacts.setMarkIndex(null);
                contacts.setData(contactInfoArrayList);
            }
        });
    }
    /**
     * 根据候选关键字结果得到相似的联系人，并确定各联系人的标识索引
     *
     * @param key
     *            要查询的关键字
     * @param list
     *            查询范围的数据
     * @param resultContactInfos
     *            由查询到的数据组成的结果返回到的列表
     * @param resultIndexs
     *            由查询到的数据关键字高亮索引[x, y)组成列表
     */
    private void searchContactsWithKey(final String key, final ArrayList<TiContactInfo> list,
                                       final ArrayList<TiContactInfo> resultContactInfos, final ArrayList<int[]>
                                               resultIndexs) {

        // Both output lists are cleared first because the caller passes the same instances on
        // every keystroke.
        resultContactInfos.clear();
        resultIndexs.clear();
        // The upper-case key is used for name and initial-letter matching, the lower-case key for
        // full pinyin.
        final String upperKey = key.toUpperCase();
        final String lowerKey = upperKey.toLowerCase();

        for (int temp = 0; temp < list.size(); temp ++) {
            final TiContactInfo info = list.get(temp);

            // Overwrites nickName on every contact scanned, so matching always uses getName.
            info.nickName = info.getName();

            //根据名字看是否有相似字段
            if (info.nickName != null) {
                // Direct match: the range [x, y) is the key's position in the name itself.
                if (info.nickName.contains(upperKey)) {
                    final int[] stab = new int[2];
                    stab[0] = info.nickName.indexOf(upperKey);
                    stab[1] = stab[0] + upperKey.length();

                    resultContactInfos.add(info);
                    resultIndexs.add(stab);
                    //确定索引符合要查询的字索引或者拼音或者拼音首字母
                } else if (PYDic.getIndexString(info.nickName).contains(upperKey)) {
                    final int[] stab = new int[2];
                    stab[0] = PYDic.getIndexString(info.nickName).indexOf(upperKey);
                    stab[1] = stab[0] + upperKey.length();

                    resultContactInfos.add(info);
                    resultIndexs.add(stab);
                } else if (PYDic.getPYString(info.nickName).contains(lowerKey)) {
                    final int[] stab = new int[2];
                    stab[0] = PYDic.getPYString(info.nickName).indexOf(lowerKey);
                    //名字第一个全拼匹配
                    if (stab[0] == 0) {
                        stab[0] = 0;
                        final int[] index = getIndex(info.nickName, lowerKey);
                        stab[1] = index[1];
                        resultContactInfos.add(info);
                        resultIndexs.add(stab);
                    } else {
                        //字的首字符全拼匹配，
                        String pyString =PYDic.getPYString(info.nickName);
                        // Walks the characters, cutting each one's pinyin off the front of
                        // pyString, so a hit is only recorded when the key starts exactly at a
                        // character's syllable; example with pinyin lengths 4, 3, 2 and a key
                        // starting the third syllable: at temp_2 = 1 the rest begins with the key,
                        // getIndex on the last character gives [0, 1], shifted by 2 to [2, 3].
                        for (int temp_2 = 0; temp_2 < info.nickName.length(); temp_2++) {
                            String string = PYDic.getPYString("" + info.nickName.charAt(temp_2));
                            pyString = pyString.substring(pyString.indexOf(string) + string.length());

                            if (pyString.contains(lowerKey)) {
                                if (pyString.indexOf(lowerKey) == 0) {
                                    int[] index = getIndex(info.nickName.substring(temp_2 + 1), lowerKey);
                                    index[0] = index[0] + temp_2 + 1;
                                    index[1] = index[1] + temp_2 + 1;
                                    resultContactInfos.add(info);
                                    resultIndexs.add(index);
                                    break;
                                }
                            } else break;
                        }
                    }
                }
            }
        }
    }
    /**
     * 获取索引
     */
    private int[] getIndex(String data, String key) {
        // Returns [0, n] where n is the fewest leading characters whose pinyin lengths add up to
        // at least the key length; with lengths 5 and 3 and a 6-letter key, count goes 5 then 8,
        // giving [0, 2]. If the key is longer than all the pinyin, the end stays 0.
        int[] stab = new int[2];
        stab[0] = 0;
        int count = 0;
        for (int temp = 0; temp < data.length(); temp++) {
            count += PYDic.getPYString("" +  data.charAt(temp)).length();
            if (key.length() - count <= 0) {
                stab[1] = temp + 1;
                break;
            }
        }
        return stab;
    }

    private void loadData() {

    }

    private void initListener() {

    }

    @Override
    public void onBackPressed(){
        // The default back action runs only when the toolbar reports it did not handle the press
        // itself.
        if(!_toolbar.toobarBackPerformClick())
            super.onBackPressed();
    }

    private void hideInput() {

    }
}
