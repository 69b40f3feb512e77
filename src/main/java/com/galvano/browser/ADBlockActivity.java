/*
 * Shows the ad-blocking settings screen as three pages that swap in and out of one activity: a
 * main page with counters and switches, a list of stored blocking rules, and a whitelist of sites.
 * Each showXxxPage method calls setContentView with a new layout, optionally lays a night-mode
 * mask over it, and then a setupXxx method binds the view fields and stores the page number in
 * mode. Back presses, configuration changes and click handlers all use mode to decide which page
 * to rebuild. Settings and counters are read from and written to the BrowserSettingsModel
 * singleton, rules come from AdBlockDatabaseHelper, and whitelist entries go through the
 * PBAdBlocker service when one is available.
 */
package com.galvano.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.android.app.CustomActivity;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.stats.StatEvent;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.ui.smart.widget.SmartDialog.KSmartDialogListener;
import com.galvano.browser.ui.smart.widget.SmartListDialog;
import com.galvano.browser.ui.smart.widget.SmartPopRootMenu;
import com.galvano.browser.ui.smart.widget.SmartPopRootMenu.KRootMenuListener;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.view.impl.KActivitySpinner;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton.OnKCheckBoxOnCheckListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import antivirus.privatebrowsing.adblock.PBAdBlocker;
import kk.cc.antivirus.privatebrowsing.customadblock.AdBlockDatabaseHelper;
import kk.cc.antivirus.privatebrowsing.customadblock.AdBlockRule;

public class ADBlockActivity extends CustomActivity implements OnClickListener, OnKCheckBoxOnCheckListener {

    /**
     * Intent extra key for the entry source. onCreate and onBackPressed read it, and only values 1
     * and 2 trigger extra statistics.
     */
    public static String SOURCE_EXTRA = "adblockactivity_src";

    /**
     * Current page: 0 is the main page, 1 the rule list and 2 the whitelist. The setup methods
     * assign it, and onBackPressed and onConfigurationChanged branch on it.
     */
    private int mode;

    private TextView totalText;
    private TextView dataSavedText;
    private TextView timeReducedText;
    private TextView pagesFilteredText;
    private KCheckBox adSwitch;
    private KCheckBox widgetSwitch;
    private KActivitySpinner listSpinner;
    private RelativeLayout detailLayout;
    private RelativeLayout titleLayout;

    private RelativeLayout markedTitleLayout;
    private RelativeLayout markedIntroLayout;
    private TextView removeButton;
    private AdListAdapter listAdapter;
    private LinearLayout backLayout;
    private View clearButton;

