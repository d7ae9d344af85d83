/*
 * A RelativeLayout toolbar that inflates its child views into itself and fills the left, middle
 * and right texts and the back icon's visibility from XML attributes. Screens then call setMode
 * with one of the constants to show, hide or re-skin the right icons and texts, and can call the
 * individual setters and listener methods to adjust it further. The visibility of the top_layout
 * child doubles as the search flag: text changes in the search edit hide it, cancelling the search
 * shows it again, and the back handlers read it to choose between closing the Activity and leaving
 * search.
 */
package com.brilerix.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;

public class TiToolbar extends RelativeLayout {
    public final static int MAINMODE = 1;               //主页模式
    public final static int MIDTITLEMODE = 2;           //标题模式
    public final static int CHATMODE = 3;               //聊天模式
    public final static int MYCONTACTSMODE = 4;         //黄页模式
    public final static int SEARCHMODE = 5;             //搜索模式
    public final static int BATCHMANAGEMENT = 6;        //电话批量管理
    public final static int CONTACTINFO = 7;            //联系人信息
    public final static int EMAILREADING = 8;           //邮件阅读
    public final static int SIMPLEMODE = 9;             //简单模式
    public final static int MAILLIST = 10;              //邮件列表
    public final static int SENDMAIL = 11;              //邮件发送
    public final static int MYCLOUDDRIVE = 12;          //私有云
    public final static int CLOUDDRIVE = 13;            //云媒体
    public final static int PUBLICCLOUDDRIVE = 14;      //公共云
    public final static int TRANSMISSION = 15;          //传输列表

    private int _state;

    /**
     * These start as empty strings but the constructor overwrites them with TypedArray.getString,
     * which yields null when the attribute is absent; setView copies them into the TextViews once.
     */
    private String _leftTv = "";
    private String _midTv = "";
    private String _rightTv = "";
    private boolean _leftIvVisibility;
    private int _rightIvSrc0;
    private int _rightIvSrc;
    private int _rightIvSrc2;
    private boolean _rightIvVisibility;
    private boolean _rightIvVisibility2;

    private ImageView _leftBackIv;
    private RelativeLayout _searchLayout;
    private SearchEditText _searchEdit;
    private TextView _leftNorTv;
    private TextView _midTitleTv;
    private ImageView _rightTag0Iv;
    private ImageView _rightTagIv;
    private ImageView _rightTag2Iv;
    private TextView _rightNorTv;

