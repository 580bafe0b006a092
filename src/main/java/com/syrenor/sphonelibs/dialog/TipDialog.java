/*
 * The constructor inflates the layout, fills the message with the face's UserName and wires both
 * buttons to the listener. On confirm it passes the same face back, so the caller knows which one
 * to delete.
 */
package com.syrenor.sphonelibs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.FaceInfoRead;

/**
 * Asks to confirm deleting a face.
 */
public class TipDialog extends Dialog {

    public interface ClickListener {
        void onConfirm(View view, FaceInfoRead faceInfo);

        void onCancelClick(View view);
    }

    /**
     * Read at click time, so it may be set after construction. With none set, both buttons do
     * nothing, and neither button dismisses the dialog here.
     */
    private ClickListener clickListener;

    public TipDialog(Context context, FaceInfoRead faceInfo) {
        super(context);
        setContentView(R.layout.phone_dialog_tip);
        TextView contentText = findViewById(R.id.tip_content_tv);
        contentText.setText(context.getString(R.string.phone_delete_face_tip, faceInfo.UserName));
        findViewById(R.id.tip_confirm_tv).setOnClickListener(v -> {
            if (clickListener != null)
                clickListener.onConfirm(v, faceInfo);
        });
        findViewById(R.id.tip_cancel_tv).setOnClickListener(v -> {
            if (clickListener != null)
                clickListener.onCancelClick(v);
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
