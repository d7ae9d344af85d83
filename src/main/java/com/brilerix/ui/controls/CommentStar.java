/*
 * A five-star rating row inflated from item_commentstar. The rating is the index of the highest
 * lit star, 0 to 4, and -1 means no star is lit. Each star click sets the level through
 * setCommentLevel unless the control is untouchable, in which case the click is forwarded to the
 * layout's own performClick.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilerix.R;

/**
 * 评星
 */

public class CommentStar extends RelativeLayout implements View.OnClickListener{
    /**
     * Holds the five star views in order so setCommentLevel can light them by index.
     */
    private View[] stars=new View[5];
    private boolean unTouchable;
    private int   commentLevel;
    private ImageView commentstar0Img;
    private ImageView commentstar1Img;
    private ImageView commentstar2Img;
    private ImageView commentstar3Img;
    private ImageView commentstar4Img;

    public CommentStar(Context context) {
        super(context);
        init_findViewById();
    }

    public CommentStar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_findViewById();
    }

    public CommentStar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_findViewById();
    }


    private void init_findViewById(){
        LayoutInflater.from(getContext()).inflate(R.layout.item_commentstar,this,true);
        commentstar0Img = (ImageView) findViewById(R.id.commentstar0_img);
        commentstar1Img = (ImageView) findViewById(R.id.commentstar1_img);
        commentstar2Img = (ImageView) findViewById(R.id.commentstar2_img);
        commentstar3Img = (ImageView) findViewById(R.id.commentstar3_img);
        commentstar4Img = (ImageView) findViewById(R.id.commentstar4_img);
        commentstar0Img.setSelected(false);
        commentstar1Img.setSelected(false);
        commentstar2Img.setSelected(false);
        commentstar3Img.setSelected(false);
        commentstar4Img.setSelected(false);
        commentstar0Img.setOnClickListener(this);
        commentstar1Img.setOnClickListener(this);
        commentstar2Img.setOnClickListener(this);
        commentstar3Img.setOnClickListener(this);
        commentstar4Img.setOnClickListener(this);
        stars[0]=commentstar0Img;
        stars[1]=commentstar1Img;
        stars[2]=commentstar2Img;
        stars[3]=commentstar3Img;
        stars[4]=commentstar4Img;
        // -1 means no star lit, which matches the deselection done above.
        commentLevel=-1;
    }

    @Override
    public void onClick(View v) {
        // The else below belongs to this if: when untouchable, star taps become a click on the
        // whole control instead of changing the rating.
        if(!unTouchable)
        switch (v.getId()){
            case R.id.commentstar0_img:
                setCommentLevel(0);
                break;
            case R.id.commentstar1_img:
                setCommentLevel(1);
                break;
            case R.id.commentstar2_img:
                setCommentLevel(2);
                break;
            case R.id.commentstar3_img:
                setCommentLevel(3);
                break;
            case R.id.commentstar4_img:
                setCommentLevel(4);
                break;
        }
        else
            performClick();
    }


    public void setUnTouchable(boolean unTouchable) {
        this.unTouchable = unTouchable;
    }

    /**
     * 设置评论等级（0-4）
     * @param level
     */
    public void setCommentLevel(int level){
        // Lights every star up to and including level, so level 2 selects stars 0, 1 and 2. A
        // level below 0 clears all and one above 4 lights all, and either value is stored
        // unchanged.
        for (int i=0;i<5;i++){
            if(i<=level)
                stars[i].setSelected(true);
            else
                stars[i].setSelected(false);

        }
        commentLevel=level;
    }
    public int getCommentLevel(){
        return commentLevel;
    }
}
