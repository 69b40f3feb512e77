package com.galvano.browser.data_manage.manager.update;

import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.ClientMultipartFormPost;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asks the update service for new data of one type and stores what it sends. The request is a
 * multipart POST of the type name ("type") and the client's version ("ver") to the address in
 * the manifest meta-data "data_update_url"; with none set, nothing is asked. The reply is read by
 * UpdateInqure and comes back through UpdateManager to onUpdateData or onUpdateError.
 */
public class UpdateNotifier implements IUpdateHandler {
    private final int type;
    private final INotifyUpdate notifier;
    private String clientVersion = "0";

    public UpdateNotifier(int type, INotifyUpdate notifier) {
        this.type = type;
        this.notifier = notifier;
    }

    @Override
    public void requestUpdate() {
        String url = AppEnvUtils.getMetaData(EngineController.getAppContext(), "data_update_url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Charset utf8 = Charset.forName("UTF-8");
        MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("type", new StringBody(TYPE_NAMES[type], utf8));
            entity.addPart("ver", new StringBody(clientVersion, utf8));
        } catch (java.io.UnsupportedEncodingException e) {
            return;
        }
        ClientMultipartFormPost post = new ClientMultipartFormPost(new DefaultHttpClient(),
                new UpdateInqure(this, UpdateManager.getInstance()));
        post.post(url, entity, false, false, type);
    }

    @Override
    public void onVersionReceived(String version) {
        clientVersion = TextUtils.isEmpty(version) ? "0" : version;
    }

    @Override
    public void onUpdateData(String version, String data) {
        UpdateStore.getInstance().saveUpdate(type, version, data);
        notifier.onUpdateNotify(type);
    }

    @Override
    public void onUpdateError() {
        notifier.onNoUpdateNotify(type);
    }

    @Override
    public int getTypeIndex() {
        return type;
    }
}
