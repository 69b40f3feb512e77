/*
 * Hosts a two-page swipeable container (a RecommendView, then a QuickSiteAddView) under a row of
 * tab titles with a sliding indicator, and lets the user add a quick-site entry through an edit
 * dialog. setUp must run first: it wires the views, registers this view as the container's
 * listener and selects the starting page from the launching intent's "tab_index" extra. The first
 * onLayout builds the tab row from each page's tag_second title and then reports the current page
 * as resumed. Scroll and change callbacks move the indicator and pass status codes to pages that
 * implement FragmentStatus. The dialog checks the title and URL, then hands an Intent carrying
 * both to the controller's handleHomeResult.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.EngineController;
import com.galvano.browser.MainController;
import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.UrlPatterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickSiteSelfDefineView extends ToolkitContentView implements FragmentLayout.FragmentListener{
	/**
	 * Static, so it is shared by every instance; showAddDialog sets it from the launching intent.
	 */
	private static int editPos = -1;
	public static String EXTRA_EDIT_POS = "edit_pos";
	/**
	 * Static and shared by all instances; setUp and addNavigatorEntry refresh it from the current
	 * BrowserActivity, and saveToNavigator returns false while it is null.
	 */
	private static MainController mainController;
	/**
	 * Application context kept statically for toasts, colours and the shake animation; both dialog
	 * paths fill it in if setUp has not run yet.
	 */
	private static Context appContext;
	
	
	public QuickSiteSelfDefineView(Context context) {
		super(context);
	}

	public QuickSiteSelfDefineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickSiteSelfDefineView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	//setTitle
	protected TextView titleView;
	protected ImageView rightActionView;
	@Override
	public void setTitle(Activity act) {
		// 初始化当前页 title(需要设置title的view)
		titleView = (TextView) act.findViewById(R.id.k_title).findViewById(
				R.id.name);
		// Both lookups go through the activity's k_title container, not this view, so the activity
		// layout must contain it; setIndicator later writes the selected page's title into
		// titleView.
		rightActionView = (ImageView) act.findViewById(R.id.k_title).findViewById(R.id.action_right);
	}

	/******************* 初始化段 *****************************************************/
	private boolean laidOut;
	private FrameLayout tabLayout;
	private LinearLayout tabTitlesLayout;
	private ImageView tabIndicator;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout can run many times, so refreshTabs and its resumeContent call run only on the
		// first pass.
		if (laidOut) {
			return;
		}
		laidOut = true;
		// 初始化首页
		refreshTabs();
	}

	@Override
	public void setUp() {
		// 初始化上下文
		appContext = getContext().getApplicationContext();

		// 初始化活动Activity
		if(BrowserActivity.getInstance()!=null){
			mainController = BrowserActivity.getInstance().getController();
		} else {
			mainController = null;
		}


		// 顶部锚点view
		tabLayout = (FrameLayout) findViewById(R.id.tab_layout);
		// 顶部锚点Titles view
		tabTitlesLayout = (LinearLayout) findViewById(R.id.tab_titles_layout);
		// 锚点
		tabIndicator = (ImageView) findViewById(R.id.tab_indicator);
		// 锚点对应的内容点（子view的内容，横划）
		tabContent = (FragmentLayout) findViewById(R.id.tab_content);
		// 委托滑动状态事件
		tabContent.setFragmentListener(this);

		// 分别添加两个fragment
		tabContent.addView(new RecommendView(getContext()));
		// Insertion order fixes the page indices: 0 is RecommendView and 1 is QuickSiteAddView,
		// which is what the tab_index extra selects.
		tabContent.addView(new QuickSiteAddView(getContext()));
		// 让父控件显示
		tabLayout.setVisibility(View.VISIBLE);

		// 根据启动Intent决定默认tab
		int jump = 0;
		Intent in = ((Activity) getContext()).getIntent();
		// A missing extra gives 0, the first page.
		jump = in.getIntExtra("tab_index", 0);
		tabContent.setCurrentIndex(jump);
	}

	@Override
	public void resumeContent() {
		// Status 1 goes to the page becoming current, both here and in onTabChanged; pauseContent
		// sends 4, scrolling sends 2 and the page being left gets 3.
		notifyTab(tabContent.getCurrentIndex(), 1);
	}

	@Override
	public void pauseContent() {
		notifyTab(tabContent.getCurrentIndex(), 4);
	}

	@Override
	public void release() {
		pauseContent();
	}

	/**
	 * Pages that do not implement FragmentStatus are skipped without error.
	 */
	private void notifyTab(int page, int status) {
		View fragView = tabContent.getFragmentAt(page);
		if(fragView instanceof FragmentStatus){
			((FragmentStatus)fragView).onStatusChanged(status);
		}
	}
	//标签内容容器
	private FragmentLayout tabContent;
	/******************* 控件动态效果段 *****************************************************/
	@Override
	public void onTabScrolled(int position, int relatvColor, float offestPercent) {
		// relatvColor serves as the index of the other page in the scroll. Example: tabWidth 200,
		// indicatorOffset 70, position 0, relatvColor 1, offset 0.5 gives 70 + 200 × 0.5 = 170,
		// halfway between the two tab centres.
		float tran = indicatorOffset + tabWidth * (position + offestPercent * (relatvColor - position));
		tabIndicator.setTranslationX(tran);
		// Both pages involved in the swipe are told a scroll is in progress.
		notifyTab(position, 2);
		notifyTab(relatvColor, 2);
	}

	@Override
	public void onTabChanged(int oldposition, int position) {
		// Snaps the indicator to its resting place and recolours the tab titles.
		setIndicator(position);

		notifyTab(oldposition, 3);
		notifyTab(position, 1);

	}

	@Override
	public void onFragmentAdded(View addedView) {
		// 如果没有布局，就先不冲洗界面
		if (!laidOut) {
			// Pages added before the first layout are skipped here; refreshTabs later creates
			// their tabs in one pass, once widths are known.
			return;
		}
		// 初始化锚点view的内容，当锚点状态改变就重新初始化
		addTabView(tabContent.getFragmentCount() - 1);
		// Each new tab narrows every tab's share of the row, so the width and offset are
		// recomputed before the indicator is placed.
		updateTabMetrics();
		setIndicator(tabContent.getCurrentIndex());
	}

	/******************* 业务逻辑段 *****************************************************/
	// 像素相关
	private int tabWidth;
	private int indicatorOffset;

	/**
	 * 从启动Intent读取编辑位置
	 */
	static int getEditPos(Context context){
		// Both reads default to 0 when EXTRA_EDIT_POS is absent; when the intent has extras, the
		// Bundle value is the one returned. The context must be an Activity, or the cast throws.
		int result = 0;
		Intent intent = ((Activity)context).getIntent();
		result = intent.getIntExtra(EXTRA_EDIT_POS, 0);

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return result;
		}
		result = bundle.getInt(EXTRA_EDIT_POS);
		return result;
	}

	/**
	 * url转导向地址 title名称
	 */
	static boolean saveToNavigator(Activity activity, String url, String title) {
		// With no controller, nothing is saved and no toast is shown.
		if (mainController == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		// The position comes from the launching intent, whereas addNavigatorEntry uses the current
		// home item count.
		intent.putExtra(EXTRA_EDIT_POS, getEditPos(activity));
		mainController.handleHomeResult(intent);

		Toast.makeText(appContext, R.string.quicksite_navigator_added, Toast.LENGTH_SHORT).show();
		return true;

	}

	private void refreshTabs() {
		int countOfFragment = tabContent.getFragmentCount();
		// 非相等填充view
		if (tabTitlesLayout.getChildCount() != countOfFragment) {
			// Starts at the current tab count, so existing tabs are kept and only the missing ones
			// are appended.
			for (int i = tabTitlesLayout.getChildCount(); i < countOfFragment; i++) {
				addTabView(i);
			}
			updateTabMetrics();
		}

		// 初始化首页
		setIndicator(tabContent.getCurrentIndex());
		// Runs once from the first layout, so the starting page receives status 1.
		resumeContent();
	}

	private void setIndicator(int position) {
		// Example: offset 130 and tab width 300 put the indicator at 430 for position 1.
		tabIndicator.setTranslationX(indicatorOffset + tabWidth * position);
		// 标头 view
		View fragView = tabContent.getFragmentAt(position);
		// The activity title also shows the selected page's title.
		bindTabTitle(titleView, fragView);

		// 锚点view集合
		for (int i = 0; i < tabTitlesLayout.getChildCount(); i++) {
			View tabView = tabTitlesLayout.getChildAt(i);
			TextView textView = (TextView) tabView.findViewById(R.id.tab_text);
			if (textView != null) {
				if (i == position) {
					textView.setTextColor(getResources().getColor(
							R.color.orange));
				} else {
					textView.setTextColor(getResources().getColor(
							R.color.dark_grey));
				}
			}
		}
	}

	private void updateTabMetrics() {
		// 需要布局才能操作
		tabWidth = tabTitlesLayout.getWidth() / tabTitlesLayout.getChildCount();
		indicatorOffset = tabWidth / 2 - tabIndicator.getWidth() / 2;
	}

	private void addTabView(int position) {
		// Any index outside the current page range throws instead of adding a tab.
		if (position < tabContent.getFragmentCount() && position >= 0) {
			// The row is forced visible only when there is more than one page.
			if (tabContent.getFragmentCount() > 1) {
				tabLayout.setVisibility(View.VISIBLE);
			}
			View fragView = tabContent.getFragmentAt(position);

			View tabView = inflate(getContext(), R.layout.kui_tab_item_layout,
					null);
			// Zero width with weight 1 makes every tab take an equal share of the row.
			tabView.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

			bindTabTitle((TextView) tabView.findViewById(R.id.tab_text),
					fragView);

			// tabClickListener reads this tag to know which page to select.
			tabView.setTag(R.id.tag_first, position);
			// 触控响应
			tabView.setOnClickListener(tabClickListener);
			// Inserted at its own index, so the order of the tabs matches the order of the pages.
			tabTitlesLayout.addView(tabView, position);
		} else {
			throw new RuntimeException("no Count view");
		}
	}

	private void bindTabTitle(TextView information, View fragView) {
		// A page's title tag may be a string resource id or a literal String; a missing tag or any
		// other type throws.
		Object title = fragView.getTag(R.id.tag_second);
		if (title == null) {
			throw new RuntimeException("no Count view");
		} else if (title instanceof Integer) {
			information.setText((Integer) title);
			// On SDK 17 or lower, a layout pass is requested explicitly after the text changes.
			if (ClipboardUtils.getSdkVersion() <= 17) {
				information.requestLayout();
			}
		} else if (title instanceof String) {
			information.setText((String) title);
			if (ClipboardUtils.getSdkVersion() <= 17) {
				information.requestLayout();
			}
		} else {
			throw new RuntimeException("no Title");
		}
	}

	/**
	 * 初始化向导栏（dialog）
	 */
	public void showAddDialog(String url, String title) {
		if(appContext==null){
			appContext = getContext().getApplicationContext();
		}
		//读取编辑位置
		editPos = getEditPos(getContext());

		// 向导栏文字
		String addText = getContext().getString(R.string.s_dialog_add);
		String cancelText = getContext().getString(R.string.cancel);
		// 初始化提示view
		final SmartDialog dialog = new SmartDialog(getContext());
		dialog.setPresetTitle(title);// 名字
		dialog.setPresetUrl(url);// 地址
		// 按钮
		dialog.showByType(9, null, null, new String[] { addText, cancelText });
		// 点击事件监听
		dialog.setConfirmEditListener(new SmartDialog.ConfirmEditDialogListener() {
			@Override
			public void onConfirm(int clickIndex, EditText[] editTextList, TextView[] textViewList, View[] viewList) {
				// Only the add button is handled here; when validation fails, the dialog stays
				// open with the error shown.
				if (clickIndex == 0) {
					if (validateInput(editTextList, textViewList, viewList)) {
						dialog.hideKeyboardAndDismiss();
					}
				}
			}
		});
		// 对话框调用（显示）
		dialog.showSafely();
		// 显示键盘
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * 输入字验证
	 */
	private boolean validateInput(EditText[] editTextList, TextView[] textViewList, View[] viewList) {
		// Used as the row index: 0 for the title row, 1 for the URL row. At 0 it is also compared
		// with the trimmed length, so a title made only of spaces counts as empty.
		int resultNum = 0;
		// 判断输入的是否合法
		String title = editTextList[0].getText().toString().trim();
		String urlStr = editTextList[1].getText().toString();// URL
		Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.shake);
		// 标题为空不行
		if (TextUtils.isEmpty(title) || TextUtils.getTrimmedLength(title) == resultNum) {
			textViewList[resultNum].setVisibility(View.VISIBLE);
			textViewList[resultNum].setText(getResources().getText(R.string.quicksite_add_title_empty));
			viewList[resultNum].setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider_color_error));
			viewList[resultNum].startAnimation(animation);
			return false;
		} else {
			// Titles that start with an underscore are rejected: "_news" fails, "news_" passes.
			Pattern patturn = Pattern.compile("^_.*");
			Matcher matcher = patturn.matcher(title);
			if (matcher.matches()) {
				textViewList[resultNum].setText(getResources().getText(R.string.quicksite_invalid_title));
				textViewList[resultNum].setVisibility(View.VISIBLE);
				viewList[resultNum].setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider_color_error));
				viewList[resultNum].startAnimation(animation);
				return false;
			}

			EngineController tmp = EngineController.getInstance();
			// 重复添加检查
			if (tmp != null && tmp.isBookmarked(title)) {
				textViewList[resultNum].setText(getResources().getText(R.string.quicksite_repeated_title));
				textViewList[resultNum].setVisibility(View.VISIBLE);
				viewList[resultNum].setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider_color_error));
				viewList[resultNum].startAnimation(animation);
				return false;
			}
			// 判断url
			++resultNum;
			if (TextUtils.isEmpty(urlStr)) {
				textViewList[resultNum].setVisibility(View.VISIBLE);
				textViewList[resultNum].setText(getResources().getText(R.string.quicksite_add_url_empty));
				viewList[resultNum].setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider_color_error));
				viewList[resultNum].startAnimation(animation);
				return false;
			}
			// 判断url是否合法
			else if (!isValidUrl(urlStr)) {
				textViewList[resultNum].setText(getResources().getText(R.string.quicksite_invalid_url));
				textViewList[resultNum].setVisibility(View.VISIBLE);
				viewList[resultNum].setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider_color_error));
				viewList[resultNum].startAnimation(animation);
				return false;
			}
			//去url的前后空格
			String host = urlStr.toLowerCase().trim();
			//是网络地址时规范化url
			if (Patterns.WEB_URL.matcher(host).matches()) {
				urlStr = UrlFormatter.formatUrl(urlStr);
			}
			//重复url检查
			if (tmp != null && tmp.isHomeItem(urlStr)) {
				textViewList[resultNum].setText(getResources().getText(R.string.quicksite_repeated_url));
				textViewList[resultNum].setVisibility(View.VISIBLE);
				viewList[resultNum].setBackgroundColor(ContextCompat.getColor(appContext, R.color.divider_color_error));
				viewList[resultNum].startAnimation(animation);
				return false;
			}

			// 添加导航栏
			if (!addNavigatorEntry(urlStr, title)) {
				return false;
			}
		}
		return true;
	}

	private boolean isValidUrl(String url) {
		// 验证合法的URL
		boolean match =  (	url.toLowerCase().startsWith("file://") 	||
							url.toLowerCase().startsWith("ftp://") 	||
							url.toLowerCase().startsWith("market://") 	||
							url.toLowerCase().startsWith("about:")		||
							url.toLowerCase().startsWith("wtai://") 	||
							url.toLowerCase().startsWith("data://")		||
							Patterns.WEB_URL.matcher(url.toLowerCase().trim()).matches()		||
							UrlPatterns.URL_PATTERN.matcher(url.toLowerCase().trim()).matches()	)  ;
		return match;
	}
	/**
	 * 添加快速链接
	 */
    public boolean addNavigatorEntry(String url, String title) {
    	if(appContext==null){
    		appContext = getContext().getApplicationContext();
    	}
    	if(BrowserActivity.getInstance() == null || BrowserActivity.getInstance().getController() == null){
			return false;
		}else{
			// Refreshes the shared static controller so later calls use the current activity's
			// controller.
			mainController = BrowserActivity.getInstance().getController(); //万一出现空指针，重新赋值
		}

		if(	EngineController.getInstance() == null){
			return false;
		}

		// The new entry's position is the current home item count: with 5 home items, the intent
		// carries position 5.
		int numOfItem = EngineController.getInstance().getHomeCount();
		// The toast is shown before handleHomeResult is called.
		Toast.makeText(appContext,getResources().getString(R.string.quicksite_navigator_added),Toast.LENGTH_SHORT).show();

		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra(EXTRA_EDIT_POS, numOfItem);
		mainController.handleHomeResult(intent);
		return true;

    }



	/******************* 触控响应段 *****************************************************/
	View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is set in addTabView; a view without it throws.
			Integer position = (Integer) v.getTag(R.id.tag_first);
			if (position == null) {
				throw new RuntimeException("no Set postion");
			}
			tabContent.setCurrentIndex(position);
		}
	};



}
