/*
 * Builds a centered loading dialog that the user can't dismiss with the back key or an outside
 * touch, and lets callers change the text shown in it.
 */
package com.lanleza.tender.Utils.CustomProgressDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lanleza.tender.R;

public class CustomProgressDialog extends Dialog {

	private TextView tipstv;

	public CustomProgressDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.loading_layout);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER; //设置居中
		customProgressDialog.setCancelable(false); //不能触摸返回键取消
		customProgressDialog.setCanceledOnTouchOutside(false);//不能触摸取消

		return customProgressDialog;
	}

	/**
	 * Looks up tipstv in the layout that createDialog sets; if that view isn't there, the text is
	 * left unchanged.
	 */
	public void setTips(String strTitle) {
		tipstv = findViewById(R.id.tipstv);

		if(tipstv != null) {
			tipstv.setText(strTitle);
		}
	}
}
