/*
 * Parses home data JSON into a HomeData. The two versions are read with optInt, and every element
 * of "settings" and "groups" must be a JSON object, which adds one new HomeSetting or HomeGroup to
 * the matching list. Null content and any JSONException both end as HomeDataParseException.
 */
package com.galvano.browser.home.network.parser;

import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.HomeGroup;
import com.galvano.browser.home.data.HomeSetting;
import com.galvano.browser.home.network.IHomeDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads home data: {"setting_version": n, "settings": [{...}], "group_version": n,
 * "groups": [{...}]}. A missing list reads as empty, a missing version as 0.
 */
public class HomeDataParser implements IHomeDataParser<HomeData> {

    @Override
    public HomeData parse(String content) throws HomeDataParseException {
        // Null is refused here with its own message, before any JSON parsing starts.
        if (content == null) {
            throw new HomeDataParseException("no home data");
        }
        try {
            JSONObject json = new JSONObject(content);
            HomeData data = new HomeData();
            data.setSettingVersion(json.optInt("setting_version"));
            data.setGroupVersion(json.optInt("group_version"));
            List<HomeSetting> settings = new ArrayList<HomeSetting>();
            JSONArray settingArray = json.optJSONArray("settings");
            // optJSONArray gives null for an absent or non-array value, and the null test in the
            // loop condition then yields an empty list, e.g. {"settings": 5} gives no settings.
            for (int i = 0; settingArray != null && i < settingArray.length(); i++) {
                // getJSONObject throws when element i is not an object, so "settings": ["x"] fails
                // the whole parse instead of skipping that entry.
                settingArray.getJSONObject(i);
                settings.add(new HomeSetting());
            }
            List<HomeGroup> groups = new ArrayList<HomeGroup>();
            JSONArray groupArray = json.optJSONArray("groups");
            for (int i = 0; groupArray != null && i < groupArray.length(); i++) {
                groupArray.getJSONObject(i);
                groups.add(new HomeGroup());
            }
            data.setSettings(settings);
            data.setGroups(groups);
            return data;
        } catch (JSONException e) {
            // Only the message of the JSON error is kept, not its stack.
            throw new HomeDataParseException(e.getMessage());
        }
    }
}
