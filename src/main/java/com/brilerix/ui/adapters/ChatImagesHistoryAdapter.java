/*
 * Shows chat media history as rows of up to four thumbnails, each row paired with an optional time
 * heading. The adapter hands each row's message list and time string to ChatImagesHistoryHolder,
 * which fills four fixed slots, loads thumbnails with Glide from a cloud file header and marks
 * video messages. A select mode, switched by setSelectState, turns taps into toggles on a map
 * shared with the caller and reports the selected count. Otherwise taps open the video player or
 * pass the file path to a display callback. The select state, map and callbacks are read at bind
 * and click time, so they must be set before a row is bound or tapped.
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
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.VideoPlayerActivity;
import com.brilerix.ui.controls.MyImageView;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatImagesHistoryAdapter extends RecyclerView.Adapter<ChatImagesHistoryAdapter.ChatImagesHistoryHolder> {
    /**
     * One entry per row; each inner list fills the row's slots in order, and only its first four
     * messages are shown.
     */
    private ArrayList<ArrayList<TiChatMessage>> _messagelist;
    /**
     * Parallel to _messagelist: the same position is read from both in onBindViewHolder, so it
     * must hold at least as many entries; a null entry hides that row's time heading.
     */
    private ArrayList<String> _timeList;

    public ChatImagesHistoryAdapter(ArrayList<ArrayList<TiChatMessage>> messagelist, ArrayList<String> timeList) {
        _messagelist = messagelist;
        _timeList = timeList;
    }

    /**
     * Read during bind and on each tap; changing it redraws nothing by itself, so rows show the
     * new mode only when they are bound again.
     */
    private boolean _selectState;

    public void setSelectState(boolean selectState) {
        _selectState = selectState;
    }

    /**
     * Kept by reference and changed in place on taps, so the caller sees every selection; keyed by
     * messageId, and it must be set before select mode is turned on because it is read without a
     * null check.
     */
    private HashMap<String, TiChatMessage> _selectedMap;

    public void setSelectedMap(HashMap<String, TiChatMessage> selectedMap) {
        _selectedMap = selectedMap;
    }

    /**
     * Receives the map's size after each toggle in select mode.
     */
    private TiCallback<Integer> _selectCallback;

    public void setSelectedCountCallback(TiCallback<Integer> callback) {
        _selectCallback = callback;
    }

    /**
     * Receives the bare file path, without the thumbnail prefix, when a non-video slot is tapped
     * outside select mode.
     */
    private TiCallback<String> _displayCallback;

    public void setDisplayCallback(TiCallback<String> callback) {
        _displayCallback = callback;
    }

    @Override
    public ChatImagesHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_chat_images_history, parent, false);
        return new ChatImagesHistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatImagesHistoryHolder holder, int position) {
        holder.setMessage(_messagelist.get(position));
        holder.setTimeText(_timeList.get(position));
    }

    @Override
    public int getItemCount() {
        // Row count comes from the message lists only; _timeList is not consulted.
        return _messagelist.size();
    }

    class ChatImagesHistoryHolder extends RecyclerView.ViewHolder {
        private MyImageView _img0;
        private MyImageView _img1;
        private MyImageView _img2;
        private MyImageView _img3;
        private MyImageView[] _imgArray;
        private MyImageView _background0;
        private MyImageView _background1;
        private MyImageView _background2;
        private MyImageView _background3;
        private MyImageView[] _backgroundArray;
        private ImageView _select0;
        private ImageView _select1;
        private ImageView _select2;
        private ImageView _select3;
        private ImageView[] _selectArray;
        private ImageView _videoMarkIv0;
        private ImageView _videoMarkIv1;
        private ImageView _videoMarkIv2;
        private ImageView _videoMarkIv3;
        private ImageView[] videoMarkArray;
        private TextView _timeTv;
        private ArrayList<TiChatMessage> _messages;

        public ChatImagesHistoryHolder(View itemView) {
            super(itemView);
            _timeTv = itemView.findViewById(R.id.holder_chat_images_history_time_tv);
            _img0 = itemView.findViewById(R.id.holder_chat_images_history_img0);
            _img1 = itemView.findViewById(R.id.holder_chat_images_history_img1);
            _img2 = itemView.findViewById(R.id.holder_chat_images_history_img2);
            _img3 = itemView.findViewById(R.id.holder_chat_images_history_img3);
            // The four slot arrays share indexes: entry i of each array belongs to the same slot,
            // which lets setMessage drive one whole slot with one index.
            _imgArray = new MyImageView[4];
            _imgArray[0] = _img0;
            _imgArray[1] = _img1;
            _imgArray[2] = _img2;
            _imgArray[3] = _img3;

            _background0 = itemView.findViewById(R.id.holder_chat_images_history_img0_background);
            _background1 = itemView.findViewById(R.id.holder_chat_images_history_img1_background);
            _background2 = itemView.findViewById(R.id.holder_chat_images_history_img2_background);
            _background3 = itemView.findViewById(R.id.holder_chat_images_history_img3_background);
            _backgroundArray = new MyImageView[4];
            _backgroundArray[0] = _background0;
            _backgroundArray[1] = _background1;
            _backgroundArray[2] = _background2;
            _backgroundArray[3] = _background3;

            _select0 = itemView.findViewById(R.id.holder_chat_images_history_img0_choice_iv);
            _select1 = itemView.findViewById(R.id.holder_chat_images_history_img1_choice_iv);
            _select2 = itemView.findViewById(R.id.holder_chat_images_history_img2_choice_iv);
            _select3 = itemView.findViewById(R.id.holder_chat_images_history_img3_choice_iv);
            _selectArray = new ImageView[4];
            _selectArray[0] = _select0;
            _selectArray[1] = _select1;
            _selectArray[2] = _select2;
            _selectArray[3] = _select3;

            _videoMarkIv0 = itemView.findViewById(R.id.holder_chat_images_history_img0_video_play_iv);
            _videoMarkIv1 = itemView.findViewById(R.id.holder_chat_images_history_img1_video_play_iv);
            _videoMarkIv2 = itemView.findViewById(R.id.holder_chat_images_history_img2_video_play_iv);
            _videoMarkIv3 = itemView.findViewById(R.id.holder_chat_images_history_img3_video_play_iv);
            videoMarkArray = new ImageView[4];
            videoMarkArray[0] = _videoMarkIv0;
            videoMarkArray[1] = _videoMarkIv1;
            videoMarkArray[2] = _videoMarkIv2;
            videoMarkArray[3] = _videoMarkIv3;
        }

        public void setTimeText(String s) {
            // A null string hides the heading; any other value, including an empty one, shows it.
            if (s == null) {
                _timeTv.setVisibility(View.GONE);
            } else {
                _timeTv.setVisibility(View.VISIBLE);
                _timeTv.setText(s);
            }
        }

        public void setMessage(final ArrayList<TiChatMessage> messages) {
            _messages = messages;

            // Every slot is hidden first so a recycled holder keeps nothing from its last row; for
            // a row of three messages, slots 0 to 2 are shown again and slot 3 stays hidden.
            for (int i = 0; i < _imgArray.length; i++) {
                final MyImageView image = _imgArray[i];
                final MyImageView background = _backgroundArray[i];
                final ImageView select = _selectArray[i];
                final ImageView videoPlayIv = videoMarkArray[i];

                image.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                select.setVisibility(View.GONE);
                videoPlayIv.setVisibility(View.GONE);

                if (i < messages.size()) {
                    image.setVisibility(View.VISIBLE);

                    final TiChatMessage message = messages.get(i);
                    String url = null;
                    // Only a message with header 10 gets a thumbnail; its bytes are converted to a
                    // cloud file info whose path is also used as the tap target.
                    byte[] header = message.message.getHeader((byte) 10, (byte[]) null);
                    if (header != null) {
                        TiCloudFileInfo cloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, header);
                        url = Consts.getFileInfoPath(cloudFileInfo);
                        // The thumbnail URL is the thumb prefix plus the path, while finalUrl
                        // below keeps the bare path.
                        Glide.with(itemView.getContext())
                             .load(Consts.PREFIX_THUMB_URL + url)
                             .centerCrop()
                             .into(image);
                    } else {
                        // Without a header, any pending Glide load into this recycled view is
                        // cancelled and the old picture cleared, so a slot never shows another
                        // message's thumbnail.
                        Glide.clear(image);
                        image.setImageDrawable(null);
                    }

                    // Type 5 messages get the play mark; the same check on tap sends them to the
                    // video player.
                    if (message.type == 5) {
                        videoPlayIv.setVisibility(View.VISIBLE);
                    }

                    // Outside select mode the check mark and highlight stay hidden from the reset
                    // above.
                    if (_selectState) {
                        select.setVisibility(View.VISIBLE);

                        // Selection is looked up by messageId, so messages sharing an id share one
                        // selection.
                        if (_selectedMap.containsKey(message.messageId)) {
                            background.setVisibility(View.VISIBLE);
                            select.setSelected(true);
                        } else {
                            background.setVisibility(View.GONE);
                            select.setSelected(false);
                        }
                    }

                    // Copied into a final local for the listener; it stays null when there was no
                    // header, so a tap on such a non-video slot does nothing outside select mode.
                    final String finalUrl = url;
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap toggles membership, reports the new count and re-binds only
                            // this row so its marks match the map; other rows are not refreshed.
                            if (_selectState) {
                                if (_selectedMap.containsKey(message.messageId)) {
                                    _selectedMap.remove(message.messageId);
                                } else {
                                    _selectedMap.put(message.messageId, message);
                                }
                                _selectCallback.process(_selectedMap.size());
                                setMessage(messages);
                            } else {
                                if (message.type == 5) {
                                    // The player is given the value of header 10 read from the
                                    // message again, not the converted path.
                                    VideoPlayerActivity.goToVideoPlayerActivity(itemView.getContext(), message.message.getHeader((byte) 10).getValue());
                                } else if (finalUrl != null) {
                                    _displayCallback.process(finalUrl);
                                }
                            }
                        }
                    });
                }
            }

        }
    }
}
