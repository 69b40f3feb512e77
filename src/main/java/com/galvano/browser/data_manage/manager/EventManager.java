/*
 * Keeps an ordered list of IDataEvent handlers and fans load, merge and update notifications out
 * to them: load and merge pick handlers by isRemote, the update notifications by matching getType
 * against the given type. Each handler call sits in its own try/catch, so an exception from one
 * handler is printed and the loop moves on to the next. Merging takes the package path and version
 * stamp that UpdateStore holds for the handler's type, checks the version against DataVerManager,
 * asks the handler to merge the file and, on success, records the version. notifyUpdate hands that
 * same path to the handler's download with this manager as the completion callback, and
 * onDownloaded records the new version once a download succeeds.
 */
package com.galvano.browser.data_manage.manager;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.manager.update.IUpdateHandler;
import com.galvano.browser.data_manage.manager.update.UpdateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * event分发器。
 */
public class EventManager extends BaseDataManager implements
        IDataUpdateComplete {
    private static EventManager m_instance = null;

    public static EventManager getInstance() {
        if (m_instance == null) {
            m_instance = new EventManager();
        }
        return m_instance;
    }

    private EventManager() {
    }

    /**
     * Filled through addEvent in the order handlers are added; duplicates are not filtered, so a
     * handler added twice is called twice.
     */
    private List<IDataEvent> events = new ArrayList<IDataEvent>();

    public void addEvent(IDataEvent dataEvent) {
        events.add(dataEvent);
    }

    public boolean dispatchMerge() {
        for (int i = 0; i < events.size(); i++) {
            try {
                if (!events.get(i).isRemote()) {
                    // An exception here, including NumberFormatException from the version parse,
                    // is caught below and only skips this handler.
                    validateAndSave(events.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean dispatchMergeRemote() {
        for (int i = 0; i < events.size(); i++) {
            try {
                if (events.get(i).isRemote()) {
                    validateAndSave(events.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void dispatchLoad() {
        for (int i = 0; i < events.size(); i++) {
            try {
                if (!events.get(i).isRemote()) {
                    events.get(i).load();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dispatchLoadRemote() {
        for (int i = 0; i < events.size(); i++) {
            try {
                if (events.get(i).isRemote()) {
                    events.get(i).load();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean notifyNoUpdate(int type) {
        for (int i = 0; i < events.size(); i++) {
            final IDataEvent event = events.get(i);
            final int code = event.getType();
            if (code == type)
                try {
                    // Only calls the handler's onNoUpdate; the path lookup in applyUpdate does not
                    // change the outcome.
                    applyUpdate(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return true;
    }

    public boolean notifyUpdate(int type) {
        for (int i = 0; i < events.size(); i++) {
            final IDataEvent event = events.get(i);
            final int code = event.getType();
            if (code == type) {
                try {
                    // Every handler whose type matches is asked to download, not just the first.
                    fetchUpdate(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void applyUpdate(IDataEvent event) {
        int code = event.getType();
        UpdateStore.getInstance().getPath(code);
        event.onNoUpdate();
    }

    private void fetchUpdate(IDataEvent event) {
        final int code = event.getType();
        final String zip = UpdateStore.getInstance().getPath(code);
        event.download(zip, this);
    }

    /**
     * Returns true only when the version check passes, the package file exists and merge succeeds;
     * short-circuiting means merge is never called for a missing file or a failed version check.
     */
    private boolean validateAndSave(IDataEvent event) {
        final int code = event.getType();
        final String zip = UpdateStore.getInstance().getPath(code);
        final String versionStamp = UpdateStore.getInstance().getVersion(code);
        // Types 2 and 3 skip the version comparison.
        if ((code == 2
                || code == 3 || isNewerVersion(
                code, versionStamp)) && new File(zip).exists()
                && event.merge(zip)) {
            // TYPE_NAMES is indexed by the type code, so every registered handler's type must be a
            // valid index.
            long verId = DataManager.getInstance().getVerManager()
                    .getVersionId(IUpdateHandler.TYPE_NAMES[code], versionStamp);
            // A result of 0 means the stamp is not recorded yet, so it is added once; a stamp that
            // is already recorded is not added again.
            if (verId == 0) {
                DataManager.getInstance().getVerManager()
                        .addVersion(IUpdateHandler.TYPE_NAMES[code], versionStamp);
            }
            return true;
        }
        return false;
    }

    /**
     * Compares the stamps as integers, not strings: stored "10" against local "9" gives 10 > 9, so
     * true; an empty stored stamp gives false, and a missing local stamp gives true.
     */
    private boolean isNewerVersion(int code, String version) {
        final String loaclVersion = DataManager.getInstance().getVerManager()
                .getVersion(IUpdateHandler.TYPE_NAMES[code]);
        if (version == null || version.isEmpty())
            return false;
        if (loaclVersion == null || loaclVersion.isEmpty())
            return true;
        if (Integer.valueOf(version) > Integer.valueOf(loaclVersion))
            return true;
        return false;
    }

    @Override
    public void onDownloaded(final int type, boolean success) {
        // A failed download records nothing; a successful one records the UpdateStore version for
        // that type unless getVersionId already returns a nonzero id for it.
        if (!success)
            return;
        post(new Runnable() {

            @Override
            public void run() {
                String version = UpdateStore.getInstance().getVersion(type);
                long typeId = DataManager.getInstance().getVerManager()
                        .getVersionId(IUpdateHandler.TYPE_NAMES[type], version);
                if (typeId == 0) {
                    DataManager.getInstance().getVerManager()
                            .addVersion(IUpdateHandler.TYPE_NAMES[type], version);
                }
            }
        });
    }
}
