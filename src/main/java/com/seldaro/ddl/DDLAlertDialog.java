/*
 * A themed dialog built from the alert_timeout layout, with an exit button and a stay button. Any
 * click dismisses it, and only the exit button reports MSG_EXIT_APP to the handler given at
 * construction.
 */
package com.seldaro.ddl;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public class DDLAlertDialog extends Dialog implements View.OnClickListener {
    public interface OnAlertDialogEventHandler{
	void handleEvent(Message msg);
    }
    public static final int MSG_EXIT_APP = 1;
    private ViewGroup vgContent;

    private OnAlertDialogEventHandler mHandler;

    public DDLAlertDialog(Context context, OnAlertDialogEventHandler handler) {
        // This delegate inflates the views before the handler is assigned, which is fine because
        // the handler is read only on click.
        this(context, R.style.DDLDialogStyle);
        this.mHandler = handler;
    }

    public DDLAlertDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Display dis = getWindow().getWindowManager().getDefaultDisplay();
        final int width = dis.getWidth();
        final int height = dis.getHeight();
        // The width is 90% of the shorter screen side, so 1080x1920 gives 972 pixels in either
        // orientation.
        getWindow().setLayout((int) (Math.min(width, height) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initView() {
        vgContent = (ViewGroup) getLayoutInflater().inflate(R.layout.alert_timeout, null);
        setContentView(vgContent);
        vgContent.findViewById(R.id.btnExit).setOnClickListener(this);
        vgContent.findViewById(R.id.btnNotExit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btnExit) {
            if(mHandler != null){
                // The message has no target Handler and goes straight to the callback instead of
                // through a queue.
                Message msg = Message.obtain(null, MSG_EXIT_APP);
                mHandler.handleEvent(msg);
            }
        }
    }

}
