/*
 * Shows a modal, centered dialog whose single button reports taps to a caller-supplied listener.
 * createPopupDialog inflates the layout and disables back-press and outside-touch cancellation, so
 * dismissing the dialog is left to whoever handles the callback. The listener must be set before
 * the button is tapped.
 */
package com.lanleza.tender.View.TemperatureMonitoring.UserManual;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lanleza.tender.R;

/**
 * Modal user-manual overview with one got-it button; create via createPopupDialog so
 * setClickAction finds its views.
 */
public class UserManualAllPopupDialog extends Dialog implements View.OnClickListener {

    private Button gotItb;

    /**
     * Holds a single listener; each call to setOnPopUpDialogButtonClickListener replaces the
     * previous one.
     */
    private OnPopUpDialogButtonClickListener buttonClickListner;

    public interface OnPopUpDialogButtonClickListener {
        public void gotItButtonClick();
    }

    //******************************************************************************
    //构造函数
    //******************************************************************************
    public UserManualAllPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    //******************************************************************************
    //创建本对话框
    //******************************************************************************
    public static UserManualAllPopupDialog createPopupDialog(Context context){
        UserManualAllPopupDialog popupDialog = new UserManualAllPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.user_manual_all_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // With both cancel paths turned off, the user cannot close the dialog with the back key or
        // a tap outside it.
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    //******************************************************************************
    //设置按钮事件
    //******************************************************************************
    public void setClickAction() {

        this.gotItb = findViewById(R.id.gotItb);
        this.gotItb.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        this.buttonClickListner = listener;
    }

    /**
     * Clicks from any view other than the got-it button are ignored. The dialog stays open after
     * the callback unless the listener dismisses it.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gotItb:
                buttonClickListner.gotItButtonClick();
                break;
            default:
                break;
        }
    }
}
