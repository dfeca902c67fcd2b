/*
 * Callback with two no-argument notifications, one for language changes and one for dictionary
 * changes.
 */
package com.zalratec.laputa.client.dict.utils;

public interface IResChangedCallback {
    void languageChanged();
    void dictionaryChanged();
}
