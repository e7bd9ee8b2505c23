/*
 * Fills the confirmation layout with the entity's three texts and listens on its two buttons;
 * onClick closes the dialog and reports BtnOk or BtnCancel to the listener.
 */
package cn.norvemex.purchase.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dorridex.jingwu.R;

/**
 * A confirmation with a message and two buttons; either button closes it and reports which one.
 */
public class YesOrNoDialog extends Dialog implements View.OnClickListener {

    public static interface OnYesOrNoDialogClickListener {
        void onYesOrNoDialogClick(YesOrNoType type);
    }

    public enum YesOrNoType {
        BtnOk, BtnCancel
    }

    private final OnYesOrNoDialogClickListener listener;

    public YesOrNoDialog(Context context, YesOrNoDialogEntity entity, OnYesOrNoDialogClickListener listener) {
        super(context);
        this.listener = listener;
        // Must come before setContentView, since a window feature can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yes_or_no);
        ((TextView) findViewById(R.id.tv_yes_or_no_message)).setText(entity.getMessage());
        TextView cancel = (TextView) findViewById(R.id.tv_yes_or_no_cancel);
        cancel.setText(entity.getCancelText());
        cancel.setOnClickListener(this);
        TextView ok = (TextView) findViewById(R.id.tv_yes_or_no_ok);
        ok.setText(entity.getOkText());
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // A null listener is allowed, and the dialog still closes.
        if (listener != null) {
            // Only the two buttons use this listener, so any view other than the ok button counts
            // as cancel.
            listener.onYesOrNoDialogClick(v.getId() == R.id.tv_yes_or_no_ok ? YesOrNoType.BtnOk : YesOrNoType.BtnCancel);
        }
    }
}
