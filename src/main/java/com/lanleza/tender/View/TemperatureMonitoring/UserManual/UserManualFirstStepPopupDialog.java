/*
 * Shows a modal, centered dialog with two tap targets, a button and an image, both routed through
 * one onClick to the matching method of a caller-supplied listener. createPopupDialog inflates the
 * layout and blocks back-press and outside-touch cancellation. setClickAction then looks up both
 * views in that layout and registers the dialog as their click handler. The listener must be set
 * before either target is tapped.
 */
package com.lanleza.tender.View.TemperatureMonitoring.UserManual;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lanleza.tender.R;

public class UserManualFirstStepPopupDialog extends Dialog implements View.OnClickListener {

    private Button searchDeviceb;
    /**
     * An ImageView serves as the second tap target; calling setOnClickListener on it also makes it
     * clickable.
     */
    private ImageView scaniv;

    private OnPopUpDialogButtonClickListener buttonClickListner;

    public interface OnPopUpDialogButtonClickListener {
        public void searchDeviceButtonClick();
        public void scanImageViewClick();
    }

    //******************************************************************************
    //构造函数
    //******************************************************************************
    public UserManualFirstStepPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    //******************************************************************************
    //创建本对话框
    //******************************************************************************
    public static UserManualFirstStepPopupDialog createPopupDialog(Context context){
        UserManualFirstStepPopupDialog popupDialog = new UserManualFirstStepPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.user_manual_first_step_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    //******************************************************************************
    //设置按钮事件
    //******************************************************************************
    public void setClickAction() {

        this.searchDeviceb = findViewById(R.id.searchDeviceb);
        this.searchDeviceb.setOnClickListener(this);

        this.scaniv = findViewById(R.id.scaniv);
        // Both views share this dialog as their handler, and onClick tells them apart by id.
        this.scaniv.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        this.buttonClickListner = listener;
    }

    /**
     * Dispatches on view id, so each view registered in setClickAction maps to exactly one
     * callback. Unlisted ids are ignored, and the dialog does not dismiss itself.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchDeviceb:
                buttonClickListner.searchDeviceButtonClick();
                break;
            case R.id.scaniv:
                buttonClickListner.scanImageViewClick();
                break;
            default:
                break;
        }
    }
}
