/*
 * Shows a titled three-column grid of colour names; a tap closes the dialog and hands the chosen
 * name to the registered callback.
 */
package cn.norvemex.purchase.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dorridex.jingwu.R;

/**
 * Picks a car colour by name; a tap calls back and closes.
 */
public class ChoiseColorDialog extends Dialog {

    /**
     * The adapter and the click handler share this array, so a tapped position indexes the name
     * shown there; nine names make three full rows.
     */
    private static final String[] COLORS = {"白色", "黑色", "银色", "红色", "蓝色", "灰色", "黄色", "绿色", "其他"};
    private OnForResultCallBack onForResultCallBack;

    public ChoiseColorDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_choise);
        ((TextView) findViewById(R.id.tv_title)).setText("车辆颜色");
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setNumColumns(3);
        gridview.setAdapter(new ArrayAdapter<String>(context, R.layout.item_choise, R.id.tv_text, COLORS));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes first, even when no callback is set.
                dismiss();
                if (onForResultCallBack != null) {
                    onForResultCallBack.onCallBack(COLORS[position]);
                }
            }
        });
    }

    public void setOnForResultCallBack(OnForResultCallBack onForResultCallBack) {
        this.onForResultCallBack = onForResultCallBack;
    }

    public interface OnForResultCallBack {
        void onCallBack(String result);
    }
}
