/*
 * Shows a document list in a RecyclerView with a toolbar, a search box, a hidden bottom bar and a
 * floating button. The toolbar's right text puts the list into multi-select mode and shows the
 * bottom bar. The left icon leaves that mode, or closes the screen when the list is not in it.
 * Both toolbar handlers read and write the adapter's chose state, so that flag alone decides which
 * mode the screen is in.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.models.TiBasicModel;
import com.brilerix.ui.adapters.MyCloudDriveAdapter;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;

/**
 * 我的文档
 */
public class MyDocumentsActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView act_mydocuments_rv;
    private TiToolbar _toolbar;//顶部工具栏
    private SearchEditText _editText;//搜索框
    private LinearLayout act_mydocuments_bottombar_ll;//底部工具栏
    private FloatingActionButton act_emaildrafts_fab;
    private ArrayList<String> _list;

    private MyCloudDriveAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_documents);
        // initFindView must run before initListener, because the listeners attach to the toolbar,
        // adapter and button that it creates.
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        act_mydocuments_rv = (RecyclerView) findViewById(R.id.act_mydocuments_rv);
        //设置布局管理器
        act_mydocuments_rv.setLayoutManager(new LinearLayoutManager(this));

        _list = new ArrayList<>();

        //为RecyclerView设置Adapter
        adapter = new MyCloudDriveAdapter(new ArrayList<TiBasicModel>(), null, null, 0, null);
        act_mydocuments_rv.setAdapter(adapter);

        _toolbar = (TiToolbar) findViewById(R.id.toolbar_mydocuments);
        _toolbar.setMode(3);
        
        _editText = (SearchEditText) findViewById(R.id.edit);
        _editText.setNorState();

        act_mydocuments_bottombar_ll = (LinearLayout) findViewById(R.id.act_mydocuments_bottombar_ll);
        act_emaildrafts_fab = (FloatingActionButton) findViewById(R.id.act_emaildrafts_fab);
    }

    private void initListener() {
        //右侧按钮：进入多选状态
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _toolbar.setMode(6);//顶部栏更新UI
                adapter.setChoseState(true);//列表支持多选
                act_mydocuments_bottombar_ll.setVisibility(View.VISIBLE);//底部栏显示
                // notifyDataSetChanged makes rows that are already bound rebind, so they redraw in
                // the new multi-select state.
                adapter.notifyDataSetChanged();//刷新列表
            }
        });
        //左侧按钮：退出多选状态，否则返回
        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getChoseState()){
                    //列表取消多选
                    _toolbar.setEmailBatchManagementToSimple("My Documents");
                    adapter.setChoseState(false);
                    act_mydocuments_bottombar_ll.setVisibility(View.GONE);//底部栏隐藏
                    adapter.notifyDataSetChanged();//刷新列表
                }else {
                    finish();
                }
            }
        });
        // Clicks on the floating button go to this activity's own onClick.
        act_emaildrafts_fab.setOnClickListener(this);


    }

    private void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
