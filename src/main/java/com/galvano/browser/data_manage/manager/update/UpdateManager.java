/*
 * Central registry and router for update handlers. Callers register handlers, then either give
 * each one its locally stored version or launch one UpdateInqure per handler through the
 * dispatcher. Each inquiry reports back to onUpdateResult, which finds the handler by the
 * response's type index and passes it data or an error. Local versions come from the version
 * store; when none is stored, a default is used and persisted if it is non-empty.
 */
package com.galvano.browser.data_manage.manager.update;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.manager.RequestDispatcher;
import com.galvano.browser.thread.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;

import java.util.List;

public class UpdateManager implements UpdateInqure.IObserver {
    private static UpdateManager instance;

    /**
     * Created lazily on the first call; every later call returns the same manager.
     */
    public static UpdateManager getInstance() {
        if (null == instance) {
            instance = new UpdateManager();
        }
        return instance;
    }

    private HandlerRegistry registry = new HandlerRegistry();

    public void registerHandler(IUpdateHandler handler) {
        registry.add(handler);
    }

    public void dispatchVersion(int index, String clientVersion) {
        // Checks that the caller runs on the looper thread returned by TaskExecutor.forThread(2);
        // the check applies only when Java assertions are enabled.
        assert(TaskExecutor.forThread(2).getLooper().getThread().getId() ==
                Thread.currentThread().getId());

        IUpdateHandler handler = registry.get(index);
        handler.onVersionReceived(clientVersion);
    }

    public void notifyLocalVersions() {
        List<IUpdateHandler> handlerList = registry.getAll();
        for (int i = 0; i < handlerList.size(); ++i) {
            IUpdateHandler handler = handlerList.get(i);
            String version = getLocalVersion(handler.getTypeIndex());
            handler.onVersionReceived(version);
        }
    }

    public void requestAllUpdates() {
        List<IUpdateHandler> handlerList = registry.getAll();
        for (int i = 0; i < handlerList.size(); ++i) {
            IUpdateHandler handler = handlerList.get(i);
            // A fresh inquiry per handler, with this manager as observer, so each reply comes back
            // to onUpdateResult.
            UpdateInqure inqure = new UpdateInqure(handler, this);
            RequestDispatcher.dispatch(inqure);
        }
    }

    @Override
    public void onUpdateResult(boolean result, UpdateInqure.UpdateResponse response) {
        // Failed inquiries stop here without notifying any handler.
        if (!result) {
            return;
        }

        IUpdateHandler handler = registry.get(response.handlerType);
        BrowserLogger.infoFormat("UpdateManage", "status=%d", response.status);
        // Only STATUS_ERROR reaches onUpdateError; any other non-OK status value is dropped
        // silently.
        if (response.status != UpdateInqure.UpdateResponse.STATUS_OK) {
            if (response.status == UpdateInqure.UpdateResponse.STATUS_ERROR) {
                if (null != handler) {
                    handler.onUpdateError();
                }
            }
            return;
        }
        // PROTOCOL_SIMPLE and PROTOCOL_DATA take the same path and pass version and data to the
        // handler unchanged.
        if (response.protocol == UpdateInqure.UpdateResponse.PROTOCOL_SIMPLE) {
            if (null != handler) {
                handler.onUpdateData(response.version, response.data);
            }
        } else if (response.protocol == UpdateInqure.UpdateResponse.PROTOCOL_DATA) {
            if (null != handler) {
                handler.onUpdateData(response.version, response.data);
            }
        } else if (response.protocol == UpdateInqure.UpdateResponse.PROTOCOL_REDIRECT) {
            handleRedirect(response);
        } else {
            BrowserLogger.error("UpdateManage", "unknown protocol");
        }
    }

    // Redirect responses are not handled.
    private void handleRedirect(UpdateInqure.UpdateResponse response) {

    }

    /**
     * Example: with no stored row and an empty default, nothing is inserted and "0" is returned. A
     * default of "5" is inserted once and returned, so later calls find it stored.
     */
    private String getLocalVersion(int index) {
        String key = IUpdateHandler.TYPE_NAMES[index];
        String localVer = DataManager.getInstance()
                              .getVerManager()
                              .getVersion(key);
        if (localVer == null) {
            localVer = DataManager.getInstance()
                           .getVerManager()
                           .getDefaultVersion(key);
            if (null != localVer && !localVer.isEmpty()) {
                DataManager.getInstance()
                        .getVerManager()
                        .insertVersion(key, localVer);
            }
        }
        return (null == localVer || localVer.isEmpty()) ? "0" : localVer;
    }
}
