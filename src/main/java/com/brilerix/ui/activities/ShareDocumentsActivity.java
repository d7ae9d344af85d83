/*
 * Lists shared documents in a vertical RecyclerView and sets up a search field and a toolbar.
 * initFindView fills the adapter with two fixed entries and configures the toolbar. initListener
 * then wires the toolbar's second right icon to open OperationHistoryActivity.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.R;
import com.brilerix.ui.adapters.ShareDocumentsAdapter;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;

public class ShareDocumentsActivity extends AppCompatActivity {
    private SearchEditText _editText;
    private ShareDocumentsAdapter adapter;
    private ArrayList<String> arrayList;
    private RecyclerView act_sharedocuments_rv;
    private TiToolbar _toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_documents);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView(){
        act_sharedocuments_rv = (RecyclerView) findViewById(R.id.act_sharedocuments_rv);
        act_sharedocuments_rv.setLayoutManager(new LinearLayoutManager(this));
        arrayList = new ArrayList<>();
        arrayList.add("share documents");
        arrayList.add("share documents");
        // The adapter is built on arrayList, whose two entries both read "share documents".
        adapter = new ShareDocumentsAdapter(arrayList);
        act_sharedocuments_rv.setAdapter(adapter);
        _toolbar = (TiToolbar) findViewById(R.id.toolbar_sharedocuments);
        _toolbar.setMode(7);
        _editText = (SearchEditText) findViewById(R.id.edit);
        _editText.setNorState();
    }
    private void initListener(){
        // Must run after initFindView, because it uses the toolbar assigned there.
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareDocumentsActivity.this,OperationHistoryActivity.class);
                startActivity(intent);
            }
        });
    }
    private void loadData(){

    }
}
