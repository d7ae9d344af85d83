/*
 * Lets the user pick local files and returns their paths to the calling activity. The screen opens
 * on a category panel. All-files browses the external card through SelectLocalFileAdater, and
 * documents, video, music and pictures fill the same adapter from a MediaStore query that setList
 * runs on a worker thread. titleList is a breadcrumb trail that initCompanyDepartment draws as
 * clickable spans: entering a folder appends to it, and tapping an earlier crumb cuts it back and
 * reloads that level. selectedCallback keeps the selected count and bottom-bar buttons in step,
 * and Done returns the selection under "FILES" with RESULT_OK.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.LocalFileChoiceListAdapter;
import com.brilerix.ui.adapters.SelectLocalFileAdater;
import com.brilerix.ui.controls.MyLinkMovementMethod;
import com.brilerix.ui.controls.PopupWindowBottomShowList;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.Consts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectLocalFileActivity extends SwipeBackActivity implements View.OnClickListener {

    private RelativeLayout act_select_allfiles_rl;
    private RelativeLayout act_select_document_rl;
    private RelativeLayout act_select_video_rl;
    private RelativeLayout act_select_music_rl;
    private RelativeLayout act_select_pic_rl;
    private LinearLayout act_select_dir_ll;
    private RecyclerView act_select_rv;
    private TiToolbar toolbar;
    private RelativeLayout act_select_bottombar_rl;
    private TextView act_select_name_tv;
    private TextView act_select_bottombar_size_tv;
    private TextView act_select_bottombar_done_tv;
    private SelectLocalFileAdater _adapter;
    /**
     * Results of the last MediaStore query, filled on the worker thread in setList. They are
     * reused when the breadcrumb goes back to category level, and the all-files path clears them.
     */
    private List<File> _pathList;
    /**
     * Breadcrumb entries: index 0 is the root label, index 1 the category label, and later entries
     * absolute folder paths.
     */
    private ArrayList<String> titleList = new ArrayList<>();
    /**
     * Overlay listing the currently selected files, opened from the bottom-bar count.
     */
    private PopupWindowBottomShowList _selectListView;

    /**
     * Called from the overlay list with a name to drop from the adapter's selection.
     */
    private TiCallback<String> choiceCallback = new TiCallback<String>() {
        @Override
        public void process(String name) {
            _adapter.deleteCurrentFile(name);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_local_file);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.toolbar);
        toolbar.setMode(3);
        act_select_rv = (RecyclerView) findViewById(R.id.act_select_rv);
        act_select_rv.setLayoutManager(new LinearLayoutManager(this));
        _adapter = new SelectLocalFileAdater(callback, selectedCallback);
        act_select_rv.setAdapter(_adapter);
        act_select_allfiles_rl = (RelativeLayout) findViewById(R.id.act_select_allfiles_rl);
        act_select_document_rl = (RelativeLayout) findViewById(R.id.act_select_document_rl);
        act_select_video_rl = (RelativeLayout) findViewById(R.id.act_select_video_rl);
        act_select_music_rl = (RelativeLayout) findViewById(R.id.act_select_music_rl);
        act_select_pic_rl = (RelativeLayout) findViewById(R.id.act_select_pic_rl);
        act_select_dir_ll = (LinearLayout) findViewById(R.id.act_select_dir_ll);
        act_select_name_tv = (TextView) findViewById(R.id.act_select_name_tv);
        // TYPE_NULL keeps the breadcrumb view from taking text input, so it acts only as a
        // tappable label.
        act_select_name_tv.setInputType(InputType.TYPE_NULL);
        act_select_bottombar_size_tv = (TextView) findViewById(R.id.act_select_bottombar_size_tv);
        act_select_bottombar_done_tv = (TextView) findViewById(R.id.act_select_bottombar_done_tv);
        act_select_bottombar_rl = (RelativeLayout) findViewById(R.id.act_select_bottombar_rl);
        // Starts at a count of zero until selectedCallback reports one.
        act_select_bottombar_size_tv.setText("0" + getString(R.string.selected));
        _selectListView = (PopupWindowBottomShowList) findViewById(R.id.layout_choice_list);
    }

    private void initListener() {
        act_select_allfiles_rl.setOnClickListener(this);
        act_select_document_rl.setOnClickListener(this);
        act_select_video_rl.setOnClickListener(this);
        act_select_music_rl.setOnClickListener(this);
        act_select_bottombar_done_tv.setOnClickListener(this);
        act_select_pic_rl.setOnClickListener(this);
        toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _adapter.selectAll();
            }
        });

        // Toggles between selecting and unselecting everything, choosing by the label the
        // right-hand toolbar text currently shows, and swaps the label each time.
        toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbar.getToolbarRightTv().equals(getString(R.string.select_all))) {
                    toolbar.setRightText(getString(R.string.unselect_all));
                    _adapter.selectAll();
                } else if (toolbar.getToolbarRightTv().equals(getString(R.string.unselect_all))) {
                    toolbar.setRightText(getString(R.string.select_all));
                    _adapter.unSelectAll();
                }
            }
        });

        act_select_bottombar_size_tv.setOnClickListener(this);
        // The overlay's close icon only hides it; the selection is kept.
        _selectListView._closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _selectListView.setVisibility(View.GONE);
            }
        });

    }

    private void loadData() {
        // The root crumb stays first, because truncation keeps every entry up to the tapped one.
        titleList.add(getString(R.string.select_file_local_root));
        // MyLinkMovementMethod lets the ClickableSpans receive taps, and horizontal scrolling
        // keeps the trail on one line so initCompanyDepartment can scroll it.
        act_select_name_tv.setMovementMethod(new MyLinkMovementMethod());
        act_select_name_tv.setHorizontallyScrolling(true);
        act_select_name_tv.setLongClickable(false);
    }

    /**
     * Called by the adapter with the folder just entered. The folder is appended to the trail,
     * which is then redrawn, and the bottom-bar buttons are enabled only while something is
     * selected.
     */
    TiCallback<String> callback = new TiCallback<String>() {
        @Override
        public void process(String s) {
            File file = new File(s);
            titleList.add(file.getAbsolutePath());
            initCompanyDepartment();
            if (_adapter.getSelectedList() != null && _adapter.getSelectedList().size() > 0) {
                act_select_bottombar_size_tv.setEnabled(true);
                act_select_bottombar_done_tv.setEnabled(true);
            } else {
                act_select_bottombar_size_tv.setEnabled(false);
                act_select_bottombar_done_tv.setEnabled(false);
            }
        }
    };

    /**
     * Receives the selected count; null counts as 0, and 0 also hides the overlay and disables
     * both bottom-bar buttons.
     */
    TiCallback<Integer> selectedCallback = new TiCallback<Integer>() {
        @Override
        public void process(Integer num) {
            act_select_bottombar_size_tv.setText((num == null ? "0" : num) + getString(R.string.selected));
            if(num == null || num == 0){
                act_select_bottombar_size_tv.setEnabled(false);
                act_select_bottombar_done_tv.setEnabled(false);
                _selectListView.setVisibility(View.GONE);
            }else {
                act_select_bottombar_size_tv.setEnabled(true);
                act_select_bottombar_done_tv.setEnabled(true);
            }
        }
    };

    private void initCompanyDepartment() {
        act_select_name_tv.setText("");
        for (int i = 0, size = titleList.size(); i < size; i++) {
            // Entries 0 and 1 are labels shown as they are; deeper entries show only their last
            // name, e.g. "/sdcard/Download" shows as "Download".
            String path = i > 1 ? new File(titleList.get(i)).getName() : titleList.get(i);
            // Only the final entry is passed as lastOne, so every earlier crumb gets a working tap
            // handler and a separator.
            act_select_name_tv.append(appendDepartment(path, titleList.get(i), i == (size - 1)));
        }
        int textLocation = (int) act_select_name_tv.getLayout().getLineWidth(0);
        if (textLocation > act_select_name_tv.getRight() - act_select_name_tv.getLeft()) {
            act_select_name_tv.scrollTo(textLocation - act_select_name_tv.getWidth(), 0);
        } else {
            act_select_name_tv.scrollTo(0, 0);
        }
    }

    /**
     * Builds one crumb as a span over its text, colored green when tappable and text_color when it
     * is the last one. Non-last crumbs get a " > " separator after the span.
     */
    private SpannableStringBuilder appendDepartment(String text, final String path, final boolean lastOne) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The size left after truncation picks the level. Above 2 reloads the folder at
                // the end of the trail. Exactly 2 is category level: it shows the saved query
                // list, or the card root if there is none. Exactly 1 returns to the category
                // panel.
                if (!lastOne) {
                    removeHistoryList(path);
                    if (titleList.size() > 2) {
                        _adapter.setDatatoAdapter(titleList.get(titleList.size() - 1));
                    } else if (titleList.size() == 2) {
                        if (_pathList != null && _pathList.size() > 0) {
                            _adapter.setListtoAdapter(_pathList);
                        } else {
                            _adapter.setDatatoAdapter(Consts.getExternalSdCardPath());
                        }
                    } else if (titleList.size() == 1) {
                        // A new adapter drops every current selection, so the count text and
                        // buttons are reset to match.
                        _adapter = new SelectLocalFileAdater(callback, selectedCallback);
                        act_select_rv.setAdapter(_adapter);
                        toolbar.setRightText("");
                        act_select_bottombar_size_tv.setText("0" + getString(R.string.selected));
                        act_select_dir_ll.setVisibility(View.VISIBLE);
                        act_select_rv.setVisibility(View.GONE);
                        act_select_bottombar_rl.setVisibility(View.GONE);
                        act_select_bottombar_size_tv.setEnabled(false);
                        act_select_bottombar_done_tv.setEnabled(false);
                    }
                    initCompanyDepartment();
                    // Any navigation sets the right toolbar label back to select-all, so the
                    // toggle starts fresh on the new level.
                    toolbar.setRightText(getString(R.string.select_all));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                int colorId = lastOne ? R.color.text_color : R.color.green_color;
                ds.setColor(ContextCompat.getColor(SelectLocalFileActivity.this, colorId));
                ds.setUnderlineText(false);
            }
        }, 0, spannable.length(), 0);
        if (!lastOne) {
            spannable.append(" > ");
        }
        return spannable;
    }

    /**
     * Keeps entries up to and including the first one that is the same String object as
     * currentPath. This works because crumbs capture the exact objects stored in titleList. If
     * nothing matches, the whole list is kept.
     */
    private void removeHistoryList(String currentPath) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < titleList.size(); i++) {
            String path = titleList.get(i);
            list.add(path);
            if (path == currentPath) {
                break;
            }
        }
        titleList.clear();
        titleList.addAll(list);
    }

    @Override
    public void onClick(View v) {
        // Any of these clicks first resets the right toolbar label to select-all.
        toolbar.setRightText(getString(R.string.select_all));
        switch (v.getId()) {
            case R.id.act_select_allfiles_rl:
                act_select_dir_ll.setVisibility(View.GONE);
                act_select_rv.setVisibility(View.VISIBLE);
                act_select_bottombar_rl.setVisibility(View.VISIBLE);
                // All-files browses the card root directly, with no MediaStore query.
                _adapter.setDatatoAdapter(Consts.getExternalSdCardPath());
                // The category crumb for all-files uses the select_all string.
                titleList.add(getString(R.string.select_all));
                // Clearing the saved query list makes a later return to category level fall back
                // to the card root.
                if (_pathList != null) {
                    _pathList.clear();
                }
                initCompanyDepartment();
                break;
            case R.id.act_select_document_rl:
                // setList delivers its result on the worker thread, so the adapter update is
                // posted back to the UI thread. It passes _pathList, the same list the worker
                // filled.
                setList(1, new TiCallback<List<File>>() {
                    @Override
                    public void process(List<File> arg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setListtoAdapter(_pathList);
                            }
                        });
                    }
                });
                // The crumb is added at once, before the query finishes.
                titleList.add(getString(R.string.select_file_local_document));
                initCompanyDepartment();
                break;
            case R.id.act_select_video_rl:
                setList(2, new TiCallback<List<File>>() {
                    @Override
                    public void process(List<File> arg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setListtoAdapter(_pathList);
                            }
                        });
                    }
                });
                titleList.add(getString(R.string.select_file_local_video));
                initCompanyDepartment();
                break;
            case R.id.act_select_music_rl:
                setList(3, new TiCallback<List<File>>() {
                    @Override
                    public void process(List<File> arg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setListtoAdapter(_pathList);
                            }
                        });
                    }
                });
                // The music case adds the same video label as its crumb.
                titleList.add(getString(R.string.select_file_local_video));
                initCompanyDepartment();
                break;
            case R.id.act_select_pic_rl:
                setList(4, new TiCallback<List<File>>() {
                    @Override
                    public void process(List<File> arg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setListtoAdapter(_pathList);
                            }
                        });
                    }
                });
                titleList.add(getString(R.string.select_file_local_picture));
                initCompanyDepartment();
                break;

            // Toggles the overlay, building a new list adapter from the current selection each
            // time it opens.
            case R.id.act_select_bottombar_size_tv:
                if (_selectListView.getVisibility() == View.GONE) {
                    LocalFileChoiceListAdapter adapter = new LocalFileChoiceListAdapter();
                    adapter.setDataToAdpater(_adapter.getSelectedAll(), choiceCallback);
                    _selectListView.setRecyclerViewAdapter(adapter);
                    _selectListView.setVisibility(View.VISIBLE);
                } else {
                    _selectListView.setVisibility(View.GONE);
                }
                break;
            case R.id.act_select_bottombar_done_tv:
                _adapter.getSelectedList();
                Intent i = new Intent();
                // The selected paths go back under "FILES"; the caller reads them in its result
                // handler.
                i.putStringArrayListExtra("FILES", _adapter.getSelectedList());
                setResult(RESULT_OK, i);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * @param type     1-文档， 2-视频，3-音乐，4-图片
     * @param callback receives the collected file list
     */
    private void setList(final int type, final TiCallback<List<File>> callback) {
        // Shows the list and bottom bar and hides the category panel. It gives _pathList a new
        // list before the worker starts, so earlier results are not reused.
        act_select_rv.setVisibility(View.VISIBLE);
        act_select_bottombar_rl.setVisibility(View.VISIBLE);
        act_select_dir_ll.setVisibility(View.GONE);
        _pathList = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path;
                ContentResolver resolver = getContentResolver();
                Cursor cursor = null;
                Uri filesUri = null;
                // Type 1 queries the Files table for five document MIME types. Types 2 and 3 use
                // the video and audio tables with their own MIME filters. All three sort by
                // DATE_MODIFIED, which SQL sorts ascending by default.
                if (type == 1) {
                    // Need API Level 11
                    if (Build.VERSION.SDK_INT >= 11) {
                        filesUri = MediaStore.Files.getContentUri("external");
                    }
                    String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                            + " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?";
                    String[] selectionArgsPdf = new String[]{"text/plain", "application/msword",
                            "application/vnd.ms-excel", "application/mspowerpoint", "application/pdf"};
                    String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;
                    cursor = resolver.query(filesUri, null, selection, selectionArgsPdf, sortOrder);
                } else if (type == 2) {
                    filesUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    String videoSelection = new StringBuilder()
                            .append(MediaStore.Video.Media.MIME_TYPE).append("=?")
                            .append(" or " + MediaStore.Video.Media.MIME_TYPE + "=?")
                            .append(" or " + MediaStore.Video.Media.MIME_TYPE + "=?")
                            .toString();
                    String[] videoArg = new String[]{"video/mpeg", "video/mp4", "video/avi"};
                    String videoOder = MediaStore.Video.Media.DATE_MODIFIED;
                    cursor = resolver.query(filesUri, null, videoSelection, videoArg, videoOder);
                } else if (type == 3) {
                    filesUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String musicSelection = new StringBuilder()
                            .append(MediaStore.Audio.Media.MIME_TYPE).append("=?")
                            .append(" or " + MediaStore.Audio.Media.MIME_TYPE + "=? ")
                            .toString();
                    String[] musicArg = new String[]{"audio/mpeg"};
                    String musicOder = MediaStore.Audio.Media.DATE_MODIFIED;
                    cursor = resolver.query(filesUri, null, musicSelection, musicArg, musicOder);
                } else if (type == 4) {
                    // Pictures project only the DATA column, with no filter or sort order.
                    filesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String[] projection = new String[]{MediaStore.Images.Media.DATA};
                    cursor = resolver.query(filesUri, projection, null, null, null);
                }
                // With no cursor the method returns without calling the callback, so the adapter
                // is not updated.
                if (cursor == null) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    do {
                        // Each row reads its file path from the DATA column of the table that
                        // matches the type.
                        path = "";
                        if (type == 1) {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        }
                        if (type == 2) {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        } else if (type == 3) {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        } else if (type == 4) {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        }
                        _pathList.add(new File(path));
                    } while (cursor.moveToNext());
                }
                // The callback runs on this worker thread, before the cursor is closed.
                callback.process(_pathList);
                cursor.close();
            }
        }).start();
    }

    /**
     * Launches the picker with request code 3; context must be an Activity because it is cast to
     * one.
     */
    public static void gotoSelectLocalFileActivity(Context context) {
        Intent intent = new Intent(context, SelectLocalFileActivity.class);
        ((Activity) context).startActivityForResult(intent, 3);
    }

}
