/*
 * Contact picker list with multiple selection. The full contact list, the selected map and the
 * disabled map are static fields of MultipleChoiceActivity, read once when the adapter is
 * constructed, so the activity must create them first, and both sides share the same objects.
 * Selecting a contact stores a TiChatListModel under its userId, taken from TiChatListDb or newly
 * created with sessionId set to that userId. After each change the callback receives the selected
 * count.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.MultipleChoiceActivity;
import com.brilerix.ui.controls.CropCircleTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 类描述：多选联系人页面联系人列表的adapter
 */
public class MultipleChoiceAdapter extends RecyclerView.Adapter<MultipleChoiceAdapter.MultipleChoiceViewHolder> {

    //全部联系人列表引用
    private ArrayList<TiContactInfo> _contactInfoList = MultipleChoiceActivity._selectContactList;

    //已选择列表
    private LinkedHashMap<Long, TiChatListModel> _selectedMap = MultipleChoiceActivity._selectedContactMap;

    //不可点组件的用户Map
    private HashMap<Long, TiContactInfo> _unenableMap = MultipleChoiceActivity._unenableContactMap;

    //显示选择联系人个数
    private TiCallback<Integer> _showSelectedCallback;


    /**
     * Skips disabled and already-selected contacts, so their existing models are kept. Example:
     * with 5 contacts, one disabled and one already selected, the map grows from 1 to 4 entries
     * and the callback receives 4.
     */
    public void selectAll(){
        for(TiContactInfo info : _contactInfoList){
            if(_unenableMap.containsKey(info.userId)||_selectedMap.containsKey(info.userId))continue;
            TiChatListModel model = TiChatListDb.getChatListModel(info.userId,false);
            if(model==null){
                model = new TiChatListModel();
                model.sessionId = info.userId;
            }
            _selectedMap.put(info.userId,model);

        }
        _showSelectedCallback.process(_selectedMap.size());
        notifyDataSetChanged();
    }
    /**
     * Clears the whole shared map, including entries for contacts not shown in this list; the
     * callback then receives 0.
     */
    public void unSelectAll(){
        _selectedMap.clear();
        _showSelectedCallback.process(_selectedMap.size());
        notifyDataSetChanged();
    }
    /**
     * The callback must be non-null: selectAll, unSelectAll and every selection tap call it
     * without a check.
     */
    public MultipleChoiceAdapter(TiCallback<Integer> showSelectedCallback) {
        _showSelectedCallback = showSelectedCallback;
    }



    @Override
    public MultipleChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_multiple_choice, parent, false);
        return new MultipleChoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MultipleChoiceViewHolder holder, int position) {
        holder.setContactInfo(_contactInfoList.get(position));
    }

    @Override
    public int getItemCount() {
        return _contactInfoList.size();
    }


    class MultipleChoiceViewHolder extends RecyclerView.ViewHolder{
        private ImageView _selectIv;
        private ImageView _avatarIv;
        private TextView _nameTv;
        private TextView _departmentTv;


        /**
         * The contact currently bound to this holder; the click listener reads it at click time.
         */
        private TiContactInfo _info;

        public MultipleChoiceViewHolder(View itemView) {
            super(itemView);
            _selectIv = (ImageView)itemView.findViewById(R.id.holder_multiple_choice_select_iv);
            _avatarIv = (ImageView)itemView.findViewById(R.id.holder_multiple_choice_avatar_iv);
            _nameTv = (TextView)itemView.findViewById(R.id.holder_multiple_choice_name_tv);
            _departmentTv = (TextView)itemView.findViewById(R.id.holder_multiple_choice_userinfo_tv);

            initListener();
        }

        /**
         * 描述：初始化监听器
         *
         */
        private void initListener(){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap goes through the check mark's listener, so both taps follow one
                    // rule, including the disabled-contact check.
                    _selectIv.performClick();
                }
            });

            _selectIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //不可选状态,直接return
                    if(_unenableMap.containsKey(_info.userId)){
                        return;
                    }

                    //如果已选中
                    if(_selectedMap.containsKey(_info.userId)){
                        _selectedMap.remove(_info.userId);
                    }else{
                        //先根据sessionid在数据库中查找
                        TiChatListModel model = TiChatListDb.getChatListModel(_info.userId,false);
                        if(model == null){
                            model = new TiChatListModel();
                            model.sessionId = _info.userId;
                        }
                        _selectedMap.put(_info.userId,model);
                    }

                    //回掉更新底部选中文本框
                    _showSelectedCallback.process(_selectedMap.size());
                    // Rebinds only this row, so its check mark reflects the map change.
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }

        /**
         * 描述：设置联系人信息
         *
         * @param info 联系人信息
         */
        public void setContactInfo(TiContactInfo info) {
            _info = info;

            //显示名称
            _nameTv.setText(info.getName());

            String picUrl = info.getPicUrl();
            // The placeholder is shown while the avatar loads, and the image is cropped to a
            // circle.
            Glide.with(_avatarIv.getContext())
                    .load(picUrl).centerCrop()
                    .placeholder(R.drawable.img_defaulthead_nor)
                    .bitmapTransform(new CropCircleTransformation(_avatarIv.getContext()))
                    .into(_avatarIv);

            //显示部门和职称
            _departmentTv.setText(_info.getDepartmentAndTitle());



            // Disabled contacts hide the check mark with INVISIBLE, which keeps its layout space,
            // and their selected state is not updated.
            if(_unenableMap.containsKey(info.userId)){
                //不可选
                _selectIv.setVisibility(View.INVISIBLE);
            }else{
                //可选
                _selectIv.setVisibility(View.VISIBLE);
                //判断选择文本框是否被选中
                _selectIv.setSelected(_selectedMap.containsKey(info.userId));

            }
        }
    }
}
