/*
 * A lazily created singleton that supplies bitmaps for the tab switcher: decoded drawables,
 * rendered text, a tip bubble, and half-size snapshots of the address bar. init must run first,
 * since resources and the controller stay null until then. Shadows, the tip and the tip arrow are
 * decoded once and kept. Close and add icons are decoded on every call so they follow the current
 * night mode. Snapshot arrays use slot 0 for day and 1 for night: prepareCached fills empty slots,
 * recycleCached recycles and clears them, and the getters require the GL thread.
 */
package com.galvano.browser.tabswitch.gl_draw.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.MainController;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;

public class TabBitmapCache {
	private Context context;
	private Resources resources;
	private static TabBitmapCache instance;
	private Bitmap shadowBitmap;
	private Bitmap bottomShadowBitmap;
	private Bitmap closeBitmap;
	private Bitmap addBitmap;
	private Bitmap tipBitmap;
	private Bitmap tipArrowBitmap;
	/**
	 * Density is divided by this value, so rects keep their listed values at density 2.
	 */
	private static float scaleDivisor = 2.0f;

	private Bitmap[] cachedBitmaps = new Bitmap[2];
	private Bitmap[] cachedLabelBitmaps = new Bitmap[2];
	MainController mainController;

	/**
	 * Each rect lists four values in units for density 2; scaleByDensity converts them.
	 */
	private static float[] titleRectSmall = {28,18,30,39};
	private static float[] titleRectLarge = {56,57,50,51};
	private static float[] closeRectSmall = {10,30,10,10};
	private static float[] closeRectLarge = {10,68,31,32};
	private static float[] addRectSmall = {7,30,10,10};
	private static float[] addRectLarge = {76,16,34,35};


	public static TabBitmapCache getInstance(){
		if(instance == null){
			instance = new TabBitmapCache();
		}
		return instance;
	}

	public void init(MainController mainController) {
		this.mainController = mainController;
		context = mainController.getContext2();
		resources = context.getResources();
	}

	public Bitmap getBottomShadow(){
		if(bottomShadowBitmap == null){
			bottomShadowBitmap = BitmapFactory.decodeResource(resources,R.drawable.multi_tab_bottom_shadow);
		}
		return bottomShadowBitmap;
	}
	
	public Bitmap getCloseBitmap(){
		if(isNightMode()){
			// The icon is decoded again on each call, so it always matches the current night-mode
			// setting.
			closeBitmap = BitmapFactory.decodeResource(resources, R.drawable.close_black);
		}else{
			closeBitmap = BitmapFactory.decodeResource(resources, R.drawable.close_white);
		}
		return closeBitmap;
	}

	public Bitmap getShadowBitmap(){
		if(shadowBitmap == null) shadowBitmap = BitmapFactory.decodeResource(resources, R.drawable.muti_tab_shadow);
		return shadowBitmap;
	}
	public Bitmap getCachedBitmap(boolean isNightMode) {
		GLRender.checkGLThread();
		// This returns null until prepareCached has filled the slot for that mode.
		return cachedBitmaps[isNightMode ? 1 : 0];
	}

	public Bitmap getCachedLabelBitmap(boolean isNightMode) {
		GLRender.checkGLThread();
		return cachedLabelBitmaps[isNightMode ? 1 : 0];
	}
	public Bitmap getAddBitmap(){
		if(isNightMode()){
			addBitmap = BitmapFactory.decodeResource(resources, R.drawable.add_white);
		}else{
			addBitmap = BitmapFactory.decodeResource(resources, R.drawable.add_black);
		}
		return addBitmap;
	}

