/*
 * Shows the "create new tab" entry: the add icon at the top and a text label at the bottom, both
 * centred horizontally. The constructor builds the children, and setBounds lays them out relative
 * to this view. Alpha, rotation and label fading act only on the children. The icon is reloaded
 * through TabBitmapCache, which picks it according to the current night-mode setting.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.TabBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.glview.GLImageView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLTextView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

public class NewTabView extends GLView{
    private Resources resources;

    private GLImageView imageView;
    private GLTextView labelView;
    public NewTabView(Resources resources) {
        this.resources = resources;
        initViews();
    }

    @Override
    public void setBounds(RectF rect) {
		super.setBounds(rect);

		float [] size = imageView.getSize();
		float width = rect.width();
		// The image is centred and placed 1 unit below the top. For example, a width of 300 and an
		// image width of 60 give left 120.
		imageView.setBoundsFromArray((width-size[0])/2,1.0f, size[0], size[1]);
		imageView.setOffset(new float[]{0,0});
        // The pivot is set to the image's centre, so rotation turns it in place.
        imageView.setPivot(imageView.getBounds().centerX(),imageView.getBounds().centerY());

        size = labelView.getSize();
		// The label is centred and its bottom edge sits on the bottom of the view.
		labelView.setBoundsFromArray((width-size[0])/2, rect.height()-size[1], size[0], size[1]);

    }

    @Override
    public float[] getSize() {
        float[] size=labelView.getSize();
        float width=Math.max(0,size[0]);
        float height=Math.max(0,size[1]);
        size=imageView.getSize();
        // The width is the wider of the label and the image. The height stacks the image, the
        // padding resource and the label.
        return new float[]{
        		Math.max(width, size[0]),
                (size[1]+ resources.getDimension(R.dimen.close_all_tab_image_padding))+height
        };
    }

    @Override
    public void setAlpha(float f) {
        // The base view's alpha is not set; only the two children change.
        imageView.setAlpha(f);
        labelView.setAlpha(f);
    }

    public void setImageScale(float f) {
        // The value is applied as the image's rotation.
        imageView.setRotation(f);
    }

    public void setLabelFade(boolean z, float f) {
        // The flag is ignored. Label alpha is 1 - f, so 0 leaves it opaque and 1 hides it.
        labelView.setAlpha(1 - f);
    }

    // Image bounds translated into the parent's coordinates.
    public RectF getImageBounds() {
        RectF rectF = new RectF(imageView.getBounds());
        rectF.offset(getBounds().left,getBounds().top);
        return rectF;
    }

    @Override
    public void drawChildren(GL10 gl) {
        super.drawChildren(gl);
    }

    private void initViews() {
        imageView = new GLImageView();
        loadIcon();
        addChild(imageView);
        labelView = new GLTextView();
        BackgroundData data = new BackgroundData();
        data.setText(resources.getString(R.string.create_new_tab), -1, resources.getDimension(R.dimen.close_all_tab_text_size_digit));
		labelView.setBackground(data,true);
		addChild(labelView);
    }

    /**
     * This can be called again to pick up the icon for the current night mode, because
     * getAddBitmap decodes a fresh bitmap on every call.
     */
    public void loadIcon() {
        Bitmap addBitmap = TabBitmapCache.getInstance().getAddBitmap();
        imageView.setImage(new BackgroundData(addBitmap),false);
    }
}
