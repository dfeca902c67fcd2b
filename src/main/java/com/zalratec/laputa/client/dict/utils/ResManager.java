package com.zalratec.laputa.client.dict.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the resource change callbacks and notifies them.
 */
public class ResManager {
	private static ResManager instance;
	
	private List<IResChangedCallback> callbacks;

	private ResManager() {
		callbacks = new ArrayList<IResChangedCallback>();
	}

	/**
	 * Register the callback
	 * @param callback
	 */
	public void registerResChangeCallback(IResChangedCallback callback){
		// Duplicates are ignored, so each callback is notified once per change.
		if(!callbacks.contains(callback)){
			callbacks.add(callback);
		}
	}

	public static ResManager getInstance() {
		if (instance == null) {
			instance = new ResManager();
		}
		return instance;
	}

	/**
	 * Unregister the callback
	 * @param callback
	 */
	public void unregisterResChangeCallback(IResChangedCallback callback){
		if(callbacks.contains(callback)){
			callbacks.remove(callback);
		}
	}
	
	/**
	 * notify the dictionary change
	 */
	public void notifyDictionaryChanged(){
		// An exception from one callback is swallowed so the callbacks after it are still
		// notified.
		for(IResChangedCallback callback:callbacks){
			
			try {
				callback.dictionaryChanged();
			} catch (Exception e) {
				
			}
		}
	}
	

	/**
	 * notify the language change
	 */
	public void notifyLanguageChanged(){
		for(IResChangedCallback callback:callbacks){
			try {
				callback.languageChanged();
			} catch (Exception e) {
				
			}
			
		}
	}

}