	public Bitmap getTipBitmap(){
		if(tipBitmap == null) tipBitmap = createTipBitmap();
		return tipBitmap;
	}
	public Bitmap getTipArrowBitmap(){
		if(tipArrowBitmap == null) tipArrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_window_close_tips_arrow);
		return tipArrowBitmap;
	}

	public float[] getTitleRect(){
		return scaleByDensity(titleRectSmall);
	}

	public float[] getCloseRect(){
		return scaleByDensity(closeRectSmall);
	}

	private float[] scaleByDensity(float[] data) {
		float[] resData = data.clone();
		// For example, density 3 gives a factor of 1.5, turning {28,18,30,39} into
		// {42,27,45,58.5}.
		float scaleX = resources.getDisplayMetrics().density / scaleDivisor;
		for(int i = 0;i < resData.length;i++) resData[i] *= scaleX;
		return resData;
	}

	public void recycleCached() {
		for (Bitmap bitmap : cachedBitmaps) {
			if (bitmap != null)
				bitmap.recycle();
		}
		for (Bitmap bitmap : cachedLabelBitmaps) {
			if (bitmap != null)
				bitmap.recycle();
		}
		// The slots are nulled after recycling, so prepareCached captures them again.
		cachedBitmaps[0] = cachedBitmaps[1] = null;
		cachedLabelBitmaps[0] = cachedLabelBitmaps[1] = null;
	}
	public void prepareCached(boolean isNightMode) {
		// The flag only picks the slot; each array gets its own capture of the address bar as it
		// currently looks.
		if (cachedBitmaps[isNightMode?1:0] == null)
			cachedBitmaps[isNightMode?1:0] = captureView(mainController.getAddressBar());
		if (cachedLabelBitmaps[isNightMode?1:0] == null)
			cachedLabelBitmaps[isNightMode?1:0] = captureView(mainController.getAddressBar());
	}
	
	public Bitmap resizeBitmap(Bitmap bitmap,int newWidth,int newHeight){
		// This check is outside the try, so a smaller target throws instead of returning null.
		if(newWidth < bitmap.getWidth() || newHeight < bitmap.getHeight()) throw new RuntimeException("resizeBitmap error!");
		Bitmap result = null;
		try{
			Bitmap.Config config = bitmap.getConfig();
			// Any other config, including a null one, falls back to ARGB_4444 so the result keeps
			// an alpha channel.
			if(config != Bitmap.Config.ARGB_4444 && config != Bitmap.Config.ARGB_8888){
				config = Bitmap.Config.ARGB_4444;
			}
			result =  Bitmap.createBitmap(newWidth,newHeight,config);
			Canvas canvas = new Canvas(result);
			// The source is centred without scaling. For example, 100x100 into 120x140 gives the
			// rect (10,20,110,120).
			RectF rect = new RectF((newWidth - bitmap.getWidth())/2f,
					(newHeight-bitmap.getHeight())/2f,
					(newWidth+bitmap.getWidth())/2f,
					(newHeight+bitmap.getHeight())/2f
					);
			Paint paint = new Paint();
			paint.setDither(true);
			canvas.drawBitmap(bitmap, null, rect, paint);
		}catch(Exception e){
			// Any failure, including an Error such as running out of memory, yields null.
			result = null;
		}catch(Error e){
			result = null;
		}
		return result;
	}
	public Bitmap createTextBitmap(String text, int textColor, float maxWidth,
								   float fontSize) {
		Bitmap result = null;
		try {
			TextPaint textPaint = new TextPaint();
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTextSize(fontSize);
			if (maxWidth > 0) {
				// A positive maxWidth ellipsizes the text at its end to fit.
				text = TextUtils.ellipsize(text, textPaint, maxWidth,
						TextUtils.TruncateAt.END).toString();
			}
			Rect bound = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bound);
			int w = bound.width();
			int h = bound.height();
			// Text with empty bounds, such as an empty string, yields null.
			if (bound.isEmpty())
				return null;
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(result);
			// Drawing at -left,-top puts the glyph box at the origin; a bound top of -15 puts the
			// baseline at y = 15.
			canvas.drawText(text, -bound.left, -bound.top, textPaint);
		} catch(Exception e){
		}catch (Error e) {
		}
		return result;
	}

	public Bitmap createLayoutBitmap(String text, int textColor, float maxWidth,
                                     float fontSize) {
		Bitmap result = null;
		try {
			TextPaint textPaint = new TextPaint();
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTextSize(fontSize);
			if (maxWidth == 0.0f)
				maxWidth = textPaint.measureText(text);

			StaticLayout staticLayout = new StaticLayout(text, textPaint,
					(int) maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			// The bitmap takes the centred layout's own width and height, so wrapped text adds
			// rows.
			result = Bitmap.createBitmap(staticLayout.getWidth(),
					staticLayout.getHeight(), Bitmap.Config.ARGB_4444);
			staticLayout.draw(new Canvas(result));
		} catch(Exception e){
		}catch (Error e) {
		}
		return result;
	}
	private Bitmap captureView(View view) {
		// A null or not yet laid-out view yields null.
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0)
			return null;
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			view.draw(canvas);
			// The view is drawn at full size and then halved; for example, 1080x168 becomes
			// 540x84, with filtering off.
			result = Bitmap.createScaledBitmap(result, view.getWidth() / 2,
					view.getHeight() / 2, false);
		} catch(Exception e){
			result = null;
		}catch (Error e) {
			result = null;
		}
		return result;
	}

	private Bitmap createTipBitmap(){
		Bitmap result = null;
		try {
			TextPaint textPaint = new TextPaint();
			textPaint.setColor(0xff0d3156);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTextSize(resources.getDimension(R.dimen.close_all_tab_text_size_digit));
			String text = resources.getString(R.string.multiwindow_long_press_tips);

			Rect bound = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bound);

			if (bound.isEmpty()) return null;
			float density = resources.getDisplayMetrics().density;
			float densityScale = density/scaleDivisor;
			Drawable drawable = resources.getDrawable(R.drawable.multi_window_close_tips_bg);
			// The arrow height scales with density; for example, density 3 gives 45.
			int arrowHeigh = (int)(30*densityScale);
			int textPadding = (int)resources.getDimension(R.dimen.incognito_pop_tip_txt_w_padding);

			// The width adds padding on both sides, and the height adds the arrow area plus
			// padding. For example, 300x40 text with a padding of 20 gives 340x90.
			result = Bitmap.createBitmap(bound.width() + textPadding*2, bound.height() + arrowHeigh + textPadding, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(result);
			drawable.setBounds(0, 0, bound.width() + textPadding*2, bound.height() + arrowHeigh + textPadding);
			drawable.draw(canvas);
			// The text's top-left sits at the padding offset, leaving the arrow area below the
			// text.
			canvas.drawText(text, textPadding - bound.left, textPadding - bound.top, textPaint);
		}catch(Exception e) {
		} catch(Error e) {

		}
		return result;
	}
	private boolean isNightMode() {
		// The setting is read fresh on every call, so icon choice follows live changes.
		return BrowserSettingsModel.getInstance().isNightMode();
	}
}
