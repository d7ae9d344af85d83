/*
 * Sets up an operation-history list: a RecyclerView with a vertical LinearLayoutManager and an
 * OperationHistoryAdapter built with no arguments.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brilerix.R;
import com.brilerix.ui.adapters.OperationHistoryAdapter;

/**
 * 操作记录
 */
public class OperationHistoryActivity extends AppCompatActivity {

    private RecyclerView act_operationhistory_rv;
    private OperationHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_history);
        // initFindView runs first so the RecyclerView and adapter exist before the other setup
        // steps.
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        act_operationhistory_rv = (RecyclerView) findViewById(R.id.act_operationhistory_rv);
        // The adapter is created with no data passed in, so any rows come from
        // OperationHistoryAdapter itself.
        adapter = new OperationHistoryAdapter();
        act_operationhistory_rv.setLayoutManager(new LinearLayoutManager(this));
        act_operationhistory_rv.setAdapter(adapter);
    }

    private void initListener() {

    }

    private void loadData() {

    }
}