    private TextView titleText;
    private ImageView closeImage;
    private TextView selectText;
    private ImageView editImage;
    private SmartPopRootMenu rootMenu;
    private ListView whitelistView;
    private RelativeLayout whitelistGuide;
    private KActivitySpinner whitelistSpinner;
    private ListView listView;
    private WhitelistAdapter whitelistAdapter;
    /**
     * True while the whitelist is in multi-select edit mode. showWhitelistPage resets it, and
     * refreshWhitelistMode forces it false when the whitelist is empty.
     */
    private boolean editing = false;
    /**
     * Stays null when no BrowserActivity or controller exists. Every whitelist path checks for
     * null, so the whitelist then shows as empty and deletions do nothing.
     */
    private PBAdBlocker adBlocker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);
        // The main page is built before the ad blocker is looked up. This works because the main
        // page never touches adBlocker.
        showMainPage();
        
        // A missing extra reads as 0, which records no entry event.
        int source = getIntent().getIntExtra(SOURCE_EXTRA, 0);
        if (source == 1) {
            StatEvent.record(StatEvent.ENTER_ADBLOCK, 1, 0, 0, "");
            SettingStats.reportCategory(4);
        } else if (source == 2) {
            StatEvent.record(StatEvent.ENTER_ADBLOCK, 2, 0, 0, "");
        }

        MainController controller = null;
        if (BrowserActivity.getInstance() != null) {
            controller = BrowserActivity.getInstance().getController();
        }
        if (controller != null) {
            // The service returned for key 1 is cast directly to PBAdBlocker.
            adBlocker = (PBAdBlocker) controller.getService(1);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the current page re-inflates its layout for the new configuration. For the
        // whitelist this also leaves edit mode and creates a new adapter, so any selection is
        // dropped.
        switch (mode) {
        case 1:
            showListPage();
            break;
        case 2:
            showWhitelistPage();
            break;
        default:
            showMainPage();
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Both sub-pages return to the main page. Only the main page actually closes the activity.
        if (mode == 1) {
            showMainPage();
        } else if (mode == 2) {
            showMainPage();
        } else {
            super.onBackPressed();
            // This reverse transition mirrors the enter animation applied in onCreate.
            overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            StatEvent.record(StatEvent.LEAVE_ADBLOCK, 0, 0, 0, "");
            
            int source = getIntent().getIntExtra(SOURCE_EXTRA, 0);
            if (source == 1) {
                SettingStats.reportCategory(100);
            }
        }
    }

    /**
     * Binds the main page's views to fields, wires listeners, and sets both switches from stored
     * settings. It has to run after setContentView(activity_adblock), because every findViewById
     * here depends on that layout.
     */
    private void setupDetailView() {
        mode = 0;
        
        detailLayout = (RelativeLayout) findViewById(R.id.adblock_detail);
        totalText = (TextView) findViewById(R.id.adblock_total);
        dataSavedText = (TextView) findViewById(R.id.adblock_data_saved);
        timeReducedText = (TextView) findViewById(R.id.adblock_time_reduced);
        pagesFilteredText = (TextView) findViewById(R.id.adblock_page_filtered);
        detailLayout = (RelativeLayout) findViewById(R.id.adblock_detail);
        detailLayout.setVisibility(View.VISIBLE);

        titleLayout = (RelativeLayout) findViewById(R.id.adblock_title);
        backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        clearButton = findViewById(R.id.adblock_clear);
        clearButton.setOnClickListener(this);
        adSwitch = (KCheckBox) findViewById(R.id.adblock_switch);
        adSwitch.setOnCheckListener(this);
        adSwitch.setChecked(BrowserSettingsModel.getInstance().isAdblockOpen());
        widgetSwitch = (KCheckBox) findViewById(R.id.adblock_widget_switch);
        widgetSwitch.setOnCheckListener(this);
        widgetSwitch.setIsSummaryVisible(true);
        // The widget switch shows a summary line under its label.
        widgetSwitch.setSummary(getResources().getString(R.string.adblock_widget_detail_text));
        widgetSwitch.setChecked(BrowserSettingsModel.getInstance().isAdblockWidgetBubble());
        listSpinner = (KActivitySpinner) findViewById(R.id.adblock_list);
        listSpinner.setOnClickListener(this);
        whitelistSpinner = (KActivitySpinner) findViewById(R.id.adblock_whitelist);
        whitelistSpinner.setOnClickListener(this);
        whitelistSpinner.setSummary(getResources().getString(R.string.adblock_whitelist_summary));
        whitelistSpinner.setIsSummaryVisible(true);
    }
    
    /**
     * Binds the rule-list page and loads every rule from the database. The adapter is created even
     * when the list is empty, because its constructor toggles the intro text and the remove
     * button. That constructor reads markedIntroLayout and removeButton, so those two must be
     * found first.
     */
    private void setupListView() {
        mode = 1;
        markedTitleLayout = (RelativeLayout) findViewById(R.id.adblock_marked_title);
        markedTitleLayout.setOnClickListener(this);
        markedIntroLayout = (RelativeLayout) findViewById(R.id.adblock_marked_intro);
        removeButton = (TextView) findViewById(R.id.ad_remove_button);
        removeButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.adblock_list_view);
        ArrayList<AdBlockRule> items = AdBlockDatabaseHelper.getInstance().getAllRules();
        listAdapter = new AdListAdapter(this, items);
        // The adapter is attached only when at least one rule exists. With no rules the list stays
        // unset and the intro text is shown in its place.
        if (items != null && items.size() > 0) {
            listView.setAdapter(listAdapter);
        }
    }
    
    /**
     * Binds the whitelist page. whitelistGuide, rootMenu and the header views must be bound before
     * the adapter is created and refreshWhitelistMode runs, because both use them straight away.
     */
    private void setupWhitelistView() {
        mode = 2;
        titleText = (TextView) findViewById(R.id.title);
        closeImage = (ImageView) findViewById(R.id.close);
        selectText = (TextView) findViewById(R.id.select);
        editImage = (ImageView) findViewById(R.id.edit);
        rootMenu = (SmartPopRootMenu) findViewById(R.id.rootmenu_bar);
        whitelistView = (ListView) findViewById(R.id.adblock_whitelist_view);
        whitelistGuide = (RelativeLayout) findViewById(R.id.adblock_whitelist_guide);
        titleText.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        selectText.setOnClickListener(this);
        editImage.setOnClickListener(this);
        List<String> items;
        if (adBlocker != null) {
            items = adBlocker.getWhiteList();
        } else {
            items = new ArrayList<String>();
        }
        whitelistAdapter = new WhitelistAdapter(this, items);
        whitelistView.setAdapter(whitelistAdapter);
        // Settles edit mode, the header icons, the select text and the root menu for the new list.
        refreshWhitelistMode();
    }
    
    /**
     * A disabled clear button is both unclickable and recoloured to the neutral background, so it
     * looks inactive.
     */
    private void setClearEnabled(boolean enabled) {
        if (enabled) {
            clearButton.setClickable(true);
            clearButton.setBackgroundColor(getResources().getColor(R.color.orange));
        } else {
            clearButton.setClickable(false);
            clearButton.setBackgroundColor(getResources().getColor(R.color.adblock_detail_background_normal));
        }
    }

    /**
     * Brings the main page in line with the ad switch and the stored counters. It is called after
     * the layout has been rebuilt.
     */
    private void updateDetail() {
        BrowserSettingsModel pref = BrowserSettingsModel.getInstance();
        // The widget switch is only usable while ad blocking is switched on. The clear button is
        // enabled on the same condition.
        if (!adSwitch.isChecked()) {
            widgetSwitch.setChecked(false);
            widgetSwitch.setClickable(false);
            detailLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
            titleLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
        } else {
            detailLayout.setBackgroundResource(R.drawable.ad_block_result_bg);
            titleLayout.setBackgroundResource(R.color.adblock_detail_background);
        }
        setClearEnabled(adSwitch.isChecked());

        // Counters of 9999 or more are shown as the capped text "9999+". Smaller values get
        // thousands separators, so the largest exact display is "9,998".
        if (pref.getAdblockTotal() >= 9999) {
            totalText.setText("9999+");
        } else {
            totalText.setText(formatCount(pref.getAdblockTotal()));
        }
        
        if (pref.getAdblockSavedData() >= 9999) {
            dataSavedText.setText("9999+");
        } else {
            dataSavedText.setText(formatCount(pref.getAdblockSavedData()));
        }
        
        // The stored reduced-time value is halved before display. For example, a stored 19998
        // gives 9999 and shows "9999+", while a stored 19996 gives 9998 and shows "9,998".
        if (pref.getAdblockReducedTime() / 2 >= 9999) {
            timeReducedText.setText("9999+");
        } else {
            timeReducedText.setText(formatCount(pref.getAdblockReducedTime() / 2));
        }
        
        if (pref.getAdblockFilteredPages() >= 9999) {
            pagesFilteredText.setText("9999+");
        } else {
            pagesFilteredText.setText(formatCount(pref.getAdblockFilteredPages()));
        }
    }
    
    private String formatCount(int count) {
        // Add thousands separator
        String tempStr = Integer.toString(count);
        // The digits are reversed so the regex can group threes from the right. For example,
        // 1234567 becomes "7654321", then "765,432,1", which reverses back to "1,234,567".
        StringBuffer buf = new StringBuffer().append(tempStr).reverse();
        // The lookahead adds a comma only when another digit follows, so no comma ever appears at
        // the front. For example, 123 stays "123".
        Pattern pattern = Pattern.compile("(\\d{3}(?=\\d))");
        Matcher matcher = pattern.matcher(buf.toString());
        tempStr = matcher.replaceAll("$1,");
        tempStr = new StringBuffer().append(tempStr).reverse().toString();
        return tempStr;
    }

    /**
     * Adapter for the stored rules, plus the set of rules the user has checked for removal.
     * selectedItems is read directly by the activity's click handler to decide whether the remove
     * dialog opens.
     */
    class AdListAdapter extends BaseAdapter implements OnClickListener {
        
        private Context context;
        private ArrayList<AdBlockRule> items;
        private ArrayList<AdBlockRule> selectedItems = new ArrayList<AdBlockRule>();

        /**
         * updateFooter runs here so the intro text and the remove button match the initial rule
         * count before any row is drawn.
         */
        public AdListAdapter(Context context, ArrayList<AdBlockRule> items) {
            this.context = context;
            this.items = items;
            updateFooter();
        }
        
        /**
         * Reloads rules from the database rather than editing the list in place, so the display
         * always matches stored rows.
         */
        public void refresh() {
            this.items = AdBlockDatabaseHelper.getInstance().getAllRules();
            notifyDataSetChanged();
            updateFooter();
        }
        
        /**
         * Shows the intro text and hides the remove button when there are no rules, and the
         * reverse otherwise. The button's text colour signals whether any rule is selected.
         */
        private void updateFooter() {
            markedIntroLayout.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);
            removeButton.setTextColor(context.getResources().getColor(
                    selectedItems.size() == 0 ? R.color.adblock_remove_btn_disable
                            : R.color.adblock_remove_btn_enable));
        }

        /**
         * Returns without touching the database when nothing is selected.
         */
        public void removeSelected() {
            if (selectedItems == null || selectedItems.size() <= 0) {
                return;
            }
            
            // Rules are deleted by their top domain, the key of their database row. refresh then
            // reloads all rules from the database.
            for(AdBlockRule item:selectedItems){
                AdBlockDatabaseHelper.getInstance().deleteRules(item.getTopDomain());
            }
            // The selection is cleared before refresh, so the reloaded rows draw unchecked and the
            // remove button shows as disabled.
            selectedItems.clear();
            refresh();
        }

        @Override
        public int getCount() {
            // A null rule list from the database counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemHolder holder;
            AdBlockRule item = items.get(position);
            // A new row is inflated only when there is no recycled view carrying a holder.
            // Recycled rows reuse the holder stored in their tag.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ListItemHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.adblock_list_view_item, null);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.ad_check_box);
                holder.checkBox.setChecked(false);
                convertView.setTag(holder);
            } else {
                holder = (ListItemHolder) convertView.getTag();
            }
            convertView.setOnClickListener(this);
            TextView titleView = (TextView) convertView
                    .findViewById(R.id.text_title);
            TextView summaryView = (TextView) convertView
                    .findViewById(R.id.text_summary);
            // The checkbox's tag records which rule the row currently shows. onClick reads it to
            // find the rule behind a tapped row.
            AdBlockRule preTag = (AdBlockRule) holder.checkBox.getTag();
            if (preTag == null || !preTag.equals(item)) {
                    holder.checkBox.setTag(item);
            }
            // The check state is rebuilt from selectedItems on every bind, so a recycled row does
            // not keep the previous rule's check. Membership uses AdBlockRule.equals.
            holder.checkBox.setChecked(selectedItems.contains(item));
            // The localized summary template is filled with the rule's block count and match
            // count, in that order.
            String summaryText = String.format(
                    context.getString(R.string.adblock_list_item_summary),
                    item.getBlockCount(), item.getMatchCount());
            titleView.setText(item.getRuleText());
            summaryView.setText(summaryText);
            
            markedIntroLayout.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            
            return convertView;
        }

        /**
         * Row taps arrive with the row view itself, whose tag is the ListItemHolder set in
         * getView. Any view id other than item_detail is ignored.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_detail:
                    ListItemHolder holdPreTag = (ListItemHolder)v.getTag();
                    AdBlockRule item = (AdBlockRule) holdPreTag.checkBox.getTag();
                    if (item != null) {
                        // Toggles the rule in or out of the selection and keeps the visible
                        // checkbox in step, then recolours the remove button.
                        if (selectedItems.contains(item)) {
                            holdPreTag.checkBox.setChecked(false);
                            selectedItems.remove(item);
                        } else {
                            holdPreTag.checkBox.setChecked(true);
                            selectedItems.add(item);
                        }
                    }
                    updateFooter();
                    break;
                default:
                    break;
            }
        }

        private class ListItemHolder {
            CheckBox checkBox;
        }

    }

    /**
     * Adapter for whitelisted site strings, with its own selection set used in edit mode. Its
     * updates also drive the empty-state guide and the bottom delete menu.
     */
    class WhitelistAdapter extends BaseAdapter implements OnClickListener {
        
        private Context context;
        private List<String> items;
        private final List<String> selectedItems = new ArrayList<String>();
        
        /**
         * The constructor applies the guide and menu state at once, so the outer fields
         * whitelistGuide and rootMenu must already be bound.
         */
        public WhitelistAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            updateGuideAndMenu();
        }
        
        /**
         * When there is no ad blocker, the current list is kept and only redrawn.
         */
        public void refresh() {
            if (adBlocker != null) {
                items = adBlocker.getWhiteList();
            }
            notifyDataSetChanged();
            updateGuideAndMenu();
        }
        
        /**
         * Hides the guide when entries exist. In edit mode it also attaches a fresh delete
         * listener to the root menu and enables the button only while something is selected.
         * Outside edit mode the menu is hidden.
         */
        private void updateGuideAndMenu() {
            whitelistGuide.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            if (editing) {
                rootMenu.setRootMenuButtonText(R.string.s_general_del);
                rootMenu.setKRootMenuListener(new KRootMenuListener() {

                    @Override
                    public void onCleanClick(int mode) {
                        // A null name tells confirmDelete to remove every selected entry, not a
                        // single one.
                        confirmDelete(null);
                    }

                });
                rootMenu.setRootMenuButtonEnable(!selectedItems.isEmpty());
                rootMenu.setVisibility(View.VISIBLE);
                rootMenu.showMenu();
            } else {
                rootMenu.hideMenu();
            }
        }

        /**
         * An empty selection does nothing. After removal, refreshWhitelistMode may leave edit mode
         * if the list has become empty.
         */
        public void deleteSelected() {
            if(selectedItems.size() > 0) {
                for(String str:selectedItems) {
                    if (adBlocker != null) {
                        adBlocker.removeFromWhiteList(str);
                    }
                }
                selectedItems.clear();
                refreshWhitelistMode();
            }
        }

        /**
         * Removes one entry chosen from the per-row menu and drops it from the selection too, so
         * selection counts stay in step with the list.
         */
        public void removeItem(String item) {
            if (adBlocker != null) {
                adBlocker.removeFromWhiteList(item);
            }
            selectedItems.remove(item);
            refreshWhitelistMode();
        }
        
        /**
         * Copies every current entry into the selection, then refresh redraws the checkboxes and
         * re-enables the delete button.
         */
        public void selectAll() {
            selectedItems.clear();
            selectedItems.addAll(items);
            refresh();
        }
        
        public void clearSelection() {
            selectedItems.clear();
            refresh();
        }
        
        /**
         * Compares only sizes. With an empty whitelist both are 0, so this returns true and the
         * select text reads "select none".
         */
        public boolean isAllSelected() {
            return selectedItems.size() == items.size();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each bind sets up the row for the current mode: editing shows the checkbox and hides the
         * more button, and otherwise the reverse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = items.get(position);
            WhitelistItemHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                holder = new WhitelistItemHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.adblock_whitelist_view_item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check_box);
                holder.checkBox.setChecked(false);
                holder.moreButton = (ImageView) convertView.findViewById(R.id.item_more);
                convertView.setTag(holder);
            } else {
                holder = (WhitelistItemHolder) convertView.getTag();
            }
            
            convertView.setOnClickListener(this);
            TextView titleView = (TextView) convertView.findViewById(R.id.item_title);
            titleView.setText(item);
            holder.moreButton.setVisibility(editing ? View.GONE : View.VISIBLE);
            // The more button carries the entry string as its tag, so onClick can open that
            // entry's menu.
            holder.moreButton.setTag(item);
            holder.moreButton.setOnClickListener(this);
            holder.checkBox.setVisibility(editing ? View.VISIBLE : View.GONE);
            holder.checkBox.setTag(item);
            // The check state is rebuilt from selectedItems, so recycled rows stay correct.
            holder.checkBox.setChecked(selectedItems.contains(item));
            
            whitelistGuide.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            
            return convertView;
        }

        /**
         * Row taps toggle selection only while editing, and are ignored otherwise. More-button
         * taps open the single-entry menu.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.item_detail:
                if (editing) {
                    WhitelistItemHolder holder = (WhitelistItemHolder) v.getTag();
                    CheckBox checkBox = holder.checkBox;
                    String item = (String) checkBox.getTag();
                    if (item != null) {
                        if (selectedItems.contains(item)) {
                            checkBox.setChecked(false);
                            selectedItems.remove(item);
                        } else {
                            checkBox.setChecked(true);
                            selectedItems.add(item);
                        }
                    }
                    // Refreshes the delete button's enabled state and flips the select text
                    // between "select all" and "select none".
                    updateGuideAndMenu();
                    updateSelectText();
                }
                break;
            case R.id.item_more:
                showItemMenu((String) v.getTag());
                break;

            default:
                break;
            }
        }

        /**
         * Opens a one-option menu for the entry. The dialog closes after any tap, and only the
         * delete option leads to confirmation.
         */
        public void showItemMenu(final String itemName) {
            Integer[] chioces = new Integer[] { R.string.delete };
            final SmartListDialog listDialog = new SmartListDialog(context);
            listDialog.setChoiceItems(chioces, new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // The tapped row's tag under R.id.tag_id holds the string resource of its
                    // choice, and it is compared with R.string.delete.
                    if ((Integer) view.getTag(R.id.tag_id) == R.string.delete) {
                        confirmDelete(itemName);
                    }
                    listDialog.dismiss();
                }
                
            });
            listDialog.show();
        }

        /**
         * Asks before deleting. Button 0 is the upper-cased Delete label. A null itemName deletes
         * the whole selection, and any other value deletes only that entry.
         */
        public void confirmDelete(final String itemName) {
            String title = getResources().getString(R.string.adblock_whitelist_dialog_title);
            SmartDialog dialog = new SmartDialog(ADBlockActivity.this);
            dialog.showByType(1, title, null, new String[] {
                getResources().getString(R.string.delete).toUpperCase(),
                getResources().getString(R.string.s_general_cancel)
            });
            dialog.setDialogListener(new KSmartDialogListener() {

                @Override
                public void onResult(int which, boolean[] isCheckBoxChecked) {
                    if (which == 0) {
                        if (itemName == null) {
                            whitelistAdapter.deleteSelected();
                        } else {
                            whitelistAdapter.removeItem(itemName);
                        }
                    }
                }
                
            });
            dialog.showSafely();
        }

        private class WhitelistItemHolder {
            CheckBox checkBox;
            ImageView moreButton;
        }
        
    }
    
    /**
     * Handles clicks for whichever page is currently inflated. Ids that belong to the other pages
     * simply never arrive.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Unlike onBackPressed, this closes the activity from the main page directly and
                // does not send the category report for source 1.
                finish();
                overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
                StatEvent.record(StatEvent.LEAVE_ADBLOCK, 0, 0, 0, "");
                break;
            case R.id.adblock_list:
                showListPage();
                break;
            case R.id.adblock_whitelist:
                StatEvent.record(StatEvent.WHITELIST_CLICK, 0, 0, 0, "");
                showWhitelistPage();
                break;
            case R.id.adblock_marked_title:
                showMainPage();
                break;
            case R.id.ad_remove_button:
                // An empty selection opens no dialog, which matches the remove button's disabled
                // colour.
                if (!listAdapter.selectedItems.isEmpty()) {
                    showRemoveDialog();
                }
                break;
            case R.id.title:
                showMainPage();
                break;
            case R.id.adblock_clear:
                confirmClear();
                StatEvent.record(StatEvent.CLEAR_CLICK, 0, 0, 0, "");
                break;
            case R.id.close:
                // Leaving edit mode keeps the selection. Entering edit mode below clears it first,
                // so checked rows never carry over.
                editing = false;
                refreshWhitelistMode();
                break;
            case R.id.edit:
                editing = true;
                whitelistAdapter.clearSelection();
                refreshWhitelistMode();
                break;
            case R.id.select:
                // Toggles between selecting every entry and selecting none, decided by
                // isAllSelected.
                if (whitelistAdapter.isAllSelected()) {
                    whitelistAdapter.clearSelection();
                } else {
                    whitelistAdapter.selectAll();
                }
                updateSelectText();
                break;
                
            default:
                break;
        }
    }

    /**
     * Brings the whitelist header, select text and adapter in line with editing. editing is
     * settled first because the adapter refresh at the end reads it to show or hide the delete
     * menu and the row checkboxes.
     */
    private void refreshWhitelistMode() {
        // An empty whitelist cannot stay in edit mode. This is how deleting the last entry leaves
        // edit mode automatically.
        if (whitelistAdapter.getCount() == 0) {
            editing = false;
        }
        
        if (editing) {
            titleText.setVisibility(View.GONE);
            closeImage.setVisibility(View.VISIBLE);
            editImage.setVisibility(View.GONE);
            selectText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            closeImage.setVisibility(View.GONE);
            editImage.setVisibility(View.VISIBLE);
            selectText.setVisibility(View.GONE);
            // With nothing to edit, the edit icon is hidden as well.
            if (whitelistAdapter.getCount() == 0) {
                editImage.setVisibility(View.GONE);
            }
        }
        updateSelectText();
        whitelistAdapter.refresh();
    }
    
    private void updateSelectText() {
        String text = getResources().getString(
                whitelistAdapter.isAllSelected() ? R.string.s_general_select_none : R.string.s_general_select_all);
        selectText.setText(text);
    }
    
    /**
     * Asks before deleting the selected rules. Button 0 deletes them, and button 1 only dismisses
     * the dialog.
     */
    private void showRemoveDialog() {
        String title = getResources().getString(R.string.adblock_list_remove_dialog_title);
        String clear = getResources().getString(R.string.records_clear);
        String cancel = getResources().getString(R.string.s_general_cancel);
        
        final SmartDialog dialog = new SmartDialog(this);
        dialog.showByType(1, title, null, 
                new String[] { clear, cancel });
        dialog.setDialogListener(new KSmartDialogListener() {
            @Override
            public void onResult(int which, boolean[] isCheckBoxChecked) {
                if (which == 0) {
                    listAdapter.removeSelected();
                } else if (1 == which) {
                    dialog.hideKeyboardAndDismiss();
                }
            }
        });
        dialog.showSafely();
    }

    /**
     * setContentView replaces the whole view tree, so setupDetailView must rebind every field
     * before updateDetail uses them.
     */
    private void showMainPage() {
        setContentView(R.layout.activity_adblock);
        // In night mode a plain view tinted with the mask colour is added last to the root, so it
        // covers the page at full size. The same steps repeat for the other two pages.
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            ViewGroup panel = (ViewGroup) findViewById(R.id.activity_adblock);
            View mask = new View(this);
            mask.setBackgroundColor(getResources().getColor(R.color.night_mode_mask));
            panel.addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setupDetailView();
        updateDetail();
    }

    private void showListPage() {
        setContentView(R.layout.adblock_list_view);
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            ViewGroup panel = (ViewGroup) findViewById(R.id.activity_adblock);
            View mask = new View(this);
            mask.setBackgroundColor(getResources().getColor(R.color.night_mode_mask));
            panel.addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setupListView();
    }
    
    /**
     * editing is reset before the layout is built, so the new page always opens outside edit mode.
     */
    private void showWhitelistPage() {
        editing = false;
        setContentView(R.layout.adblock_whitelist_view);
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            ViewGroup panel = (ViewGroup) findViewById(R.id.activity_adblock);
            View mask = new View(this);
            mask.setBackgroundColor(getResources().getColor(R.color.night_mode_mask));
            panel.addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setupWhitelistView();
        // The open event is recorded after setup, on every rebuild of this page, including
        // rebuilds caused by a configuration change.
        StatEvent.record(StatEvent.WHITELIST_OPEN, 0, 0, 0, "");
    }
    
    /**
     * Saves the ad-block flag and updates the main page to match. Turning it off also forces the
     * widget bubble off in both the switch and the settings, and makes the widget switch and the
     * rule-list entry unclickable. Turning it on refreshes the counters and switches the widget
     * bubble back on.
     */
    private void setAdBlockEnabled(boolean value) {
        BrowserSettingsModel pref = BrowserSettingsModel.getInstance();
        pref.setAdblockOpen(value);
        if (!value) {
            detailLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
            titleLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
            widgetSwitch.setChecked(false);
            pref.setAdblockWidgetBubble(false);
            widgetSwitch.setClickable(false);
            listSpinner.setClickable(false);
            StatEvent.record(StatEvent.ADBLOCK_OFF, 0, 0, 0, "");
        } else {
            if (pref.getAdblockTotal() >= 9999) {
                totalText.setText("9999+");
            } else {
                totalText.setText(formatCount(pref.getAdblockTotal()));
            }
            
            if (pref.getAdblockSavedData() >= 9999) {
                dataSavedText.setText("9999+");
            } else {
                dataSavedText.setText(formatCount(pref.getAdblockSavedData()));
            }
            
            if (pref.getAdblockReducedTime() / 2 >= 9999) {
                timeReducedText.setText("9999+");
            } else {
                timeReducedText.setText(formatCount(pref.getAdblockReducedTime() / 2));
            }
            
            if (pref.getAdblockFilteredPages() >= 9999) {
                pagesFilteredText.setText("9999+");
            } else {
                pagesFilteredText.setText(formatCount(pref.getAdblockFilteredPages()));
            }

            detailLayout.setBackgroundResource(R.drawable.ad_block_result_bg);
            titleLayout.setBackgroundResource(R.color.adblock_detail_background);
            widgetSwitch.setClickable(true);
            widgetSwitch.setChecked(true);
            listSpinner.setClickable(true);
            pref.setAdblockWidgetBubble(true);
            StatEvent.record(StatEvent.ADBLOCK_ON, 0, 0, 0, "");
        }
        
        setClearEnabled(value);
    }

    /**
     * Only the switch-off path comes here. The stored flag changes only when button 0 is chosen.
     */
    private void confirmDisable(final boolean value) {
        String[] itemsText = new String[] {
            getResources().getString(R.string.adblock_disable_dialog_disable),
            getResources().getString(R.string.setting_cancle)
        };
        final SmartDialog dialog = new SmartDialog(this);
        dialog.showByType(1, 
                getResources().getString(R.string.adblock_disable_dialog_body), null, itemsText);
        dialog.setDialogListener(new KSmartDialogListener() {
            @Override
            public void onResult(int which, boolean[] isCheckBoxChecked) {
                if (which == 0) {
                    StatEvent.record(StatEvent.DISABLE_CONFIRM, 0, 0, 0, "");
                    setAdBlockEnabled(value);
                }
            }
        });
        // On dismiss, the switch is reset from the stored flag. If the flag is still on, the
        // disable did not happen: the switch flips back on and a cancel event is recorded.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                adSwitch.setChecked(BrowserSettingsModel.getInstance().isAdblockOpen());
                if (BrowserSettingsModel.getInstance().isAdblockOpen()) {
                    StatEvent.record(StatEvent.DISABLE_CANCEL, 0, 0, 0, "");
                }
            }
        });
        dialog.showSafely();
    }
    
    /**
     * Turning ad blocking on applies at once, while turning it off waits for confirmation. The
     * widget switch saves its value immediately.
     */
    @Override
    public void onCheckChanged(View view, boolean value) {
        BrowserSettingsModel pref = BrowserSettingsModel.getInstance();
        switch (view.getId()) {
            case R.id.adblock_switch:
                boolean enabled = value;
                if (!enabled) {
                    confirmDisable(enabled);
                } else {
                    setAdBlockEnabled(enabled);
                }
                break;
            case R.id.adblock_widget_switch:
                pref.setAdblockWidgetBubble(value);
                if (value) {
                    StatEvent.record(StatEvent.WIDGET_ON, 0, 0, 0, "");
                } else {
                    StatEvent.record(StatEvent.WIDGET_OFF, 0, 0, 0, "");
                }
                break;
        }
    }

    /**
     * Asks before resetting all four counters. On confirm, the current total is recorded before
     * the stored keys are cleared.
     */
    private void confirmClear() {
        String[] items = new String[] {
            getResources().getString(R.string.setting_ok),
            getResources().getString(R.string.setting_cancle)
        };
        SmartDialog dialog = new SmartDialog(this);
        dialog.showByType(1, 
                getResources().getString(R.string.adblock_dialog_content), null, items);
        dialog.setDialogListener(new KSmartDialogListener() {
            @Override
            public void onResult(int which, boolean[] isCheckBoxChecked) {
                if (which == 0) {
                    BrowserSettingsModel settings = BrowserSettingsModel.getInstance();
                    StatEvent.record(StatEvent.CLEAR_CONFIRM, 0, settings.getAdblockTotal(), 0, "");
                    // These preference keys hold the four counters that updateDetail reads through
                    // the settings getters.
                    settings.clearPref("adblock_total");
                    settings.clearPref("adblock_saved_data");
                    settings.clearPref("adblock_reduced_time");
                    settings.clearPref("adblock_filtered_pages");
                    
                    // The labels are set to "0" directly rather than re-read through updateDetail.
                    totalText.setText("0");
                    dataSavedText.setText("0");
                    timeReducedText.setText("0");
                    pagesFilteredText.setText("0");
                    
                    ToastUtils.showShort(ADBlockActivity.this, R.string.adblock_cleared);
                } else {
                    StatEvent.record(StatEvent.CLEAR_CANCEL, 0, 0, 0, "");
                }
            }
        });
        dialog.showSafely();
    }
}
