/*
 * Shows the cloud drive transfer list: it reads download (type 0) or upload (type 1) records from
 * TiCloudFileDb, splits them into unfinished and finished lists, and binds each list to its own
 * TransmissionAdapter and recycler view. A TiBroadcast listener, registered in onCreate and
 * removed in onDestroy, updates unfinished rows as messages arrive and moves completed ones to the
 * finished list. onCreate must run initFindView before initListener and loadData, because both use
 * the views, lists and adapters it creates. Toolbar and back actions switch both adapters in and
 * out of a selection mode whose bottom bar deletes the chosen records through CloudWorker.
 * Pause/start-all sends downloads to TiDownloader and uploads to CloudWorker.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.TransmissionAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.ui.holders.TransmissionHolder;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;

public class TransmissionActivity extends AppCompatActivity
{
    // controls
    private TiToolbar _toolbar;
    /**
     * Tab buttons for the two transfer types; whether the download tab is selected also decides
     * the wording of the delete dialog.
     */
    private TextView act_transmission_downloadlist_tv, act_transmission_uploadlist_tv;
    /**
     * The bottom bar is the delete button, enabled only while the selection callback reports a
     * count above zero; the count view shows the in-progress header with the number of unfinished
     * rows.
     */
    private TextView act_transmission_bottombar_tv, act_transmission_count_tv;
    /**
     * Finished-section header, plus the pause/start-all button whose own text is read back as its
     * current state.
     */
    private TextView act_transmission_success_tv, act_transmission_pauseall_tv;
    /**
     * Container for the unfinished section; it is hidden whenever _unfinishlist is empty.
     */
    private RelativeLayout act_transmission_unfinish_rl;
    /**
     * The first view lists unfinished transfers, the second lists finished ones.
     */
    private WithScrollRecyclerView act_transmission_downloadupload_rv, act_transmission_success_rv;
    /**
     * Both adapters are given the same callback, so a selection change in either one updates the
     * toolbar count and the delete button.
     */
    private TransmissionAdapter adapter, successAdapter;

    // data
    private ArrayList<TiCloudFileExtraInfo> _unfinishlist;
    /**
     * Holds completed transfers and directory entries for the current tab; it is rebuilt by
     * loadData and appended to by the broadcast listener.
     */
    private ArrayList<TiCloudFileExtraInfo> _finishlist;
    /**
     * Used only for the delayed reveal of the scroll view.
     */
    private Handler _handler;
    /**
     * Public and static, so it is reachable without an instance; initFindView replaces it with an
     * empty map each time it runs.
     */
    public static HashMap<Long, Boolean> _selectedMap;

    /**
     * Holds both recycler views; initFindView shows it 300 ms after the views are set up.
     */
    private ScrollView scrollView;

    // receive the progress of these downloading/uploading posts from the broadcast and show the progress in the UI
    private TiBroadcastListener listener = new TiBroadcastListener()
    {
        @Override
        public void receive(final TiMessage msg)
        {
            // Messages that lack header 10 are dropped; that header's value is what gets decoded
            // into a TiCloudFileExtraInfo below.
            if (msg == null || msg.getHeader((byte) 10) == null)
                return;
            // Changes to the list and views are made on the UI thread, the same thread on which
            // loadData and the click handlers change these lists.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The message is decoded once, and its fields are then compared against every
                    // unfinished row.
                    TiCloudFileExtraInfo object = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, msg.getHeader((byte) 10).getValue());
                    TiCloudFileExtraInfo unfinishexist;
                    // Caching size here is fine because both branches break right after changing
                    // the list, so the loop never reads past a shortened list.
                    for (int i = 0, size = _unfinishlist.size(); i < size; i++)
                    {
                        unfinishexist = _unfinishlist.get(i);
                        // Rows are matched by database id; directory entries (modelType true) are
                        // never updated here.
                        if (object.dbId == unfinishexist.dbId && !object.modelType)
                        {
                            // The file model carries the total size; the message's processSize is
                            // compared against it to detect completion.
                            TiCloudFileInfo cfobject = TiObjectConverter.getObject(TiCloudFileInfo.class, object.model);
                            // For example, processSize 500 with size 500 takes this branch, while
                            // processSize 300 takes the progress branch.
                            if (object.processSize >= cfobject.size) //if transfer finished
                            {
                                // Both paths drop the row at i; clear() is used when it is the
                                // only row left.
                                if (_unfinishlist.size() > 1)
                                    _unfinishlist.remove(i);
                                else
                                    _unfinishlist.clear();

                                // finished downloads are only listed for the root directory, uploads always
                                if (object.parentDirectoryId <= 0 || object.type == 1)
                                    _finishlist.add(object);

                                // Recomputes the section visibility, the counters and the
                                // pause/start-all text from the new list sizes.
                                setTitleVisiable(object.type);
                                // The holder is looked up at the row's old position i before the
                                // adapters refresh.
                                TransmissionHolder holder = (TransmissionHolder) act_transmission_downloadupload_rv.findViewHolderForLayoutPosition(i);

                                adapter.notifyDataSetChanged();
                                successAdapter.notifyDataSetChanged();
                                // The mode is set after the refresh calls; with no visible holder
                                // at i, only the adapters' rebind applies.
                                if (holder != null) holder.setMode(true);

                                break;
                            }
                            else
                            {
                                // Storing the new object keeps processSize and state current for
                                // pauseOrStartAll and setTitleVisiable.
                                _unfinishlist.set(i, object);
                                setTitleVisiable(object.type);

                                // Only a holder that is currently laid out is updated directly,
                                // with no notify call; rows off screen pick up the stored object
                                // when they are bound.
                                TransmissionHolder holder = (TransmissionHolder) act_transmission_downloadupload_rv.findViewHolderForLayoutPosition(i);
                                if (holder != null)
                                {
                                    holder.setCloudFileInfo(object);
                                    holder.setMode(false);
                                }

                                // Stops after the first matching dbId.
                                break;
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Receives the selection count from either adapter and drives the delete button and toolbar
     * label.
     */
    private TiCallback<Integer> callback = new TiCallback<Integer>()
    {
        @Override
        public void process(Integer count)
        {
            // A null or zero count disables delete; for example, a count of 3 enables it and sets
            // the left toolbar text to "3" followed by the selected-string resource.
            if (count == null || count == 0)
                act_transmission_bottombar_tv.setEnabled(false);
            else
                act_transmission_bottombar_tv.setEnabled(true);
            _toolbar.setLeftText((count != null ? count : 0) + getString(R.string.selected));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission);

        // Uses the same id and listener instance that onDestroy passes to unregister.
        TiBroadcast.registerBroadcastListener(65, listener);

        // Must run first: initListener and loadData dereference the views, lists and adapters
        // created there.
        initFindView();
        initListener();
        // Opens on the download list, which matches the download tab being marked selected in
        // initFindView.
        loadData(0);
    }

    private void initFindView()
    {
        /*transmission scrollview instead of listview */
        scrollView = (ScrollView) findViewById(R.id.act_sv);
        // After 300 ms the scroll view is made visible and reset to the top, so the screen is
        // shown scrolled to the start.
        _handler = new Handler();
        _handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, 0);
            }
        }, 300);

        //init selected hashmap
        _selectedMap = new HashMap<>();

        _toolbar = (TiToolbar) findViewById(R.id.toolbar_transmission);
        _toolbar.setMode(15);

        act_transmission_downloadupload_rv = (WithScrollRecyclerView) findViewById(R.id.act_transmission_downloadupload_rv);
        // WithScrollRecyclerView's own no-argument setLayoutManager, called before its adapter is
        // attached.
        act_transmission_downloadupload_rv.setLayoutManager();
        act_transmission_success_rv = (WithScrollRecyclerView) findViewById(R.id.act_transmission_success_rv);
        act_transmission_success_rv.setLayoutManager();

        // The lists must exist before loadData or the broadcast listener touch them.
        _unfinishlist = new ArrayList<>();
        _finishlist = new ArrayList<>();

        // Adapters start empty; loadData later gives them the lists and the current type.
        adapter = new TransmissionAdapter(callback);
        act_transmission_downloadupload_rv.setAdapter(adapter);
        successAdapter = new TransmissionAdapter(callback);
        act_transmission_success_rv.setAdapter(successAdapter);

        act_transmission_bottombar_tv = (TextView) findViewById(R.id.act_transmission_bottombar_tv);

        act_transmission_downloadlist_tv = (TextView) findViewById(R.id.act_transmission_downloadlist_tv);
        act_transmission_count_tv = (TextView) findViewById(R.id.act_transmission_count_tv);
        // Starts with the download tab highlighted to match loadData(0) in onCreate.
        act_transmission_downloadlist_tv.setSelected(true);
        act_transmission_downloadlist_tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                act_transmission_downloadlist_tv.setSelected(true);
                act_transmission_uploadlist_tv.setSelected(false);
                // Switching tabs clears both lists and rebuilds them from the database for that
                // type.
                loadData(0);
            }
        });
        act_transmission_uploadlist_tv = (TextView) findViewById(R.id.act_transmission_uploadlist_tv);
        act_transmission_uploadlist_tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                act_transmission_downloadlist_tv.setSelected(false);
                act_transmission_uploadlist_tv.setSelected(true);
                loadData(1);
            }
        });
        act_transmission_success_tv = (TextView) findViewById(R.id.act_transmission_success_tv);

        act_transmission_pauseall_tv = (TextView) findViewById(R.id.act_transmission_pauseall_tv);
        act_transmission_unfinish_rl = (RelativeLayout) findViewById(R.id.act_transmission_unfinish_rl);
    }

    private void initListener()
    {
        // Enters selection mode on both adapters; the tabs are disabled so the list type cannot
        // change while items are selected.
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                act_transmission_downloadlist_tv.setEnabled(false);
                act_transmission_uploadlist_tv.setEnabled(false);

                //change to email_batch_management_titlebar.xml
                _toolbar.setMode(6);
                // Both adapters must be switched together because delete gathers selections from
                // both of them.
                adapter.setChoseState(true);
                successAdapter.setChoseState(true);
                act_transmission_bottombar_tv.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                successAdapter.notifyDataSetChanged();
            }
        });

        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The toolbar's right text is the toggle state: select-all text selects everything
                // and flips to unselect-all, and the reverse; any other text does nothing.
                if (_toolbar.getToolbarRightTv().equals(getString(R.string.select_all)))
                {
                    _toolbar.setRightText(getString(R.string.unselect_all));
                    adapter.selectAll();
                    successAdapter.selectAll();
                }
                else if (_toolbar.getToolbarRightTv().equals(getString(R.string.unselect_all)))
                {
                    _toolbar.setRightText(getString(R.string.select_all));
                    adapter.unSelectAll();
                    successAdapter.unSelectAll();
                }
            }
        });

        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The left icon leaves selection mode if it is on, and otherwise closes the
                // activity.
                if (adapter.getChoseState())
                {
                    act_transmission_downloadlist_tv.setEnabled(true);
                    act_transmission_uploadlist_tv.setEnabled(true);

                    //change to email_batch_management_titlebar.xml
                    _toolbar.setEmailBatchManagementToSimple(getString(R.string.titlebar_transmission));
                    adapter.setChoseState(false);
                    successAdapter.setChoseState(false);
                    act_transmission_bottombar_tv.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    successAdapter.notifyDataSetChanged();
                }
                else
                {
                    finish();
                }
            }
        });

        act_transmission_pauseall_tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts on the list shown by the current tab.
                pauseOrStartAll();

            }
        });

        act_transmission_bottombar_tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog does the deletion only when its delete view is tapped.
                showDeleteDialog();
            }
        });


    }

    /**
     * Sets every unfinished row of the adapter's type to one state and then sends it on. With the
     * button reading pause-all, rows get state 1, a download then reaches cancelDownloadService,
     * and an upload is flipped to 2 before sending. With start-all, rows get 2, a download reaches
     * downloadService, and an upload is flipped to 1.
     */
    private void pauseOrStartAll()
    {
        // With no unfinished rows, nothing happens and the button text stays the same.
        if (_unfinishlist != null && _unfinishlist.size() > 0)
        {
            //state 1 downloading,state2 pause,default is 0
            boolean isPauseAll = act_transmission_pauseall_tv.getText().toString().equals(getString(R.string.pause_all));

            // The button text is switched before the loop, so the next tap takes the other branch.
            int state = 0;
            if (isPauseAll)
            {
                act_transmission_pauseall_tv.setText(getString(R.string.start_all));
                state = 1;
            }
            else
            {
                act_transmission_pauseall_tv.setText(getString(R.string.pause_all));
                state = 0;
            }
            for (int i = 0; i < _unfinishlist.size(); i++)
            {
                // Rows whose type differs from the adapter's current type are skipped.
                if (adapter.getType() == _unfinishlist.get(i).type)
                {
                    if (state != 0)
                        _unfinishlist.get(i).state = 1;
                    else
                        _unfinishlist.get(i).state = 2;

                    // The index is passed for uploads so their callback can find the row's holder
                    // by position.
                    if (adapter.getType() == 0)
                        pauseOrContinueCloudFile(_unfinishlist.get(i));
                    else
                        pauseOrContinueUploadCloudFile(_unfinishlist.get(i), i);
                }
            }
        }
    }

    private void showDeleteDialog()
    {
        // The window content is replaced after show(), so the dialog's child views are looked up
        // from the window only after that.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        // Cannot be dismissed by touch or back; only the close, cancel and delete views dismiss
        // it.
        dialog.setCancelable(false);

        // dialog
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_delete_file);

        TextView txt = (TextView) dialog.getWindow().findViewById(R.id.dialog_title_tv);

        // The title follows whichever tab is selected.
        if (act_transmission_downloadlist_tv.isSelected())
            txt.setText(getString(R.string.dialog_download_list_delete_text));
        else
            txt.setText(getString(R.string.dialog_upload_list_delete_text));


        //close
        dialog.getWindow().findViewById(R.id.dialog_close_tip_iv).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        //cancel
        dialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        //delete
        dialog.getWindow().findViewById(R.id.dialog_delete_tv).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Selections from both adapters are merged; if both are empty, nothing is deleted
                // and selection mode stays on.
                dialog.dismiss();
                final ArrayList<TiCloudFileExtraInfo> list = new ArrayList<>();
                list.addAll(adapter.getSelectedAll());
                list.addAll(successAdapter.getSelectedAll());

                if (list.size() > 0)
                {
                    // On completion, the screen reloads using the first selected item's type; the
                    // list is non-empty at that point because of the check above.
                    CloudWorker.deleteAllTransmission(list, new TiCallback<TiResponse>()
                    {
                        @Override
                        public void process(TiResponse response)
                        {
                            // The callback is moved onto the UI thread because it reloads lists
                            // and touches views.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //如果讀取的時候剛好有下一個task過來，那就會重新取資料顯示；如果沒人在上傳或下載，那就會取出沒有資料，畫面就變乾淨了
                                    loadData(list.get(0).type);

                                    // Leaves selection mode in the same way as the left icon and
                                    // the back key.
                                    act_transmission_downloadlist_tv.setEnabled(true);
                                    act_transmission_uploadlist_tv.setEnabled(true);

                                    //change to email_batch_management_titlebar.xml
                                    _toolbar.setEmailBatchManagementToSimple(getString(R.string.titlebar_transmission));
                                    adapter.setChoseState(false);
                                    successAdapter.setChoseState(false);
                                    act_transmission_bottombar_tv.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                    successAdapter.notifyDataSetChanged();

                                    //其實這個delete都是disabled，因為一定是有資料才能操作
                                    if (adapter.getSelectedAll() == null || adapter.getSelectedAll().size() == 0)
                                        act_transmission_bottombar_tv.setEnabled(false);
                                    else
                                        act_transmission_bottombar_tv.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Flips the row's state before sending: 1 becomes 2 (pause), and 2 or any other value becomes
     * 1 (upload). The new state and parent directory go to CloudWorker.uploadCloudFile.
     */
    private void pauseOrContinueUploadCloudFile(TiCloudFileExtraInfo _info, final int pos)
    {
        // 1 uploading, 2 pause
        _info.state = _info.state == 1 ? 2 : 1;
        // Final alias so the callback can read the state that was sent.
        final TiCloudFileExtraInfo info = _info;

        CloudWorker.uploadCloudFile(_info.parentDirectoryId, _info.state, _info, new TiCallback<TiResponse>()
        {
            @Override
            public void process(final TiResponse response)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After a resume, only response code -2 is reported, as a failure toast;
                        // after a pause, the visible holder at pos is switched to unfinished mode
                        // 2.
                        if (info.state == 1)
                        {
                            if (response != null && response.getResponseCode() == -2) // upload fails
                                BrilerixApplication.getInstance().shortToast(getString(R.string.upload_failure));
                        }
                        else
                        {
                            // pos is the index in _unfinishlist, used here as the layout position.
                            TransmissionHolder holder = (TransmissionHolder) act_transmission_downloadupload_rv.findViewHolderForLayoutPosition(pos);
                            if (holder != null)
                                holder.setUnfinishMode(2);
                        }
                    }
                });
            }
        });
    }

    /**
     * Does not change info.state; the caller sets it. State 1 cancels the download by randomKey,
     * and any other state starts it to the user cloud-drive path plus the file's name. Both
     * callbacks ignore the response.
     */
    public void pauseOrContinueCloudFile(TiCloudFileExtraInfo info)
    {
        if (info.state != 1)
        {
            TiCloudFileInfo object = TiObjectConverter.getObject(TiCloudFileInfo.class, info.model);
            TiDownloader.downloadService(info, Consts.getUserCloudDriveImagePath() + object.getName(), info.randomKey, new TiCallback<TiResponse>()
            {
                @Override
                public void process(TiResponse response)
                {
                }
            });

        }
        else
        {
            TiDownloader.cancelDownloadService(info.randomKey, new TiCallback<TiResponse>()
            {
                @Override
                public void process(TiResponse response)
                {
                }
            });
        }
    }

    /**
     * Rebuilds both lists for one type. For example, a file at 200 of 1000 bytes goes to
     * unfinished; a finished download with parentDirectoryId 7 is skipped; a finished upload is
     * always listed. Directory rows are listed only when parentDirectoryId equals the decoded
     * directory id.
     */
    public void loadData(final int type)
    {
        _unfinishlist.clear();
        _finishlist.clear();
        for (TiCloudFileExtraInfo cf : TiCloudFileDb.getAll(type))
        {
            if (!cf.modelType)
            {
                TiCloudFileInfo object = TiObjectConverter.getObject(TiCloudFileInfo.class, cf.model);
                if (cf.processSize < object.size)
                {
                    // unfinish download or upload file
                    _unfinishlist.add(cf);
                }
                else
                {
                    // finish download or upload file
                    _unfinishlist.remove(cf);

                    // finished downloads are only listed for the root directory
                    if (cf.parentDirectoryId > 0 && type != 1)
                        continue;
                    else
                        _finishlist.add(cf);
                }
            }
            else
            {
                TiCloudDirectoryInfo dinfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, cf.model);
                // A directory row is listed only when its parentDirectoryId equals the id inside
                // its own model; other directory rows are left out.
                if (cf.parentDirectoryId == dinfo.getId())
                {
                    _finishlist.add(cf);
                }
            }
        }

        // Headers are refreshed from the rebuilt lists, then the adapters receive the data;
        // setType also sets the type that pauseOrStartAll filters on.
        setTitleVisiable(type);
        adapter.setDatatoAdapter(_unfinishlist);
        successAdapter.setDatatoAdapter(_finishlist);
        adapter.setType(type);
        successAdapter.setType(type);
        adapter.notifyDataSetChanged();
        successAdapter.notifyDataSetChanged();
    }

    /**
     * Pause/start text: pause-all if any unfinished row has state 1, otherwise start-all, set at
     * the last index. For example, states [2,1,2] stop at i=1 with pause-all, and [2,2] give
     * start-all at i=1. An empty list hides the section and leaves the text unchanged.
     */
    private void setTitleVisiable(int type)
    {
        if (_unfinishlist.size() > 0)
        {
            act_transmission_unfinish_rl.setVisibility(View.VISIBLE);
            for (int i = 0; i < _unfinishlist.size(); i++)
            {
                if (_unfinishlist.get(i).state == 1)
                {
                    act_transmission_pauseall_tv.setText(getString(R.string.pause_all));
                    break;
                }

                if (i == _unfinishlist.size() - 1)
                    act_transmission_pauseall_tv.setText(getString(R.string.start_all));
            }
        }
        else
        {
            act_transmission_unfinish_rl.setVisibility(View.GONE);
        }

        // The finished header is shown only when there is something listed; its count text is
        // updated either way.
        if (_finishlist.size() > 0)
            act_transmission_success_tv.setVisibility(View.VISIBLE);
        else
            act_transmission_success_tv.setVisibility(View.GONE);

        act_transmission_success_tv.setText(getString(R.string.success_task) + "(" + _finishlist.size() + ")");

        // Type 0 labels the count as downloading; any other type labels it as uploading.
        if (type == 0)
            act_transmission_count_tv.setText(getString(R.string.downloading) + "(" + _unfinishlist.size() + ")");
        else
            act_transmission_count_tv.setText(getString(R.string.uploading) + "(" + _unfinishlist.size() + ")");
    }

    /**
     * Mirrors the left icon: back first leaves selection mode and only finishes the activity when
     * selection mode is off.
     */
    @Override
    public void onBackPressed()
    {
        if (adapter.getChoseState())
        {
            act_transmission_downloadlist_tv.setEnabled(true);
            act_transmission_uploadlist_tv.setEnabled(true);

            //change to email_batch_management_titlebar.xml
            _toolbar.setEmailBatchManagementToSimple(getString(R.string.titlebar_transmission));
            adapter.setChoseState(false);
            successAdapter.setChoseState(false);
            act_transmission_bottombar_tv.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            successAdapter.notifyDataSetChanged();
        }
        else
        {
            super.onBackPressed();
        }

        // Runs on both paths, and only the unfinished adapter's selection decides whether delete
        // stays enabled.
        if (adapter.getSelectedAll() == null || adapter.getSelectedAll().size() == 0)
            act_transmission_bottombar_tv.setEnabled(false);
        else
            act_transmission_bottombar_tv.setEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy, so no further broadcasts reach this activity's
        // views.
        TiBroadcast.unRegisterBroadcastListener(65, listener);
        super.onDestroy();
    }
}
