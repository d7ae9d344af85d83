/*
 * Shows chat file history as rows, each with a time heading and a nested vertical list of
 * messages. The outer adapter pairs _messagelist and _timeList by index. Each holder creates its
 * nested ItemChatFilesHistoryAdapter once and gives it a new message list on every bind.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.ui.controls.WithScrollRecyclerView;

import java.util.ArrayList;

public class ChatFilesHistoryAdapter extends RecyclerView.Adapter<ChatFilesHistoryAdapter
        .ChatFilesHistoryHolder> {
    private ArrayList<ArrayList<TiChatMessage>> _messagelist;
    private ArrayList<String> _timeList;

    /**
     * Both lists are held by reference. The row count comes from _messagelist, so _timeList must
     * be at least as long.
     */
    public ChatFilesHistoryAdapter(ArrayList<ArrayList<TiChatMessage>> messagelist, ArrayList<String> timeList) {
        _messagelist = messagelist;
        _timeList = timeList;
    }

    @Override
    public ChatFilesHistoryHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .holder_chat_files_history, parent, false);
        return new ChatFilesHistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatFilesHistoryHolder holder, final int position) {
        holder.setFiles(_messagelist.get(position));
        // A null time hides the heading for that row.
        holder.setTimeText(_timeList.get(position));
    }

    @Override
    public int getItemCount() {
        return _messagelist.size();
    }

    /**
     * The nested adapter is created once per holder in the constructor, not on each bind.
     */
    class ChatFilesHistoryHolder extends RecyclerView.ViewHolder {
        private TextView _timeTv;
        private WithScrollRecyclerView _recyclerView;
        private ArrayList<TiChatMessage> _messages;
        private ItemChatFilesHistoryAdapter _adapter;

        public ChatFilesHistoryHolder(View itemView) {
            super(itemView);
            _timeTv = (TextView) itemView.findViewById(R.id
                    .holder_chat_files_history_time_tv);
            _recyclerView = (WithScrollRecyclerView) itemView.findViewById(R.id
                    .holder_chat_files_history_rv);
            _recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            _adapter = new ItemChatFilesHistoryAdapter();
            _recyclerView.setAdapter(_adapter);
        }

        public void setTimeText(String timeText) {
            // Visibility is set in both branches because a recycled holder may last have hidden
            // the heading.
            if (timeText == null) {
                _timeTv.setVisibility(View.GONE);
            } else {
                _timeTv.setVisibility(View.VISIBLE);
                _timeTv.setText(timeText);
            }
        }

        public void setFiles(ArrayList<TiChatMessage> files) {
            _adapter.setData(files);
        }
    }
}
