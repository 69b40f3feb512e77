/*
 * Handles UpdateGridManager results for one home-grid shortcut. requestInfo registers this
 * listener and starts an update. An INFORMATION result is parsed into GridInfo, copied into the
 * shortcut on the UI thread and saved through QuickAccessProvider, and then an icon fetch is
 * requested. A SHORTCUT result carries icon bytes, which are decoded on the UI thread and stored
 * as a new or updated icon. If decoding gives no bitmap, a refetch is scheduled with a growing
 * delay.
 */
package com.galvano.browser.model.impl.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.utils.GridEntry;
import com.galvano.browser.utils.StringUtils;

import org.chromium.base.ThreadUtils;

public class GridIconListener implements UpdateGridManager.UpdateGridListener{
	private UpdateGridManager gridManager = null;
	private GridItem shortcut;
	/**
	 * Static, so one budget is shared by every listener in the process. It is decremented before
	 * the check, so 20 allows at most 19 retries in total.
	 */
	private static int maxRetries = 20;
	/**
	 * Delays in minutes. retryIndex stops at the last slot, so the waits run 1, 2, 4, 8, 16, 32,
	 * 64, 64, and so on.
	 */
	private int[] retryDelays = { 1, 2, 4, 8, 16, 32, 64 };
	private int retryIndex = 0;
    /**
     * Chooses addIcon over updateIcon when an icon is saved.
     */
    private boolean isNew = true;
	
	public GridIconListener(GridItem shortcut){
		gridManager = new UpdateGridManager();
		this.shortcut = shortcut;
        this.isNew = true;
	}
	
	/**
	 * The listener must be set before startUpdate, or results would not reach this object.
	 */
	public void requestInfo(int limit, String url) {
		gridManager.setListener(this);
		gridManager.startUpdate(limit, url);
	}

	@Override
	public void onUpdateResult(final int index, final GridEntry entry, UpdateGridManager.UpdateType type) {
		switch(type){
					
		case INFORMATION:
			if (entry.isSuccess()) {
				// If parsing gives null, the result is dropped: the shortcut is left untouched and
				// no icon is requested.
				final UpdateGridManager.GridInfo info = gridManager.parseGridInfo((String) entry.getData());
				if (info == null)
					return;
				ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // 设置主题
                        if(StringUtils.isEmpty(GridIconListener.this.shortcut.title)) {
                            GridIconListener.this.shortcut.title = info.title;
                        }
                        GridIconListener.this.shortcut.description = info.description;
                        GridIconListener.this.shortcut.iconUrl = info.iconUrl;
                        GridIconListener.this.shortcut.type = "site";
                        
                        DataManager dm = DataManager.getInstance();
                        QuickAccessProvider qp = dm.getQuickAccessProvider();
                        // The stored item is looked up by the shortcut's url.
                        qp.updateItem(GridIconListener.this.shortcut.url, GridIconListener.this.shortcut, null);
                    }
                });

                // Called on the callback thread right away, without waiting for the UI-thread
                // update above.
                gridManager.updateShortcut(index, info.iconUrl);
			}

			break;
        case SHORTCUT:
			// A null payload leaves bm null, which leads to the retry path below.
			final byte[] bytes = (byte[]) entry.getData();
            ThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Bitmap bm = null;
                    // An OutOfMemoryError while decoding is swallowed and bm stays null, so it is
                    // also treated as a retry case.
                    try {
                        if (bytes != null)
                            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (OutOfMemoryError outofmemory) {
                    }
                    // 保存图标到数据库
                    DataManager dm = DataManager.getInstance();
                    QuickAccessProvider qp = dm.getQuickAccessProvider();
                    if (bm != null) {
                        // A failed entry, or a bitmap of at most one byte, saves nothing. Because
                        // bm is not null here, no retry is scheduled either.
                        if (!entry.isSuccess() || bm.getByteCount() <= 1) {

                        } else if (GridIconListener.this.isNew) {
                            qp.addIcon(GridIconListener.this.shortcut.url, bm, null);
                        }
                        else {
                            qp.updateIcon(GridIconListener.this.shortcut.url, bm, null);
                        }
                    }
                    // Retry later with a growing delay in minutes
                    if (bm == null && entry.getUrl() != null && !entry.getUrl().isEmpty() && --maxRetries > 0) {
                        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gridManager.updateShortcut(index, entry.getUrl());
                            }
                        }, retryDelays[retryIndex] * 1000 * 60);
                        // Advances until index 6, the last slot, and then stays there.
                        if (retryDelays.length != retryIndex + 1) {
                            retryIndex++;
                        }
                    }
                }
            });

            break;
		default:
			break;
		}
	}
}
