/*
 * Shows a favorites screen: onCreate inflates the layout and finds the toolbar and list views. The
 * listener and loading steps contain no code, so the list gets no layout manager or adapter.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.brilerix.R;
import com.brilerix.ui.controls.TiToolbar;

/***
 * 我的收藏
 */
public class FavoritesActivity extends AppCompatActivity {

    private TiToolbar _toolbar;
    private RecyclerView _recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView(){
        _toolbar = (TiToolbar)findViewById(R.id.act_favorites_toolbar);
        _recyclerView = (RecyclerView)findViewById(R.id.act_favorites_recyclerview);
    }

    private void initListener(){
    }

    private void initLoad(){

    }
}
