/*
 * Shows a modal, centered dialog with a single got-it button whose taps go to a caller-supplied
 * listener. createPopupDialog inflates the layout and disables back-press and outside-touch
 * cancellation. setClickAction must then be called on the returned dialog to wire the button, and
 * the listener must be set before the button is tapped.
 */
package com.lanleza.tender.View.TemperatureMonitoring.UserManual;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lanleza.tender.R;

public class UserManualSecondStepPopupDialog extends Dialog implements View.OnClickListener {

    private Button gotItb;

    private OnPopUpDialogButtonClickListener buttonClickListner;

    public interface OnPopUpDialogButtonClickListener {
        public void gotItButtonClick();
    }

    //******************************************************************************
    //构造函数
    //******************************************************************************
    public UserManualSecondStepPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    //******************************************************************************
    //创建本对话框
    //******************************************************************************
    public static UserManualSecondStepPopupDialog createPopupDialog(Context context){
        UserManualSecondStepPopupDialog popupDialog = new UserManualSecondStepPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.user_manual_second_step_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // With both cancel paths turned off, the user cannot close the dialog with the back key or
        // an outside tap, and onClick does not dismiss it either.
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    //******************************************************************************
    //设置按钮事件
    //******************************************************************************
    public void setClickAction() {

        // Needs the content view set by createPopupDialog, because the button is found in that
        // layout.
        this.gotItb = findViewById(R.id.gotItb);
        this.gotItb.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        this.buttonClickListner = listener;
    }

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
