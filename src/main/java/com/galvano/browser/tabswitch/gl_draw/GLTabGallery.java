/*
 * Draws and animates the tab-switcher card row on a GL surface. It keeps one TabCardView list for
 * normal tabs and one for incognito tabs, and shows whichever list mCurrentViews points to. Touch
 * callbacks read the shared MultiWindowStateManager's state and action, then set a new action and
 * start a value animation on it. Registered as the manager's animation listener, the gallery
 * receives onAnimationStart, onAnimationUpdate and onAnimationEnd, moves cards by the change in
 * the animated value, and commits results through pending tasks and the Listener. Card rectangles
 * are relative to the origin point (mOriginX, mOriginY), and visible cards sit above it.
 * setItemSize must run before setAdapter, because the cards are sized from mItemW and mItemH.
 */
package com.galvano.browser.tabswitch.gl_draw;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.tabswitch.MultiWindowStateManager;
import com.galvano.browser.tabswitch.MultiWindowStateManager.AnimationAction;
import com.galvano.browser.tabswitch.MultiWindowStateManager.ManagerState;
import com.galvano.browser.tabswitch.MultiWindowStateManager.OnAnimatListener;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.tabswitch.TabSwitchUtils;
import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.data.TabBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.glview.GLLabelView;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.ui.widget.WidgetHelper;
import com.galvano.browser.utils.BrowserLogger;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Both card lists are added as children of this view, and the list that is not shown is hidden by
 * alpha 0. The Adapter supplies card content and the Listener receives selection, removal and
 * close-all results.
 */
public class GLTabGallery extends GLView implements OnAnimatListener {
	/**
	 * Passed as flingY's velocity argument from the tap, click-delete and drag-release paths that
	 * dismiss cards.
	 */
	private static float sFoldDistance = 200.f;
	private static long sUnfoldDuration = 500L;
	/**
	 * sScrollDuration plus sDeleteDelay (200 + 100 = 300) is the length of the gap-closing
	 * animation after a card is removed.
	 */
	private static long sScrollDuration = 200L;
	private static long sDeleteDelay = 100L;

	/**
	 * Bit values for mFlags, which is rebuilt for each gesture: it is cleared at touch begin and
	 * touch up, FLAG_CLICK is set on touch down and FLAG_FOLDED on hover.
	 */
	private int FLAG_NONE = 0x0;
	private int FLAG_FOLDED = 0x1;
	private int FLAG_CLICK = 0x2;
	private int mFlags = FLAG_NONE;

	/**
	 * Eases the progress of the slide between the two mode lists only.
	 */
	private Interpolator interpolator;

	// Selected card index for the normal and the incognito list
	private int[] mCurrentIndex = { -1, -1 };
	/**
	 * Holds the state and action that every touch and animation callback branches on. drawChildren
	 * and most touch handlers read it without a null check, so it must be set before cards exist.
	 */
	private MultiWindowStateManager mStateManager;

	// Card index the user is dragging
	private int mPendingIndex = -1;
	// Card index removed through its close button
	private int mDeleteIndex = -1;

	private Adapter mAdapter;
	private Listener mListener;

	/**
	 * Becomes the top edge returned by getClippedBounds.
	 */
	private float mTopOffset;
	/**
	 * Vertical drag distance over which progressFactor fades a card from 1 to 0; set to 0.8 of the
	 * item height.
	 */
	private float mSlideRange;
	/**
	 * Rest rectangle of the centred card, relative to the origin. Every other slot is this
	 * rectangle shifted by multiples of its width plus mItemSpace.
	 */
	private final RectF mGalleryRect = new RectF();
	/**
	 * Live rectangle of the current card; moveItems and the rotate and remove paths keep it in
	 * step with that card.
	 */
	private RectF mFocusRect = new RectF();
	/**
	 * After setItemSize, the extra per-slot spread that the enter animation starts from and
	 * shrinks to zero.
	 */
	private float mRadiusPercentage = 0.5f;
	/**
	 * After setItemSize, the horizontal gap added to the card width for one slot; a negative value
	 * makes neighbours overlap.
	 */
	private float mItemSpace = -0.2f;
	/**
	 * Computed in setItemSize and handed to each card through setBottomOffset.
	 */
	private float mPaddingBottom = 0f;
	private float mPaddingTop = 100f;
	/**
	 * Vertical nudge applied to the rest rectangle in layoutItems; setItemSize sets it to 2.
	 */
	private float mRange = 0f;
	private boolean mIsIncognito = false;

	/**
	 * One list per mode. mCurrentViews is an alias to one of them, never a copy, so clearing it
	 * clears that mode's list.
	 */
	private ArrayList<TabCardView> mNormalViews = new ArrayList<TabCardView>();
	private ArrayList<TabCardView> mIncognitoViews = new ArrayList<TabCardView>();
	private ArrayList<TabCardView> mCurrentViews = mNormalViews;

	private int mItemW = 0;
	private int mItemH = 0;

	private Paint mPaint2;
	private Paint mPaint3;
	private float mOriginX = 0;
	private float mOriginY = 0;
	/**
	 * Screen rectangle the enter animation grows the current card out of; its bottom is also the
	 * starting origin y.
	 */
	private RectF mStartRect = new RectF();

	private float mTitleHeight;
	/**
	 * Per card index: i if the card takes part in fold or slide animations, -1 if it stays hidden
	 * or unmoved. It is filled by computeBrowseOrder.
	 */
	private int[] mBrawseOrder = null;
	/**
	 * Number of cards on each side of the current one that fold() keeps in the animation.
	 */
	private int FOLD_COUNT = 2;
	/**
	 * Slot spacing the row contracts to when folded; half of it is the spacing while sliding
	 * between modes.
	 */
	private float mFoldSpace = 0;

	private Context mContext = null;
	private Resources mRes = null;

	/**
	 * Bottom-shadow label drawn after the cards and placed just above the bottom strip by
	 * updateOrigin.
	 */
	private GLLabelView mAppIndictor = new GLLabelView();

	/**
	 * Height of the strip under the origin line; getScreenBounds excludes it, and updateOrigin
	 * scales it with the enter progress.
	 */
	private float mBottomStripHeight;

	/**
	 * Reads dimensions and paints but no card sizes, so setItemSize and setAdapter are still
	 * needed before anything is drawn.
	 */
	public GLTabGallery(Context context) {
		super();
		mContext = context;
		mRes = context.getResources();
		mFoldSpace = mRes.getDimension(R.dimen.tabgallery_folded_items_padding);
		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setFilterBitmap(true);
		mPaint2.setColor(0xFFFFFFFF);
		mPaint3 = new Paint();
		mPaint3.setColor(0xFFFFFFFF);

		interpolator = new DecelerateInterpolator();
		// Full strip height here; updateOrigin recomputes it and scales it by the animation
		// progress.
		mBottomStripHeight = mRes
				.getDimension(R.dimen.tabgallery_indictor_paddingY)
				+ mRes.getDimension(R.dimen.tabgallery_indictor_height);

		setTopOffset(0);
	}

	/**
	 * True only when every bit of flag is set in mFlags.
	 */
	private final boolean hasFlag(int flag) {
		return (mFlags & flag) == flag;
	}

	/**
	 * Screen y where the folded title area starts: a title block of twice the vertical padding
	 * plus the cap height sits above the gallery rectangle, converted from origin-relative to
	 * screen y by adding mOriginY.
	 */
	public float getTitleTop() {
		float paddingVer = mRes
				.getDimension(isPortrait() ? R.dimen.tabgallery_title_port_vertical_padding
						: R.dimen.tabgallery_title_land_vertical_padding);
		// Measures the height of "H" at the title text size once and caches it in mTitleHeight.
		if (mTitleHeight <= 0) {
			TextPaint paint = new TextPaint();
			paint.setTextSize(mRes
					.getDimension(R.dimen.tabgallery_title_height));
			Rect rect = new Rect();
			paint.getTextBounds("H", 0, 1, rect);
			mTitleHeight = rect.height();
		}
		float titleTop = paddingVer * 2 + mTitleHeight;

		return mOriginY + (mGalleryRect.top - titleTop);
	}

	/**
	 * Clears both lists after the base class has torn down the children.
	 */
	@Override
	public void destroy() {
		super.destroy();
		mNormalViews.clear();
		mIncognitoViews.clear();
	}

