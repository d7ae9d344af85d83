/*
 * Lets the user pick images from the device's MediaStore: either one image that is returned at
 * once, or several up to a count the caller supplies. A single-thread executor queries all images,
 * newest first. The UI thread then groups them by parent folder into _list, where index 0 holds
 * every image and each later index holds one folder, and _directoryNameMap gives each index its
 * name. The grid adapter shows whichever list _showImageList points to, and the directory popup
 * switches that reference. Selections live in _selectedMap, keyed by file path; sending, or a
 * confirmed preview, puts the chosen TiMediaData into the result intent and finishes.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.models.TiMediaData;
import com.brilerix.ui.controls.MyImageView;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("ALL")
public class ChoiceImagesActivity extends SwipeBackActivity {

    /**
     * Extra key under which the result intent carries the ArrayList of chosen TiMediaData; the
     * original-size flag travels under "original".
     */
    public static final String RESULT_IMAGE_LIST = "result_image_list";
    /**
     * Key for the paths the caller pre-selects in the launch intent, and also for the selected
     * items handed to the preview screen.
     */
    public static final String SELECTED_LIST = "selected_list";
    /**
     * Exclusive mode hides the bottom bar and the selection overlay, and a tap on a picture
     * returns it at once; multiple mode uses checkboxes and offers a preview.
     */
    public static final int STATE_EXCLUSIVE = 1;
    public static final int STATE_MULTIPLE = 2;

    private static final String COUNT = "count";
    private static final String STATE = "state";
    /**
     * Lets onActivityResult tell the preview screen's result apart from other results.
     */
    private static final int REQUEST_CODE_PREVIEW = 100;

    private int _state;
    /**
     * Upper bound on _selectedMap's size; choiceListener ignores new picks once the map reaches
     * it. Defaults to 1 when the intent lacks it.
     */
    private int _count;
    private TiToolbar _toolbar;
    private TextView _directoryNameTv;
    private LinearLayout _directoryListLayout;
    private RelativeLayout _directoryLayout;
    private TextView _directoryListTitleTv;
    private ImageView _dialogCloseIv;
    private RecyclerView _directoryListRecyclerView;
    private RelativeLayout _directoryNameLayout;
    private ImageView _originalPhotoIv;
    private TextView _originalPhotoTv;
    private TextView _previewTv;
    private RelativeLayout _bottomLayout;
    private RecyclerView _recyclerView;
    /**
     * Keys are image paths. Values are the adapter position at tap time, or 0 for pre-selected
     * paths; only the keys are read in this class.
     */
    private HashMap<String, Integer> _selectedMap;
    private ChoiceRecyclerViewAdapter _imagesAdapter;
    /**
     * Index 0 is the all-images list and the rest are folder groups in the order they were first
     * met; the indices match _directoryNameMap keys and DirectoryAdapter positions.
     */
    private List<List<TiMediaData>> _list;
    private List<TiMediaData> _showImageList;
    private HashMap<Integer, String> _directoryNameMap;
    private DirectoryAdapter _directoryAdapter;
    private ExecutorService eService;

    /**
     * Hides the popup views only when the slide-out animation ends, so the out animation plays
     * before the layout disappears.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            _directoryListLayout.setVisibility(View.GONE);
            _directoryLayout.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eService = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_choice_images);
        _list = new LinkedList<>();
        _directoryNameMap = new HashMap<>();
        _showImageList = new ArrayList<>();
        _selectedMap = new HashMap<>();
        // Order matters: initIntent sets _state before initFindView hides the bottom bar for
        // exclusive mode, and the views must exist before initListener and initAllImages use them.
        initIntent();
        initFindView();
        initListener();
        initAllImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a query already running finish.
        eService.shutdown();
    }

    private void initIntent() {
        if (getIntent().hasExtra(SELECTED_LIST)) {
            // Pre-selected paths count toward _count and appear selected when their image is
            // bound.
            for (String path : getIntent().getStringArrayListExtra(SELECTED_LIST)) {
                _selectedMap.put(path, 0);
            }
        }
        _state = getIntent().getIntExtra(STATE, STATE_EXCLUSIVE);
        _count = getIntent().getIntExtra(COUNT, 1);
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_choice_images_toolbar);
        _toolbar.setMode(3);
        _recyclerView = (RecyclerView) findViewById(R.id.act_choice_images_recyclerview);
        // Three-column vertical staggered grid.
        _recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        _bottomLayout = (RelativeLayout) findViewById(R.id.act_choice_images_bottom_layout);
        _directoryLayout = (RelativeLayout) findViewById(R.id.act_choice_images_dialog_layout);
        // The popup starts hidden; a tap on the directory name toggles it based on this layout's
        // visibility.
        _directoryLayout.setVisibility(View.GONE);
        _directoryListLayout = (LinearLayout) findViewById(R.id.dialog_choice_images_directory_list_layout);
        _directoryListTitleTv = (TextView) findViewById(R.id.dialog_choice_images_bottom_title_tv);
        _directoryListRecyclerView = (RecyclerView) findViewById(R.id.dialog_choice_images_bottom_rv);
        _directoryListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        _directoryAdapter = new DirectoryAdapter();
        _directoryListRecyclerView.setAdapter(_directoryAdapter);
        _directoryNameLayout = (RelativeLayout) findViewById(R.id.act_choice_images_directory_name_layout);
        _directoryNameTv = (TextView) findViewById(R.id.act_choice_images_directory_name_tv);
        _originalPhotoIv = (ImageView) findViewById(R.id.act_choice_images_original_photo_iv);
        _dialogCloseIv = (ImageView) findViewById(R.id.dialog_choice_images_bottom_close_iv);
        _originalPhotoTv = (TextView) findViewById(R.id.act_choice_images_original_tag_tv);
        _previewTv = (TextView) findViewById(R.id.act_choice_images_preview_tv);
        if (_state == STATE_EXCLUSIVE)
            _bottomLayout.setVisibility(View.GONE);
    }

    private void showDirListLayout() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popwindow_in);
        // Both views become visible at once; hiding happens later, in animationListener.
        _directoryListLayout.startAnimation(animation);
        _directoryListLayout.setVisibility(View.VISIBLE);
        _directoryLayout.setVisibility(View.VISIBLE);

    }

    private void dismissDirListLayout() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popwindow_out);
        animation.setAnimationListener(animationListener);
        // The views stay visible until onAnimationEnd, so a toggle tap during the out animation
        // still sees VISIBLE and dismisses again.
        _directoryListLayout.startAnimation(animation);

    }


    private void initListener() {
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImagesResult();
            }
        });
        _originalPhotoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the original-size flag that is passed to the preview and to the result.
                _originalPhotoIv.setSelected(!_originalPhotoIv.isSelected());
            }
        });
        _originalPhotoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _originalPhotoIv.performClick();
            }
        });
        _directoryNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_directoryLayout.getVisibility() == View.VISIBLE)
                    dismissDirListLayout();
                else
                    showDirListLayout();
            }
        });
        _previewTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers the selection in all-images order (newest first) and stops once every
                // key is matched; for example, with 3 selections found at positions 2, 5 and 40,
                // the loop stops at 40. Selected paths absent from the scan are left out.
                ArrayList<TiMediaData> selectedList = new ArrayList<>();
                for (TiMediaData image : _list.get(0)) {
                    if (_selectedMap.containsKey(image.path)) {
                        selectedList.add(image);
                        if (selectedList.size() == _selectedMap.size())
                            break;
                    }
                }
                // Opens the preview on the last selected item. When no selected item is in the
                // list, nothing is opened.
                if (selectedList.isEmpty())
                    return;
                // The selection serves both as the preview's selection and as the list it pages
                // through.
                previewPictureList(selectedList, selectedList, selectedList.size() - 1);
            }
        });

        // An empty listener makes the backdrop clickable, so taps on it are taken by it rather
        // than by the views beneath.
        _directoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        _directoryListTitleTv.setText(getString(R.string.select_photo_album));
        _dialogCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDirListLayout();
            }
        });
    }

    /**
     * selectedList seeds the preview's selection, list is what it pages through, and currentItem
     * is an index into list; the answer arrives in onActivityResult.
     */
    private void previewPictureList(ArrayList<TiMediaData> selectedList, ArrayList<TiMediaData> list, int currentItem) {
        Intent intent = new Intent(ChoiceImagesActivity.this, ChoiceImagesPreviewActivity.class);
        intent.putExtra(SELECTED_LIST, selectedList);
        intent.putExtra("list", list);
        intent.putExtra("original", _originalPhotoIv.isSelected());
        intent.putExtra("position", currentItem);
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    private void choiceCallback() {
        // With 2 selected, the toolbar shows the send label followed by "(2/9)"; send and preview
        // are enabled only when at least one image is selected.
        _toolbar.setRightText(getString(R.string.send) + "(" + _selectedMap.size() + "/9)");
        if (_selectedMap.size() > 0) {
            _toolbar.setToolbarRightTvEnable(true);
            _previewTv.setEnabled(true);
        } else {
            _toolbar.setToolbarRightTvEnable(false);
            _previewTv.setEnabled(false);
        }
    }

    private void sendImagesResult() {
        ArrayList<TiMediaData> resultList = new ArrayList<>();
        // The result follows all-images order, not tap order.
        for (TiMediaData image : _list.get(0)) {
            if (_selectedMap.containsKey(image.path))
                resultList.add(image);
        }
        sendImagesResult(resultList, _originalPhotoIv.isSelected());
    }

    private void sendImagesResult(ArrayList<TiMediaData> list, boolean original) {
        Intent resultIntent = new Intent(this, getIntent().getClass());
        resultIntent.putExtra("original", original);
        resultIntent.putExtra(RESULT_IMAGE_LIST, list);
        // RESULT_OK followed by finish returns control to the caller's onActivityResult, with the
        // request code the caller passed.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the preview also closes this picker, forwarding the preview's
        // "result_list" and its original flag; any other result leaves the picker open with its
        // selection intact.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PREVIEW) {
            ArrayList<TiMediaData> list = data.getParcelableArrayListExtra("result_list");
            boolean original = data.getBooleanExtra("original", false);
            sendImagesResult(list, original);
        }
    }

    /**
     * position indexes _list as given by DirectoryAdapter; the popup is hidden at once, with no
     * out animation.
     */
    public void showImageList(int position) {
        _showImageList = _list.get(position);
        _directoryNameTv.setText(_directoryNameMap.get(position));
        _directoryListLayout.setVisibility(View.GONE);
        _directoryLayout.setVisibility(View.GONE);
        _imagesAdapter.notifyDataSetChanged();
    }

    public void showAllImageList() {
        // Called from the executor thread, so the work is posted to the UI thread. The grid has no
        // adapter until this runs, and choiceCallback fills the toolbar from the pre-selected
        // count.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _directoryNameTv.setText("所有图片");
                _imagesAdapter = new ChoiceRecyclerViewAdapter();
                _recyclerView.setAdapter(_imagesAdapter);
                choiceCallback();
            }
        });

    }

    private void initAllImages() {
        eService.execute(new Runnable() {
            @Override
            public void run() {
                final List<TiMediaData> imageList = new LinkedList<>();
                ContentResolver cr = BrilerixApplication.getInstance().getContentResolver();
                // Fetches only _ID and DATA, ordered by DATE_ADDED descending.
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (cursor.moveToFirst()) {
                    Uri parent = Uri.parse("content://media/external/images/media");
                    do {
                        // The content URI is built from the row's _ID; for example, id 42 gives
                        // .../images/media/42. Glide loads by URI, while the path serves as the
                        // selection key and the folder key.
                        Uri uri = Uri.withAppendedPath(parent, "" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        TiMediaData image = new TiMediaData();
                        image.uri = uri;
                        image.path = path;
                        imageList.add(image);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Grouping runs on the UI thread, where _list and the adapters are read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initDirectory(imageList);
                        _directoryAdapter.notifyDataSetChanged();
                    }
                });
                // Posted after the initDirectory runnable, so the UI thread runs it second, and
                // _showImageList already points to list 0 when the grid adapter is created.
                showAllImageList();
            }
        });
    }

    /**
     * Appends the all-images list first, then one list per folder. For example, /a/DCIM/x.jpg,
     * /a/Pics/y.jpg and /a/DCIM/z.jpg give index 1 "DCIM" holding x and z, and index 2 "Pics"
     * holding y.
     */
    private void initDirectory(List<TiMediaData> imageList) {
        _list.add(imageList);
        _directoryNameMap.put(_list.size() - 1, "所有图片");
        HashMap<String, Integer> hashMap = new HashMap<>();
        for (TiMediaData image : imageList) {
            // The folder key keeps the trailing slash, so "/a/DCIM/x.jpg" gives "/a/DCIM/".
            String path = image.path.substring(0, image.path.lastIndexOf("/") + 1);
            if (!hashMap.containsKey(path)) {
                _list.add(new LinkedList<TiMediaData>());
                hashMap.put(path, _list.size() - 1);
                // Drops the trailing slash, then keeps the last segment: "/a/DCIM/" becomes
                // "/a/DCIM", then "DCIM".
                String name = path.substring(0, path.length() - 1);
                name = name.substring(name.lastIndexOf("/") + 1, name.length());
                _directoryNameMap.put(hashMap.get(path), name);
            }
            _list.get(hashMap.get(path)).add(image);
        }
        // _list holds at least the all-images entry at this point, so the grid starts on index 0.
        if (_list.size() > 0)
            _showImageList = _list.get(0);
    }

    /**
     * Broadcasts a media-scanner request for the images URI; the query in initAllImages does not
     * wait for the scan.
     */
    public static void scanUpdate() {
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scannerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        BrilerixApplication.getInstance().sendBroadcast(scannerIntent);
    }

    /**
     * context must be an Activity because of the cast; the result returns to that activity's
     * onActivityResult with requestCode.
     */
    private static void choiceImages(Context context, ArrayList<String> selectedUri, int state, int count, int requestCode) {
        ChoiceImagesActivity.scanUpdate();
        Intent intent = new Intent(context, ChoiceImagesActivity.class);
        if (null != selectedUri) {
            intent.putExtra(SELECTED_LIST, selectedUri);
        }
        intent.putExtra(STATE, state);
        intent.putExtra(COUNT, count);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void choiceImageExclusive(Context context, int requestCode) {
        // Exclusive mode starts with an empty selection and a limit of 1.
        choiceImages(context, new ArrayList<String>(), STATE_EXCLUSIVE, 1, requestCode);
    }

    public static void choiceImagesMultiple(Context context, ArrayList<String> selectedUri, int requestCode) {
        // Multiple mode allows up to 9, the same bound the toolbar text shows.
        choiceImages(context, selectedUri, STATE_MULTIPLE, 9, requestCode);
    }

    /**
     * One grid cell; setPictureUrl replaces _image on every bind, so the listeners act on the
     * image shown now.
     */
    class ChoiceHolder extends RecyclerView.ViewHolder {
        private MyImageView _pictureIv;
        private MyImageView _backgroundIv;
        private ImageView _choiceIv;
        private ImageView _gifMarkIv;
        private RelativeLayout _choiceLayout;
        private TiMediaData _image;

        public ChoiceHolder(View itemView) {
            super(itemView);
            _pictureIv = (MyImageView) itemView.findViewById(R.id.item_choice_image_picture_iv);
            _backgroundIv = (MyImageView) itemView.findViewById(R.id.item_choice_image_choice_background);
            _choiceIv = (ImageView) itemView.findViewById(R.id.item_choice_image_choice_iv);
            _gifMarkIv = (ImageView) itemView.findViewById(R.id.item_choice_image_gif_mark_iv);
            _choiceLayout = (RelativeLayout) itemView.findViewById(R.id.item_choice_image_choice_layout);
            // In exclusive mode a picture tap selects and returns; in multiple mode the choice
            // layout toggles the selection, and the picture or its background opens the preview.
            if (_state == STATE_EXCLUSIVE) {
                _choiceLayout.setVisibility(View.GONE);
                _pictureIv.setOnClickListener(choiceListener);
            } else {
                _choiceLayout.setVisibility(View.VISIBLE);
                _choiceLayout.setOnClickListener(choiceListener);
                _pictureIv.setOnClickListener(previewListener);
                _backgroundIv.setOnClickListener(previewListener);
            }
        }

        /**
         * Instance field initializers run before the constructor body, so both listeners exist
         * when the constructor attaches them.
         */
        private View.OnClickListener choiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles the selection. When the map is full, a new pick changes nothing,
                // though the cell and toolbar are still refreshed. In exclusive mode _count is 1
                // and the map starts empty, so the first pick is sent at once.
                if (_selectedMap.containsKey(_image.path)) {
                    _selectedMap.remove(_image.path);
                } else {
                    if (_selectedMap.size() < _count) {
                        _selectedMap.put(_image.path, getAdapterPosition());
                        if (_state == STATE_EXCLUSIVE) {
                            sendImagesResult();
                        }
                    }
                }
                setChoiceState();
                choiceCallback();
            }
        };

        /**
         * Pages through a copy of the current list, starting at the tapped position, while the
         * selection is gathered in all-images order, as in the bottom-bar preview.
         */
        private View.OnClickListener previewListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<TiMediaData> selectedList = new ArrayList<>();
                for(TiMediaData image : _list.get(0)) {
                    if (_selectedMap.containsKey(image.path)) {
                        selectedList.add(image);
                        if (selectedList.size() == _selectedMap.size())
                            break;
                    }
                }
                ArrayList<TiMediaData> showList = new ArrayList<>();
                for (TiMediaData image : _showImageList) {
                    showList.add(image);
                }
                // getAdapterPosition indexes _showImageList, because the adapter binds from that
                // list.
                previewPictureList(selectedList, showList, getAdapterPosition());
            }
        };

        public void setPictureUrl(TiMediaData image) {
            _image = image;
            // DiskCacheStrategy.NONE keeps Glide from writing to the disk cache; centerCrop fills
            // the cell.
            Glide.with(itemView.getContext()).load(image.uri)
                    .placeholder(R.drawable.chat_bg_pic_default)
                    .error(R.drawable.chat_bg_pic_default)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(_pictureIv);
            setChoiceState();
            setGifMark();
        }

        /**
         * A selected cell shows its checkbox as selected and its background overlay as visible.
         */
        public void setChoiceState() {
            if (_selectedMap.containsKey(_image.path)) {
                _choiceIv.setSelected(true);
                _backgroundIv.setVisibility(View.VISIBLE);
            } else {
                _choiceIv.setSelected(false);
                _backgroundIv.setVisibility(View.GONE);
            }
        }

        public void setGifMark() {
            // A case-insensitive suffix check that needs no dot, so any path ending in "gif" gets
            // the mark.
            if (_image.path.toLowerCase().endsWith("gif"))
                _gifMarkIv.setVisibility(View.VISIBLE);
            else
                _gifMarkIv.setVisibility(View.GONE);
        }
    }

    class ChoiceRecyclerViewAdapter extends RecyclerView.Adapter<ChoiceHolder> {

        @Override
        public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_choice_image, parent, false);
            return new ChoiceHolder(view);
        }

        @Override
        public void onBindViewHolder(ChoiceHolder holder, int position) {
            // Binds from whatever _showImageList points to now; a folder switch replaces that
            // reference and then notifies.
            holder.setPictureUrl(_showImageList.get(position));
        }

        @Override
        public int getItemCount() {
            return _showImageList.size();
        }
    }

    /**
     * Holds no fields; DirectoryAdapter looks up the row views on each bind.
     */
    class DirectoryHolder extends RecyclerView.ViewHolder {

        public DirectoryHolder(View itemView) {
            super(itemView);
        }
    }

    class DirectoryAdapter extends RecyclerView.Adapter<DirectoryHolder> {

        @Override
        public DirectoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_directory, parent, false);
            return new DirectoryHolder(view);
        }

        @Override
        public void onBindViewHolder(DirectoryHolder holder, final int position) {
            ImageView pictureIv = (ImageView) holder.itemView.findViewById(R.id.item_directory_picture_iv);
            TextView nameTv = (TextView) holder.itemView.findViewById(R.id.item_directory_name_tv);
            // Each row's cover is the first image of its list, which is the newest, given the
            // query order.
            TiMediaData image = _list.get(position).get(0);
            Glide.with(holder.itemView.getContext())
                    .load(image.uri)
                    .placeholder(R.drawable.chat_bg_pic_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(pictureIv);
            nameTv.setText(_directoryNameMap.get(position));
            // position is captured as final; a tap switches the grid to that index of _list.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showImageList(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per _list entry, the all-images entry included.
            return _list.size();
        }
    }
}
