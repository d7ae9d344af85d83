/*
 * Shows Tencent reverse-geocoding POI results as rows of title and address, followed by one extra
 * footer row placed at index list size. Tapping a POI row hands that POI to the callback given at
 * construction. The footer only shows or hides according to the load-more flag.
 */
package com.brilerix.ui.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;

import java.util.ArrayList;
import java.util.List;

public class ChoiceLocationAdapter extends RecyclerView.Adapter<ChoiceLocationAdapter.ChoiceLocationHolder> {
    /**
     * Owned list that setData copies into, so later changes to the caller's list do not reach the
     * adapter.
     */
    private List<Geo2AddressResultObject.ReverseAddressResult.Poi> _list;
    /**
     * Controls footer visibility; it starts false, so the footer stays hidden until
     * setLoadMore(true) is called.
     */
    private boolean _loadMore;
    private TiCallback<Geo2AddressResultObject.ReverseAddressResult.Poi> _setLocationCallback;

    public ChoiceLocationAdapter(TiCallback<Geo2AddressResultObject.ReverseAddressResult.Poi> setLocationCallback) {
        _setLocationCallback=setLocationCallback;
        _list = new ArrayList<>();
    }

    public void setData(List<Geo2AddressResultObject.ReverseAddressResult.Poi> list) {
        _list.clear();
        if (list!=null){
            _list.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Refreshes only the footer, whose position equals the list size; with 3 POIs that is position
     * 3.
     */
    private void setLoadMore(boolean b) {
        _loadMore=b;
        notifyItemChanged(_list.size());
    }

    @NonNull
    @Override
    public ChoiceLocationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_choice_location,parent,false);
        return new ChoiceLocationHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceLocationHolder holder, int position) {
        // Footer row. Its click listener is removed because a recycled holder may still carry a
        // POI listener from an earlier bind.
        if (position==_list.size()){
            holder.setLastVisiable(_loadMore);
            holder.itemView.setOnClickListener(null);
        }else {
            final Geo2AddressResultObject.ReverseAddressResult.Poi data=_list.get(position);
            holder.setContent(data.title,data.address);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _setLocationCallback.process(data);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One more than the POI count to make room for the footer, so an empty list still yields 1
        // item.
        return _list.size()+1;
    }

    class ChoiceLocationHolder extends RecyclerView.ViewHolder{
        private TextView _title;
        private TextView _address;

        public ChoiceLocationHolder(@NonNull View itemView) {
            super(itemView);
            _title=itemView.findViewById(R.id.holder_choice_title_tv);
            _address=itemView.findViewById(R.id.holder_choice_address_tv);
        }

        public void setContent(String title, String address) {
            // Reset to visible because a holder hidden while it was the footer can be reused for a
            // POI row.
            itemView.setVisibility(View.VISIBLE);
            _title.setText(title);
            _address.setText(address);
        }

        public void setLastVisiable(boolean loadMore) {
            itemView.setVisibility(loadMore?View.VISIBLE:View.GONE);
        }
    }
}
