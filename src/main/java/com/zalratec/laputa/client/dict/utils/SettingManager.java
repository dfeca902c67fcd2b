package com.zalratec.laputa.client.dict.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Setters only stage values in the editor. Getters read committed values, so a change is invisible
 * until commit().
 */
public class SettingManager {
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Context context;
	
	/**
	 * key value for shared preference
	 */
	public static final String KEY_LANGUAGE = "Language";
	public static final String KEY_THEME = "Theme";
	public static final String KEY_DICTIONARY = "Dictionary";
	public static final String KEY_RUNBACKGROUND = "RunBackground";
	public static final String KEY_GOOGLEDIC = "GoogleDic";
	public static final String KEY_WIKIDIC = "WikiDic";
	public static final String KEY_YOUDAODIC = "YoudaoDic";
	public static final String KEY_NEVERASK = "NeverAsk";
	public static final String KEY_LOCALDICT = "LocalDict";
	public static final String KEY_CURRENT_SELECT="current_select";
	public static final String KEY_TIPSSTATUS ="tipsStatus";
	/**
	 * default initialization. this setting file is the package's "default.conf" preferences.
	 */
	private SettingManager(Context context){
		this.context = context;
		// The file is named from the package name plus ".default.conf", for example
		// "com.example.app.default.conf".
		String defaultFileName = context.getPackageName() + "." + "default.conf";
		settings = context.getSharedPreferences(defaultFileName, Context.MODE_PRIVATE);
		editor = settings.edit();
		
	}
	
	private static SettingManager defaultSetting = null;
	
	/**
	 * 
	 * @param context
	 * @return
	 */
	public static SettingManager getDefaultSetting(Context context){
		// Created once. Later calls return the same object and ignore the context they pass.
		return defaultSetting!=null?defaultSetting:(defaultSetting = new SettingManager(context));
	}
	
	/**
	 * initialize the specified filename's setting
	 * @param fileName the setting file's name
	 */
	private SettingManager(Context context ,String fileName){
		this.context = context;
		settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
	
	/**
	 * commit last changed settings.
	 */
	public void commit(){
		editor.commit();
		// Every commit notifies dictionaryChanged, including commits that only change language or
		// theme. notifyLanguageChanged is not called here.
		ResManager.getInstance().notifyDictionaryChanged();
	}
	
	/**
	 * must call the method when cancel the editing.
	 * this will cancel the change maded during the editing.
	 */
	public void canelEdit(){
		String defaultFileName = context.getPackageName() + "." + "default.conf";
		settings = context.getSharedPreferences(defaultFileName, Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	/**
	 * get the current selected dictionary
	 * @return
	 */
	public String getDictionarySelected(){
		return settings.getString(KEY_CURRENT_SELECT,"Google");
	}
	
	/**
	 * set the selected dictionary
	 * @param name
	 */
	public void setDictionarySelected(String name){
		editor.putString(KEY_CURRENT_SELECT, name);
	}
	
	/**
	 * obtain the theme status.
	 * @return
	 */
	public int getTheme() {
		// Stores a style resource id. The default is the platform light theme.
		return settings.getInt(KEY_THEME, android.R.style.Theme_Light);
	}
	/**
	 * get whether has local dictionary 
	 * @return
	 */
	public boolean getHasDict(){
		return settings.getBoolean(KEY_LOCALDICT,false);
	}
	/**
	 * set whether local dictionary
	 * @param
	 */
	public void setHasDict(boolean isAlert){
		editor.putBoolean(KEY_LOCALDICT, isAlert);
	}
	/**
	 * get if the user does not want to be alerted again.
	 * @return
	 */
	public boolean getNeverAsk(){
		return settings.getBoolean(KEY_NEVERASK, false);
	}
	/**
	 * set the user does not want to be alerted again.
	 * @param
	 */
	public void setNeverAsk(boolean isAlert){
		editor.putBoolean(KEY_NEVERASK, isAlert);
	}
	
	public boolean getRunbackground() {
		return settings.getBoolean(KEY_RUNBACKGROUND, true);
	}
	

	/**
	 * @param theme the theme to set
	 */
	public void setTheme(int theme) {
		editor.putInt(KEY_THEME, theme);
	}

	/**
	 * @param language the language to set
	 */
	protected void setLanguage(int language) {
		editor.putInt(KEY_LANGUAGE, language);
	}

	/**
	 * @param selectedDic the selectedDic to set
	 */
	public void setSelectedDic(String selectedDic) {
		editor.putString(KEY_DICTIONARY, selectedDic);
	}

	/**
	 * @param runBackground the runBackground to set
	 */
	public void setRunBackground(boolean runBackground) {
		editor.putBoolean(KEY_RUNBACKGROUND, runBackground);
	}

	/**
	 * @param isCheck set whether or not check this dictionary
	 */
	public void setYoudaoDic(boolean isCheck){
		editor.putBoolean(KEY_YOUDAODIC, isCheck);
	}

	/**
	 * @param isCheck set whether or not check this dictionary
	 */
	public void setGoogleDic(boolean isCheck){
		editor.putBoolean(KEY_GOOGLEDIC, isCheck);
	}

	/**
	 * @return the isEntoZhDic
	 */
	public boolean getEntozhDic() {
		Object value = settings.getAll().get(KEY_DICTIONARY);
		return value instanceof Boolean ? (Boolean) value : true;
	}


	/**
	 * @param isCheck set whether or not check this dictionary
	 */
	public void setWikiDic(boolean isCheck){
		editor.putBoolean(KEY_WIKIDIC, isCheck);
	}

	/**
	 * @return the isYoudaoDic
	 */
	public boolean getYoudaoDic() {
		// Defaults are Youdao off, Google and Wiki on. These decide which threads webSearch
		// starts.
		return settings.getBoolean(KEY_YOUDAODIC, false);
	}

	/**
	 * @return the isGooleDic
	 */
	public boolean getGoogleDic() {
		return settings.getBoolean(KEY_GOOGLEDIC,true);
	}
	
	/**
	 * @return the isWikiDic
	 */
	public boolean getWikiDic() {
		return settings.getBoolean(KEY_WIKIDIC, true);
	}
	
	/**
	 * @return the language id
	 */
	public int getLanguage() {
		// Defaults to the Chinese id, so search pages use Chinese text until a language is set.
		return settings.getInt(KEY_LANGUAGE, LanguageStyle.getChineseId());
	}
	
	/**
	 * set whether show the tips
	 * @param tipsStatus
	 */
	public void setTipsStatus(boolean tipsStatus){
		editor.putBoolean(KEY_TIPSSTATUS, tipsStatus);
	}
	
	/**
	 * get whether show the tips
	 * @return
	 */
	public boolean getTipsStatus(){
		return settings.getBoolean(KEY_TIPSSTATUS, false);
	}
}
