/*
 * Shows a modal, centered dialog with a scrolling picker of reminder intervals and a confirm
 * button. Picker changes and the confirm tap both go to one caller-supplied listener. After
 * createPopupDialog inflates the layout, setRemindLater fills the picker and preselects the
 * current choice, and setClickAction wires the button; both look up views in that layout. The
 * listener must be registered before the user scrolls or taps, because both callbacks call it
 * directly.
 */
package com.lanleza.tender.View.TemperatureMonitoring.HighTemp;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.lanleza.tender.R;

public class RemindLaterPopupDialog extends Dialog implements View.OnClickListener, NumberPickerView.OnValueChangeListenerInScrolling {

    private NumberPickerView remindLaterNumberPicker;
    private Button configb;

    private OnPopUpDialogButtonClickListener buttonClickListner;

    public interface OnPopUpDialogButtonClickListener {
        public void configButtonClick();
        public void onValueChanged(int pervious, int current);
    }

    //******************************************************************************
    //构造函数
    //******************************************************************************
    public RemindLaterPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    //******************************************************************************
    //创建本对话框
    //******************************************************************************
    public static RemindLaterPopupDialog createPopupDialog(Context context){
        RemindLaterPopupDialog popupDialog = new RemindLaterPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.remind_later_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    /**
     * Picker values are 1-based: with seven labels the range is 1..7, and value k shows
     * displayValues[k-1]. The current setting is matched by exact text against seven fixed labels
     * in order, from "15秒" -> 1 up to "60分钟" -> 7. An empty or unrecognized string falls back to
     * 1. For the right entry to show, displayValues must list the labels in that same order.
     */
    public void setRemindLater(String[] displayValues, String value) {
        this.remindLaterNumberPicker = findViewById(R.id.remindLaterNumberPicker);
        remindLaterNumberPicker.setDisplayedValues(displayValues);
        remindLaterNumberPicker.setMinValue(1);
        remindLaterNumberPicker.setMaxValue(displayValues.length);
        if (value.equals("")) {
            remindLaterNumberPicker.setValue(1);
        } else     if (value.equals("15秒")) {
            remindLaterNumberPicker.setValue(1);
        } else if (value.equals("5分钟")) {
            remindLaterNumberPicker.setValue(2);
        } else if (value.equals("10分钟")) {
            remindLaterNumberPicker.setValue(3);
        } else if (value.equals("15分钟")) {
            remindLaterNumberPicker.setValue(4);
        } else if (value.equals("20分钟")) {
            remindLaterNumberPicker.setValue(5);
        } else if (value.equals("30分钟")) {
            remindLaterNumberPicker.setValue(6);
        } else if (value.equals("60分钟")) {
            remindLaterNumberPicker.setValue(7);
        } else {
            remindLaterNumberPicker.setValue(1);
        }
        // The listener is registered after setValue, so the preselection above never reaches it;
        // only later scrolling by the user does.
        remindLaterNumberPicker.setOnValueChangeListenerInScrolling(this);
    }

    //******************************************************************************
    //设置按钮事件
    //******************************************************************************
    public void setClickAction() {

        this.configb = findViewById(R.id.configb);
        this.configb.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        this.buttonClickListner = listener;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configb:
                buttonClickListner.configButtonClick();
                break;
            default:
                break;
        }
    }

    /**
     * Fires while the picker scrolls and passes the old and new 1-based positions; for example,
     * moving from the first label to the second reports (1, 2).
     */
    @Override
    public void onValueChangeInScrolling(NumberPickerView picker, int oldVal, int newVal) {
        buttonClickListner.onValueChanged(oldVal, newVal);
    }
}
