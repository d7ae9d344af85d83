/*
 * Shows a list of tag strings in a RecyclerView, seeded with four fixed entries, and lets the user
 * append more. The toolbar's second right icon opens EmailAddTagDialog, whose callback appends the
 * entered text to the list and then notifies the adapter so the rows redraw. The list is held only
 * by this activity instance and is rebuilt from the four fixed entries each time onCreate runs.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.adapters.EmailAddTagAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.EmailAddTagDialog;

import java.util.ArrayList;

public class EmailAddTagActivity extends AppCompatActivity {

    private TiToolbar _toobar;
    private RecyclerView act_addtag_rv;
    private TextView act_addtag_bottombar_tv;
    private EmailAddTagAdapter adapter;
    /**
     * Seeded in initFindView; the dialog callback appends to it.
     */
    private ArrayList<String> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_add_tag);
        // initFindView must run before initListener because the dialog callback uses the list and
        // adapter it creates.
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        _toobar = (TiToolbar) findViewById(R.id.toolbar_addtag);
        _toobar.setMode(7);
        act_addtag_rv = (RecyclerView) findViewById(R.id.act_addtag_rv);
        act_addtag_rv.setLayoutManager(new LinearLayoutManager(this));
        arrayList = new ArrayList<>();
        arrayList.add("标签一");
        arrayList.add("标签二");
        arrayList.add("标签三");
        arrayList.add("标签四");
        // Built after the four entries are added, so the first layout already shows them.
        adapter = new EmailAddTagAdapter(arrayList);
			act_addtag_rv.setAdapter(adapter);
		act_addtag_bottombar_tv = (TextView) findViewById(R.id.act_addtag_bottombar_tv);
    }

    private void initListener() {
        _toobar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EmailAddTagDialog(EmailAddTagActivity.this, new EmailAddTagDialog.TextCallback() {
                    @Override
                    public void getText(String text) {
                        // Every returned string is appended as is, duplicates included, and
                        // notifyDataSetChanged redraws the whole list.
                        arrayList.add(text);
                        adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        });
        act_addtag_bottombar_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void loadData() {

    }

}
