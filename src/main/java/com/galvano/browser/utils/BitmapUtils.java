package com.galvano.browser.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Bitmap operations (each returns a new bitmap and leaves its input as it was) and the popup
 * placement the menus share.
 */
public class BitmapUtils {
    public static Bitmap rotateBitmap(int degrees, Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales to a square of size by size pixels, whatever the source's aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap source, float size) {
        int side = Math.round(size);
        return Bitmap.createScaledBitmap(source, side, side, true);
    }

    /**
     * Keeps the largest centred circle; the corners become transparent.
     */
    public static Bitmap cropCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Draws foreground centred on a copy of background.
     */
    public static Bitmap combineBitmap(Bitmap background, Bitmap foreground) {
        Bitmap output = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(foreground, (output.getWidth() - foreground.getWidth()) / 2f,
                (output.getHeight() - foreground.getHeight()) / 2f, null);
        return output;
    }

    /**
     * Shows the popup below the anchor, or from the anchor's top edge when alignTop is set, then
     * moved by the offsets.
     */
    public static void showPopup(PopupWindow popup, View anchor, int offsetX, int offsetY, boolean alignTop) {
        popup.showAsDropDown(anchor, offsetX, alignTop ? offsetY - anchor.getHeight() : offsetY);
    }
}
