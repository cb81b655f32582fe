/*
 * Builds an Android Dialog from the inflated obdialog layout, with title and content text and
 * confirm and cancel buttons. It resolves every view and resource by name through ResourceUtil.
 * The type given to the constructor picks a variant that shows or hides the tutorial section,
 * check box and device image and text. Button clicks, the back key and check-box changes go to
 * optional listeners from the setters. The handlers read those fields when an event fires, so the
 * listeners can be set after construction. Focus drives button opacity, onHover tests a screen
 * point against both buttons, and callers show the result through getDialog.
 */
package com.selvalix.unityadapt;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnHoverListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class ObDialog implements OnClickListener {
    public interface OnExitListener {
        void onExit();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnCheckChangedListener {
        void onCheck(CompoundButton checked, boolean isCheck);
    }

    /**
     * Each may stay null, and every handler checks before calling.
     */
    OnConfirmListener mConfirmListener;
    OnCancelListener mCancelListener;
    OnCheckChangedListener mCheckChangedListener;

    public void setOnConfirmListener(OnConfirmListener listener) {
        mConfirmListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
    }

    public void setOnCheckBoxListener(OnCheckChangedListener listener) {
        mCheckChangedListener = listener;
    }

    Activity mMainActivity;
    Dialog mDialog;

    String mTitleStr;
    String mContentStr;
    TextView mTitle, mContent;
    Button mConfirm, mCancel;
    CheckBox mCheckBox;
    boolean mShowCheckBox;
    /**
     * Record whether the last point passed to onHover lay inside the cancel or confirm button.
     */
    boolean mIsCancelHovered = false;
    boolean mIsConfirmHovered = false;
    /**
     * These select the variant in createDialog. Any other type leaves every
     * section as it was inflated.
     */
    public static final int OB_DIALOG_DEFAULT = 0;
    public static final int OB_DIALOG_TUTORIAL = 1;
    public static final int OB_DIALOG_DEVICE = 2;
    int dialogType;
    Rect mRect = new Rect();
    // Tutorial
    LinearLayout tutorialLayout;
    // Device
    ImageView deviceImage;
    TextView deviceText;
    LinearLayout deviceLayout;
    // Button Layout
    LinearLayout buttonLayout;

    /**
     * Any exception from createDialog is logged and swallowed, so construction does not fail on
     * one. mDialog and some views may then stay null, and getDialog returns null.
     */
    public ObDialog(Activity activity, int type, String titleStr, String contentStr) {
        mMainActivity = activity;
        mTitleStr = titleStr;
        mContentStr = contentStr;
        dialogType = type;
        try {
            createDialog();
        } catch (Exception e) {
            Log.e("createDialog", e.toString());
        }
    }

    /**
     * Takes (x, y) in screen coordinates and tests it against each button by its distance from the
     * button's centre. The buttons from createDialog must exist.
     */
    public void onHover(int x, int y) {
        int[] tmp = new int[2];
        mCancel.getLocationOnScreen(tmp);
        int center_x = tmp[0] + mCancel.getWidth() / 2;
        int center_y = tmp[1] + mCancel.getHeight() / 2;
        // A point is inside when twice its distance from the centre is below the width and the
        // height. For a 200x80 button at (100, 500), the centre is (200, 540). The point (290,
        // 530) gives 180 < 200 and 20 < 80, so it counts as inside.
        if (Math.abs(center_x - x) * 2 < mCancel.getWidth() && Math.abs(center_y - y) * 2 < mCancel.getHeight()) {
            if (!mIsCancelHovered) {
                mIsCancelHovered = true;
            }
        } else {
            mIsCancelHovered = false;

            // Confirm is tested only when the point misses cancel. When it hits cancel,
            // mIsConfirmHovered keeps its previous value.
            mConfirm.getLocationOnScreen(tmp);
            center_x = tmp[0] + mConfirm.getWidth() / 2;
            center_y = tmp[1] + mConfirm.getHeight() / 2;
            if (Math.abs(center_x - x) * 2 < mConfirm.getWidth()
                    && Math.abs(center_y - y) * 2 < mConfirm.getHeight()) {
                if (!mIsConfirmHovered) {
                    mIsConfirmHovered = true;
                }
            } else {
                mIsConfirmHovered = false;
            }
        }
    }

    /**
     * Every view is looked up by resource name. A missing view other than the title throws a
     * NullPointerException at its first use, and the constructor catches it.
     */
    public void createDialog() {

        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        View v = inflater.inflate(ResourceUtil.getLayoutId(mMainActivity, "obdialog"), null);

        // This only logs, so a null view then fails at the next findViewById.
        if (null == v) {
            Log.e("createDialog", "inflater.inflate(R.layout.obdialog, null) return null");
        }

        mTitle = v.findViewById(ResourceUtil.getId(mMainActivity, "dialog_title"));
        mContent = v.findViewById(ResourceUtil.getId(mMainActivity, "dialog_content"));
        if (mTitle == null) {
            Log.e("createDialog", "mTitle is null");
            if (v.findViewById(ResourceUtil.getId(mMainActivity, "dialog_title")) == null) {
                Log.e("createDialog", "v.findViewById(R.id.dialog_title) == null");
            }
            // Without a title view the dialog is never created and mDialog stays null.
            return;
        }
        mTitle.setText(mTitleStr);
        mContent.setText(mContentStr);

        buttonLayout = v.findViewById(ResourceUtil.getId(mMainActivity, "button_layout"));

        mConfirm = v.findViewById(ResourceUtil.getId(mMainActivity, "dialog_confirm"));
        mCancel = v.findViewById(ResourceUtil.getId(mMainActivity, "dialog_cancel"));
        // Hovering a button moves focus to it, so its focus listener raises its opacity.
        mConfirm.setOnHoverListener(new OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                mConfirm.requestFocus();
                // Returning false leaves the hover event unconsumed.
                return false;
            }
        });
        mCancel.setOnHoverListener(new OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                mCancel.requestFocus();
                return false;
            }
        });

        // Both buttons start at alpha 125 of 255, about half opaque. Gaining focus sets 255 and
        // losing it sets 125 again.
        mCancel.getBackground().setAlpha(125);
        mConfirm.getBackground().setAlpha(125);

        mCancel.setFocusable(true);
        // Focusable in touch mode as well, so requestFocus from the hover listeners succeeds while
        // the device is in touch mode.
        mCancel.setFocusableInTouchMode(true);
        mCancel.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    mCancel.getBackground().setAlpha(255);
                else
                    mCancel.getBackground().setAlpha(125);
            }
        });
        mConfirm.setFocusable(true);
        mConfirm.setFocusableInTouchMode(true);
        mConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    mConfirm.getBackground().setAlpha(255);
                else
                    mConfirm.getBackground().setAlpha(125);
            }
        });

        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        tutorialLayout = v.findViewById(ResourceUtil.getId(mMainActivity, "custom_tutorial"));
        mCheckBox = v.findViewById(ResourceUtil.getId(mMainActivity, "checkBox"));
        deviceLayout = v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device"));
        deviceText = v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_text"));

        // The dialog_view frame, not the inflated root, becomes the dialog's content.
        FrameLayout frameLayout = v.findViewById(ResourceUtil.getId(mMainActivity, "dialog_view"));

        // create dialog
        mDialog = new Dialog(mMainActivity);
        // requestFeature must come before setContentView, or the window throws.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setContentView(frameLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // set dialog options
        switch (dialogType) {
            // Hides the tutorial, the check box and its prompt, and the device image and text.
            // Title, content and buttons stay over the dialog_bg background.
            case OB_DIALOG_DEFAULT:
                tutorialLayout.setVisibility(View.GONE);
                mCheckBox.setVisibility(View.GONE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "checkBoxprompt")).setVisibility(View.GONE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_image")).setVisibility(View.GONE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_text")).setVisibility(View.GONE);
                frameLayout.setBackgroundResource(ResourceUtil.getDrawableId(mMainActivity, "dialog_bg"));
                break;
            // Shows the tutorial section and the check box, whose changes go to
            // mCheckChangedListener when one is set. The checkBoxprompt view keeps its inflated
            // visibility.
            case OB_DIALOG_TUTORIAL:
                tutorialLayout.setVisibility(View.VISIBLE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_image")).setVisibility(View.GONE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_text")).setVisibility(View.GONE);
                mCheckBox.setVisibility(View.VISIBLE);
                mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (mCheckChangedListener != null) {
                            mCheckChangedListener.onCheck(buttonView, isChecked);
                        }
                    }
                });
                frameLayout.setBackgroundResource(ResourceUtil.getDrawableId(mMainActivity, "dialog_bg"));
                break;
            // Shows only the device image and text with the buttons, hiding title and content, and
            // keeps the inflated background.
            case OB_DIALOG_DEVICE:
                Log.d("ObDialog", "Set Dialog no device show");
                tutorialLayout.setVisibility(View.GONE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_image")).setVisibility(View.VISIBLE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "custom_device_text")).setVisibility(View.VISIBLE);
                mCheckBox.setVisibility(View.GONE);
                v.findViewById(ResourceUtil.getId(mMainActivity, "checkBoxprompt")).setVisibility(View.GONE);

                mContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
                // The cast requires button_layout's parent to be a FrameLayout. The 20 is a bottom
                // margin in pixels.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonLayout.getLayoutParams();
                lp.setMargins(0, 0, 0, 20);
                buttonLayout.setLayoutParams(lp);
                break;
            // Any other type leaves the listener on the check box unset.
            default:
                break;
        }
        mDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key reports a cancel, and events whose repeat count is above zero are
                // skipped.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (mCancelListener != null) {
                        mCancelListener.onCancel();
                    }
                }
                // Returning false lets the dialog's default key handling run as well.
                return false;
            }
        });
    }

    public Dialog getDialog() {
        return mDialog;
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by ids looked up by name on each click. Neither branch
        // dismisses the dialog here.
        int id = v.getId();
        if (id == ResourceUtil.getId(mMainActivity, "dialog_cancel")) {
            if (mCancelListener != null) {
                mCancelListener.onCancel();
            }
        } else if (id == ResourceUtil.getId(mMainActivity, "dialog_confirm")) {
            if (mConfirmListener != null) {
                mConfirmListener.onConfirm();
            }
        }
    }
}
