/*
 * Shows a trash list that can switch into a batch-selection mode. The adapter gets two fixed label
 * strings plus the ISCLOUDDRIVE string passed in by gotoTrashActivity. Tapping the toolbar's right
 * text turns selection on. The back icon first turns selection off and only closes the screen when
 * selection is already off.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.ui.adapters.TrashAdapter;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;

public class TrashActivity extends AppCompatActivity
{
	private RecyclerView act_trash_rv; //表格
	private ArrayList<String> list;
	private TrashAdapter adapter;
	private TiToolbar _toolbar;
	private LinearLayout act_trash_bottombar_ll;
	/**
	 * Intent extra key under which the caller's tag reaches TrashAdapter.
	 */
	public static final String ISCLOUDDRIVE="ISCLOUDDRIVE";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trash);

		initFindView();
		loadData();
		initListener();
	}

	private void initFindView()
	{
		act_trash_rv=(RecyclerView) findViewById(R.id.act_trash_rv);
		act_trash_rv.setLayoutManager(new LinearLayoutManager(this));
		list=new ArrayList<>();
		// These two fixed strings are the only contents list ever gets.
		list.add("文件夹名称");list.add("文件名称");
		// getStringExtra gives null when the activity is started without the ISCLOUDDRIVE extra.
		adapter=new TrashAdapter(list,getIntent().getStringExtra(ISCLOUDDRIVE));
		act_trash_rv.setAdapter(adapter);
		_toolbar=(TiToolbar)findViewById(R.id.toolbar_trash);
		_toolbar.setMode(3);
		act_trash_bottombar_ll=(LinearLayout)findViewById(R.id.act_trash_bottombar_ll);
	}

	private void loadData()
	{

	}

	private void initListener()
	{
		_toolbar.setToolbarRightTvClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Entering batch mode changes the toolbar, the adapter flag and the bottom bar
				// together; notifyDataSetChanged makes the rows redraw with the new flag.
				_toolbar.setMode(6);
				adapter.setChoseState(true);
				act_trash_bottombar_ll.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		});
		_toolbar.setToolbarLeftIvClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Undoes each step of the right-text handler and returns, so a second back press
				// is needed to close.
				if(adapter.getChoseState())//正处于批量管理模式
				{
					_toolbar.setEmailBatchManagementToSimple("Trash");
					adapter.setChoseState(false);
					act_trash_bottombar_ll.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					return;
				}
				finish();
			}
		});
	}

	/**
	 * Starts the screen with the given tag stored under ISCLOUDDRIVE, which initFindView forwards
	 * to the adapter.
	 */
	public static void gotoTrashActivity(Context context,String tag)
	{
		Intent intent=new Intent(context,TrashActivity.class);
		intent.putExtra(ISCLOUDDRIVE,tag);
		context.startActivity(intent);
	}
}
