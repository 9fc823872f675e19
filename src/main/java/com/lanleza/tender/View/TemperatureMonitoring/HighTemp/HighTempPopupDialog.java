/*
 * Shows a modal, centered dialog that displays a temperature reading and forwards taps on its one
 * button to a caller-supplied listener. createPopupDialog inflates the layout and turns off
 * back-press and outside-touch cancellation, so closing the dialog is left to the caller. setTemp
 * and setClickAction then look up their views in that inflated layout. The listener has to be
 * registered before the button is tapped.
 */
package com.lanleza.tender.View.TemperatureMonitoring.HighTemp;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanleza.tender.R;

/**
 * Modal alert showing an over-limit temperature with a single remind-later button; build it
 * through createPopupDialog so the setters find its views.
 */
public class HighTempPopupDialog extends Dialog implements View.OnClickListener {

    private TextView temptv;
    private Button remindLaterb;

    /**
     * Receives the button callback, and onClick calls it directly. It must be set before the
     * button can be tapped, and a later call to the setter replaces it.
     */
    private OnPopUpDialogButtonClickListener buttonClickListner;

    public interface OnPopUpDialogButtonClickListener {
        public void remindLaterButtonClick();
    }

    //******************************************************************************
    //构造函数
    //******************************************************************************
    public HighTempPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    //******************************************************************************
    //创建本对话框
    //******************************************************************************
    public static HighTempPopupDialog createPopupDialog(Context context) {
        HighTempPopupDialog popupDialog = new HighTempPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.high_temp_popup_dialog_layout);
        // Edits the window's existing layout attributes in place so the dialog sits in the center
        // of the screen.
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    //******************************************************************************
    //设置过高温度并显示
    //******************************************************************************
    public void setTemp(double temp) {

        // The view is looked up on each call, so this works only after createPopupDialog has set
        // the content view. Joining the double to the unit gives, for example, 40.0 -> "40.0°C"
        // and 38.25 -> "38.25°C".
        this.temptv = findViewById(R.id.temptv);
        this.temptv.setText(temp + "°C");
    }

    //******************************************************************************
    //设置按钮事件
    //******************************************************************************
    public void setClickAction() {

        this.remindLaterb = findViewById(R.id.remindLaterb);
        this.remindLaterb.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        this.buttonClickListner = listener;
    }

    /**
     * Only the remind-later button is registered with this handler, so any other id falls to
     * default and is ignored. The dialog does not dismiss itself here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remindLaterb:
                buttonClickListner.remindLaterButtonClick();
                break;
            default:
                break;
        }
    }
}
