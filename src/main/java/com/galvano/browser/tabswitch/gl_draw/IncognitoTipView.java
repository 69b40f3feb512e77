/*
 * Draws a text label centred over an icon background, both drawn in this view's own coordinates.
 * Alpha, visibility, bounds and teardown are passed on to the two children, but only once both
 * exist. Layout gives the icon the whole area and centres the label on it. Drawing translates to
 * the view's top-left corner, then draws the icon with clipping suspended and the label with
 * clipping back on.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.content.res.Resources;
import android.graphics.RectF;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLClipManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLMatrixManager;
import com.galvano.browser.tabswitch.gl_draw.glview.GLIconView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

public class IncognitoTipView extends GLView {
    private GLLabelView tipLabel;
    private GLIconView tipIcon;
    private Resources resources;
    
    public IncognitoTipView(Resources resources) {
    	this.resources = resources;
    }
    @Override
    public void setAlpha(float f) {
        super.setAlpha(f);
        if (tipLabel != null && tipIcon != null) {
            tipLabel.setAlpha(f);
            tipIcon.setAlpha(f);
        }
    }

    @Override
    public float[] getSize() {
        if (tipLabel == null)
            return super.getSize();
        int[] f = tipLabel.getSize();
        float width = f[0];
        float height = f[1];
        // The reported size is the label's size plus the padding resources. For example, a 100x20
        // label with paddings of 24 and 12 gives 124x32.
        return new float[] { width + resources.getDimension(R.dimen.incognito_pop_tip_txt_w_padding),
                height + resources.getDimension(R.dimen.incognito_pop_tip_txt_h_padding) };
    }

    @Override
    public void setBoundsFromArray(float... bounds) {
        super.setBoundsFromArray(bounds);
        if (tipLabel != null && tipIcon != null) {
            int[] f = tipLabel.getSize();
            // Elements 2 and 3 are read as width and height, and the label is centred relative to
            // the view's origin. For example, a 200x60 area with a 100x20 label gives left 50 and
            // top 20.
            float left = (bounds[2] - f[0]) / 2;
            float top_ = (bounds[3] - f[1]) / 2;
            tipLabel.setBounds(left, top_, f[0], f[1]);
            tipIcon.setBounds(new RectF(0, 0, bounds[2], bounds[3]));
        }

    }

    @Override
    public void onVisibilityChanged(GLView glView, boolean attach) {
        super.onVisibilityChanged(glView, attach);
        if (tipLabel != null && tipIcon != null) {
            tipLabel.setVisible(attach);
            tipIcon.setVisible(attach);
        }
    }

    @Override
    public void onDraw(GL10 gl) {
        // Nothing is drawn, not even the base view, until both children are present.
        if (tipLabel == null || tipIcon == null)
            return;
        beginGLCall();
        super.onDraw(gl);
        GLMatrixManager matrixManager = GLMatrixManager.getInstance();
        matrixManager.saveMatrix(gl);
        // Children keep origin-relative bounds, so the translation here places them at this view's
        // position.
        matrixManager.translate(gl, getBounds().left, getBounds().top, 0.0f);
        
        {
            // Only the icon is drawn with the current clip suspended; the label is drawn after
            // clipping resumes.
            GLClipManager.getInstance().suspendClip(gl);
            tipIcon.draw(gl);
            GLClipManager.getInstance().resumeClip(gl);
            tipLabel.draw(gl);
        }
        matrixManager.restoreMatrix(gl);
        endGLCall();

    }

    @Override
    public void destroy() {
        super.destroy();
        if (tipLabel != null && tipIcon != null) {
            tipLabel.destroy();
            tipIcon.destroy();
            // Both children are cleared together, so every later call skips them.
            tipLabel = null;
            tipIcon = null;
        }
    }

}
