/*
 * Maps a theme category and slot key to an Android resource id for the search address bar, using
 * one stateless switch table for category 0 and one for 256. Only keys 0 to 17 are mapped, and any
 * other category or key throws a RuntimeException naming the method that missed.
 */
package com.galvano.browser.theme;

import com.extreme.privacy.fast.xpbrowser.R;

public class SearchAddressBarStyle {

    /**
     * Accepts only the codes 0 and 256. Category 1, which PopupAddressBarStyle maps to its private
     * table, throws here. Example: getResource(256, 9) returns
     * R.drawable.default_search_engine_arrow_dark.
     */
    public static int getResource(int category, int key) {
        switch (category) {
        case 0:

            return getNormalResource(key);

        case 256:

            return getNightResource(key);

        default:
            throw new RuntimeException("SearchAddressBarStyle getResource");
        }
    }

    /**
     * Each key returns the same kind of id, colour or drawable, as the same key in the normal
     * table. Callers can therefore resolve a key without checking the category.
     */
    private static int getNightResource(int key) {
        switch (key) {
        case 0:

            return R.drawable.address_background_underline_private;

        case 1:

            return R.drawable.address_input_bar_bg_private;

        case 2:

            return R.color.text_dark_color;

        case 3:

            return R.drawable.home_search_input_bg;

        case 4:

            return R.color.list_item_text_color_dark;

        case 5:

            return R.color.home_bg_color;

        case 6:

            return R.drawable.most_visit_title_bg_selector;

        case 7:

            return R.drawable.kui_home_most_visit_clear_dark;

        case 8:

            return R.drawable.kui_address_bar_delete_btn_dark;

        case 9:

            return R.drawable.default_search_engine_arrow_dark;

        case 10:

            return R.drawable.kui_address_bar_list_item_seach_icon_dark;

        case 11:

            return R.color.address_input_helper_bg_dark;

        case 12:

            return R.drawable.search_add_dark;

        case 13:

            return R.drawable.bubble_tip_drak;

        case 14:

            return R.color.text_dark_color;

        case 15:

            return R.drawable.info_flow_home_most_visit_clear_dark;
            
        case 16:

            return R.color.history_helper_bg_dark;

        case 17:

            return R.color.home_views_div_night_color;

        default:
            throw new RuntimeException("SearchAddressBarStyle getNightResource");
        }
    }

    /**
     * Keys 1 and 3 both resolve to R.drawable.home_search_input_bg here, while the night table
     * gives them two different drawables.
     */
    private static int getNormalResource(int key) {
        switch (key) {
        case 0:

            return R.drawable.home_search_bg;

        case 1:

            return R.drawable.home_search_input_bg;

        case 2:

            return R.color.address_bar_text_color_black_bg;

        case 3:

            return R.drawable.home_search_input_bg;

        case 4:

            return R.color.default_title_indicator_footer_color;

        case 5:

            return R.color.white;

        case 6:

            return R.drawable.most_visit_title_bg_selector;

        case 7:

            return R.drawable.kui_home_most_visit_clear;

        case 8:

            return R.drawable.kui_address_bar_delete_btn;

        case 9:

            return R.drawable.default_search_engine_arrow;

        case 10:

            return R.drawable.kui_address_bar_list_item_seach_icon;

        // Keys 5, 11 and 16 all return R.color.white in this table but three distinct colours in
        // the night table.
        case 11:

            return R.color.white;

        case 12:

            return R.drawable.search_add;

        case 13:

            return R.drawable.bubble_tip;

        case 14:

            return R.color.address_bar_text_color_black_bg;

        case 15:

            return R.drawable.info_flow_home_most_visit_clear;

        case 16:

            return R.color.white;
            
        case 17:
            
            return R.color.home_views_div_color;
            
        default:
            throw new RuntimeException("SearchAddressBarStyle getNormalResource");
        }
    }

}
