/*
 * Builds a multi-purpose dialog whose layout mode is fixed at construction by a state constant:
 * titled message with buttons, title only, copy and report menu, save-image menu, report only, or
 * star rating. Titles, texts and button listeners given through the setters are stored and applied
 * once in onCreate, so they must be set before show. The copy and report listener setters,
 * startRingAnim and getDialogCommentLevel touch views directly and need onCreate to have run. The
 * window is sized after the content is set. The static initAlertDialog applies a similar width and
 * dim to any AlertDialog.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.controls.CommentStar;
import com.brilerix.utils.Consts;

public class TiDialogGlobal extends AlertDialog {
    /**
     * Mode values 10 to 15; any other value matches no case in the switch, so no section is
     * revealed, though the button texts and listeners are still applied.
     */
    public static final int NOR = 10;
    public static final int ONLYTITLE = 11;
    public static final int COPY = 12;
    public static final int SAVEIMG = 13;
    public static final int ONLYREPORT = 14;
    public static final int COMMENTSTAR = 15;

    private Context _context;
    /**
     * Always this dialog, so _dialog.findViewById is the same as this.findViewById.
     */
    private AlertDialog _dialog;
    private Handler _handler;
    private int _state;
    private String title;
    private String content;
    private String rightText;
    private View.OnClickListener rightListener;
    private String leftText;
    private View.OnClickListener leftListener;

    private TextView dialogGlobalNorTitle;
    private TextView dialogGlobalContent;
    private ImageView dialog_ringImg;
    private TextView dialogOnlytitle;
    private RelativeLayout dialogGlobalButtonLayout;
    private TextView dialogGlobalButtonRight;
    private TextView dialogGlobalButtonLeft;
    private LinearLayout dialogCopyLayout;
    private TextView dialogCopyText;
    private TextView dialogReportText;
    private RotateAnimation loadAnimation;
    private View dialogDividerV1;
    /**
     * Public so callers can reach the rating control directly; it is null until onCreate runs.
     */
    public CommentStar dialogCommentStar;

    public TiDialogGlobal(Context context, int state) {
        super(context, R.style.TiDialogGlobal);
        _state = state;
        _context = context;
        _dialog = this;
        _handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_global);
        init_findViewById();
        // Window attributes are applied here after the content is set, rather than in the
        // constructor.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // 250dp in pixels; density 2.0 gives 500 px.
        int width = (int) (250 * _context.getResources().getDisplayMetrics().density);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.3f;//Dimness
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

    /**
     * init all view
     */
    private void init_findViewById() {
        dialogGlobalNorTitle = (TextView) _dialog.findViewById(R.id.dialog_global_nor_title);
        dialogGlobalContent = (TextView) _dialog.findViewById(R.id.dialog_global_content);
        dialog_ringImg = (ImageView) _dialog.findViewById(R.id.dialog_ring);
        dialogOnlytitle = (TextView) _dialog.findViewById(R.id.dialog_onlytitle);
        dialogGlobalButtonLayout = (RelativeLayout) _dialog.findViewById(R.id.dialog_cancel_button_layout);
        dialogGlobalButtonRight = (TextView) _dialog.findViewById(R.id.dialog_global_button_right);
        dialogGlobalButtonLeft = (TextView) _dialog.findViewById(R.id.dialog_global_button_left);
        dialogCopyLayout = (LinearLayout) _dialog.findViewById(R.id.dialog_copy_layout);
        dialogCopyText = (TextView) _dialog.findViewById(R.id.dialog_copy_text);
        dialogReportText = (TextView) _dialog.findViewById(R.id.dialog_report_text);
        dialogDividerV1 = (View) _dialog.findViewById(R.id.dialog_divider_v1);
        dialogCommentStar = (CommentStar)_dialog.findViewById(R.id.dialog_commentstar);
        // Each case makes only its own section visible and leaves the rest as the layout defines
        // them.
        switch (_state) {
            case ONLYTITLE:
                this.dialogOnlytitle.setVisibility(View.VISIBLE);
                this.dialogOnlytitle.setText(title);
                dialogGlobalButtonLayout.setVisibility(View.VISIBLE);
                // Calls the private no-argument helper below, not AlertDialog's
                // setCancelable(boolean). COPY, SAVEIMG and ONLYREPORT skip it and keep the
                // dialog's default cancel behaviour.
                setCancelable();
                break;
            case NOR:
                dialogGlobalNorTitle.setVisibility(View.VISIBLE);
                dialogGlobalContent.setVisibility(View.VISIBLE);
                dialogGlobalNorTitle.setText(title);
                dialogGlobalContent.setText(content);
                dialogGlobalButtonLayout.setVisibility(View.VISIBLE);
                setCancelable();
                break;
            case COPY:
                dialogCopyLayout.setVisibility(View.VISIBLE);
                break;
            case SAVEIMG:
                dialogCopyLayout.setVisibility(View.VISIBLE);
                // Save-image mode reuses the copy menu but hides the report entry.
                dialogReportText.setVisibility(View.GONE);
                break;
            case ONLYREPORT:
                dialogCopyLayout.setVisibility(View.VISIBLE);
                dialogCopyText.setVisibility(View.GONE);
                // Report-only mode hides the copy entry and paints the divider white to blend it
                // away.
                dialogDividerV1.setBackgroundColor(ContextCompat.getColor(_context,R.color.white));
                break;
            case COMMENTSTAR:
                this.dialogOnlytitle.setVisibility(View.VISIBLE);
                this.dialogOnlytitle.setText(title);
                dialogCommentStar.setVisibility(View.VISIBLE);
                dialogGlobalButtonLayout.setVisibility(View.VISIBLE);
                setCancelable();
                break;
        }
        // Runs for every state, with null texts and listeners allowed when the setters were not
        // called; the button row is made visible only in ONLYTITLE, NOR and COMMENTSTAR.
        dialogGlobalButtonRight.setText(rightText);
        dialogGlobalButtonRight.setOnClickListener(rightListener);
        dialogGlobalButtonLeft.setText(leftText);
        dialogGlobalButtonLeft.setOnClickListener(leftListener);
    }

    public void setTiDialogTitle(String message) {
        title = message;
    }

    public void setContentMessage(String message) {
        content = message;
    }

    public void setRightTextAndClickListener(String text, View.OnClickListener listener) {
        rightText = text;
        rightListener = listener;
    }

    public void setLeftTextAndClickListener(String text, View.OnClickListener listener) {
        leftText = text;
        leftListener = listener;
    }

    public interface TiDialogCallback {
        void callback();
    }

    public void startRingAnim() {
        // The cast requires R.anim.rotating to define a rotate animation at its root.
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(_context, R.anim.rotating);
        //添加匀速转动动画
        LinearInterpolator lin = new LinearInterpolator();
        loadAnimation.setInterpolator(lin);
        // Shows the spinning ring in place of the content.
        dialog_ringImg.setVisibility(View.VISIBLE);
        dialog_ringImg.setAnimation(loadAnimation);
        // INVISIBLE rather than GONE keeps the content's space, so the dialog does not change size
        // while the ring spins.
        dialogGlobalContent.setVisibility(View.INVISIBLE);
    }

    public void setDialogCopyListener(View.OnClickListener listener) {
        // Needs onCreate to have run, since dialogCopyText is null before that.
        dialogCopyText.setOnClickListener(listener);
    }
    public void setDialogReportListener(View.OnClickListener listener) {
        dialogReportText.setOnClickListener(listener);
    }
    public int getDialogCommentLevel(){
        // Returns the rating from the star control; valid only after onCreate and meaningful in
        // COMMENTSTAR mode.
        return dialogCommentStar.getCommentLevel();
    }
    //show the alert dialog
    public void dialogShow() {
        this.show();
    }

    //close the alert dialog
    public void dialogClose() {
        this.dismiss();
    }

    private void setCancelable() {
        // The back key cancels the dialog, but a tap outside does not.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
    }

    public static void initAlertDialog(AlertDialog dialog)
    {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Width comes from Consts.getDensity with 250, and the rest matches the sizing in
        // onCreate.
        int width = Consts.getDensity(dialog.getContext(),250);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.3f;
        // Call this after the dialog has a window, since getWindow() supplies the target for the
        // attributes.
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

}
