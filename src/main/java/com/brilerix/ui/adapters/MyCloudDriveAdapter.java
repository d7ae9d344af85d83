/*
 * Shows cloud-drive entries (folders and files) as rows of the shared organization item layout,
 * with an optional selection mode. Selection state lives in a map keyed by entry id, and every
 * change made here reports the new count through the select callback and refreshes the list. A row
 * tap either toggles selection, hands a folder to the callback (or opens a new drive screen while
 * search text is set), or opens a file preview. The trailing icon either reports the entry to the
 * callback or opens a bottom sheet of actions. Only some setters call notifyDataSetChanged; the
 * rest take effect on the next bind.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiBasicModel;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.activities.MyCloudDriveActivity;
import com.brilerix.ui.dialogs.MyCloudDriveBottomDialog;
import com.brilerix.ui.holders.OrganizationHolder;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyCloudDriveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows shown by the adapter, held by reference and not copied, so it is the same list object
     * the caller passed in.
     */
    private ArrayList<TiBasicModel> _arrayList;
    private TiCallback<TiBasicModel> callback;
    /**
     * Selection mode flag: while true, row taps toggle selection instead of opening entries, and
     * checkboxes are shown.
     */
    private boolean _isSelete;
    /**
     * Selected entries keyed by getId(), so two entries with the same id count as one selection.
     */
    private HashMap<Long, TiBasicModel> _selectedMap;
    private Context _context;
    /**
     * Search text; while non-empty, names get a red highlight and folder taps open a new drive
     * activity instead of calling back.
     */
    private String _selectStr;
    /**
     * Right style: the trailing icon is shown only for folders (getType() true) and tapping it
     * reports the entry to the callback; otherwise it opens the bottom action dialog.
     */
    private boolean _rightStyle;
    /**
     * Hides the trailing icon when not in right style.
     */
    private boolean _rightSrcGone;
    private String _dirName;
    private long _rootId;
    private String _name;
    private long _parentDirectoryId;

    /**
     * _context is not set here but in onCreateViewHolder, so anything that uses it needs at least
     * one holder to have been created.
     */
    public MyCloudDriveAdapter(ArrayList<TiBasicModel> arrayList, TiCallback<TiBasicModel> callback, TiCallback<Integer> selectCallback, long rootId, String name) {
        super();
        this._arrayList = arrayList;
        this.callback = callback;
        this._selectedMap = new HashMap<>();
        this._selectCallback = selectCallback;
        this._rootId = rootId;
        this._name = name;
    }

    /**
     * The old list is emptied in place before the reference is swapped, which also empties the
     * caller's list object; a null argument leaves that emptied list in use. The selection map is
     * not touched.
     */
    public void setDataToAdapter(ArrayList<TiBasicModel> arrayList) {
        if (this._arrayList != null && _arrayList.size() > 0) {
            this._arrayList.clear();
        }
        if (null != arrayList) {
            this._arrayList = arrayList;
        }
        notifyDataSetChanged();
    }

    /**
     * Only drops the model from the selection; the row stays in the list.
     */
    public void deleteCurrentModel(TiBasicModel tiBasicModel) {
        if (tiBasicModel != null) {
            this._selectedMap.remove(tiBasicModel.getId());
            _selectCallback.process(_selectedMap.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the selection count after each selection change made by this adapter.
     */
    private TiCallback<Integer> _selectCallback;
    private String _position;
    /**
     * Mail mode: folders cannot be selected (skipped by selectAll, checkbox hidden, taps ignored
     * while selecting).
     */
    private boolean _isMail;

    public void setSelectContent(String seleteContent) {
        this._selectStr = seleteContent;
    }

    public String getSelectContent() {
        return _selectStr;
    }

    /**
     * Does not refresh or report the count, so the caller must do both.
     */
    public void clearSelectedList() {
        if (_selectedMap != null) {
            _selectedMap.clear();
        }
    }

    /**
     * Both values are only passed on to the bottom action dialog.
     */
    public void setPosition(String position, long parentDirectoryId) {
        this._position = position;
        _parentDirectoryId = parentDirectoryId;
        notifyDataSetChanged();
    }

    /**
     * Adds to any existing selection rather than replacing it. Example: 3 files and 2 folders in
     * mail mode with nothing selected reports 3. An empty or null list reports nothing and does
     * not refresh.
     */
    public void selectAll() {
        if (_arrayList != null && _arrayList.size() > 0) {
            for (TiBasicModel model : _arrayList) {
                if (_isMail && model.getType()) {
                    continue;
                }
                _selectedMap.put(model.getId(), model);
            }
            _selectCallback.process(_selectedMap.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only ids in the current list, so selections kept from earlier data stay and are
     * still counted. Example: 2 old and 3 current selected gives a reported count of 2.
     */
    public void unSelectAll() {
        if (_arrayList != null && _arrayList.size() > 0) {
            for (TiBasicModel model : _arrayList) {
                if (_selectedMap.containsKey(model.getId())) {
                    _selectedMap.remove(model.getId());
                }
            }
            _selectCallback.process(_selectedMap.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Every selected model in hash-map order, including ones no longer in the current list.
     */
    public ArrayList<TiBasicModel> getSelectedAll() {
        ArrayList<TiBasicModel> items = new ArrayList<>();
        if (_selectedMap != null) {
            for (Map.Entry<Long, TiBasicModel> entry : _selectedMap.entrySet()) {
                items.add(entry.getValue());
            }
        }
        return items;
    }

    /**
     * Selected models in list order, limited to those in the current list.
     */
    public ArrayList<TiBasicModel> getSelectedList() {
        ArrayList<TiBasicModel> items = new ArrayList<>();
        if (_arrayList != null) {
            for (TiBasicModel item : _arrayList) {
                if (_selectedMap.containsKey(item.getId())) {
                    items.add(item);
                }
            }
        }
        return items;
    }


    public void setRightSrcGone() {
        this._rightSrcGone = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        OrganizationHolder orgHolder = (OrganizationHolder) holder;
        // Holders are recycled, so the icon state is reset on every bind.
        orgHolder.setNorCircleIcon();
        final TiBasicModel _model = _arrayList.get(position);
        if (_selectStr != null && _selectStr.length() > 0) {
            orgHolder.item_organization_name_tv.setText(getMarkString(_model.getName()));
        } else {
            orgHolder.item_organization_name_tv.setText(_model.getName());
        }
        // The checks below set visibility and enabled state on every bind, because recycled
        // holders keep the state of their previous row.
        if (!_rightStyle) {
            // Without right style the trailing icon is hidden while selecting or when turned off
            // by setRightSrcGone.
            if (_rightSrcGone || _isSelete) {
                orgHolder.item_organization_next_iv.setVisibility(View.GONE);
            } else {
                orgHolder.item_organization_next_iv.setVisibility(View.VISIBLE);
                orgHolder.item_organization_next_iv.setImageResource(R.drawable.selector_cloud_next);
            }
        } else {
            if (_model.getType()) {
                orgHolder.item_organization_next_iv.setVisibility(View.VISIBLE);
                orgHolder.item_organization_next_iv.setImageResource(R.drawable.selector_file_next);
            } else {
                orgHolder.item_organization_next_iv.setVisibility(View.GONE);
            }
        }
        if (_model.getType()) {
            orgHolder.item_organization_picutre_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
        } else {
            // File icon is chosen from the name.
            orgHolder.item_organization_picutre_iv.setImageResource(FileUtils.getImageResouse(this._arrayList.get(position).getName(), true));
        }
        if (_isSelete) {
            orgHolder.item_organization_checkbox_iv.setSelected(_selectedMap.containsKey(_model.getId()));
            // In right style a folder that is already selected gets a disabled trailing icon, so
            // it cannot be opened while selected.
            if (_model.getType() && _rightStyle) {
                if (_selectedMap.containsKey(_model.getId())) {
                    orgHolder.item_organization_next_iv.setEnabled(false);
                } else {
                    orgHolder.item_organization_next_iv.setEnabled(true);
                }
            } else {
                orgHolder.item_organization_next_iv.setEnabled(true);
            }
            if (_isMail && _model.getType()) {
                orgHolder.item_organization_checkbox_iv.setVisibility(View.GONE);
            } else {
                orgHolder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
            }
        } else {
            orgHolder.item_organization_checkbox_iv.setVisibility(View.GONE);
        }

        orgHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection mode toggles membership and refreshes the whole list.
                if (getChoseState()) {
                    if (_isMail && _model.getType()) {
                        return;
                    }
                    if (_selectedMap.containsKey(_model.getId())) {
                        _selectedMap.remove(_model.getId());
                    } else {
                        _selectedMap.put(_model.getId(), _model);
                    }
                    _selectCallback.process(_selectedMap.size());
                    notifyDataSetChanged();
                } else {
                    // Uses the position captured at bind time.
                    if (_arrayList.get(position).getType()) {
                        // Blank or whitespace-only search text means normal browsing, so the
                        // folder goes to the callback; during a search it opens in a new drive
                        // activity carrying the root id, the folder's name and id, and this
                        // adapter's _name as DIRNAME.
                        if (_selectStr == null || _selectStr.trim().length() <= 0) {
                            callback.process(_arrayList.get(position));
                        } else {
                            Intent intent = new Intent(_context, MyCloudDriveActivity.class);
                            intent.putExtra("ROOTID", _rootId);
                            intent.putExtra("NAME", _model.getName());
                            intent.putExtra("DIRID", _model.getId());
                            intent.putExtra("DIRNAME", _name);
                            _context.startActivity(intent);
                        }
                    } else {
                        // Files open in the preview screen, with the model serialized to bytes
                        // under "desc".
                        Intent intent = new Intent(v.getContext(), AttachmentPreviewActivity.class);
                        intent.putExtra("desc", TiObjectConverter.getBytes(_model));
                        v.getContext().startActivity(intent);
                    }
                }

            }
        });

        orgHolder.item_organization_next_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (_rightStyle) {
                    callback.process(_arrayList.get(position));
                } else {

                    // _dirName is handed over through setSearchMode.
                    MyCloudDriveBottomDialog bottomDialog = new MyCloudDriveBottomDialog(_context, _arrayList.get(position), _position, _parentDirectoryId, _rootId, _name);
                    bottomDialog.setSearchMode(_dirName);
                    bottomDialog.show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }

    /**
     * @param str 需要判断的字符串,如果包含红色字体
     */
    private SpannableStringBuilder getMarkString(String str) {
        // Highlights the first case-sensitive match of the search text and expects the name to
        // contain it. Example: "report_final.doc" with "final" gives index 7 and a red span over 7
        // to 12.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = str.indexOf(_selectStr);
        builder.append(str);
        // 高亮的字符串
        ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(_context, R.color.bottom_red));
        builder.setSpan(redSpan, index, index + _selectStr.length(), 0);
        return builder;
    }

    public void setDirName(String dirName) {
        this._dirName = dirName;
    }

    /**
     * Does not refresh; the caller must call notifyDataSetChanged for rows to change.
     */
    public void setChoseState(boolean isChose) {
        this._isSelete = isChose;
    }

    public void setNextRightSrc(boolean isChoseStyle) {
        // Turns mail mode off.
        setNextRightSrc(isChoseStyle, false);
    }

    public void setNextRightSrc(boolean isChoseStyle, boolean isMail) {
        this._isMail = isMail;
        this._rightStyle = isChoseStyle;
    }

    public boolean getNextRightSrcMode() {
        return _rightStyle;
    }

    public boolean getChoseState() {
        return _isSelete;
    }


}
