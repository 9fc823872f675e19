/*
 * Shows a modal, centered dialog that lists items in a ListView with a scan button, and reports
 * scan taps and row taps to one caller-supplied listener. The dialog owns the list behind the
 * adapter. setListView builds the adapter over that list once, and setListViewDataSource later
 * replaces its contents and refreshes the view, so setListView must run before any data is set.
 * setClickAction wires the scan button, and the listener must be registered before either control
 * is used.
 */
package com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupItemData;
import com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupListViewAdapter;
import com.lanleza.tender.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDevicePopupDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private Button scanb;
    private SearchDevicePopupListViewAdapter adapter;
    /**
     * Shared by the adapter and setListViewDataSource. It is refilled in place rather than
     * replaced, so the adapter keeps reading the same list object.
     */
    private List<SearchDevicePopupItemData> items = new ArrayList<SearchDevicePopupItemData>();

    private OnPopUpDialogButtonClickListener buttonClickListner;

    public interface OnPopUpDialogButtonClickListener {
        public void scanButtonClick();
        public void itemClick(int position);
    }

    //******************************************************************************
    //构造函数
    //******************************************************************************
    public SearchDevicePopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    //******************************************************************************
    //创建本对话框
    //******************************************************************************
    public static SearchDevicePopupDialog createPopupDialog(Context context) {
        SearchDevicePopupDialog popupDialog = new SearchDevicePopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.search_device_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    //******************************************************************************
    //设置listView属性
    //******************************************************************************
    public void setListView() {

        listView = findViewById(R.id.listView);
        // The adapter receives the items list itself, so later changes to items followed by
        // notifyDataSetChanged appear without building a new adapter.
        adapter = new SearchDevicePopupListViewAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    //******************************************************************************
    //设置listView数据源
    //******************************************************************************
    public void setListViewDataSource(List<SearchDevicePopupItemData> list) {

        // Copies the caller's entries into the dialog's own list, so later edits to the caller's
        // list are not seen. An empty list leaves the view empty, and a null list throws on
        // size().
        items.clear();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.get(i));
        }
        // Uses the adapter created in setListView, which is why that method has to be called
        // first.
        adapter.notifyDataSetChanged();
    }

    //******************************************************************************
    //设置按钮事件
    //******************************************************************************
    public void setClickAction() {

        this.scanb = findViewById(R.id.scanb);
        this.scanb.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        this.buttonClickListner = listener;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanb:
                buttonClickListner.scanButtonClick();
                break;
            default:
                break;
        }
    }

    /**
     * position is the row index in the adapter, which matches the index in the list last passed to
     * setListViewDataSource; for example, tapping the third row reports 2.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        buttonClickListner.itemClick(position);
    }
}