	/**
	 * Limits drawing vertically to the band from mTopOffset down to the origin line.
	 */
	@Override
	public RectF getClippedBounds() {
		RectF bounds = super.getClippedBounds();
		bounds.top = mTopOffset;
		bounds.bottom = mOriginY;
		return bounds;
	}

	/**
	 * Clipped bounds minus the bottom strip, giving the area the cards may cover.
	 */
	@Override
	public RectF getScreenBounds() {
		RectF bounds = getClippedBounds();
		bounds.bottom -= mBottomStripHeight;
		return bounds;
	}

	/**
	 * Draws the cards and then the indicator, or nothing when the shown list is empty.
	 * getCurrentIndex must be a valid index here.
	 */
	@Override
	public void drawChildren(GL10 gl) {
		if (mCurrentViews.isEmpty()) {
			return;
		}

		beginGLCall();

		ManagerState state = mStateManager.getState();
		// Group alpha is applied only while folded, or while sliding with more than one card, and
		// only if the current card is partly transparent. It then wraps child drawing in
		// GLBitmapCache begin/end with that card's alpha.
		boolean enableAlpha = (state == ManagerState.Folded)
				|| (state == ManagerState.Sliding && mCurrentViews.size() > 1);
		int index = getCurrentIndex();
		float baseAlpha = mCurrentViews.get(index).getAlpha();
		enableAlpha = enableAlpha && (baseAlpha < 1);
		if (enableAlpha)
			GLBitmapCache.getInstance().begin(gl, baseAlpha);

		super.drawChildren(gl);

		if (enableAlpha)
			GLBitmapCache.getInstance().end(gl);

		mAppIndictor.onDraw(gl);
		endGLCall();
	}

	/**
	 * Keeps the indicator's visibility in step with this view.
	 */
	@Override
	public void onVisibilityChanged(GLView view, boolean visible) {
		super.onVisibilityChanged(view, visible);
		mAppIndictor.setVisible(visible);
	}

	/**
	 * Lets the manager request an unfold: when it reports Folded with the Unfolding action, the
	 * unfold animation starts.
	 */
	public void onStateChanged(ManagerState current, AnimationAction action) {
		if (current == ManagerState.Folded
				&& action == AnimationAction.Unfolding) {
			unfold();
		}
	}

