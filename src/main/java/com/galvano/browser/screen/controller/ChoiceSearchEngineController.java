/*
 * Shows a popup listing the search engines from the repository with the selected one preselected,
 * and applies the user's pick. A pick stores the name as both the current and the default engine
 * in settings, informs the optional listener, and reports stats. An out-of-range position, or a
 * stored name that does not match after the write, is reported as a failure. After the popup is
 * shown, an empty or single-entry list is also reported together with the store's file info.
 */
package com.galvano.browser.screen.controller;

import android.content.Context;
import android.view.View;

import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.provider.search_engine.SearchEngineStore;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.stats.LogGate;
import com.galvano.browser.stats.SearchEngineStats;
import com.galvano.browser.stats.SettingStats;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceSearchEngineController {
	public interface SearchEngineChangeListener {
		public void onChange(String newEngineName, int newEnginePosition);
	}

	public static void show(Context context, final SearchEngineChangeListener listener,
			View anchor, int offsetX, int offsetY, boolean isTop, boolean isFromDefault, byte ScreenId){
		List<SearchEngineInfo> engineList = SearchEngineRepository.getSearchEngines(context);
		// Index of the entry flagged selected. It stays 0 when none is flagged, and the last
		// flagged entry wins when several are.
		int currentSEInfo = 0;
		final String[] names = new String[engineList.size()];
		List<String> les = new ArrayList<String>();
		for(int i=0; i<engineList.size(); i++){
			SearchEngineInfo info = engineList.get(i);
			names[i] = info.getName();
			les.add(info.getLabel());
			if(info.isSelected()){
				currentSEInfo = i;
			}
		}

		String searchEngineKey = BrowserSettingsModel.getInstance().getSearchEngineName();
		final String currentSE = searchEngineKey;
		// The opening is reported as action 1 with the current name as both old and new value; a
		// pick is reported as action 2.
		SearchEngineStats.reportEngineChange(ScreenId, (byte)1, currentSE, currentSE);

		final SmartPopupWindow popup = new SmartPopupWindow(context);
		popup.setListMode(1);
		popup.setAdapterChoices(null, names, engineList, currentSEInfo);
		popup.setItemSelectedListener(new SmartPopupWindow.KSmartPopupItemSelectedListener() {
			@Override
			public void onItemSelected(int selectedPos) {
				// The position indexes names, which is parallel to engineList, so anything outside
				// its bounds is only reported.
				if(selectedPos >= 0 && selectedPos < names.length){
					SearchEngineStats.reportEngineChange(ScreenId, (byte)2, currentSE, names[selectedPos]);
					BrowserSettingsModel.getInstance().setSearchEngineName(names[selectedPos]);
					BrowserSettingsModel.getInstance().setDefaultSearchEngineName(names[selectedPos]);
					if(listener != null){
						listener.onChange(names[selectedPos], selectedPos);
					}
					if(isFromDefault){
						SettingStats.reportCategoryResult(3, names[selectedPos]);
					}
					// The setting is read back to confirm the write took effect. A mismatch is
					// reported along with whether the engine's home data is null.
					if(!BrowserSettingsModel.getInstance().getSearchEngineName().equals(names[selectedPos])) {
						SearchEngineStats.reportEngineFailure((byte)3, "KBrowserEngine.getInstance().getHomeDataNew()==null?"+(EngineController.getInstance().getHomeData()==null));
					}
				}else{
					SearchEngineStats.reportEngineFailure((byte)0, "selectedPos="+selectedPos+", engine_name.length="+names.length);
				}
			}
        });
		BitmapUtils.showPopup(popup, anchor, offsetX, offsetY, isTop);
        // These checks run after the popup is shown, so an empty list still opens an empty popup.
        if(engineList.size()==0){
        	LogGate.report((byte)27, "show empty "+SearchEngineStore.getFilesInfo());
        }
        else if(engineList.size()==1){
        	LogGate.report((byte)27, "show only default "+SearchEngineStore.getFilesInfo());
        }
	}
}
