/*
 * Supplies an object's IDataEvent, the handler for its kind of data.
 */
package com.galvano.browser.data_manage.manager;

public interface IGetDateEvent {
    IDataEvent getEventHandler();
}
