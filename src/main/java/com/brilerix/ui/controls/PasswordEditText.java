/*
 * Draws each typed character as a filled circle in a row instead of showing the text, shows the
 * hint text when empty, and shows a blinking vertical bar after the last circle while focused.
 * initView sets up the paints, sizes and a blinking Runnable. onAttachedToWindow runs that
 * Runnable on its own thread, and onDetachedFromWindow interrupts it. The thread only asks for a
 * redraw every 500 ms. onDraw decides from the clock whether the bar is in its visible
 * half-second.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

import com.brilerix.R;

public class PasswordEditText extends AppCompatEditText {

    private Paint _passwordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint _hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float passwordWidth = 0.0f;
    private float passwordSpace = 0.0f;
    private String hintText;
    private Runnable _blinkRunnable;
    private Thread _blinkThread;

    public PasswordEditText(Context context){
        super(context);
        initView();
    }
    
    public PasswordEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        initView();
    }
    
    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }
    
    private void initView(){
        
        setCursorVisible(false);
        setSelectAllOnFocus(false);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        hintText = getContext().getString(R.string.inputbox_enter_password);
        // Half of the dimension is stored, so passwordWidth is the circle radius and the full
        // dimension is the diameter.
        passwordWidth = getResources().getDimension(R.dimen.password_width)/2;
        passwordSpace = getResources().getDimension(R.dimen.password_space);
        _hintPaint.setColor(getResources().getColor(R.color.chat_audio_time));
        _hintPaint.setTextSize(getResources().getDimension(R.dimen.password_hint_textsize));
        _passwordPaint.setColor(getResources().getColor(R.color.chat_audio_time));
        _passwordPaint.setTextAlign(Paint.Align.CENTER);
        // Redraw every 500 ms while focused so the cursor line blinks
        _blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends in one of two ways: the interrupt flag is set while running, or
                // sleep throws InterruptedException. Other exceptions are printed and the loop
                // keeps going.
                while(!Thread.currentThread().isInterrupted()){
                    try{
                        Thread.sleep(500);
                        if(isFocused()){
                            // postInvalidate is used because this runs off the UI thread, where
                            // invalidate cannot be called.
                            postInvalidate();
                        }
                    }catch(InterruptedException e){
                        return;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check keeps repeated attaches from starting a second thread. Detach resets the
        // field, so a later attach starts a fresh one.
        if(_blinkThread == null){
            _blinkThread = new Thread(_blinkRunnable);
            _blinkThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(_blinkThread != null){
            _blinkThread.interrupt();
            _blinkThread = null;
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2;
        
        // Circle centres start one radius in. With radius 10 and space 6, the centres fall at 10,
        // 36 and 62. After the loop, circleX holds the centre of the next empty slot.
        float circleX = passwordWidth;
        for(int i=0;i< length();i++){
            canvas.drawCircle(circleX, centerY, passwordWidth, _passwordPaint);
            circleX += passwordSpace + passwordWidth * 2;
        }
        if(length()==0){
            // Placing the baseline half a text size below centre roughly centres the hint
            // vertically.
            canvas.drawText(hintText, 1, centerY+_hintPaint.getTextSize()/2, _hintPaint);
        }
        // Redraws come every 500 ms, and the bar is drawn only in the first half of each second,
        // so it blinks on and off.
        if(isFocused() && System.currentTimeMillis()%1000 < 500){
            // The bar sits one radius left of the next slot's centre. With two circles of radius
            // 10 and space 6, that is 62 - 10 = 52. It spans one hint text size above and below
            // centre.
            canvas.drawLine(circleX-passwordWidth, centerY-_hintPaint.getTextSize(), circleX-passwordWidth, centerY+_hintPaint.getTextSize(), _hintPaint);
        }
    }
    
    /**
     * The call does not redraw, so the new hint shows on the next redraw.
     */
    public void setHintText(String hint){
        hintText = hint;
    }
}