	// ////////////////////////public interface///////////////////
	public void setAdapter(Adapter adapter, boolean isIncognito) {
		// Stores the mode and adapter, then rebuilds both lists from the adapter, leaving the list
		// for isIncognito shown.
		mIsIncognito = isIncognito;
		mAdapter = adapter;

		layoutItems();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * A non-null manager is registered for animation callbacks. Null detaches from the previous
	 * manager and forgets it.
	 */
	public void setStateManager(MultiWindowStateManager manager) {
		if (manager != null) {
			mStateManager = manager;
			mStateManager.addAnimatListener(this);
		} else if (mStateManager != null) {
			mStateManager.removeAnimatListener(this);
			mStateManager = null;
		}
	}

	public boolean isPortrait() {
		Configuration config = mRes.getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Rebuilds every card of both modes and resets the rest rectangles; card size and spacing come
	 * from setItemSize.
	 */
	private void layoutItems() {
		int count = mAdapter.getTabCount(mIsIncognito);

		// Example with w=400, h=600, mPaddingTop=100 and mRange=2: RectF.set takes (left, top,
		// right, bottom), so the rect is (-200, -700, 200, -100), and after the offset it is
		// (-200, -698, 200, -98), ending 98 above the origin.
		float left = -mItemW / 2.0f;
		float bottom = -(mItemH) - mPaddingTop;
		float right = mItemW / 2.0f;
		float top = bottom + mItemH;

		mFocusRect.set(left, bottom, right, top);
		mFocusRect.offset(0, mRange);
		mGalleryRect.set(mFocusRect);

		// Walks the mode that is not requested first, so the requested mode's list is the one left
		// in mCurrentViews.
		boolean[] walk = { !mIsIncognito, mIsIncognito };

		Bitmap indicatorBitmap = TabBitmapCache.getInstance().getBottomShadow();
		mAppIndictor.setBackground(new BackgroundData(indicatorBitmap), false);
		mAppIndictor.setScaleType(GLLabelView.ScaleType.FitXY);

		for (boolean mode : walk) {
			setIndex(mode, mAdapter.getSelectedIndex(mode));
			mCurrentViews = mode ? mIncognitoViews : mNormalViews;

			count = mAdapter.getTabCount(mode);
			// Clears only the list; its earlier cards are not removed from the children here.
			mCurrentViews.clear();
			if (count > 0) {
				Rect bounds = new Rect(0, 0, (int) getWidth(),
						(int) getHeight());
				int[] size = { mItemW, mItemH };
				for (int i = 0; i < count; i++) {
					TabCardView view = new TabCardView(bounds, size);

					// right part
					float[] tagRect = TabBitmapCache.getInstance().getTitleRect();
					float[] closeRect = TabBitmapCache.getInstance()
							.getCloseRect();
					BackgroundData pluseData = mAdapter.getRightPreview();
					view.setIconAt(pluseData, tagRect, closeRect);

					// update bitmap;
					BackgroundData bg = mAdapter.getTabThumbnail(i, mode);
					view.setIcon(bg);
					BackgroundData leftUp = mAdapter.getLeftPreview();
					view.setTitle(leftUp);

					view.setBottomOffset(mPaddingBottom);
					// Every card starts transparent; only the current card of the shown list is
					// made opaque below.
					view.setAlpha(0);

					mCurrentViews.add(view);
					addChild(view);
				}// for count
			}

		}

		// The selected index can be -1 or past the end, which throws. The error is printed and the
		// card stays transparent.
		try {
			mCurrentViews.get(getCurrentIndex()).setAlpha(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts every card of the shown list at its rest slot relative to the current index, fully
	 * opaque, with visibility recomputed.
	 */
	private void updateItemPositions() {
		if (mCurrentViews == null || mCurrentViews.isEmpty()) {
			return;
		}
		for (int i = 0, n = mCurrentViews.size(); i < n; i++) {
			TabCardView card = mCurrentViews.get(i);
			RectF cr = new RectF(mGalleryRect);
			cr.offset((i - getCurrentIndex()) * (mGalleryRect.width() + mItemSpace), 0);
			card.setBottomOffset(mPaddingBottom);
			card.setAlpha(1.0f);
			card.setLabelAlpha(255.0f);
			card.setDisplayRect(cr, isVisible(cr));
		}
	}

	/**
	 * 获取下一个index值
	 */
	private int nextIndex() {
		// Example: with 5 cards, current 4 gives 3 and current 2 gives 3, so the neighbour after
		// the current card is preferred unless the current card is last.
		return getCurrentIndex() == mCurrentViews.size() - 1 ? getCurrentIndex() - 1
				: getCurrentIndex() + 1;
	}

	/**
	 * 获取当前index
	 */
	private int clampedIndex() {
		// Example: current 5 with 5 cards gives 4. Any smaller index is returned unchanged.
		return getCurrentIndex() >= mCurrentViews.size() ? mCurrentViews.size() - 1
				: getCurrentIndex();
	}

	/**
	 * Derives card size, slide range and spacing from one card's pixel size; layoutItems and all
	 * slot arithmetic use these values.
	 */
	public void setItemSize(int w, int h) {
		mItemW = w;
		mItemH = h;
		// Example: h=600 gives a 480 px drag range for the fade.
		mSlideRange = 0.8f * h;
		mItemSpace *= w;
		mRadiusPercentage *= w;
		mRange = 2;
		// angles of 5, 10 and 20 degrees in radians
		mPaddingBottom = (float) (w/2/Math.tan(0.08726646259971647) - (1 - (isPortrait() ? 0.34f : 0.50f))	* h);
		// Continuing the example: 1890 × sin(10°) ≈ 328, minus 400 gives mItemSpace ≈ -72, so one
		// slot is about 328 px. 1890 × sin(20°) gives mRadiusPercentage ≈ 646.
		mItemSpace = (float) (mPaddingBottom
				* Math.sin(0.17453292519943295) - w);
		mRadiusPercentage = (float) (mPaddingBottom
				* Math.sin(0.3490658503988659));
	}

	public int getItemHeight() {
		return mItemH;
	}

	// ///////////////////////////////////////////////////////////
	private int getCurrentIndex() {
		// Reads the slot chosen by isNormalList(): slot 1 while the incognito list is shown, slot
		// 0 otherwise.
		return getIndex(isNormalList());
	}

	private int getIndex(boolean mode) {
		return mCurrentIndex[mode ? 1 : 0];
	}

	/**
	 * True when mCurrentViews is the incognito list.
	 */
	private boolean isNormalList() {
		return mIncognitoViews == mCurrentViews;
	}

	/**
	 * Writes the slot chosen by mIsIncognito, not by which list is shown.
	 */
	private void setCurrentIndex(int idx) {
		setIndex(mIsIncognito, idx);
	}

	private void setIndex(boolean mode, int index) {
		mCurrentIndex[mode ? 1 : 0] = index;
	}

	/**
	 * returns the current item that was tapped
	 */
	private int findItemAtX(float x, float y) {
		// Scans from the last card back, so where cards overlap the higher index wins. Returns -1
		// when no card body is hit.
		for (int i = mCurrentViews.size() - 1; i >= 0; i--) {
			if (mCurrentViews.get(i).hitTest(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same scan as findItemAtX, but tests each card's label area through hitTestLabel.
	 */
	private int findItemAtY(float x, float y) {
		for (int i = mCurrentViews.size() - 1; i >= 0; i--) {
			if (mCurrentViews.get(i).hitTestLabel(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Estimates which card is under the gallery centre by spreading the row's total span evenly
	 * over the cards. It returns 0 or the last index when the centre is beyond the row's ends.
	 */
	private int findCenterIndex() {
		if (mCurrentViews.isEmpty())
			return -1;
		int index = -1;
		float centerX = mGalleryRect.centerX();
		RectF r1 = mCurrentViews.get(0).getDisplayRect();
		if (centerX <= r1.left) {
			return 0;
		}
		RectF rn = mCurrentViews.get(mCurrentViews.size() - 1).getDisplayRect();
		if (centerX >= rn.right) {
			index = mCurrentViews.size() - 1;
		} else {
			// Example: r1.left=-650 and rn.right=950 with 4 cards give 400 per card; the centre x
			// 0 is 650 in, so the index is 1.
			float totalWidth = rn.right - r1.left;
			float itemWidth = totalWidth / (float) mCurrentViews.size();
			float currentWidth = centerX - r1.left;
			index = (int) (currentWidth / itemWidth);
		}
		return index;
	}

	/**
	 * On release, finishes whatever the drag started, then clears the gesture flags.
	 */
	@Override
	public boolean onTouchUp(float x, float y) {
		super.onTouchUp(x, y);

		if (mCurrentViews.isEmpty()) {
			mFlags = FLAG_NONE;
			return true;
		}
 
		// A horizontal scroll snaps to the nearest card. A vertical drag is judged by
		// shiftToCenter: the card is either dismissed or sent back.
		if (mStateManager.getState() == ManagerState.Normal) {
			switch (mStateManager.getAction()) {
			case ScrollingX:
				scrollToCurrent();
				break;
			case ScrollingY:
				shiftToCenter();
				break;
			default:
				break;
			}
		} else if (mStateManager.getState() == ManagerState.Folded) {
			switch (mStateManager.getAction()) {
			case ScrollingY:
				shiftToCenter();
				break;
			default:
				break;
			}
		}
		mFlags = FLAG_NONE;
		return true;
	}

	/**
	 * Claims the gesture unless there are no cards, no manager, or the touch is below the origin
	 * line in the bottom strip.
	 */
	@Override
	public boolean onTouchBegin(float x, float y) {
		if (mCurrentViews.isEmpty() || mStateManager == null) {
			return false;
		}

		if (y > mOriginY) {
			return false;
		}

		mFlags = FLAG_NONE;
		if (mStateManager.getState() == ManagerState.Normal) {
			switch (mStateManager.getAction()) {
			// Touching during a fling or snap halts it and marks the row as being scrolled, so the
			// following moves drag from where it stopped.
			case Rotating:
			case FlingX:
				mStateManager.setAction(AnimationAction.ScrollingX);
				mStateManager.cancelAnimation();
				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * Handles a tap. In the normal state a running fling is snapped to a card; otherwise a tap on
	 * a card's label starts a click delete, and a tap on a card body activates that card.
	 */
	@Override
	public boolean onTouchDown(float x, float y) {
		if (mCurrentViews.isEmpty()) {
			return false;
		}

		if (mStateManager.getState() == ManagerState.Normal) {
			switch (mStateManager.getAction()) {
			case FlingX:
				flingToCurrent();
				break;
			case None:
				// Labels are tested before card bodies, so a label hit never also activates a
				// card.
				int delBtnIdx = findItemAtY(x, y);
				if (delBtnIdx != -1) {
					mDeleteIndex = delBtnIdx;
					startClickDelete();
				} else {
					// The tapped card becomes current and the focus rect moves to it before the
					// listener is told.
					int centerIdx = findItemAtX(x, y);
					if (centerIdx != -1) {
						setCurrentIndex(centerIdx);
						mFocusRect.set(mCurrentViews.get(getCurrentIndex())
								.getDisplayRect());
						if (mListener != null)
							mListener.onTabActivated(getCurrentIndex());
					}
				}
				break;
			default:
				break;
			}
		} else if (mStateManager.getState() == ManagerState.Folded) {
			switch (mStateManager.getAction()) {
			case None:
				// While folded, a label tap flings the whole stack away, which ends in onCloseAll.
				int itemIdx = findItemAtY(x, y);
				if (itemIdx != -1) {
					flingY(sFoldDistance);
				} else if (!hasFlag(FLAG_FOLDED)) {
					unfold();
				}
				break;
			default:
				break;
			}
		}
		mFlags |= FLAG_CLICK;
		return true;
	}

	/**
	 * Handles an ongoing drag by moving cards directly, with no animation. It is ignored when the
	 * start point (currentY - velocityY) is below the origin line.
	 */
	@Override
	public boolean onFling(float currentX, float currentY, 
			float begX, float begY,
			float velocityX, float velocityY) {
		if (mCurrentViews.isEmpty()) {
			return false;
		}

		// The start point is rebuilt as currentY - velocityY and must lie above the origin.
		if (currentY - velocityY > mOriginY) {
			return false;
		}

		if (mStateManager.getState() == ManagerState.Normal) {
			switch (mStateManager.getAction()) {
			case None:
				// A mostly horizontal move, or one with velocityY <= 0, scrolls the whole row.
				// Otherwise the card under the gesture start is latched as mPendingIndex and moved
				// vertically.
				if (isSwipeFast(velocityX, velocityY) || velocityY <= 0) {
					scrollX(-velocityX);
				} else {
					// If no card is under the start point and none is latched yet, the move is
					// swallowed.
					int index = findItemAtX(begX, begY);
					if (index == -1 && mPendingIndex == -1) {
						return true;
					}
					if (mPendingIndex == -1) {
						mPendingIndex = index;
					}
					scrollY(-velocityY);
				}
				break;
			case ScrollingX:
			case Rotating:
				if (velocityX != 0) {
					scrollX(-velocityX);
				}
				break;
			case ScrollingY:
				// Continues a vertical drag on the latched card; a latch from earlier in the drag
				// wins over a new hit test.
				int index = findItemAtX(begX, begY);
				if (index == -1 && mPendingIndex == -1) {
					return true;
				}
				if (mPendingIndex == -1) {
					mPendingIndex = index;
				}
				scrollY(-velocityY);
				break;
			case ClickDeleting:
				break;
			default:
				break;
			}
		} else if (mStateManager.getState() == ManagerState.Folded) {
			// While folded, every vertical move drags the whole stack.
			switch (mStateManager.getAction()) {
			case ScrollingY:
			case None:
				scrollY(-velocityY);
				break;
			default:
				break;
			}
		}
		notifyChanged();
		return true;
	}

	/**
	 * A hover on the current card, in the normal state with more than one card, folds the row and
	 * gives long-press haptic feedback.
	 */
	@Override
	public boolean onHover(View v, float x, float y) {
		if (mCurrentViews.isEmpty()) {
			return false;
		}

		if (mStateManager.getState() == ManagerState.Normal) {
			switch (mStateManager.getAction()) {
			case None:
				if (mCurrentViews.size() > 1) {
					int index = findItemAtX(x, y);
					if (index == getCurrentIndex()) {
						fold();
						WidgetHelper.performLongPressFeedback(v);
					}
				}
				break;
			default:
				break;
			}
		}
		// Set on every hover, folded or not, so that a tap later in the same gesture does not
		// unfold.
		mFlags |= FLAG_FOLDED;
		return true;
	}

	/**
	 * Claims every move without acting on it; movement is handled in onFling.
	 */
	@Override
	public boolean onTouchMove(float x, float y) {
		return true;
	}

	/**
	 * Handles a release with velocity. A fast sideways swipe that started in the bottom strip asks
	 * the listener to slide to the other mode's list, even when the shown list is empty.
	 */
	@Override
	public boolean onScale(float begX, float begY, 
			float currentX, float currentY, 
			float velocityX, float velocityY) {
		// A sideways fling in the bottom strip slides to the other mode's list.
		if (begY > mOriginY && isSwipeFast(velocityX, velocityY) && mListener != null) {
			mListener.slideGallery();
		}
		if (mCurrentViews.isEmpty()) {
			return false;
		}

		// Any other gesture that started in the bottom strip is consumed without moving cards.
		if (begY > mOriginY) {
			return true;
		}

		if (mStateManager.getState() == ManagerState.Normal) {
			switch (mStateManager.getAction()) {
			case None:
				// From rest, a fast sideways swipe or a non-upward one flings the row by
				// velocityX; otherwise velocityY is passed to flingX.
				if (isSwipeFast(velocityX, velocityY) || velocityY >= 0) {
					flingX(velocityX);
				} else {
					flingX(velocityY);
				}
				break;
			case ScrollingX:
			case Rotating:
				if (isSwipeFast(velocityX, velocityY) && velocityX != 0) {
					flingX(velocityX);
				}
				break;
			case ScrollingY:
				// Only a slow upward release of a vertical drag flings the latched card away.
				// Otherwise the card is left for onTouchUp's shiftToCenter.
				if (!isSwipeFast(velocityX, velocityY) && velocityY < 0) {
					int idx = findItemAtX(currentX, currentY);
					if (idx == -1 && mPendingIndex == -1) {
						return true;
					}
					if (mPendingIndex == -1) {
						mPendingIndex = idx;
					}
					flingY(velocityY);
				}
				break;
			default:
				break;
			}
		} else if (mStateManager.getState() == ManagerState.Folded) {
			// While folded, an upward release faster than 200 flings the whole stack away.
			if (velocityY < -200) {
				flingY(velocityY);
			}
		}
		return true;
	}

	/**
	 * Prepares labels when an animation starts. Only folding acts here: the current card shows the
	 * folded-stack title and every other label is hidden. A redraw is requested in all cases.
	 */
	@Override
	public void onAnimationStart(float currentValue) {
		if (mCurrentViews.isEmpty()) {
			return;
		}
		ManagerState state = mStateManager.getState();
		AnimationAction action = mStateManager.getAction();
		switch (state) {
		case Sliding:
			switch (action) {
			case SwitchingIn:
			case SwitchingOut:
				break;
			case None:
				break;
			default:
				break;
			}
			break;
		case Init:
			switch (action) {
			case Exiting:
			case Entering:
				break;
			default:
				break;
			}
			break;
		case Folded:
			switch (action) {
			case Folding:
				// The title width is the view width minus the horizontal margin on both sides.
				for (int i = 0, n = mCurrentViews.size(); i < n; i++) {
					TabCardView view = mCurrentViews.get(i);
					if (i == getCurrentIndex()) {
						// show the folded title on the current card
						float paddingX = mRes
								.getDimension(R.dimen.tabgallery_title_horizon_magrin_padding);
						float maxWidth = getWidth() - paddingX * 2;
						float paddingVer = mRes
								.getDimension(isPortrait() ? R.dimen.tabgallery_title_port_vertical_padding
										: R.dimen.tabgallery_title_land_vertical_padding);
						float height = mRes
								.getDimension(R.dimen.tabgallery_title_height);
						String title = mRes
								.getString(R.string.tabgallery_folded_items_title);
						view.setLabelText(title, paddingVer, maxWidth, height);
					} else {
						view.setLabelVisible(false, true);
					}
				}
				break;
			case Unfolding:
				break;
			case None:
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		GLRender.markDirty(true);
	}

	/**
	 * Commits the result of a finished animation. Follow-up state changes are mostly queued as
	 * pending tasks rather than applied at once. When update is set, every card is reset to its
	 * rest slot.
	 */
	@Override
	public void onAnimationEnd(float currentValue) {
		if (mCurrentViews.isEmpty()) {
			return;
		}
		boolean update = false;
		switch (mStateManager.getState()) {
		case Sliding:
			// A finished slide between modes swaps in the other list through toggleIncognito.
			toggleIncognito();
			update = true;
			break;
		case Init:
			if (mStateManager.getAction() == AnimationAction.Exiting) {
				// nothing to do while exiting
			} else if (mStateManager.getAction() == AnimationAction.Entering) {
				// After entering, the move to Normal with no action is queued, and the origin is
				// fixed at its final position.
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						mStateManager.setState(ManagerState.Normal);
						mStateManager.setAction(AnimationAction.None);
					}
				});
				updateOrigin(1);
				update = true;
			} else {
				mStateManager.setAction(AnimationAction.None);
			}
			break;
		case Normal:
			switch (mStateManager.getAction()) {
			case FlingX:
				flingToCurrent();
				break;
			case ShiftingToCenterY:
				// A card that returned to centre releases its latch.
				mPendingIndex = -1;
				mStateManager.setAction(AnimationAction.None);
				break;
			case FlingY:
				// A finished vertical fling queues finishFling, which closes the gap or closes
				// all.
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						finishFling();
					}
				});
				break;
			case Rotating:
				finishRotate();
				update = true;
				break;
			case ShiftAfterFlingY:
				// The gap-closing animation has ended, so the latched card is now removed from the
				// list.
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						removeAfterFling();
						notifyChanged();
					}
				});
				break;
			case ClickDeleting:
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						finishClickDelete();
						notifyChanged();
					}
				});
				break;
			case None:
				break;
			default:
				break;
			}
			break;
		case Folded:
			switch (mStateManager.getAction()) {
			case FlingY:
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						finishFling(); 
					}
				});
				break;
			case Unfolding:
				// On unfolding, the current card's label gets its tab title from the adapter, and
				// every other label is shown again.
				for (int i = 0, n = mCurrentViews.size(); i < n; i++) {
					TabCardView view = mCurrentViews.get(i);
					if (i == getCurrentIndex()) {
						// set label text
						float paddingX = mRes
								.getDimension(R.dimen.tabgallery_title_horizon_magrin_padding);
						float maxWidth = getWidth() - paddingX * 2;
						float paddingVer = mRes
								.getDimension(isPortrait() ? R.dimen.tabgallery_title_port_vertical_padding
										: R.dimen.tabgallery_title_land_vertical_padding);
						float height = mRes
								.getDimension(R.dimen.tabgallery_title_height);
						String title = mAdapter.getTabTitle(i, isNormalList());
						view.setLabelText(title, paddingVer, maxWidth, height);
					} else {
						view.setLabelVisible(true, true);
					}
				}

				// The return to Normal with no action is queued; update then restores the rest
				// slots.
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						mStateManager.setAction(AnimationAction.None);
						mStateManager.setState(ManagerState.Normal);
					}
				});
				update = true;
				break;
			case ShiftingToCenterY:
				mStateManager.setAction(AnimationAction.None);
				break;
			case Folding:
				mStateManager.addPendingTask(new Runnable() {
					@Override
					public void run() {
						mStateManager.setAction(AnimationAction.None);
					}
				});
				break;
			case None:
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// Labels stay hidden while folding, and each card gets full alpha, full label alpha and
		// full title alpha.
		if (update) {
			// reset the display bounds here 
			for (int i = 0, n = mCurrentViews.size(); i < n; i++) {
				TabCardView card = mCurrentViews.get(i);
				if (mStateManager.getAction() != AnimationAction.Folding) {
					card.setLabelVisible(true, true);
				}
				RectF cr = new RectF(mGalleryRect);
				cr.offset((i - getCurrentIndex()) * (mGalleryRect.width() + mItemSpace), 0);
				card.setDisplayRect(cr, isVisible(cr));
				card.setAlpha(1.0f);
				card.setLabelAlpha(255.0f);
				card.setTitleAlpha(1.0F);
			}
		}
		GLRender.markDirty(true);
	}

	/**
	 * Applies one animation frame. Most cases move cards by the delta current - prev, so the sum
	 * of deltas over an animation equals its end minus its start value.
	 */
	@Override
	public void onAnimationUpdate(float prev, float current) {
		if (this.mCurrentViews.isEmpty()) {
			return;
		}

		ManagerState state = mStateManager.getState();
		AnimationAction action = mStateManager.getAction();

		switch (state) {
		case Init:
			switch (action) {
			case Exiting:
			case Entering:
				// The origin moves with current. When isNormalList() is false, the parent fades
				// from 0.5 at current 0 to 1 at current 1.
				updateOrigin(current);
				if (!this.isNormalList()) {
					this.getParent().setAlpha((1 + current)*0.5f);
				}
				for (int i = 0, n = mCurrentViews.size(); i < n; i++) {
					TabCardView card = mCurrentViews.get(i);
					if (getCurrentIndex() != i) {
						RectF cr = new RectF(mFocusRect);
						// Neighbours use a slot that starts wider by mRadiusPercentage and narrows
						// to normal as current reaches 1.
						cr.offset((i - getCurrentIndex())
								* (mGalleryRect.width() + mItemSpace + (1 - current)
										* mRadiusPercentage), 0);
						card.setDisplayRect(cr, isVisible(cr));
						card.setAlpha(1.0f);
						card.setLabelAlpha(1.0f);
					} else {
						RectF cr = mFocusRect;
						// The current card grows from a rect the size of mStartRect, centred on x
						// 0 and standing on the origin, to mFocusRect. At current 0.5 each edge is
						// the average of the two.
						float fromLeft = -mStartRect.width() / 2;
						float fromTop = -mStartRect.height();
						float fromRight = mStartRect.width() / 2;
						float left = cr.left * current + fromLeft * (1 - current);
						float top = cr.top * current + fromTop * (1 - current);
						float right = cr.right * current + fromRight * (1 - current);
						float bottom = cr.bottom * current + 0 * (1 - current);

						RectF tr = new RectF(left, top, right, bottom);
						card.setDisplayRect(tr, isVisible(tr));
						card.setLabelAlpha(current);
						card.setTitleAlpha(current);
					}
				}
				break;
			default:
				break;
			}
			break;
		case Normal:
			switch (action) {
			case Rotating:
			case FlingX:
				// A snap or fling moves the whole row sideways by the frame delta.
				moveItems(0, mCurrentViews.size() - 1, current - prev, 0);
				break;
			case ClickDeleting:
			case ShiftAfterFlingY:
				// shift the neighbouring cards into the place of the removed one
				int start = 0, end = 0, before = 0;
				int index = mDeleteIndex;
				if (action == AnimationAction.ShiftAfterFlingY) {
					index = mPendingIndex;
				}
				// removed card is the current one
				if (index == getCurrentIndex()) {
					// When the removed card is current: if the next card is before it (the removed
					// card was last), cards 0 to current-1 slide right; otherwise the cards after
					// it slide left.
					end = nextIndex();
					if (end <= getCurrentIndex()) {
						before = 1;
					} else {
						start = end;
						end = mCurrentViews.size() - 1;
						before = -1;
					}
				}// removed card is before current,
				else if (index <= getCurrentIndex()) {
					end = index - 1;
					before = 1;
				} else {
					start = index + 1;
					end = mCurrentViews.size() - 1;
					before = -1;
				}

				// The animation runs from 0 to one slot width, so the moving cards shift by
				// exactly one slot in total.
				moveItems(start, end, before * (current - prev), 0);

				if (action == AnimationAction.ClickDeleting) {
					// Only a click delete also fades the removed card, with alpha 1 - sqrt(target
					// value).
					moveItems(index, index, 0, 0, 1 - (float) Math
							.sqrt(mStateManager.getTargetValue()));
				}
				break;
			case FlingY:
			case ShiftingToCenterY:
				float progress = 0;
				// The latched card moves vertically and fades with its distance from the rest top,
				// following progressFactor.
				if (mPendingIndex < mCurrentViews.size()) {
					progress = progressFactor(mGalleryRect.top
							- mCurrentViews.get(mPendingIndex).getDisplayRect().top);
				}
				moveItems(mPendingIndex, mPendingIndex, 
						0, current - prev, progress);
				break;
			default:
				break;
			}
			break;
		case Sliding:
			float progress;
			// If either list is empty, the slide progress is simply current, or 1 - current when
			// switching in.
			if (mIncognitoViews.isEmpty() || mNormalViews.isEmpty()) {
				progress = (action == AnimationAction.SwitchingIn) ? 1 - current
						: current;
			} else {
				// Crossing 0.4 or 0.6 in either direction changes the action. Going up, 0.4 clears
				// the action and 0.6 starts switching the next list in. Going down, 0.4 starts
				// switching out and 0.6 calls startSwitchOut.
				if (prev < current) {
					if (prev <= 0.4f && current >= 0.4f && prev != current)
						mStateManager.setAction(AnimationAction.None);
					else if (prev <= 0.6f && current >= 0.6f && prev != current)
						startSwitchIn();
				} else {
					if (prev >= 0.4f && current <= 0.4f && prev != current)
						mStateManager.setAction(AnimationAction.SwitchingOut);
					else if (prev >= 0.6f && current <= 0.6f && prev != current)
						startSwitchOut();
				}
				// Example: current 0.2 while switching out gives 0.5, and current 0.8 otherwise
				// gives (1 - 0.8) / 0.4 = 0.5.
				if (action == AnimationAction.SwitchingOut) {
					progress = current / 0.4f;
				} else {
					progress = (1 - current) / (1 - 0.6f);
				}
			}
			if (action != AnimationAction.None) {
				// The border splits the eased progress into a contraction phase and a slide-off
				// phase. With one card the border is 0, so only the slide-off phase runs.
				float border = mCurrentViews.size() == 1 ? 0 : 0.6f;
				progress = interpolator.getInterpolation(progress);
				int center = getCurrentIndex();
				for (int i = 0; i < mCurrentViews.size(); i++) {
					if (mBrawseOrder[i] == i) {
						TabCardView card = mCurrentViews.get(i);
						if (i == center) {
							card.setLabelVisible(true, false);
						} else {
							card.setLabelVisible(false, true);
						}
						RectF cr = new RectF(mGalleryRect);

						if (progress < border) {
							// Example: slot 328, mFoldSpace 40, progress 0.3, border 0.6 gives 328
							// × 0.5 + 0.5 × 20 = 174 px per slot, halfway from full spacing to
							// half the fold spacing.
							float factor = (mGalleryRect.width() + mItemSpace)
									* (border - progress) / border
									+ progress / border * mFoldSpace / 2.0f;

							cr.offset((i - center) * factor, 0);

							card.setDisplayRect(cr, isVisible(cr));
							card.setTiltEnabled(factor > mFoldSpace*1.5);
							card.setAlpha(1.0f);
						} else {
							// Past the border, the cards stay at half the fold spacing and slide
							// off by up to one card width while fading out.
							float fraction = (progress - border) / (1 - border);
							cr.offset(mFoldSpace * 0.5f * (i - center), 0);

							card.setTiltEnabled(true);

							float offset = mItemW * fraction;
							// The slide goes left when switching into normal or out of incognito,
							// and right otherwise.
							if ((action == AnimationAction.SwitchingIn && !mIsIncognito)
									|| (action == AnimationAction.SwitchingOut && mIsIncognito)) {
								offset *= -1;
							}
							cr.offset(offset, 0);
							card.setDisplayRect(cr, isVisible(cr));

							card.setLabelAlpha(1 - fraction);
							card.setAlpha(1 - fraction);
						}
						if (i == center) {
							// mFocusRect follows the current card's rectangle in both phases.
							mFocusRect.set(cr);
						}
					}
				}
			}

			break;
		case Folded:
			float dp = 0;
			switch (action) {
			case ShiftingToCenterY:
				dp = progressFactor(mGalleryRect.top - mFocusRect.top);
				// Passing the list size as end is safe because moveItems clamps the range to the
				// last card.
				moveItems(0, mCurrentViews.size(), 0, current - prev, dp);
				break;
			case Folding:
			case Unfolding:
				// Folding and unfolding ignore the delta; shiftItems spaces the cards from the
				// absolute animated value.
				shiftItems(current - prev);
				break;
			case FlingY:
				dp = progressFactor(mGalleryRect.top - mFocusRect.top);
				moveItems(0, mCurrentViews.size() - 1, 0, current - prev, dp);
				break;
			case None:
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		notifyChanged();
		GLRender.markDirty(true);
	}

	/**
	 * Places the origin and the indicator for enter progress 0 to 1, and scales the bottom strip
	 * height with the same progress.
	 */
	private void updateOrigin(float progress) {
		mOriginX = getWidth() / 2.f;
		// Example: height 1200 and mItemH 600 give 900 at progress 1. With mStartRect.bottom 400,
		// progress 0.5 gives 450 + 200 = 650.
		mOriginY = (getHeight() + mItemH) / 2.f * progress + mStartRect.bottom
				* (1 - progress);
		BrowserLogger.info("MultiWindow", "mOriginX:" + mOriginX + "mOriginY:" + mOriginY);
		mBottomStripHeight = mRes.getDimension(R.dimen.tabgallery_indictor_paddingY)
				+ mRes.getDimension(R.dimen.tabgallery_indictor_height);
		mBottomStripHeight *= progress;

		int[] tagsize = mAppIndictor.getSize();
		mAppIndictor.setBounds(new RectF(0, mOriginY - mBottomStripHeight - tagsize[1],
				getWidth(), mOriginY - mBottomStripHeight));
		/* floater bounds */
		float floatHeight = mRes
				.getDimension(R.dimen.tabgallery_indictor_height);
	
		new RectF(0, mOriginY - floatHeight, getWidth(),
				mOriginY);
	}

	void moveItems(int start, int end, float diffX, float diffY) {
		moveItems(start, end, diffX, diffY, 1.0f);
	}

	/**
	 * Shifts cards start to end by (diffX, diffY), sets their card and label alpha, and keeps
	 * mFocusRect equal to the current card when that card is in range.
	 */
	void moveItems(int start, int end, float diffX, float diffY, float alpha) {
		// The range is clamped to [0, size-1], so start -1 or an end past the list is tolerated.
		// If start > end, no card moves.
		for (int i = Math.max(0, start), n = Math.min(
				mCurrentViews.size() - 1, end); i <= n; i++) {
			TabCardView view = mCurrentViews.get(i);
			RectF rect = new RectF(view.getDisplayRect());
			rect.offset(diffX, diffY);
			view.setDisplayRect(rect, isVisible(rect));
			view.setAlpha(alpha);
			view.setLabelAlpha(alpha);
			if (i == getCurrentIndex()) {
				mFocusRect.set(mCurrentViews.get(getCurrentIndex())
						.getDisplayRect());
			}
		}
	}

	/**
	 * Lays out the cards that are in the browse order at a spacing scaled by the manager's current
	 * value, not by the fraction passed in.
	 */
	void shiftItems(float fraction) {
		int i;
		for (i = 0; i < mCurrentViews.size(); i++) {
			boolean b = (mBrawseOrder[i] == i);
			if (b) {
				RectF cr = new RectF(mGalleryRect);
				// Example: a value of 1 gives the full 328 px slot. The folded end value
				// mFoldSpace/328 gives exactly mFoldSpace px.
				float transX = (mGalleryRect.width() + mItemSpace)
						* mStateManager.getCurrentValue();
				cr.offset((i - getCurrentIndex()) * transX, 0);
				TabCardView view = mCurrentViews.get(i);
				view.setDisplayRect(cr, isVisible(cr));
				// Cards tilt only while the spacing is more than 1.5 times the fold spacing.
				view.setTiltEnabled(transX > mFoldSpace*1.5);
			}
		}
	}

	/**
	 * Snaps the row so the card at index lines up with the gallery's left edge. It animates from
	 * dist to 0, so the summed frame deltas total -dist; finishRotate commits the index.
	 */
	private void rotateTo(int index) {
		float dist = mCurrentViews.get(index).getDisplayRect().left
				- mGalleryRect.left;
		mStateManager.setAction(AnimationAction.Rotating);
		mPendingIndex = index;

		// A card already in place is committed at once without an animation.
		if (dist == 0) {
			finishRotate();
		} else {
			mStateManager.startAnimation(dist, 0, sScrollDuration);
		}
	}

	/**
	 * Moves the whole row immediately and marks the drag as horizontal.
	 */
	private void scrollX(float offset) {
		mStateManager.setAction(AnimationAction.ScrollingX);
		moveItems(0, mCurrentViews.size() - 1, offset, 0);
		GLRender.markDirty(true);
	}

	/**
	 * Moves the latched card (normal state) or the whole stack (folded) vertically, refusing any
	 * move that would take the lead card below its rest top.
	 */
	private void scrollY(float offset) {
		mStateManager.setAction(AnimationAction.ScrollingY);
		int start = 0;
		int over = 0;
		// In the normal state only mPendingIndex moves, clamped to the list size; an index at or
		// past the size ends the scroll.
		if (mStateManager.getState() == ManagerState.Normal) {
			start = mPendingIndex > mCurrentViews.size() ? mCurrentViews.size()
					: mPendingIndex;
			over = start;
		} else if (mStateManager.getState() == ManagerState.Folded) {
			over = mCurrentViews.size() - 1;
		}

		if (start >= mCurrentViews.size()) {
			return;
		}
		// Rect y grows downward, so cards can only be dragged upward from rest, never pushed below
		// it.
		if (mCurrentViews.get(start).getDisplayRect().top + offset > mGalleryRect.top) {
			return;
		}
		// Alpha follows the lead card's distance from the rest top, following progressFactor.
		float progress = progressFactor(mGalleryRect.top
				- mCurrentViews.get(start).getDisplayRect().top);
		moveItems(start, over, 0, offset, progress);
		GLRender.markDirty(true);
	}

	/**
	 * Collapses the row into a folded stack around the current card. Only FOLD_COUNT neighbours
	 * per side (plus one beyond) are animated.
	 */
	private void fold() {
		mStateManager.setAction(AnimationAction.Folding);
		mStateManager.setState(ManagerState.Folded);
		computeBrowseOrder(FOLD_COUNT);
		// Example: with mFoldSpace 40 and a 328 px slot, the value animates from 1 to about 0.122.
		mStateManager.startAnimation(1, mFoldSpace
				/ (mGalleryRect.width() + mItemSpace), sUnfoldDuration);
	}

	/**
	 * The reverse of fold. onAnimationEnd restores labels and returns to Normal.
	 */
	private void unfold() {
		mStateManager.setAction(AnimationAction.Unfolding);
		mStateManager.startAnimation(mFoldSpace
				/ (mGalleryRect.width() + mItemSpace), 1, sUnfoldDuration);
	}

	/**
	 * Flings the row horizontally to a whole card slot. The target is clamped so the row cannot
	 * pass its first or last card; a clamped target uses an overshoot interpolator.
	 */
	private void flingX(final float velocityX) {
		mStateManager.setAction(AnimationAction.FlingX);
		float itemW = mGalleryRect.width() + mItemSpace;

		// find flinged items position
		double endX = velocityX * 0.6;
		float flingDist = (float) TabSwitchUtils.getFlingOffset(mContext, (int) endX);
		float targetX = mFocusRect.centerX() + Math.signum(velocityX)
				* flingDist;
		// The target x in slot units is rounded away from zero by half a slot in the fling
		// direction.
		float offset = Math.round(targetX / itemW + Math.signum(velocityX)
				* 0.5);

		float offset1 = 0;
		boolean overflow = false;
		// Example: slot 328, current 2 of 5, flinging right with a 800 px target gives round(2.44
		// + 0.5) = 3 slots. 3 × 328 - 2 × 328 ≥ 0 overflows, so the row moves 656 px, bringing
		// card 0 to the centre with overshoot.
		if (Math.signum(velocityX) > 0) {
			offset1 = offset * itemW - (getCurrentIndex()) * itemW;
			overflow = offset1 >= 0 ? true : false;
			if (overflow)
				offset1 = 0;
			offset1 += (getCurrentIndex()) * itemW;
		} else {
			offset1 = offset * itemW + (mCurrentViews
					.size() - (getCurrentIndex()) - 1)	* itemW;
			overflow = offset1 <= 0 ? true : false;
			if (overflow)
				offset1 = 0;
			offset1 -= (mCurrentViews.size() - (getCurrentIndex()) - 1)	* itemW;
		}

		float dist = offset1 - mFocusRect.centerX();

		long duration = TabSwitchUtils.getFlingDuration(mContext, Math.abs(dist));
		mStateManager.startAnimation(0, dist, duration);
		// The interpolator is set after startAnimation, only when the target was clamped.
		if (overflow) {
			mStateManager.setInterpolator(new OvershootInterpolator());
		}
	}

	/**
	 * Animates the focused card (or stack) upward off screen, from 0 to -width minus the focus
	 * centre y, over sScrollDuration.
	 */
	private void flingY(final float velocityY) {
		mStateManager.setAction(AnimationAction.FlingY);
		float dist = -getWidth() - mFocusRect.centerY();
		mStateManager.startAnimation(0, dist, sScrollDuration);
	}

	private void scrollToCurrent() {
		rotateTo(findCenterIndex());
	}

	/**
	 * Decides where a released vertical drag goes: further than half the slide range away from
	 * rest means dismiss, otherwise it animates back.
	 */
	private void shiftToCenter() {
		int index = mPendingIndex;
		if (mStateManager.getState() != ManagerState.Normal) {
			index = getCurrentIndex();
		}
		float dist;
		// An invalid latched index, such as -1, ends the handling with no animation.
		try {
			dist = mGalleryRect.top
					- mCurrentViews.get(index).getDisplayRect().top;
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		// Example: mSlideRange 480 means a card dragged more than 240 px up is flung away.
		if (dist > mSlideRange / 2) {
			flingY(sFoldDistance);
		} else {
			mStateManager.setAction(AnimationAction.ShiftingToCenterY);
			mStateManager.startAnimation(0, dist, sScrollDuration);
		}
	}

	private void flingToCurrent() {
		rotateTo(findCenterIndex());
	}

	/**
	 * Completes a vertical fling. In the normal state the gap closes; while folded every card is
	 * dropped and the listener is told all tabs closed.
	 */
	private void finishFling() {
		mStateManager.setAction(AnimationAction.None);
		if (mStateManager.getState() == ManagerState.Normal) {
			mStateManager.setAction(AnimationAction.ShiftAfterFlingY);
			// With a single card there is no gap to close, so it is removed at once.
			if (mCurrentViews.size() > 1) {
				mStateManager.startAnimation(0, mGalleryRect.width() + mItemSpace,
						sScrollDuration + sDeleteDelay);
			} else {
				removeAfterFling();
			}
		} else if (mStateManager.getState() == ManagerState.Folded) {
			mStateManager.setState(ManagerState.Normal);
			for (TabCardView card : mCurrentViews) {
				removeChild(card);
			}
			mCurrentViews.clear();
			if (mListener != null)
				mListener.onCloseAll();
		}
	}

	/**
	 * Commits the snapped-to card as current and reports it as selected.
	 */
	private void finishRotate() {
		mStateManager.setAction(AnimationAction.None);
		setCurrentIndex(mPendingIndex);
		mPendingIndex = -1;
		mFocusRect.set(mCurrentViews.get(getCurrentIndex()).getDisplayRect());
		if (mListener != null)
			mListener.onTabSelected(getCurrentIndex());
		mStateManager.setState(ManagerState.Normal);
	}

	/**
	 * Removes the flung card and shifts the current index so it still points at the same card, or
	 * at its neighbour. It then reports the removal and the new selection.
	 */
	private void removeAfterFling() {
		if (mStateManager.getState() != ManagerState.Normal)
			return;
		mStateManager.setAction(AnimationAction.None);
		int index = mPendingIndex;
		removeItem(index);
		// Example: removing current 4 of 5 leaves 4 cards and current 3. Removing index 1 with
		// current 3 makes current 2.
		if (index == getCurrentIndex()) {
			if (mCurrentViews.size() > 0) {
				setCurrentIndex(clampedIndex());
				mFocusRect.set(mCurrentViews.get(getCurrentIndex())
						.getDisplayRect());
			} else {
				mFocusRect.set(0, 0, 0, 0);
			}

		} else if (index < getCurrentIndex()) {
			setCurrentIndex(getCurrentIndex() - 1);
		}

		if (mListener != null) {
			mListener.onTabRemoved(index);
			if (mCurrentViews.size() > 0)
				mListener.onTabSelected(getCurrentIndex());
		}
		mPendingIndex = -1;
	}

	/**
	 * In the normal state, animates the neighbours one slot over 300. While folded, a delete
	 * flings the whole stack away instead.
	 */
	private void startClickDelete() {
		mStateManager.setAction(AnimationAction.ClickDeleting);
		if (mStateManager.getState() == ManagerState.Normal) {
			mStateManager.startAnimation(0, mGalleryRect.width() + mItemSpace,
					sScrollDuration + sDeleteDelay);
		} else if (mStateManager.getState() == ManagerState.Folded) {
			flingY(sFoldDistance);
		}
	}

	/**
	 * Removes the clicked card once the gap has closed. The new current card is the one nearest
	 * the centre, and the index is stored only when a listener is set.
	 */
	private void finishClickDelete() {
		if (mStateManager.getState() == ManagerState.Normal) {
			mStateManager.setAction(AnimationAction.None);
			removeItem(mDeleteIndex);
			if (mCurrentViews.size() > 0) {
				mFocusRect.set(mCurrentViews.get(findCenterIndex())
						.getDisplayRect());
			}
			// Removal is reported before the new selection, and the selection only while cards
			// remain.
			if (mListener != null) {
				setCurrentIndex(findCenterIndex());
				mListener.onTabRemoved(mDeleteIndex);
				if (mCurrentViews.size() > 0)
					mListener.onTabSelected(getCurrentIndex());
			}
		} else if (mStateManager.getState() == ManagerState.Folded) {
			mStateManager.setState(ManagerState.Normal);
			mStateManager.setAction(AnimationAction.None);
			mCurrentViews.clear();
			removeAllChildren();
			if (mListener != null) {
				mListener.onCloseAll();
			}
		}
	}

	/**
	 * Puts the manager into the entering state and places the origin at the start rectangle's
	 * bottom; the entering animation itself is not started here.
	 */
	public void enter(RectF from) {
		mStateManager.setState(ManagerState.Init);
		mStateManager.setAction(AnimationAction.Entering);
		mStartRect.set(from);
		updateOrigin(0);
	}

	/**
	 * Starts the exit animation from 1 to 0 over the given duration; onAnimationUpdate shrinks the
	 * current card back toward mStartRect.
	 */
	public void exit(long duration) {
		mStateManager.setState(ManagerState.Init);
		mStateManager.setAction(AnimationAction.Exiting);
		mStateManager.startAnimation(1, 0, duration);
	}

	/**
	 * Swaps in the list for mIsIncognito, hides the other list, and stacks this list's
	 * browse-order cards two card widths off screen, transparent and ready to slide in.
	 */
	private void startSwitchIn() {
		mCurrentViews = mIsIncognito ? mIncognitoViews : mNormalViews;
		for (TabCardView view : (mCurrentViews == mIncognitoViews) ? mNormalViews
				: mIncognitoViews) {
			view.setAlpha(0);
		}

		setCurrentIndex(mAdapter.getSelectedIndex(mIsIncognito));
		mStateManager.setAction(AnimationAction.SwitchingIn);
		computeBrowseOrder(1);
		for (int i = 0; i < mCurrentViews.size(); i++) {
			TabCardView view = mCurrentViews.get(i);
			RectF cr = new RectF(mGalleryRect);

			// cards outside the browse order are hidden
			if (mBrawseOrder[i] != i) {
				cr.setEmpty();
				view.setDisplayRect(cr, isVisible(cr));
			} else {
				// The cards start to the left for normal and to the right for incognito, spaced at
				// half the fold spacing around the current card.
				float offset = -mItemW * 2;

				if (mIsIncognito) {
					offset *= -1;
				}

				cr.offset(offset + mFoldSpace * 0.5f
						* (i - getCurrentIndex()), 0);
				view.setDisplayRect(cr, isVisible(cr));
				view.setLabelAlpha(0);
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Mirror of startSwitchIn for the list that is not mIsIncognito's. It clears the action
	 * instead of setting SwitchingIn.
	 */
	private void startSwitchOut() {
		mCurrentViews = !mIsIncognito ? mIncognitoViews : mNormalViews;
		for (TabCardView view : (mCurrentViews == mIncognitoViews) ? mNormalViews
				: mIncognitoViews) {
			view.setAlpha(0);
		}

		setCurrentIndex(mAdapter.getSelectedIndex(!mIsIncognito));
		mStateManager.setAction(AnimationAction.None);
		computeBrowseOrder(1);
		for (int i = 0; i < mCurrentViews.size(); i++) {
			TabCardView view = mCurrentViews.get(i);
			RectF cr = new RectF(mGalleryRect);

			// cards outside the browse order are hidden
			if (mBrawseOrder[i] != i) {
				cr.setEmpty();
				view.setDisplayRect(cr, isVisible(cr));
			} else {
				float offset = -mItemW * 2;

				if (mIsIncognito) {
					offset *= -1;
				}

				cr.offset(offset + mFoldSpace * 0.5f
						* (i - getCurrentIndex()), 0);
				view.setDisplayRect(cr, isVisible(cr));
				view.setLabelAlpha(0);
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Records the target mode, chooses a slide duration from the two list sizes, and sets up the
	 * first slide phase; the duration is returned.
	 */
	public long switchIncognito(boolean toIncognito) {
		this.mIsIncognito = toIncognito;
		long duration = 400;

		int incognitoSize = mIncognitoViews.size();
		int normalSize = mNormalViews.size();

		// Durations: both lists over 1 gives 900; one empty gives 400; one single and the other
		// over 1 gives 700; both single gives 500. Both empty returns 400 with no state change.
		if (incognitoSize > 1 && normalSize > 1) {
			duration = 900;
		} else if ((incognitoSize >= 1 && normalSize == 0)
				|| (incognitoSize == 0 && normalSize >= 1)) {
			duration = 400;
		} else if ((incognitoSize > 1 && normalSize == 1)
				|| (incognitoSize == 1 && normalSize > 1)) {
			duration = 700;
		} else if (incognitoSize == 1 && normalSize == 1) {
			duration = 500;
		} else {
			return duration;
		}

		// With the shown list empty, the other list is chosen and switched in directly, or the
		// action is cleared if it is empty too.
		if (mCurrentViews.isEmpty()) {
			ArrayList<TabCardView> selectList = !isNormalList() ? mIncognitoViews
					: mNormalViews;
			if (selectList.isEmpty()) {
				mStateManager.setAction(AnimationAction.None);
			} else {
				mStateManager.setAction(AnimationAction.SwitchingIn);
				startSwitchIn();
			}
		} else {
			// Otherwise the shown list slides out first, with one card of context on each side.
			mStateManager.setAction(AnimationAction.SwitchingOut);
			computeBrowseOrder(1);
		}
		return duration;
	}

	private void toggleIncognito() {
		// mIsIncognito already holds the mode slid to (switchIncognito's target); it is stored here.
		if (mStateManager.isAnimating()) {
			TabSwitchController.setIncognito(mIsIncognito);
		}
		// Shows the new mode's list at its adapter-selected index in rest slots, hides the other
		// list, and queues clearing the action.
		mCurrentViews = mIsIncognito ? mIncognitoViews : mNormalViews;
		setCurrentIndex(mAdapter.getSelectedIndex(mIsIncognito));
		updateItemPositions();
		for (TabCardView view : mCurrentViews == mIncognitoViews ? mNormalViews
				: mIncognitoViews) {
			view.setAlpha(0);
		}

		mStateManager.addPendingTask(new Runnable() {
			@Override
			public void run() {
				mStateManager.setAction(AnimationAction.None);
			}
		});
	}

	/**
	 * Removes the children only; both lists keep their cards.
	 */
	public void clear() {
		removeAllChildren();
	}

	public void setTopOffset(int offset) {
		mTopOffset = offset;
	}

	/**
	 * Maps an upward distance to alpha: 1 at rest, falling linearly to 0 at mSlideRange. Example:
	 * 240 of 480 gives 0.5, and negative distances give 1.
	 */
	private final float progressFactor(float offset) {
		float ratio = offset / mSlideRange;

		ratio = Math.max(ratio, 0);
		ratio = Math.min(ratio, 1);
		ratio = 1 - ratio;
		return ratio;
	}

	/**
	 * Out-of-range indices, including -1, are ignored. A valid card is removed both from the
	 * children and from the shown list.
	 */
	private void removeItem(int index) {
		if (index < 0 || mCurrentViews.size() <= index) {
			return;
		}
		TabCardView view = mCurrentViews.get(index);
		removeChild(view);
		mCurrentViews.remove(view);
	}

	/**
	 * True when the motion is within about 30° of horizontal, i.e. |vx/vy| ≥ 1.732. Example:
	 * vx=300, vy=100 gives 3, so true; vy=0 with vx≠0 divides to infinity and is also true.
	 */
	private final boolean isSwipeFast(float vx, float vy) {
		return Math.abs(vx / vy) >= 1.732;
	}

	/**
	 * Tests the rect, in origin-relative coordinates, against the view area from the top of the
	 * view down to the origin line.
	 */
	private boolean isVisible(final RectF rect) {
		return rect.intersects(-mOriginX, -mOriginY, getWidth() - mOriginX, 0);
	}

	/**
	 * Rebuilds mBrawseOrder so that the cards within fold_count of the current one, plus one more
	 * on each side, keep their own index and all others get -1. An empty list leaves the previous
	 * array in place.
	 */
	private void computeBrowseOrder(int fold_count) {
		if (mCurrentViews.isEmpty())
			return;
		mBrawseOrder = new int[mCurrentViews.size()];
		for (int i = 0; i < mCurrentViews.size(); i++) {
			mBrawseOrder[i] = -1;
		}

		// Example with fold_count 2, current 3 of 8: the left walk marks 3 and 2, then marks 1 and
		// stops. The right walk marks 4 and 5 and stops, so cards 1 to 5 take part.
		for (int i = getCurrentIndex(); i >= 0; i--) {
			int foldOffset = getCurrentIndex() - i;
			if (foldOffset <= fold_count - 1) {
				mBrawseOrder[i] = i;
			} else if (foldOffset > fold_count - 1) {
				mBrawseOrder[i] = i;
				break;
			}
		}
		// The right walk starts at current + 1, capped at the last index, so a current last card
		// is simply marked again.
		for (int i = Math.min(getCurrentIndex() + 1, mCurrentViews.size() - 1); i < mCurrentViews
				.size(); i++) {
			int foldOffset = i - getCurrentIndex();
			if (foldOffset <= fold_count - 1) {
				mBrawseOrder[i] = i;
			} else if (foldOffset > fold_count - 1) {
				mBrawseOrder[i] = i;
				break;
			}
		}
	}

	private void notifyChanged() {
	}

	/**
	 * Data sources
	 */
	public interface Adapter {
		/**
		 * Used only when unfolding, to label the current card.
		 */
		public java.lang.String getTabTitle(int index, boolean incognito);

		public BackgroundData getTabThumbnail(int index, boolean incognito);

		/**
		 * Read for both modes while layoutItems rebuilds the lists.
		 */
		public int getTabCount(boolean incognito);

		/**
		 * Read when laying out and whenever a mode's list is swapped in.
		 */
		public int getSelectedIndex(boolean incognito);

		/**
		 * The same left and right preview data is given to every card.
		 */
		public BackgroundData getLeftPreview();

		public BackgroundData getRightPreview();

	}

	/**
	 * activation event listener
	 */
	public interface Listener {

		/**
		 * onTabSelected follows a snap or a removal, onTabActivated follows a tap on a card,
		 * onTabRemoved gives the index the card had before removal, and onCloseAll follows
		 * dismissing a folded stack.
		 */
		public void onTabSelected(int i);

		public void onTabActivated(int i);

		public void onTabRemoved(int i);

		public void onCloseAll();

		/**
		 * Requested by a fast sideways swipe that starts in the bottom strip.
		 */
		public void slideGallery();

	}

	public void onRelease() {
	}
}
