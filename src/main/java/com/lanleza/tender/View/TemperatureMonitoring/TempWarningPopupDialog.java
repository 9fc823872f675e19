/*
 * Shows a centered dialog that the back key or an outside touch won't close, with a number picker
 * for choosing the alarm temperature. setTemp fills the picker and selects the current value, and
 * setClickAction wires the confirm button. Both the button and picker scrolling report through one
 * OnPopUpDialogButtonClickListener, which must be registered before the user touches either.
 */
package com.lanleza.tender.View.TemperatureMonitoring;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.lanleza.tender.R;

import java.util.Arrays;

/**
 * 警报温度设置弹窗
 * */
public class TempWarningPopupDialog extends Dialog implements View.OnClickListener, NumberPickerView.OnValueChangeListenerInScrolling {

    public TempWarningPopupDialog(Context context, int theme) {
        super(context, theme);
    }

    public static TempWarningPopupDialog createPopupDialog(Context context) {
        TempWarningPopupDialog popupDialog = new TempWarningPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.temp_warning_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;   //设置居中
        popupDialog.setCancelable(false);                   //不能触摸返回键取消
        popupDialog.setCanceledOnTouchOutside(false);       //不能触摸取消popUpDialog

        return popupDialog;
    }

    private NumberPickerView tempNumberPicker;
    /**
     * Sorts tempArray in place, so the caller's array changes. The order is by string, so
     * {"40","5","35"} becomes {"35","40","5"}. Picker values run from 1 to length, and value n
     * shows entry n - 1.
     */
    public void setTemp(String[] tempArray, String wTemp) {
        //对数据进行排序
        Arrays.sort(tempArray);

        tempNumberPicker = findViewById(R.id.tempNumberPicker);
        tempNumberPicker.setDisplayedValues(tempArray);     //设置显示值
        tempNumberPicker.setMinValue(1);        //设置最小值
        tempNumberPicker.setMaxValue(tempArray.length);     //设置最大值

        //设置选中的值
        if (wTemp.equals("")) {
            // With no stored temperature, the third sorted entry is preselected.
            tempNumberPicker.setValue(3);
        } else {
            // binarySearch relies on the sort above. wTemp must be one of the entries, because a
            // missing one gives a negative index. For example, {"38","40","42"} with "40" finds
            // index 1 and selects value 2.
            int result = Arrays.binarySearch(tempArray, wTemp);
            tempNumberPicker.setValue(result + 1);
        }

        tempNumberPicker.setOnValueChangeListenerInScrolling(this);
    }

    //确认按钮
    private Button configb;

    //初始化点击事件
    public void setClickAction() {
        configb = findViewById(R.id.configb);

        //增加点击事件
        configb.setOnClickListener(this);
    }

    public interface OnPopUpDialogButtonClickListener {
        void configButtonClick();       //确认
        void onValueChanged(int oldVal, int newVal);        //属性变化
    }

    private OnPopUpDialogButtonClickListener buttonClickListner;

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener buttonClickListener) {
        buttonClickListner = buttonClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configb: {
                // The listener is called without a null check, so
                // setOnPopUpDialogButtonClickListener must come before the first click.
                buttonClickListner.configButtonClick();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onValueChangeInScrolling(NumberPickerView picker, int oldVal, int newVal) {
        // Forwards picker positions, which start at 1, not temperature strings; the temperature is
        // tempArray[newVal - 1] in the sorted array.
        buttonClickListner.onValueChanged(oldVal, newVal);
    }
}
