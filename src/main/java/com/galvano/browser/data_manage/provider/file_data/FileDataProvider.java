package com.galvano.browser.data_manage.provider.file_data;

import com.galvano.browser.data_manage.manager.file_manager.IDataFileBackend;

/**
 * The data kept as plain files, under the folder "file_data".
 */
public class FileDataProvider {

    private final IDataFileBackend fileBackend = new IDataFileBackend() {
        @Override
        public String getDirName() {
            return "file_data";
        }
    };

    public IDataFileBackend getFileBackend() {
        return fileBackend;
    }
}
