/*
 * Lists email filters in a RecyclerView and lets the user add one by name. initFindView fills a
 * fixed list of names, wraps it in the adapter and sets up the toolbar. initListener wires the
 * toolbar's two right icons, and only the first one does anything. Names typed in the add dialog
 * go into the same list the adapter shows.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.R;
import com.brilerix.ui.adapters.EmailFilterAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.EmailAddTagDialog;

import java.util.ArrayList;

public class FiltersManageActivity extends AppCompatActivity {
    private RecyclerView act_filtersmanage_rv;
    private EmailFilterAdapter adapter;
    private ArrayList<String> arrayList;
    private TiToolbar _toolbar;
    public AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_manage);
        initFindView();
        loadData();
        initListener();
    }

    /**
     * There are nine starting names, and the last six are identical; the list keeps duplicates.
     */
    private void initFindView() {
        act_filtersmanage_rv = (RecyclerView) findViewById(R.id.act_filtersmanage_rv);
        arrayList = new ArrayList<String>();
        arrayList.add("Promos");
        arrayList.add("Social");
        arrayList.add("Spam");
        arrayList.add("过滤器名称");
        arrayList.add("过滤器名称");
        arrayList.add("过滤器名称");
        arrayList.add("过滤器名称");
        arrayList.add("过滤器名称");
        arrayList.add("过滤器名称");
        adapter = new EmailFilterAdapter(arrayList, true);
        act_filtersmanage_rv.setLayoutManager(new LinearLayoutManager(this));
        act_filtersmanage_rv.setAdapter(adapter);

        _toolbar = (TiToolbar) findViewById(R.id.tiToolbar_filtersmanage);
        _toolbar.setMode(4);
        _toolbar.setLeftText("Filters");
    }

    private void initListener() {
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right icon opens the add-tag dialog; the name it returns is added to the list.
                new EmailAddTagDialog(FiltersManageActivity.this, new EmailAddTagDialog.TextCallback() {
                    @Override
                    public void getText(String text) {
                        // The text is appended as is, with no check against names already in the
                        // list.
                        arrayList.add(text);
                        adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        });
        // The second right icon gets a handler with no code, so tapping it has no effect.
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void loadData() {
    }
}
