/*
 * Lists company names and marks the one equal to defaultCompany as chosen. Tapping an unmarked row
 * makes its name the new default, marks that row and passes the name to the callback, while
 * tapping the marked row does nothing. Only the tapped row is redrawn, so other rows reflect the
 * new default at their next bind.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

public class ChoiceCompanyAdapter extends RecyclerView.Adapter<ChoiceCompanyAdapter.ChoiceCompanyHolder> {
    private ArrayList<String> _arrayList;
    private TiCallback<String> _callback;
    /**
     * Compared with equals on each bind; when null, no row is marked.
     */
    private String defaultCompany;

    public ChoiceCompanyAdapter(String defaultCompany, ArrayList<String> arrayList, TiCallback<String> callback) {
        this.defaultCompany = defaultCompany;
        _arrayList = arrayList;
        _callback = callback;
    }

    @Override
    public ChoiceCompanyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choice_company, parent, false);
        return new ChoiceCompanyHolder(view);
    }

    @Override
    public void onBindViewHolder(ChoiceCompanyHolder holder, int position) {
        String company = _arrayList.get(position);
        holder.setItem(company, company.equals(defaultCompany));
    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }

    class ChoiceCompanyHolder extends RecyclerView.ViewHolder {
        private TextView _name;
        private ImageView _choiceIv;

        public ChoiceCompanyHolder(final View itemView) {
            super(itemView);
            _name = itemView.findViewById(R.id.item_choice_company_name_tv);
            _choiceIv = itemView.findViewById(R.id.item_choice_company_iv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon's selected state decides whether a tap counts, and the name is read
                    // back from the TextView so it is the string that was bound.
                    if(!_choiceIv.isSelected()) {
                        defaultCompany = _name.getText().toString();
                        setItem(_name.getText().toString(), true);
                        _callback.process(_name.getText().toString());
                    }
                }
            });
        }

        /**
         * Marks both the icon and the row view so either can style the chosen state.
         */
        public void setItem(String name, boolean select) {
            _name.setText(name);
            _choiceIv.setSelected(select);
            itemView.setSelected(select);
        }
    }
}
