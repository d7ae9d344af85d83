/*
 * Wraps an inflated EditText for phone number entry and gives access to its text, a styled hint
 * and the soft keyboard. A built-in TextWatcher checks the number on every edit and passes the
 * result to the CheckNumber callback, if one has been set. The check only tests for non-empty
 * text, so any characters pass. checkMobileNumber runs the same test on demand.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brilerix.R;

/**
 * 手机号码输入框
 */
public class PhoneNumberEdit extends RelativeLayout {
    
    private CheckNumber _checkNumber;
    private EditText _editText;
    private AbsoluteSizeSpan as = new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.password_hint_textsize), false){
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(ContextCompat.getColor(getContext(), R.color.chat_audio_time));
            ds.setUnderlineText(false);
        }
    };
        
    /**
     * 构造方法
     * @param context 上下文
     */
    public PhoneNumberEdit(Context context) {
        super(context);
        this.initView();
    }
    
    /**
     * 构造方法
     * @param context 上下文
     * @param attrs 属性
     */
    public PhoneNumberEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }
    
    /**
     * 构造方法
     * @param context 上下文
     * @param attrs 属性
     * @param defStyleAttr 风格
     */
    public PhoneNumberEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }
    
    /**
     * 初始化视图
     */
    private void initView() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.edit_phone_number, this, true);
        _editText = (EditText) this.findViewById(R.id.phone_number_edit);
        // The default hint is set only after inflation, because setHintText writes to _editText.
        this.setHintText(this.getContext().getString(R.string.phone_number));
        this.initListener();
    }
        
    /**
     * 初始化监听
     */
    private void initListener() {
        //文本变化时检查号码
        _editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // With no callback set, edits are not checked at all.
                    if (_checkNumber != null) {
                        // The check fires on deletions too. Removing the last character reports
                        // false, and typing the first one reports true.
                        _checkNumber.checkNumber(isValidMobileNo(s.toString()));
                    }
                }
    
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
    
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
    }
    
    /**
     * 验证号码是否非空
     * @param mobileNo 手机号码
     * @return 是否通过验证
     */
    private boolean isValidMobileNo(String mobileNo) {
        // Only emptiness is tested. "abc" returns true and "" returns false.
        return mobileNo.length() > 0;
    }
    
    /**
     * 设置检查号码的回调方法
     * @param checkNumber 检查回调方法
     */
    public void setCheckNumberCallback(CheckNumber checkNumber) {
        this._checkNumber = checkNumber;
    }

    /**
     * 检查号码是否合法
     * @return 是否合法
     */
    public boolean checkMobileNumber() {
        // The check reads the current text at call time, so it works whether or not a callback is
        // set.
        return this.isValidMobileNo(getText());
    }
    
    /**
     * 获取输入文本
     * @return 输入文本
     */
    public String getText() {
        return _editText.getText().toString();
    }
    
    /**
     * 设置文本输入监听
     * @param textChangedListener 文本输入监听
     */
    public void addTextChangedListener(TextWatcher textChangedListener) {
        // Listeners added here run alongside the internal checking watcher and do not replace it.
        this._editText.addTextChangedListener(textChangedListener);
    }
    
    /**
     * 设置提示文本
     * @param hint 提示文本
     */
    public void setHintText(String hint) {
        // Both spans cover the whole hint, from 0 to its length. The size is in raw pixels,
        // because dip is false. For an empty hint the spans cover nothing.
        SpannableString ss = new SpannableString(hint);
        AbsoluteSizeSpan as = new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.password_hint_textsize), false);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.chat_audio_time));
        ss.setSpan(as, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(fcs, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The hint receives a new SpannableString built from ss, which carries the same size and
        // colour spans.
        _editText.setHint(new SpannableString(ss));
    }
    
    /**
     * 显示键盘输入
     */
    public void showInput() {
        // The keyboard request is posted to run 200 ms later on the EditText's queue rather than
        // immediately.
        _editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) PhoneNumberEdit.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED asks the keyboard to stay open until it is hidden explicitly.
                inputManager.showSoftInput(_editText, InputMethodManager.SHOW_FORCED); 
            }
        }, 200);
    }
        
    /**
     * 检查手机号码的接口
     */
    public interface CheckNumber {
        /**
         * Receives true when the input is non-empty and false when it is empty.
         */
        void checkNumber(boolean check);
    }
}
