/*
 * Searches contacts, group chats and chat messages in memory as the user types, and shows the
 * highlighted matches in one list. onCreate binds the views, registers the text callback and then
 * runs initLoad, which reads the three source lists once and creates the shared result list and
 * adapter that the callback uses. Each non-empty key clears the shared list and refills it in a
 * fixed order: contacts, then groups, then messages, and the first entry of each section carries
 * its header. Names match on the uppercased key directly, through PYDic's index string or through
 * its getPYString form, while messages match on the raw key.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.brilerix.R;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.models.TiSearchModel;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ui.adapters.GlobalSearchAdapter;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.PYDic;

import java.util.ArrayList;

public class GlobalSearchActivity extends SwipeBackActivity{
    private TiToolbar _toolbar;
    private RecyclerView _recyclerView;
    private ArrayList<TiSearchModel> _searchResultList;
    private ArrayList<TiContactInfo> _searchTiContactInfoList;
    private ArrayList<TiGroupInfo> _searchTiGroupInfoList;
    private ArrayList<TiChatMessage> _searchTiChatMessageList;
    private GlobalSearchAdapter _adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);
        initFindView();
        initListener();
        initLoad();
    }
    private void initFindView(){
        _toolbar = (TiToolbar) findViewById(R.id.act_global_search_toolbar);
        _toolbar.setSearchLayout(0);
        _recyclerView = (RecyclerView) findViewById(R.id.act_global_search_recyclerview);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }
    private void initListener(){
        //将ArrayList引用传入Adapter
        final ArrayList<TiSearchModel> tiSearchModels = new ArrayList<>();
        _toolbar.setSearchEditTextChange(new SearchEditText.textChangedCallback() {
            @Override
            public void textChanged(String key) {
                // The same _searchResultList object is cleared, refilled and handed to the adapter
                // again on every keystroke; it is created in initLoad, which onCreate runs right
                // after this registration.
                if (key != null && key.length() > 0){
                    _searchResultList.clear();
                    searchContactsWithKey(key);
                    searchGroupsWithKey(key);
                    searchChatWithKey(key);
                    _adapter.setData(_searchResultList);
                    _recyclerView.smoothScrollToPosition(0);
                }else{
                    // An empty list is shown whenever the key is empty, so clearing the search box
                    // empties the results without touching _searchResultList.
                    _adapter.setData(tiSearchModels);
                }
            }
        });
        _toolbar.setSearchCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }
    private void initLoad(){
        // The sources are read only here, so records added later do not appear in results until
        // the activity is created again.
        _searchTiContactInfoList = TiContactDb.getContactList();
        _searchTiGroupInfoList = TiGroupDb.getGroupList(this);
        _searchTiChatMessageList = TiChatMessageDb.readMessageForSearch();
        _searchResultList = new ArrayList<>();
        _adapter = new GlobalSearchAdapter();
        _recyclerView.setAdapter(_adapter);
    }
    private void searchContactsWithKey(String key){
        // keyUp is tested against the name and the index string, and keyLow against the
        // getPYString form; keyLow is derived from keyUp, so both hold the same letters in
        // different case.
        String keyUp = key.toUpperCase();
        String keyLow = keyUp.toLowerCase();
        // Only the first matching contact gets this header, because it is set to null after each
        // add.
        String titleKey = "Contacts";
        for (int i=0;i<_searchTiContactInfoList.size();i++){
            TiContactInfo model = _searchTiContactInfoList.get(i);
            String name = model.getName();
            // Copies the display name into nickName for every contact examined, before the null
            // check, so a contact without a name gets a null nickName.
            model.nickName = name;
            if (name == null){
                continue;
            }
            // Three tiers are tried in order and a contact is added at most once: a direct
            // substring of the name, then a match in the index string, then a match in the
            // getPYString form.
            if (name.contains(keyUp)){
                int[] index = new int[2];
                index[0] = name.indexOf(keyUp);
                index[1] = index[0] + keyUp.length();
                addContactInfo(titleKey,model,getMarkName(name,index));
                titleKey = null;
            }else if (PYDic.getIndexString(name).contains(keyUp)){
                int[] index = new int[2];
                index[0] = PYDic.getIndexString(name).indexOf(keyUp);
                index[1] = index[0] + keyUp.length();
                addContactInfo(titleKey,model,getMarkName(name,index));
                titleKey = null;
            }else if (PYDic.getPYString(name).contains(keyLow)){

                int[] index = new int[2];
                index[0] = PYDic.getPYString(name).indexOf(keyLow);

                // A match that does not start at 0 must begin on a character boundary. The loop
                // strips each character's getPYString form from the front of py, and when the
                // remaining text starts with keyLow the match begins at character j+1. Example:
                // forms "ab" and "cd" with keyLow "cd" give py "abcd"; stripping "ab" leaves "cd",
                // getIndex on the second character gives {0,1}, and the shift makes it {1,2}.
                if (index[0] != 0){
                    String py = PYDic.getPYString(name);
                    for (int j=0;j<name.length();j++){
                        String pyTemp = "" + name.charAt(j);
                        pyTemp = PYDic.getPYString(pyTemp);
                        int indexTemp = py.indexOf(pyTemp);
                        py = py.substring(indexTemp + pyTemp.length());
                        if (py.contains(keyLow)){
                            if (py.indexOf(keyLow) == 0){
                                index = getIndex(name.substring(j+1),keyLow);
                                index[0] += j+1;
                                index[1] += j+1;
                                addContactInfo(titleKey,model,getMarkName(name,index));
                                titleKey = null;
                                break;
                            }
                        }else{
                            // Once the remaining text no longer contains keyLow, no later boundary
                            // can match, so the loop stops and the contact is not added; a contact
                            // whose every match falls inside a single character's form is likewise
                            // not added.
                            break;
                        }
                    }
                }else{
                    // A match at the very start highlights from the first character through the
                    // end that getIndex computes.
                    index[0] = 0;
                    index = getIndex(name,keyLow);
                    addContactInfo(titleKey,model,getMarkName(name,index));
                    titleKey = null;
                }
            }
        }
    }
    //找出索要查找的关键词所在TiSearchModel中model的index
    private int[] getIndex(String name,String key){
        // Returns {0, n}, where n is the fewest leading characters of name whose getPYString forms
        // together reach the key's length. Example: forms of lengths 3 and 4 with a 5-letter key
        // give running totals 3 then 7, so n is 2. If the forms never reach the key's length, n
        // stays 0 and the span is empty.
        int[] index = new int[2];
        index[0] = 0;
        int len = 0;
        for (int i=0;i<name.length();i++){
            String temp = name.charAt(i) + "";
            len+= PYDic.getPYString(temp).length();
            if (key.length() - len <= 0){
                index[1] = i + 1;
                break;
            }
        }
        return index;
    }
    /**
     * Mirrors searchContactsWithKey for groups, with the same three tiers and boundary walk, but
     * copies the name into model.name and uses the group header and the group default avatar.
     */
    private void searchGroupsWithKey(String key){
        String keyUp = key.toUpperCase();
        String keyLow = keyUp.toLowerCase();
        String titleKey = "Group Chats";
        for (int i=0;i<_searchTiGroupInfoList.size();i++){
            TiGroupInfo model = _searchTiGroupInfoList.get(i);
            String name = model.getName();
            model.name = name;
            if (name == null){
                continue;
            }
            if (name.contains(keyUp)){
                int[] index = new int[2];
                index[0] = name.indexOf(keyUp);
                index[1] = index[0] + keyUp.length();
                addGroupInfo(titleKey,model,getMarkName(name,index));
                titleKey = null;
            }else if (PYDic.getIndexString(name).contains(keyUp)){
                int[] index = new int[2];
                index[0] = PYDic.getIndexString(name).indexOf(keyUp);
                index[1] = index[0] + keyUp.length();
                addGroupInfo(titleKey,model,getMarkName(name,index));
                titleKey = null;
            }else if (PYDic.getPYString(name).contains(keyLow)){

                int[] index = new int[2];
                index[0] = PYDic.getPYString(name).indexOf(keyLow);

                if (index[0] != 0){
                    String py = PYDic.getPYString(name);
                    for (int j=0;j<name.length();j++){
                        String pyTemp = "" + name.charAt(j);
                        pyTemp = PYDic.getPYString(pyTemp);
                        int indexTemp = py.indexOf(pyTemp);
                        py = py.substring(indexTemp + pyTemp.length());
                        if (py.contains(keyLow)){
                            if (py.indexOf(keyLow) == 0){
                                index = getIndex(name.substring(j+1),keyLow);
                                index[0] += j+1;
                                index[1] += j+1;
                                addGroupInfo(titleKey,model,getMarkName(name,index));
                                titleKey = null;
                                break;
                            }
                        }else{
                            break;
                        }
                    }
                }else{
                    index[0] = 0;
                    index = getIndex(name,keyLow);
                    addGroupInfo(titleKey,model,getMarkName(name,index));
                    titleKey = null;
                }
            }
        }
    }
    private void searchChatWithKey(String key){
        // Only the first qualifying message carries the "Chat History" header.
        boolean isFirstIndex = false;
        for (int i=0;i<_searchTiChatMessageList.size();i++){
            TiChatMessage model = _searchTiChatMessageList.get(i);
            // A message qualifies only with status 2 or 0, type 0, one of the three request ids
            // and a body that contains the key as typed, so unlike names this match is
            // case-sensitive and is never tried against the getPYString form.
            if ((model.status == 2 || model.status == 0) && model.type == 0 && (model.message.getId() == TiRequestMethod.Service || model.message.getId() == TiRequestMethod.Message || model.message.getId() == TiRequestMethod.GroupMessage)&& model.message.getBody().getString().contains(key)) {

                TiSearchModel searchModel = new TiSearchModel();
                searchModel._obj = model;

                if (!isFirstIndex){
                    searchModel._title = "Chat History";
                    isFirstIndex = true;
                }

                // A positive sourceId marks a group message, whose title and avatar come from the
                // group record for sessionId; otherwise the sender is looked up in TiContactsMap.
                if (model.sourceId > 0) {
                    TiGroupInfo info = TiGroupDb.getGroupInfo(this, model.sessionId);
                    searchModel._name = new SpannableStringBuilder(info.getName());
                    searchModel._url = info.getAvatar();
                    searchModel.defaultResId = R.drawable.list_bg_smgroup_default;
                    searchModel._desc = getMessageMarkContent(model.message.getBody().getString(), key);
                    searchModel.dateTime = model.dateTime;
                } else {
                    TiContactInfo info = TiContactsMap.get(model.sessionId);
                    // When the contact is missing from the map, the session id is shown as the
                    // name and the avatar URL is empty.
                    searchModel._name = new SpannableStringBuilder(info != null ? info.getName() : "" + model.sessionId);
                    searchModel._url = info != null ? info.getPicUrl() : "";
                    searchModel.defaultResId = R.drawable.img_defaulthead_nor;
                    searchModel._desc = getMessageMarkContent(model.message.getBody().getString(), key);
                    searchModel.dateTime = model.dateTime;
                }
                _searchResultList.add(searchModel);
            }
        }
    }
    /**
     * Any exception from setSpan, such as an index outside the name, is swallowed, so the name
     * comes back without a highlight.
     */
    private SpannableStringBuilder getMarkName(String name,int[] index){
        SpannableStringBuilder markName = new SpannableStringBuilder(name);
        try {
            markName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bottom_red)),
                    index[0], index[1], 0);
        }catch (Exception e){}
        return markName;
    }
    private void addContactInfo(String titleKey,TiContactInfo model, SpannableStringBuilder markName){
        TiSearchModel searchModel = new TiSearchModel();
        searchModel._obj = model;
        if (titleKey != null){
            searchModel._title = new String(titleKey);
        }
        searchModel._url = model.getPicUrl();
        searchModel.defaultResId = R.drawable.img_defaulthead_nor;
        searchModel._name = markName;
        _searchResultList.add(searchModel);
    }
    private void addGroupInfo(String titleKey,TiGroupInfo model, SpannableStringBuilder markName){
        TiSearchModel searchModel = new TiSearchModel();
        searchModel._obj = model;
        if (titleKey != null){
            searchModel._title = new String(titleKey);
        }
        searchModel._url = model.getAvatar();
        searchModel.defaultResId = R.drawable.list_bg_smgroup_default;
        searchModel._name = markName;
        _searchResultList.add(searchModel);
    }

    private SpannableStringBuilder getMessageMarkContent(String content,String key){

        SpannableStringBuilder markName = new SpannableStringBuilder();
        int index = content.indexOf(key);
        int start = 0;

        // Exceptions are swallowed, so on failure whatever text was already appended is returned
        // without a highlight.
        try {
            // A key found beyond position 5 keeps only the five characters before it and prefixes
            // "...", so the highlight starts at 3 + 5 = 8. Example: in "hello world foo" the key
            // "foo" sits at 12, the text becomes "...orld foo", and characters 8 to 10 are marked.
            if (index > 5){
                start = index - 5;
                content = content.substring(start);
                start = 8;
                markName.append("...");
            }else{
                start = index;
            }
            markName.append(content);
            markName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(GlobalSearchActivity.this, R.color.bottom_red)),
                    start, start + key.length(), 0);
        }catch (Exception e){}
        return markName;
    }
}
