/*
 * Shows a list of contacts for managing permissions, with a toolbar that switches between a normal
 * mode and a selection mode. onCreate must look up the views, then attach listeners, then read the
 * title from the launching intent, because loadData writes to the toolbar found in initFindView.
 * The title is kept in a field so the left toolbar button can restore it when leaving selection
 * mode. Selection mode is shared state: the adapter's chose state, the hidden add-people text and
 * the visible bottom bar are always switched together.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ui.adapters.PermissionManagerAdapter;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;

public class PermissionManagerActivity extends AppCompatActivity {
    private RecyclerView act_manager_rv;
    /**
     * Backing list handed to the adapter, so rows shown are exactly the entries added in
     * initFindView.
     */
    private ArrayList<TiContactInfo> arrayList;
    private PermissionManagerAdapter adapter;
    private TiToolbar _toolbar;
    private TextView act_manager_addpeople_tv, act_manager_bottombar_tv;
    public static final String TITLE = "TITLE";
    /**
     * Filled in loadData and reused when leaving selection mode so the toolbar shows the same text
     * again.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_manager);
        initFindView();
        initListener();
        // Runs last because it calls _toolbar, which is only assigned in initFindView.
        loadData();
    }

    private void initFindView() {
        act_manager_rv = (RecyclerView) findViewById(R.id.act_manager_rv);
        // Seeds two entries with the same fixed name and title, so the list has two rows before
        // any other data exists.
        arrayList = new ArrayList<>();
        TiContactInfo contactInfo = new TiContactInfo();
        contactInfo.contactName = "组织架构联系人姓名";
        contactInfo.title = "职位";
        arrayList.add(contactInfo);
        TiContactInfo contactInfo1 = new TiContactInfo();
        contactInfo1.contactName = "组织架构联系人姓名";
        contactInfo1.title = "职位";
        arrayList.add(contactInfo1);
        adapter = new PermissionManagerAdapter(arrayList);
        act_manager_rv.setLayoutManager(new LinearLayoutManager(this));
        act_manager_rv.setAdapter(adapter);

        _toolbar = (TiToolbar) findViewById(R.id.toolbar_manager);
        _toolbar.setMode(3);

        act_manager_addpeople_tv = (TextView) findViewById(R.id.act_manager_addpeople_tv);
        act_manager_bottombar_tv = (TextView) findViewById(R.id.act_manager_bottombar_tv);
    }

    private void initListener() {
        act_manager_addpeople_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrilerixApplication.getInstance().shortToast("Add People");
            }
        });
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged is needed so rows already on screen rebind and pick up the
                // new chose state.
                _toolbar.setMode(6);
                adapter.setChoseState(true);
                act_manager_addpeople_tv.setVisibility(View.GONE);
                act_manager_bottombar_tv.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });

        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left icon acts as a two-step back: in selection mode it first restores the
                // normal toolbar and views, and only a press outside selection mode finishes the
                // activity.
                if (adapter.getChoseState()) {
                    _toolbar.setEmailBatchManagementToSimple(title);
                    adapter.setChoseState(false);
                    act_manager_addpeople_tv.setVisibility(View.VISIBLE);
                    act_manager_bottombar_tv.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    finish();
                }

            }
        });
    }

    private void loadData() {
        // getStringExtra returns null when the extra is absent, and that null is then passed to
        // the toolbar and later reused.
        title = getIntent().getStringExtra(TITLE);
        _toolbar.setLeftText(title);
    }

    /**
     * Launch helper that stores the title under TITLE, the same key loadData reads back.
     */
    public static void gotoPermissionManager(Context context, String title) {
        Intent intent = new Intent(context, PermissionManagerActivity.class);
        intent.putExtra(TITLE, title);
        context.startActivity(intent);
    }
}
