/*
 * A Toast whose view is inflated from a layout holding an image and a text, so callers can set an
 * icon and a message. If inflation or lookup throws, the error is logged, the Toast keeps its
 * default view, and the fields not yet assigned stay null.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;

/**
 * 提示气泡
 */
public class ImageToast extends Toast {
    private ImageView icon;
    private TextView text;
    private View view;

    public ImageToast(Context context) {
        super(context);
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.image_toast_layout, null);
            icon = (ImageView) view.findViewById(R.id.image_toast_image);
            text = (TextView) view.findViewById(R.id.image_toast_text);
            super.setView(view);
        } catch (Exception ex) {
            DebugLog.log("ImageToast", ex.toString());
        }
    }

    public void setIconResource(int iconId) {

        icon.setImageResource(iconId);
    }

    /**
     * Writes into the inflated text view rather than the Toast's default message.
     */
    @Override
    public void setText(CharSequence s) {

        text.setText(s);
    }
}
