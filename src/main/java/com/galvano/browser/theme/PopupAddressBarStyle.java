/*
 * Maps a theme category and a numeric slot key to an Android resource id for the popup address
 * bar, using one switch table per category. getResource picks the table: 0, 1, 2 and 3 go to the
 * normal, private, unsafe and warning tables, and 256 goes to the night table. 258 and 259 go to
 * two layered tables that answer slots 13 to 26 themselves and pass every other key to the unsafe
 * or warning table. No state is kept, so calls can come in any order and the same pair always
 * gives the same id. A category or key with no case throws a RuntimeException naming the table
 * that missed.
 */
package com.galvano.browser.theme;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Holds only static lookups. The returned ids mix R.color and R.drawable, so each caller must know
 * which kind a given key yields.
 */
public class PopupAddressBarStyle {

    /**
     * Dispatches on category. Any value other than the seven listed, including 257, reaches the
     * throw rather than a fallback table. Example: getResource(2, 4) goes to getUnsafeResource(4)
     * and returns R.drawable.address_mask_unsafe.
     */
    public static int getResource(int category, int key) {
        switch (category) {
        case 0:
            return getNormalResource(key);

        case 1:
            return getPrivateResource(key);

        case 2:
            return getUnsafeResource(key);

        case 3:
            return getWarningResource(key);
        // =======================夜间模式
        case 256:
            return getNightResource(key);
        // Category 258 combines the night helper slots with the unsafe table. For example,
        // getResource(258, 13) gives R.color.address_input_helper_bg_dark, while getResource(258,
        // 5) falls through to R.drawable.address_security_unsafe_background.
        case 258:
            return getDarkHelperResource(key);

        // The same layering is applied over the warning table: getResource(259, 4) reaches
        // getWarningResource(4) and returns R.drawable.address_mask_warning.
        case 259:
            return getDarkWarningResource(key);

        // Category 257 has no case, so it throws like any other unknown category.
        default:
            throw new RuntimeException("PopupAddressBarStyle getResource");
        }
    }

    /**
     * Night table for keys 0 and 4 to 31. Keys 1, 2 and 3 have no case here or in any other full
     * table, so they throw. Keys 4, 5, 6 and 12 reuse the private table's ids. Keys 13 to 26
     * return exactly what the two layered tables return for those keys.
     */
    static int getNightResource(int key) {
        switch (key) {
        case 0:
            return R.color.url_suggestion_text_color_night;

        case 4:
            return R.drawable.address_mask_private;

        case 5:
            return R.color.address_bg_night;

        case 6:
            return R.drawable.address_input_bar_bg_private;

        case 7:
            return R.color.text_dark_color;

        case 8:
            return R.drawable.kui_address_bar_delete_btn_dark;

        case 9:
            return R.color.text_dark_color;

        case 10:
            return R.drawable.main_page_arrow_icon_night;

        case 11: // 输入框底部横线
            return R.drawable.address_background_underline_dark;

        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_private;

        case 13:
            return R.color.address_input_helper_bg_dark;

        case 14:
            return R.color.address_input_helper_text_color_dark;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon_dark;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;

        case 20:
            return R.drawable.hot_video_divider_dark;

        case 21:
            return R.drawable.flow_item_bg_selector_dark;

        case 22:
            return R.drawable.bubble_tip_drak;

        case 23:
            return R.color.text_dark_color;

        case 24:
            return R.color.home_bg_color;

        case 25:
            return R.color.address_input_helper_divider_dark;

        case 26:
            return R.drawable.input_helper_dark_move_left;

        case 27:
            return R.drawable.main_page_widget_voice_icon_night;

        case 28:
            return R.color.home_page_address_bar_dividing_line_night;

        case 29:
            return R.color.url_suggestion_title_color_night;

        case 30:
            return R.color.url_suggestion_url_color_night;
        case 31:
            return R.color.search_history_text_color_night;

        default:
            throw new RuntimeException("PopupAddressBarStyle getNightResource");
        }
    }

