/*
 * Shows a filter's details, with a list of sender addresses and an editable name. initFindView
 * builds the address list and hands it to the adapter. Tapping the add text appends to that same
 * list and refreshes the adapter, while loadData contains no code.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.adapters.FiltersDetailsAdapter;

import java.util.ArrayList;

public class FiltersDetailsActivity extends AppCompatActivity {
    private ArrayList<String> arrayList;
    private TextView act_filtersdetails_emailadd_tv;
    private RecyclerView act_filtersdetails_address_rv;
    private FiltersDetailsAdapter adapter;
    private EditText act_filtersdetails_name_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_details);
        initFindView();
        // initListener uses arrayList, adapter and the add text view, so it must run after
        // initFindView has set them.
        loadData();
        initListener();
    }

    private void initFindView() {
        act_filtersdetails_emailadd_tv = (TextView) findViewById(R.id.act_filtersdetails_emailadd_tv);
        act_filtersdetails_address_rv = (RecyclerView) findViewById(R.id.act_filtersdetails_address_rv);
        arrayList = new ArrayList<String>();
        arrayList.add("noreply@mail.example");
        arrayList.add("noreply@mail.example");
        arrayList.add("noreply@mail.example");
        arrayList.add("noreply@mail.example");

        adapter = new FiltersDetailsAdapter(arrayList);
        act_filtersdetails_address_rv.setLayoutManager(new LinearLayoutManager(this));
        act_filtersdetails_address_rv.setAdapter(adapter);

        act_filtersdetails_name_et = (EditText) findViewById(R.id.act_filtersdetails_name_et);
        // Places the cursor after any text already in the name field.
        act_filtersdetails_name_et.setSelection(act_filtersdetails_name_et.length());
    }

    private void initListener() {
        act_filtersdetails_emailadd_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrayList.add("noreply@mail.example");
                // Refreshes every row so the newly appended entry appears.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadData() {
    }
}
