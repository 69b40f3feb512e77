/*
 * A tab card drawn as a GL image, with an icon layer beneath it, a title in its top-right corner
 * and a text label above it. setDisplayRect drives the layout, and it needs a parent for anything
 * beyond storing the rectangle and visibility. With tilt enabled, the card is centred on the
 * parent's bottom-centre offset and rotated around a pivot below the parent. The rotation angle
 * comes from the card's horizontal centre and bottomOffset. Alpha is kept in a field and applied
 * during draw by bracketing the drawing with GLBitmapCache begin and end.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.graphics.Rect;
import android.graphics.RectF;

import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLAlphaManager;
import com.galvano.browser.tabswitch.gl_draw.glview.GLIconView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLImageView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.utils.BrowserLogger;

import javax.microedition.khronos.opengles.GL10;

public class TabCardView extends GLImageView {
	private RectF displayRect = new RectF();
    private boolean tiltEnabled = true;
    private boolean anchorCenter = true;
    private boolean labelVisible = true;

    private float bottomOffset = 0.0f;
	private float alpha = 1.0f;

    private GLIconView bitmapView = new GLIconView();
    private GLLabelView titleView = new GLLabelView();

    private float offsetY = 0.0f;

    private GLLabelView labelView = new GLLabelView();
	private int[] sourceSize;

    public TabCardView (Rect rect,int[] size) {
    	// The size is cloned so later changes to the caller's array do not alter the label's
    	// scaling.
    	sourceSize = size.clone();
    	setScaleType(GLLabelView.ScaleType.FitXY);
    }

    public void setDisplayRect(RectF rect, boolean visible) {
        displayRect.set(rect);
        setVisible(visible);
        RectF displayRectF = new RectF(rect);
        BrowserLogger.info("MultiWindow", "setDisplayRect :" + displayRectF.left+ " "+displayRectF.top+" "+displayRectF.right+" "+displayRectF.bottom);
        // Without a parent, only the stored rectangle and visibility change; bounds, rotation and
        // child layout are skipped.
        if (getParent() == null) {
            return;
        }

        if (tiltEnabled) {
            RectF boundF = getParent().getClippedBounds();
            BrowserLogger.info("MultiWindow", "boundF :" + boundF.left+ " "+boundF.top+" "+boundF.right+" "+boundF.bottom);
            setPivot(boundF.centerX(), boundF.bottom+bottomOffset);
            // The offset moves the origin to the parent's bottom centre, so the bounds are centred
            // on x = 0. For example, a width of 200 gives -100..100.
            displayRectF.set(-displayRect.width()/2, displayRect.top, displayRect.width()/2, displayRect.bottom);
            setOffset(new float[]{
                    boundF.width()/2,
                    boundF.bottom
            });
        }
        setBounds(displayRectF);
        setRotation(getTiltAngle());
        bitmapView.setBounds(displayRectF);
        int[] f = titleView.getSize();
        // The title box takes the title's size at the card's top-right corner, shifted 10 right
        // and 10 up. For example, right 100, top 0 and a 40x30 title give 70..110 by -10..20.
        displayRectF.left = displayRectF.right-f[0]+10;
        displayRectF.bottom = displayRectF.top+f[1]-10;
        displayRectF.right = displayRectF.right+10;
        displayRectF.top = displayRectF.top-10;

        titleView.setBounds(displayRectF);
        layoutLabel();
    }
	
	public void setLabelVisible(boolean z,boolean anchorCenter){
		labelVisible = z;
		this.anchorCenter = anchorCenter;
		// The label shows only when both its flag and the card are visible.
		labelView.setVisible(labelVisible && isVisible());
	}
	public  void setLabelText(String str,float offsetY,float maxWidth,float maxHeight){
		this.offsetY = offsetY;
		BackgroundData data = labelView.getBackground();
		// Existing background data is reused so that only its text changes.
		if(data==null){
			data = new BackgroundData();
		}
		data.setText(str,-1,maxWidth,maxHeight);
		labelView.setBackground(data,true);
	}

	@Override
    public void destroy(){
        super.destroy();
        titleView.destroy();
        labelView.destroy();
        bitmapView.destroy();
    }

    @Override
    public void onVisibilityChanged(GLView parent, boolean attached){
        super.onVisibilityChanged(parent, attached);
        titleView.setVisible(attached);
        labelView.setVisible(labelVisible && isVisible());
        bitmapView.setVisible(attached);
    }
    
	@Override
    public void onDraw(GL10 gl) {
		if(!isVisible())return;
		// Drawing order is icon layer, then card image, then title on top.
		bitmapView.draw(gl);
    	super.onDraw(gl);
        titleView.draw(gl);
    }

    @Override
    public void draw(final GL10 gl) {
        // A fully transparent card draws nothing at all.
        if(!isVisible()|| 0.0f == alpha) return;

        beginGLCall();
    	// Alpha blending is bracketed only when the card is partly transparent, and it covers both
    	// the card and the label.
    	if(alpha!=1.0f){

    		GLBitmapCache.getInstance().begin(gl,alpha);
    	}
        super.draw(gl);

        pushTransform(gl);
        // The label is drawn between pushTransform and popTransform.
        labelView.draw(gl);
        popTransform(gl);

    	if(alpha!=1.0f){
	    	GLBitmapCache.getInstance().end(gl);
	    }
        endGLCall();
    }

    public float getTiltAngle() {
        if (!tiltEnabled) {
            return 0;
        }
        // The angle in degrees is asin(centerX / bottomOffset). For example, a centre of 50 and an
        // offset of 100 give 30. bottomOffset must be larger than |centerX|, or asin returns NaN.
        return (float) (Math.asin((displayRect.centerX())/ bottomOffset) * 180 / Math.PI);

    }

    public RectF getDisplayRect() {
        // A copy is returned, so callers cannot change the stored rectangle.
        return new RectF(displayRect);
    }

    public void setIcon(BackgroundData data) {
        setImage(data, false);
    }

    public void setTitle(BackgroundData data) {
        titleView.setBackground(data, false);
    }

    public void setIconAt(BackgroundData data, float[] pos, float[] size) {
        bitmapView.setIcon(data, size, pos, false);
    }

    public void setTiltEnabled(boolean b) {
        if (tiltEnabled == b) {
            return;
        }
        tiltEnabled = b;
    }

    public void setBottomOffset(float f) {
        bottomOffset = f;
        // The pivot x is reset to 0 here; setDisplayRect later moves it to the parent's bottom
        // centre.
        setPivot(0, bottomOffset);
    }

    /**
     * Alpha is only stored here and applied in draw. When alpha is zero and the alpha manager's
     * shouldReleaseHidden() holds, the textures of the image, renderer and labels are also released.
     */
    @Override
    public void setAlpha(float f) {
    	alpha = f;
    	if(f==0.0f){
    		if (GLAlphaManager.getInstance().shouldReleaseHidden()){
	    		getImage().releaseTexture();
	    		getRenderer().releaseTexture();
	    		titleView.releaseTexture();
	    		labelView.releaseTexture();
	    		bitmapView.releaseTexture();
    		}
    	}
    }
    public void setTitleAlpha(float f) {
    	titleView.setAlpha(f);
    }
    public float getAlpha() {
    	return alpha;
    }
    public void setLabelAlpha(float f) {
    	labelView.setAlpha(f);
    }

    public boolean hitTest(float x, float y) {
        return hitTest(x, y, getBounds());
    }


    public boolean hitTestLabel(float x, float y) {
        int[] f = titleView.getSize();
        RectF rectF = new RectF(getBounds());
        // The hit area is the title's size at the unshifted top-right corner of the bounds.
        rectF.left = rectF.right - f[0];
        rectF.bottom = rectF.top + f[1];
        return hitTest(x, y, rectF);
    }

	// Places the label above the card, scaled to the card's width relative to its source size.
	private void layoutLabel(){
		int[] size = labelView.getSize();
		// The parent-to-card width ratio is used only when anchorCenter is set.
		float scale = getParent().getWidth()/displayRect.width();
		
		float [] offset = getOffset();
		
		// This is the card's display width over its source width. For example, 180 over 720 gives
		// 0.25, so a 400x80 label becomes 100x20, and an offsetY of 40 lifts it 10 above the top.
		float scx = (float)displayRect.width()/sourceSize[0];
		float fx = (anchorCenter?displayRect.centerX()*scale:0.0f)+offset[0];
		float fy = displayRect.top-offsetY*scx+offset[1];
		size[0] *= scx;
		size[1] *= scx;
		// fx becomes the label's horizontal centre and fy its bottom edge.
		labelView.setBounds(fx-size[0]/2,fy-size[1],size[0],size[1]);
	}
}