    /**
     * Private table. Keys 0, 29, 30 and 31 return the same colour ids as the normal table, and
     * keys 7, 9 and 24 all return R.color.white.
     */
    static int getPrivateResource(int key) {
        switch (key) {
        case 0:
            return R.color.url_suggestion_text_color;

        case 4:
            return R.drawable.address_mask_private;

        case 5:
            return R.color.address_bg_night;

        case 6:
            return R.drawable.address_input_bar_bg_private;

        case 7:
            return R.color.white;

        case 8:
            return R.drawable.kui_address_bar_delete_btn_private;

        case 9:
            return R.color.white;

        case 10:
            return R.drawable.main_page_arrow_icon;

        case 11: // 输入框底部横线
            return R.drawable.address_background_underline_private;

        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_private;

        case 13:
            return R.color.address_input_helper_bg;

        case 14:
            return R.color.address_input_helper_text_color;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon_dark;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;

        case 20:
            return R.drawable.hot_video_divider;

        case 21:
            return R.drawable.flow_item_bg_selector;

        case 22:
            return R.drawable.bubble_tip;

        case 23:
            return R.color.address_bar_text_color_black_bg;

        case 24:
            return R.color.white;

        case 25:
            return R.color.address_input_helper_divider_dark;

        case 26:
            return R.drawable.input_helper_dark_move_left;

        case 27:
            return R.drawable.main_page_widget_voice_icon_night;

        case 28:
            return R.color.home_page_address_bar_dividing_line_night;

        case 29:
            return R.color.url_suggestion_title_color;

        case 30:
            return R.color.url_suggestion_url_color;
        case 31:
            return R.color.search_history_text_color;

        default:
            throw new RuntimeException("PopupAddressBarStyle getPrivateResource");
        }
    }

    /**
     * Unsafe table. Besides serving category 2, it is the fallback for category 258 on every key
     * outside 13 to 26, so editing a case here also changes what 258 returns for that key.
     */
    static int getUnsafeResource(int key) {
        switch (key) {
        case 0:
            return R.color.url_suggestion_text_color;

        case 4:
            return R.drawable.address_mask_unsafe;

        // Key 5 is an R.color id in the normal, private and night tables but an R.drawable id here
        // and in the warning table. Code that resolves key 5 must therefore accept either kind.
        case 5:
            return R.drawable.address_security_unsafe_background;

        case 6:
            return R.drawable.address_input_bar_unsafe_bg;

        case 7:
            return R.color.white;

        case 8:
            return R.drawable.kui_address_bar_delete_btn_unsafe;

        case 9:
            return R.color.white;

        case 10:
            return R.drawable.main_page_arrow_icon_night;

        case 11: // 输入框底部横线
            // Key 11 is an R.color id here and in the warning table but an R.drawable id in the
            // normal, private and night tables.
            return R.color.address_bar_bg_unsafe;

        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_unsafe;

        case 13:
            return R.color.address_input_helper_bg;

        case 14:
            return R.color.address_input_helper_text_color;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon_dark;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;

        case 20:
            return R.drawable.hot_video_divider;

        case 21:
            return R.drawable.flow_item_bg_selector;

        case 22:
            return R.drawable.bubble_tip;

        case 23:
            return R.color.address_bar_text_color_black_bg;

        case 24:
            return R.color.white;

        case 25:
            return R.color.address_input_helper_divider_dark;

        case 26:
            return R.drawable.input_helper_dark_move_left;

        case 27:
            return R.drawable.main_page_widget_voice_icon_night;

        case 28:
            return R.color.home_page_address_bar_dividing_line_night;

        case 29:
            return R.color.url_suggestion_title_color_night;

        case 30:
            return R.color.url_suggestion_url_color_night;
        case 31:
            return R.color.search_history_text_color_night;

        default:
            throw new RuntimeException("PopupAddressBarStyle getUnsafeResource");
        }
    }

    /**
     * Overrides only keys 13 to 26 and passes every other key to getUnsafeResource. As a result,
     * keys 1 to 3 and out-of-range keys throw with the unsafe table's message, not one naming this
     * method.
     */
    static int getDarkHelperResource(int key) {
        switch (key) {
        case 13:
            return R.color.address_input_helper_bg_dark;

        case 14:
            return R.color.address_input_helper_text_color_dark;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon_dark;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;

        case 20:
            return R.drawable.hot_video_divider_dark;

        case 21:
            return R.drawable.flow_item_bg_selector_dark;

        case 22:
            return R.drawable.bubble_tip_drak;

        case 23:
            return R.color.text_dark_color;

        case 24:
            return R.color.home_bg_color;

        case 25:
            return R.color.address_input_helper_divider_dark;

        case 26:
            return R.drawable.input_helper_dark_move_left;

        default:
            return getUnsafeResource(key);
        }
    }

