/*
 * Lists the stored login accounts and, outside selection mode, one extra trailing row for adding
 * an account. The selection flag (set through setChoseState) decides the row count and what a tap
 * does. In selection mode a tap toggles the row in _selectedMap and reports the new count through
 * the callback. Otherwise a tap on an account switches the app to that account and restarts the
 * main screen, and a tap on the extra row opens domain input. getSelectedList reads the same map
 * that taps and binds change.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.db.TiNavigatorDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.network.ProcessNavigator;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.AccountActivity;
import com.brilerix.ui.activities.InputDomainActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.holders.AccountHolder;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<AccountHolder> {
    /**
     * May be null; getItemCount and onBindViewHolder treat null as an empty list, which leaves
     * only the add-account row outside selection mode.
     */
    private ArrayList<LoginInfo> _arrayList;
    private boolean _isSelete;
    private TiCallback<Integer> _showSelectedCallback;
    /**
     * Keyed by adapter position rather than by user id, so a selection belongs to a row index, not
     * to an account object.
     */
    private HashMap<Integer, LoginInfo> _selectedMap;
    /**
     * Captured in onCreateViewHolder and then used by binding and by the click handler, which
     * casts it to AccountActivity.
     */
    private Context _context;

    public AccountAdapter(ArrayList<LoginInfo> arrayList, TiCallback<Integer> showSelectedCallback) {
        _arrayList = arrayList;
        _selectedMap = new HashMap<>();
        _showSelectedCallback = showSelectedCallback;
    }

    /**
     * 获取选中的用户列表
     */
    public ArrayList<LoginInfo> getSelectedList() {
        // Entries come out in HashMap iteration order, so the result need not follow the on-screen
        // order of the rows.
        ArrayList<LoginInfo> arrayList = new ArrayList<>();
        for (Map.Entry<Integer, LoginInfo> entry : _selectedMap.entrySet()) {
            arrayList.add(entry.getValue());
        }
        return arrayList;
    }

    @Override
    public AccountHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .holder_account, parent, false);
        return new AccountHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountHolder holder, final int position) {
        // A position at or past the list size is the extra add-account row, which getItemCount
        // appends only outside selection mode.
        if (_arrayList != null && position < _arrayList.size()) {
            LoginInfo loginInfo = _arrayList.get(position);
            // The avatar model is fileUrl joined with pictureUrl, for example "base/" + "a.png"
            // gives "base/a.png"; a null or empty pictureUrl gives an empty string instead of a
            // bare fileUrl.
            String head = loginInfo.userInfo.pictureUrl != null && loginInfo.userInfo.pictureUrl.length() > 0 ? loginInfo.fileUrl + loginInfo.userInfo.pictureUrl
                    : "";
            Glide.with(_context).load(head).centerCrop().placeholder(R.drawable
                    .img_defaulthead_nor).crossFade().bitmapTransform
                    (new CropCircleTransformation(_context)).into
                    (holder._iconIv);
            holder._nameTv.setText(loginInfo.userInfo.getName());
            // The text color is set on every bind because a recycled holder may last have shown
            // the green add-account row.
            holder._nameTv.setTextColor(_context.getResources().getColor(R.color.text_color));
            holder._doMainTv.setVisibility(View.VISIBLE);
            holder._doMainTv.setText(loginInfo.doMain);
            // The current-user mark needs both the registered domain and a user id equal to the
            // LoginInfo singleton, so the same user id on another domain stays unmarked.
            if (Consts.REGISTER_DOMAIN.equals(loginInfo.doMain) && LoginInfo.getInstance().userId == loginInfo.userId) {
                holder._currentUserIv.setVisibility(View.VISIBLE);
            } else {
                holder._currentUserIv.setVisibility(View.GONE);
            }
            holder.v1.setVisibility(View.VISIBLE);
        } else {
            Glide.with(_context).load(R.drawable.my_ic_add_default).centerCrop().crossFade().bitmapTransform
                    (new CropCircleTransformation(_context)).into
                    (holder._iconIv);
            holder._currentUserIv.setVisibility(View.GONE);
            holder._doMainTv.setVisibility(View.GONE);
            holder._nameTv.setText(_context.getString(R.string.add_account));
            holder._nameTv.setTextColor(_context.getResources().getColor(R.color.green_color));
            holder.v1.setVisibility(View.GONE);
        }

        // The checkbox shows the map state for this position; a toggle calls notifyDataSetChanged,
        // which redraws every row.
        if (_isSelete) {
            holder._checkboxIv.setVisibility(View.VISIBLE);
            holder._checkboxIv.setSelected(_selectedMap.containsKey(position));
        } else {
            holder._checkboxIv.setVisibility(View.GONE);
            // Any bind outside selection mode empties the map, so selections are lost on the first
            // rebind after the mode is switched off. Read getSelectedList before that happens.
            _selectedMap.clear();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is read when the tap happens, not when the row was bound.
                if (getChoseState()) {
                    if (_selectedMap.containsKey(position)) {
                        _selectedMap.remove(position);
                    } else {
                        // In selection mode getItemCount leaves out the add row, so the position
                        // indexes a real account here.
                        _selectedMap.put(position, _arrayList.get(position));
                    }
                    // 更新选中数量
                    _showSelectedCallback.process(_selectedMap.size());
                    notifyDataSetChanged();
                } else {
                    if (_arrayList != null && position < _arrayList.size()) {
                        // The switch runs in this order: close the database, point the navigator
                        // at the chosen domain, run ProcessNavigator, store the chosen login info,
                        // then send the broadcast.
                        BrilerixApplication.getInstance().closeDb();
                        TiNavigatorDb.updateCurrentNavigator(_arrayList.get(position).doMain);
                        ProcessNavigator.process();
                        TiLoginInfoDb.saveInstance(_context, _arrayList.get(position));
                        TiBroadcast.sendRemoteBroadcast(255, new TiMessage((byte) 1));
                        // 更新loginInfo
                        LoginInfo loginInfo = TiLoginInfoDb.getInstance(_context);
                        // The singleton is refreshed from what was just stored; if reading it back
                        // gives null, the previous instance stays.
                        if (loginInfo != null) {
                            LoginInfo.setInstance(loginInfo);
                        }
                        // 进入主界面
                        Intent intent = new Intent(_context, MainFrameActivity.class);
                        // CLEAR_TASK together with NEW_TASK replaces the whole task, so the main
                        // frame becomes its root; the hosting activity is then finished as well.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        _context.startActivity(intent);
                        ((AccountActivity) (_context)).finish();
                    } else {
                        // The new-account screen gets the registered domain under the "newaccount"
                        // extra.
                        Intent intent = new Intent(view.getContext(), InputDomainActivity.class);
                        intent.putExtra("newaccount", Consts.REGISTER_DOMAIN);
                        view.getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // With 3 accounts the count is 3 in selection mode and 4 otherwise; with a null list it is
        // 0 or 1.
        return getChoseState() ? _arrayList != null ? _arrayList.size() : 0 : _arrayList != null ? _arrayList.size() + 1 : 1;
    }

    /**
     * Only stores the flag; rows show the change only after the caller triggers a rebind.
     */
    public void setChoseState(boolean isSelect) {
        _isSelete = isSelect;
    }

    public boolean getChoseState() {
        return _isSelete;
    }
}