    public TiToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 按 R.styleable.MyToolbar 中的下标读取属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyToolbar);
        // The attributes are read by raw index into R.styleable.MyToolbar, so these numbers must
        // follow the order in which the attributes are declared there; reordering the declaration
        // silently swaps values. The back icon defaults to visible and the right icons default to
        // hidden.
        _leftTv = typedArray.getString(1);
        _midTv = typedArray.getString(2);
        _rightTv = typedArray.getString(8);
        _leftIvVisibility = typedArray.getBoolean(0, true);
        _rightIvSrc0 = typedArray.getResourceId(4, 0);
        _rightIvSrc = typedArray.getResourceId(3, 0);
        _rightIvSrc2 = typedArray.getResourceId(5, 0);
        _rightIvVisibility = typedArray.getBoolean(6, false);
        _rightIvVisibility2 = typedArray.getBoolean(6, false);
        // Every value has already been copied into a field at this point, so the TypedArray can be
        // recycled before setView uses them.
        typedArray.recycle();

        setView();
    }

    /**
     * Inflating with attachToRoot set to true makes the layout's views children of this toolbar,
     * which is why findViewById on this view can find them straight afterwards.
     */
    private void setView() {

        LayoutInflater.from(getContext()).inflate(R.layout.item_titoolbar, this, true);

        _leftBackIv = (ImageView) findViewById(R.id.toolbar_left_cancel);
        _searchLayout = (RelativeLayout) findViewById(R.id.bottom_search_layout);
        _searchEdit = (SearchEditText) findViewById(R.id.toolbar_mid_search_edit);
        _leftNorTv = (TextView) findViewById(R.id.toolbar_left_nor_tv);
        _midTitleTv = (TextView) findViewById(R.id.toolbar_mid_title_tv);
        _rightTag0Iv = (ImageView) findViewById(R.id.toolbar_right_tag0_iv);
        _rightTagIv = (ImageView) findViewById(R.id.toolbar_right_tag1_iv);
        _rightTag2Iv = (ImageView) findViewById(R.id.toolbar_right_tag2_iv);
        _rightNorTv = (TextView) findViewById(R.id.toolbar_right_nor_tv);

        _leftNorTv.setText(_leftTv);
        _midTitleTv.setText(_midTv);
        _rightNorTv.setText(_rightTv);
        _leftBackIv.setVisibility(_leftIvVisibility ? View.VISIBLE : View.GONE);
        // This installs the default back behaviour. A view holds only one click listener, so
        // setMode(MAINMODE) or setToolbarLeftIvClickListener later replaces it.
        setToolbarFinish();

    }

    /***
     *
     * @param state
     *    设置状态，取值为上面定义的模式常量
     */
    public void setMode(int state) {
        _state = state;
        // Each case changes only the views it names, and any view it does not touch keeps the
        // state set by the constructor or by earlier calls. Calling setMode twice therefore
        // combines the two modes rather than resetting between them, and a value matching no
        // constant changes nothing.
        switch (_state) {
            case MAINMODE:    //登陆的主界面
                // Main mode reuses the back image as a search button by swapping its icon and
                // replacing the finish listener with one that shows a toast.
                setLeftIv(R.drawable.ic_search_nor);
                setToolbarLeftIvClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrilerixApplication.getInstance().shortToast("Search");
                    }
                });
                _rightTag2Iv.setVisibility(VISIBLE);
                break;

            case MIDTITLEMODE:      //中心标题模式
                _leftBackIv.setVisibility(GONE);
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTagIv.setVisibility(VISIBLE);
                _rightTag2Iv.setImageResource(R.drawable.selector_ic_toolbar_more);
                _rightTagIv.setImageResource(R.drawable.selector_ic_toolbar_search);
                break;

            case CHATMODE:      //导航到聊天主界面toolbar
                _rightNorTv.setVisibility(VISIBLE);
                break;

            case MYCONTACTSMODE:      //我的联系人 ,导航到 聊天联系人toolbar
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTagIv.setVisibility(VISIBLE);
                break;

            case SEARCHMODE:        //黄页搜索
                _leftNorTv.setVisibility(GONE);
                _searchEdit.setVisibility(VISIBLE);
                break;

            case BATCHMANAGEMENT:      //电话黄页多选状态
                _rightTag2Iv.setVisibility(GONE);
                _rightTagIv.setVisibility(GONE);
                _rightNorTv.setVisibility(VISIBLE);
                // Batch mode starts with a count of zero, for example "0" followed by the selected
                // string. Callers are expected to rewrite the left text through setLeftText as the
                // selection changes.
                _leftNorTv.setText("0" + getContext().getString(R.string.selected));
                _rightNorTv.setText(getContext().getString(R.string.select_all));
                break;


            case CONTACTINFO:   //我的联系人详情
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTag2Iv.setImageResource(R.drawable.selector_ic_toolbar_more);
                break;

            case EMAILREADING:   //邮件阅读
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTagIv.setVisibility(VISIBLE);
                _rightTagIv.setImageResource(R.drawable.selector_last_mail);
                _rightTag2Iv.setImageResource(R.drawable.selector_next_mail);
                break;

            case SIMPLEMODE:   //简单模式
                _rightNorTv.setVisibility(GONE);
                break;

            case MAILLIST:   //邮件列表
                _rightTagIv.setVisibility(VISIBLE);
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTagIv.setImageResource(R.drawable.selector_multiselect);
                _rightTag2Iv.setImageResource(R.drawable.selector_ic_toolbar_more);
                break;

            case SENDMAIL:   //发邮件
                _rightTagIv.setVisibility(VISIBLE);
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTagIv.setImageResource(R.drawable.selector_attachment);
                _rightTag2Iv.setImageResource(R.drawable.selector_send);
                break;

            case MYCLOUDDRIVE:   //私有云
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTag2Iv.setImageResource(R.drawable.selector_transport);
                _rightTagIv.setVisibility(VISIBLE);
                _rightTagIv.setImageResource(R.drawable.selector_multiselect);
                break;

            case CLOUDDRIVE:   //云媒体
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTag2Iv.setImageResource(R.drawable.selector_transport);
                break;

            case PUBLICCLOUDDRIVE:   //公共云
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTag2Iv.setImageResource(R.drawable.selector_multiselect);
                break;

            case TRANSMISSION:   //传输列表
                _rightTag2Iv.setVisibility(VISIBLE);
                _rightTag2Iv.setImageResource(R.drawable.selector_multiselect);
                break;
        }
    }

    /***
     * 电话黄页多选到单选
     */
    public void setBatchmanagementToSimple(String mailAddress) {
        // Undoes the batch layout: the select-all text is hidden, both right icons come back, and
        // the given text replaces the selection count on the left.
        _rightNorTv.setVisibility(GONE);
        _leftNorTv.setText(mailAddress);
        _rightTag2Iv.setVisibility(VISIBLE);
        _rightTagIv.setVisibility(VISIBLE);
    }

    /***
     * 邮件批量到单模式
     * @param folderAddress
     */
    public void setEmailBatchManagementToSimple(String folderAddress){
        // Unlike setBatchmanagementToSimple, only right icon 2 is made visible here, and right
        // icon 1 keeps its current visibility.
        _leftNorTv.setText(folderAddress);
        _rightNorTv.setVisibility(GONE);
        _rightTag2Iv.setVisibility(VISIBLE);
    }

    /***
     * 通话和聊天详情之间的转换
     */
    public void changeMode(int mode) {
        // Switches between showing the right text and showing right icon 2. Modes other than these
        // two are ignored, and _state is not updated.
        switch (mode) {
            case CHATMODE:
                _rightNorTv.setVisibility(VISIBLE);
                _rightTag2Iv.setVisibility(GONE);
                break;

            case CONTACTINFO:
                _rightNorTv.setVisibility(GONE);
                _rightTag2Iv.setVisibility(VISIBLE);
                break;
        }
    }

    public void setToolbarFinish() {
        _leftBackIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible top layout means no search is in progress, so the back icon closes the
                // screen. The cast requires the toolbar's context to be an Activity. A hidden top
                // layout means a search is showing, so the click goes to the search edit instead
                // of closing the screen.
                if (findViewById(R.id.top_layout).getVisibility() == View.VISIBLE) {
                    ((Activity) getContext()).finish();
                } else {
                    _searchEdit.cancelPerformClick();
                }
            }
        });
    }

    /***
     * 返回键处理
     * @return 处于搜索状态（顶部布局隐藏）时执行左键点击并返回true，否则返回false
     */
    public boolean toobarBackPerformClick() {
        // Only GONE counts as the search state; INVISIBLE returns false. A true result tells the
        // caller the back press was used. performClick runs whatever listener the back icon
        // currently holds, which after setMode(MAINMODE) is the search toast rather than the
        // default handler.
        if (findViewById(R.id.top_layout).getVisibility() == View.GONE) {
            _leftBackIv.performClick();
            return true;
        }
        return false;
    }

    /**
     * 设置左边文本
     *
     * @param text
     */
    public void setLeftText(String text) {
        _leftNorTv.setText(text);
    }

    /**
     * 设置右边文本
     *
     * @param text
     */
    public void setRightText(String text) {
        _rightNorTv.setText(text);
    }

    /**
     * 设置左后退箭头样式
     *
     * @param resId
     */
    public void setLeftIv(int resId) {
        _leftBackIv.setImageResource(resId);
    }

    /**
     * 设置左箭头点击事件
     *
     * @param _onClickListener
     */
    public void setToolbarLeftIvClickListener(OnClickListener _onClickListener) {
        _leftBackIv.setOnClickListener(_onClickListener);
    }

    /**
     * 设置左箭头可见性
     *
     * @param visibility
     */
    public void setToolbarLeftIvVisibilty(int visibility) {
        _leftBackIv.setVisibility(visibility);
    }

    /**
     * 设置右0图点击事件
     *
     * @param _onClickListener
     */
    public void setToolbarRigfhtIv0ClickListener(OnClickListener _onClickListener) {
        _rightTag0Iv.setOnClickListener(_onClickListener);
    }

    /**
     * 设置右一图点击事件
     *
     * @param _onClickListener
     */
    public void setToolbarRightIvClickListener(OnClickListener _onClickListener) {
        _rightTagIv.setOnClickListener(_onClickListener);
    }

    /**
     * 设置右二图片源
     *
     * @param resId
     */
    public void setToolbarRightIv2ImageResource(int resId) {
        _rightTag2Iv.setImageResource(resId);
    }

    /**
     * 设置右二图点击事件
     *
     * @param _onClickListener
     */
    public void setToolbarRightIv2ClickListener(OnClickListener _onClickListener) {
        _rightTag2Iv.setOnClickListener(_onClickListener);
    }

    public void setToolbarRightIvImageResource(int resId) {
        _rightTagIv.setImageResource(resId);
    }

    public void setToolbarRightIvEnable(boolean enable) {
        _rightTagIv.setEnabled(enable);
    }

    public void setToolbarRightIv2Visibilty(int visibility) {
        _rightTag2Iv.setVisibility(visibility);
    }

    public void setToolbarRightGone() {
        _rightTagIv.setVisibility(GONE);
        _rightTag2Iv.setVisibility(GONE);


    }

    public void setToolbarRightIv2Enable(boolean enable) {
        _rightTag2Iv.setEnabled(enable);
    }

    public void setToolbarRightTvClickListener(OnClickListener _onClickListener) {
        _rightNorTv.setOnClickListener(_onClickListener);
    }

    public String getToolbarRightTv() {
        return _rightNorTv.getText().toString();
    }

    public void setToolbarRightTvEnable(boolean enable) {
        _rightNorTv.setEnabled(enable);
    }

    public void setSpeakerVisibility(boolean b) {
        // The speaker view is looked up on each call because no field keeps a reference to it.
        findViewById(R.id.toolbar_left_speaker_iv).setVisibility(b ? VISIBLE : GONE);
    }

    /***
     * 设置搜索框可见性
     * @param visibility
     */
    public void setSearchLayout(int visibility) {
        _searchLayout.setVisibility(visibility);
    }

    //搜索框文本变化监听
    public void setSearchEditTextChange(final SearchEditText.textChangedCallback callback) {

        _searchEdit.setNorState();

        // Every text change hides the top layout, which enters the search state that
        // setToolbarFinish and toobarBackPerformClick check. The callback is then called on each
        // change, so it must not be null.
        _searchEdit.setTextChangedCallback(new SearchEditText.textChangedCallback() {
            @Override
            public void textChanged(String s) {
                findViewById(R.id.top_layout).setVisibility(GONE);
                callback.textChanged(s);
            }
        });

    }

    /***
     * 设置搜索框取消点击事件
     * @param listener
     */
    public void setSearchCancelListener(final OnClickListener listener) {

        _searchEdit.setCancelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top layout is shown again before the caller's listener runs, so the toolbar
                // has already left the search state when the listener runs. The listener receives
                // the search edit as its view and must not be null.
                _searchEdit.setRestoreEditState();
                findViewById(R.id.top_layout).setVisibility(VISIBLE);
                listener.onClick(_searchEdit);
            }
        });
    }

}