    /**
     * Warning table, used for category 3 and as the fallback for category 259 outside keys 13 to
     * 26. It differs from the unsafe table only in keys 4, 5, 6, 11 and 22. The delete button (key
     * 8) and helper tab (key 12) reuse the unsafe drawables.
     */
    static int getWarningResource(int key) {
        switch (key) {
        case 0:
            return R.color.url_suggestion_text_color;

        case 4:
            return R.drawable.address_mask_warning;

        case 5:
            return R.drawable.address_security_warning_background;

        case 6:
            return R.drawable.address_input_bar_warning_bg;

        case 7:
            return R.color.white;

        case 8:
            return R.drawable.kui_address_bar_delete_btn_unsafe;

        case 9:
            return R.color.white;

        case 10:
            return R.drawable.main_page_arrow_icon_night;

        case 11: // 输入框底部横线
            return R.color.address_bar_bg_warning;

        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_unsafe;

        case 13:
            return R.color.address_input_helper_bg;

        case 14:
            return R.color.address_input_helper_text_color;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon_dark;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;

        case 20:
            return R.drawable.hot_video_divider;

        case 21:
            return R.drawable.flow_item_bg_selector;

        case 22:
            // Key 22 is the only slot inside 13 to 26 where this table differs from the unsafe
            // one. Categories 258 and 259 both override it with the same id, so that difference
            // shows only under category 3.
            return R.drawable.bubble_tip_drak;

        case 23:
            return R.color.address_bar_text_color_black_bg;

        case 24:
            return R.color.white;

        case 25:
            return R.color.address_input_helper_divider_dark;

        case 26:
            return R.drawable.input_helper_dark_move_left;

        case 27:
            return R.drawable.main_page_widget_voice_icon_night;

        case 28:
            return R.color.home_page_address_bar_dividing_line_night;

        case 29:
            return R.color.url_suggestion_title_color_night;

        case 30:
            return R.color.url_suggestion_url_color_night;

        case 31:
            return R.color.search_history_text_color_night;

        default:
            throw new RuntimeException("PopupAddressBarStyle getWarningResource");
        }
    }

    /**
     * Uses the same override set as getDarkHelperResource, keys 13 to 26 with identical ids, but
     * sends unmatched keys to getWarningResource. So 258 and 259 differ only where the unsafe and
     * warning tables differ outside that range, that is keys 4, 5, 6 and 11.
     */
    static int getDarkWarningResource(int key) {
        switch (key) {
        case 13:
            return R.color.address_input_helper_bg_dark;

        case 14:
            return R.color.address_input_helper_text_color_dark;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon_dark;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;

        case 20:
            return R.drawable.hot_video_divider_dark;

        case 21:
            return R.drawable.flow_item_bg_selector_dark;

        case 22:
            return R.drawable.bubble_tip_drak;

        case 23:
            return R.color.text_dark_color;

        case 24:
            return R.color.home_bg_color;

        case 25:
            return R.color.address_input_helper_divider_dark;

        case 26:
            return R.drawable.input_helper_dark_move_left;

        default:
            return getWarningResource(key);
        }
    }

    /**
     * Normal table for category 0. It is the only table that returns the non-dark ids for keys 16
     * to 19 and 25 to 28; every other table returns the dark or night variants there.
     */
    static int getNormalResource(int key) {
        switch (key) {
        case 0:
            return R.color.url_suggestion_text_color;

        case 4:
            return R.drawable.address_mask;

        case 5:
            return R.color.address_bg;

        case 6:
            return R.drawable.address_input_bar_bg;

        case 7:
            return R.color.address_bar_text_color_black_bg;

        case 8:
            return R.drawable.kui_address_bar_delete_btn_dark;

        case 9:
            return R.color.white;

        case 10:
            return R.drawable.main_page_arrow_icon;

        case 11:
            return R.drawable.address_background_underline;

        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected;

        case 13:
            return R.color.address_input_helper_bg;

        case 14:
            return R.color.address_input_helper_text_color;

        case 15:
            return R.drawable.contextmenu_item_selector;

        case 16:
            return R.drawable.bookmark_default_icon;

        case 17:
            return R.drawable.kui_address_bar_list_item_seach_icon;

        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon;

        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon;

        case 20:
            return R.drawable.hot_video_divider;

        case 21:
            return R.drawable.flow_item_bg_selector;

        case 22:
            return R.drawable.bubble_tip;

        case 23:
            return R.color.address_bar_text_color_user_help;

        case 24:
            return R.color.white;

        case 25:
            return R.color.address_input_helper_divider;

        case 26:
            return R.drawable.input_helper_move_left;

        case 27:
            return R.drawable.main_page_widget_voice_icon;
            
        case 28:
            return R.color.home_page_address_bar_dividing_line;
            
        case 29:
            return R.color.url_suggestion_title_color;

        case 30:
            return R.color.url_suggestion_url_color;

        case 31:
            return R.color.search_history_text_color;
            
        default:
            // Keys 1 to 3, negative keys and keys above 31 land here.
            throw new RuntimeException("PopupAddressBarStyle getNormalResource");
        }
    }

}
