/*
 * Builds the labels 0人 to 26人 into a five-column grid; a tap closes the dialog and reports the
 * number to the registered callback.
 */
package cn.norvemex.purchase.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.dorridex.jingwu.R;

/**
 * Picks a number of companions, 0 to 26 (one per letter A..Z); a tap calls back and closes.
 */
public class ChoiseNumDialog extends Dialog {

    private OnForResultCallBack onForResultCallBack;

    public ChoiseNumDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_choise);
        ((TextView) findViewById(R.id.tv_title)).setText("同行人数");
        List<String> nums = new ArrayList<String>();
        // i runs to 26 inclusive, giving 27 labels, so the grid has five full rows and two items
        // in a sixth.
        for (int i = 0; i <= 26; i++) {
            nums.add(i + "人");
        }
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setNumColumns(5);
        gridview.setAdapter(new ArrayAdapter<String>(context, R.layout.item_choise, R.id.tv_text, nums));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (onForResultCallBack != null) {
                    // Label i sits at index i, so the position is the number itself: tapping 5人
                    // reports 5.
                    onForResultCallBack.onCallBack(position);
                }
            }
        });
    }

    public void setOnForResultCallBack(OnForResultCallBack onForResultCallBack) {
        this.onForResultCallBack = onForResultCallBack;
    }

    public interface OnForResultCallBack {
        void onCallBack(int num);
    }
}
