/*
 * Keeps the reader's user settings in one private SharedPreferences file and gives each key a
 * typed getter and setter. ConfigManager is a single instance, created on first use, that takes
 * the application's base context when built, so ZLAndroidApplication must exist before the first
 * getInstance call. Each getter returns a fixed default while its key has never been written. Each
 * setter writes one key and commits it synchronously. Colour display names work differently: they
 * are saved as string resource IDs and matched through a table of 29 IDs that is built the first
 * time a name method runs.
 */
package com.zalratec.laputa.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.areader.R;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class ConfigManager {
	
	/**
	 * Number of entries in mcolorNameID. Both lookup loops and the table initializer depend on it,
	 * so adding a colour means raising this and filling the new last slot.
	 */
	private final int MAX_LENGTH = 29;
	/**
	 * Name of the preferences file that holds every key below; changing it leaves previously saved
	 * settings unread and every getter falls back to its default.
	 */
	private final String PREFERENCE_XML_NAME = "SHARE_PREF_NAME";
	/**
	 * The only flip-mode values commitFlipMode accepts; FLIP_MODE_FLIPPING is what getFlipMode
	 * returns when nothing is saved.
	 */
	public static final int FLIP_MODE_NONE = 0;
	public static final int FLIP_MODE_FLIPPING = 1;
	public static final int FLIP_MODE_GLIDING = 2;
	
	/**
	 * Values stored under KEY_SORT_BOOK_MODE; BY_TIME is the default, and commitLastSortBookMode
	 * stores any int without checking it against these.
	 */
	public final static int SORT_BOOK_MODE_BY_TIME = 1;
	public final static int SORT_BOOK_MODE_BY_ALPHABET = 2;
	
	/**
	 * These strings are the stored key names; renaming one makes its old value unreachable and its
	 * getter returns the default instead.
	 */
	private static final String KEY_LINE_SPACE = "line_space";
	private static final String KEY_FONT_FAMILY = "font";
	private static final String KEY_ROTATE_MODE = "rotate_mode";
	private static final String KEY_FLIP_MODE = "flip_mode";
	private static final String KEY_FULL_SCREEN = "full_screen";
	private static final String KEY_SHOW_PROGRESS_BAR = "show_progress_bar";
	private static final String KEY_DISPLAY_WAKE_UP = "display_wake";
	
	private static final String KEY_LAST_COLLECTION_NAME = "keyLastCollectionName";
	private final String KEY_HAS_DOWNLOAD_PRO_VERSION = "IsDownLoadProVersion"; 
	private final String KEY_HAS_SHOW_SETTING_VIEW = "IsShowSetingView";
	private final String DEFAULT_FONT_NAME = "Sans";
	private final String KEY_SORT_BOOK_MODE = "sortBookMode";
	private final String KEY_LAST_VERSION_CODE = "lastVersionCode";
	private final String KEY_IS_FIRST_LAUNCH_LAPUTA = "isFirstLaunchLaputa";
	private final String KEY_TTS_PITCH = "keyTTSPitch";
	/**
	 * Pitch and speech rate both read as 50 until a value is committed, and their setters store
	 * any int without a range check.
	 */
	private final int VALUE_DEFAULT_TTS_PITCH = 50;
	
	private final String KEY_TTS_SPEECH_RATE = "keyTTSSpeechRate";
	private final int VALUE_DEFAULT_TTS_SPEECH_RATE = 50;
	
	private final String KEY_TTS_LANGUAGE = "keyTTSLanguage";
	private final String VALUE_DEFAULT_TTS_LANGUAGE = "English";
	private final static String DEFAULT_COLLECTION_NAME = "All";
	
	private final String KEY_READ_OPTION_SCREEN_BRIGHTNESS = "screenBrightness";
	private final float VALUE_DEFAULT_READ_OPTION_SCREEN_BRIGHTNESS = 0.5f;
	
	private final String KEY_DAY_BG_COLOR = "day_bg_color";
	/**
	 * Colour defaults returned when no theme colour has been committed; the DISPLAY_NAME defaults
	 * further down are string resource IDs, not colour values.
	 */
	private final int VALUE_DEFAULT_DAY_BG_COLOR = 0xfffaf5;
	
	private final String KEY_DAY_TEXT_COLOR = "day_text_color";
	private final int VALUE_DEFAULT_DAY_TEXT_COLOR = 0x532508;
	
	private final String KEY_NIGHT_BG_COLOR = "night_bg_color";
	private final int VALUE_DEFAULT_NIGHT_BG_COLOR = 0x3c3c3c;
	
	private final String KEY_NIGHT_TEXT_COLOR = "night_text_color";
	private final int VALUE_DEFAULT_NIGHT_TEXT_COLOR = 0xfffaf5;
    
	private final String KEY_DAY_TEXT_COLOR_DISPLAY_NAME = "day_text_color_name";
    /**
     * Stored as an R.string ID, and it must be one of the IDs in mcolorNameID, otherwise
     * GetColorNamebyID yields an empty name.
     */
    private final int VALUE_DEFAULT_DAY_TEXT_COLOR_DISPLAY_NAME = R.string.Color_DarkBrown;
    
    private final String KEY_DAY_BG_COLOR_DISPLAY_NAME = "day_bg_name";
    private final int VALUE_DEFAULT_DAY_BG_COLOR_DISPLAY_NAME = R.string.Color_OldLace;
    
    private final String KEY_NIGHT_TEXT_COLOR_DISPLAY_NAME = "night_text_color_name";
    private final int VALUE_DEFAULT_NIGHT_TEXT_COLOR_DISPLAY_NAME = R.string.Color_OldLace;
    
    private final String KEY_NIGHT_BG_COLOR_DISPLAY_NAME = "night_bg_name";
    private final int VALUE_DEFAULT_NIGHT_BG_COLOR_DISPLAY_NAME = R.string.Color_DarkGray;
	
    private static ConfigManager sInstance = null;
	
	private Context mContext;
	/**
	 * Table of colour-name string resource IDs, null until intimcolorNameID runs; every name
	 * getter and setter calls that first because both lookup helpers index this array directly.
	 */
	private int[] mcolorNameID;
	ConfigManager()
	{
		// Uses the application's base context rather than an activity's, and
		// ZLAndroidApplication.Instance() must already be set when this runs.
		mContext = ZLAndroidApplication.Instance().getBaseContext();
	}
	
	public static ConfigManager getInstance(){
		if(sInstance == null)
			sInstance = new ConfigManager();
		return sInstance;
	}
	
	private SharedPreferences getConfigSharedPreferences() {
		// MODE_PRIVATE limits the file to this app; the preferences object is fetched again on
		// every call rather than kept in a field.
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_XML_NAME, Context.MODE_PRIVATE);
		return sp;
	}
	
	//
	// getters and setters for user-specified settings in config preferences
	//
	public String getSavedFont() {
		// Falls back to the font named Sans while nothing has been saved.
		String font = getConfigSharedPreferences().getString(KEY_FONT_FAMILY, DEFAULT_FONT_NAME);
		return font;
	}
	public void commitFont(String font) {
		getConfigSharedPreferences().edit().putString(KEY_FONT_FAMILY, font).commit();
	}

	public int getSavedLineSpace() {
		// Line spacing reads as 0 until commitLineSpace stores another value.
		int lineSpace = getConfigSharedPreferences().getInt(KEY_LINE_SPACE, 0);
		return lineSpace;
	}
	public void commitLineSpace(int lineSpace) {
		getConfigSharedPreferences().edit().putInt(KEY_LINE_SPACE, lineSpace).commit();
	}

	public int getSavedRotateMode() {
		// Defaults to the ActivityInfo sensor-orientation constant; commitRotateMode accepts any
		// int.
		int mode = getConfigSharedPreferences().getInt(KEY_ROTATE_MODE, 
				android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		return mode;
	}
	public void commitRotateMode(int mode) {
		getConfigSharedPreferences().edit().putInt(KEY_ROTATE_MODE, mode).commit();
	}

	public int getFlipMode() {
		int mode = getConfigSharedPreferences().getInt(KEY_FLIP_MODE, 
				FLIP_MODE_FLIPPING);
		return mode;
	}
	public void commitFlipMode(int mode) {
		// Only the three FLIP_MODE values get through. For example, commitFlipMode(3) throws
		// IllegalArgumentException and leaves the saved mode untouched.
		switch (mode) {
			case FLIP_MODE_NONE:
			case FLIP_MODE_FLIPPING:
			case FLIP_MODE_GLIDING:
				getConfigSharedPreferences().edit().putInt(KEY_FLIP_MODE, mode).commit();
				break;
			default:
				throw new IllegalArgumentException("flip mode value can not be " + mode);
		}
		
	}

	public boolean getFullScreen() {
		// Full screen, progress bar and keeping the display awake all read as true until a false
		// is committed.
		boolean isFullScreen = getConfigSharedPreferences().getBoolean(KEY_FULL_SCREEN, true);
		return isFullScreen;
	}
	public void commitFullScreen(boolean isFullScreen) {
		getConfigSharedPreferences().edit().putBoolean(KEY_FULL_SCREEN, isFullScreen).commit();
	}

	public boolean getShowProgressBar() {
		boolean showProgressBar = getConfigSharedPreferences().getBoolean(KEY_SHOW_PROGRESS_BAR, true);
		return showProgressBar;
	}
	public void commitShowProgressBar(boolean showProgressBar) {
		getConfigSharedPreferences().edit().putBoolean(KEY_SHOW_PROGRESS_BAR, showProgressBar).commit();
	}
	
	public boolean isDisplayAwake() {
		boolean isDisplayAwake = getConfigSharedPreferences().getBoolean(KEY_DISPLAY_WAKE_UP, true);
		return isDisplayAwake;
	}
	public void commitDisplayWake(boolean isDisplayAwake) {
		getConfigSharedPreferences().edit().putBoolean(KEY_DISPLAY_WAKE_UP, isDisplayAwake).commit();
	}
	
	public boolean hasSetEBookWebsite() {
		// Reads the IsShowSetingView key and defaults to false.
		boolean hasSetEBookWebsite = getConfigSharedPreferences().getBoolean(KEY_HAS_SHOW_SETTING_VIEW, false);
		return hasSetEBookWebsite;
	}
	public void commitHasSetEBookWebsite(boolean hasSetEBookWebsite) {
		getConfigSharedPreferences().edit().putBoolean(KEY_HAS_SHOW_SETTING_VIEW, hasSetEBookWebsite).commit();
	}
	
	
	public boolean hasDownloadProVersion() {
		// Defaults to true when the key is missing.
		boolean hasDownloadProVersion = getConfigSharedPreferences().getBoolean(KEY_HAS_DOWNLOAD_PRO_VERSION, true);
		return hasDownloadProVersion;
	}
	public void commitHasDownloadProVersion(boolean hasDownloadProVersion) {
		getConfigSharedPreferences().edit().putBoolean(KEY_HAS_DOWNLOAD_PRO_VERSION, hasDownloadProVersion).commit();
	}
	
	public int getLastSortBookMode() {
		int sortBookModeValue = getConfigSharedPreferences().getInt(KEY_SORT_BOOK_MODE, SORT_BOOK_MODE_BY_TIME);
		return  sortBookModeValue;
	}
	public void commitLastSortBookMode(int sortBookMode) {
		getConfigSharedPreferences().edit().putInt(KEY_SORT_BOOK_MODE, sortBookMode).commit();
	}
	
	public int getLastVersionCode() {
		// Returns -1 while no version code has ever been committed.
		int lastVersionCode = getConfigSharedPreferences().getInt(KEY_LAST_VERSION_CODE, -1);
		return lastVersionCode;
	}
	
	public void commitLastVersionCode(int versionCode) {
		getConfigSharedPreferences().edit().putInt(KEY_LAST_VERSION_CODE, versionCode).commit();
	}
	
	public boolean isFirstLaunchLaputa(){
		// Reads true until commitIsFirstLaunchLaputa(false) has been called.
		boolean isFirstLaunchLaputa = getConfigSharedPreferences().getBoolean(KEY_IS_FIRST_LAUNCH_LAPUTA, true);
		return isFirstLaunchLaputa;
	}
	
	public void commitIsFirstLaunchLaputa(boolean isFirstLaunchLaputa){
		getConfigSharedPreferences().edit().putBoolean(KEY_IS_FIRST_LAUNCH_LAPUTA, isFirstLaunchLaputa).commit();
	}
	
	public int getTTSPitch(){
		return getConfigSharedPreferences().getInt(KEY_TTS_PITCH, VALUE_DEFAULT_TTS_PITCH);
	}
	
	public void commitTTSPitch(int pitch){
		getConfigSharedPreferences().edit().putInt(KEY_TTS_PITCH, pitch).commit();
	}
	
	public int getTTSSpeechRate(){
		return getConfigSharedPreferences().getInt(KEY_TTS_SPEECH_RATE, VALUE_DEFAULT_TTS_SPEECH_RATE);
	}
	
	public void commitTTSSpeechRate(int speechRate){
		getConfigSharedPreferences().edit().putInt(KEY_TTS_SPEECH_RATE, speechRate).commit();
	}
	
	public String getTTSLanguage(){
		return getConfigSharedPreferences().getString(KEY_TTS_LANGUAGE, VALUE_DEFAULT_TTS_LANGUAGE);
	}
	
	public void commitTTSLanguage(String language){
		getConfigSharedPreferences().edit().putString(KEY_TTS_LANGUAGE, language).commit();
	}
	
	public float getReadOptionScreenBrightness(){
		// Brightness defaults to 0.5f and is stored as a float with no range check.
		return getConfigSharedPreferences().getFloat(KEY_READ_OPTION_SCREEN_BRIGHTNESS, VALUE_DEFAULT_READ_OPTION_SCREEN_BRIGHTNESS);
	}
	
	public void commitReadOptionScreenBrightness(float screenBrightness){
		getConfigSharedPreferences().edit().putFloat(KEY_READ_OPTION_SCREEN_BRIGHTNESS, screenBrightness).commit();
	}
	
	public int getDayThemeBackgroundColor(){
		return getConfigSharedPreferences().getInt(KEY_DAY_BG_COLOR, VALUE_DEFAULT_DAY_BG_COLOR);
	}
	
	public void commitDayThemeBackgroundColor(int colorValue){
		getConfigSharedPreferences().edit().putInt(KEY_DAY_BG_COLOR, colorValue).commit();
	}
	
	public int getDayThemeTextColor(){
		return getConfigSharedPreferences().getInt(KEY_DAY_TEXT_COLOR, VALUE_DEFAULT_DAY_TEXT_COLOR);
	}
	
	public void commitDayThemeTextColor(int colorValue){
		getConfigSharedPreferences().edit().putInt(KEY_DAY_TEXT_COLOR, colorValue).commit();
	}
	
	public int getNightThemeBackgroundColor(){
		return getConfigSharedPreferences().getInt(KEY_NIGHT_BG_COLOR, VALUE_DEFAULT_NIGHT_BG_COLOR);
	}
	
	public void commitNightThemeBackgroundColor(int colorValue){
		getConfigSharedPreferences().edit().putInt(KEY_NIGHT_BG_COLOR, colorValue).commit();
	}
	
	public int getNightThemeTextColor(){
		return getConfigSharedPreferences().getInt(KEY_NIGHT_TEXT_COLOR, VALUE_DEFAULT_NIGHT_TEXT_COLOR);
	}
	
	public void commitNightThemeTextColor(int colorValue){
		getConfigSharedPreferences().edit().putInt(KEY_NIGHT_TEXT_COLOR, colorValue).commit();
	}
	
	public String getDayThemeTextColorName(){
		// The table must exist before the stored ID is matched. The saved int is a resource ID, so
		// the returned text is read in the current locale on each call.
		intimcolorNameID();
		int id = getConfigSharedPreferences().getInt(KEY_DAY_TEXT_COLOR_DISPLAY_NAME, VALUE_DEFAULT_DAY_TEXT_COLOR_DISPLAY_NAME);
		return GetColorNamebyID(id);
	}
	
	public void commitDayThemeTextColorName(String colorName){
		intimcolorNameID();
		// Turns the displayed name back into its resource ID and saves that. A name not found in
		// the table saves the default instead; for example, an unknown string saves
		// R.string.Color_DarkBrown. colorName must not be null, since equals is called on it.
		getConfigSharedPreferences().edit().putInt(KEY_DAY_TEXT_COLOR_DISPLAY_NAME, GetIDbyColorName(colorName,VALUE_DEFAULT_DAY_TEXT_COLOR_DISPLAY_NAME)).commit();
	}
	
	public String getDayThemeBackgroundColorName(){
		intimcolorNameID();
		int id = getConfigSharedPreferences().getInt(KEY_DAY_BG_COLOR_DISPLAY_NAME, VALUE_DEFAULT_DAY_BG_COLOR_DISPLAY_NAME);
		return GetColorNamebyID(id);
	}
	
	public void commitDayThemeBackgroundColorName(String colorName){
		intimcolorNameID();
		getConfigSharedPreferences().edit().putInt(KEY_DAY_BG_COLOR_DISPLAY_NAME, GetIDbyColorName(colorName,VALUE_DEFAULT_DAY_BG_COLOR_DISPLAY_NAME)).commit();
	}
	
	public String getNightThemeTextColorName(){
		intimcolorNameID();
		int id = getConfigSharedPreferences().getInt(KEY_NIGHT_TEXT_COLOR_DISPLAY_NAME, VALUE_DEFAULT_NIGHT_TEXT_COLOR_DISPLAY_NAME);
		return GetColorNamebyID(id);
	}
	
	public void commitNightThemeTextColorName(String colorName){
		intimcolorNameID();
		getConfigSharedPreferences().edit().putInt(KEY_NIGHT_TEXT_COLOR_DISPLAY_NAME, GetIDbyColorName(colorName,VALUE_DEFAULT_NIGHT_TEXT_COLOR_DISPLAY_NAME)).commit();
	}
	
	public String getNightThemeBackgroundColorName(){
		intimcolorNameID();
		int id = getConfigSharedPreferences().getInt(KEY_NIGHT_BG_COLOR_DISPLAY_NAME, VALUE_DEFAULT_NIGHT_BG_COLOR_DISPLAY_NAME);
		return GetColorNamebyID(id);
	}
	
	public void commitNightThemeBackgroundName(String colorName){
		intimcolorNameID();
		getConfigSharedPreferences().edit().putInt(KEY_NIGHT_BG_COLOR_DISPLAY_NAME, GetIDbyColorName(colorName,VALUE_DEFAULT_NIGHT_BG_COLOR_DISPLAY_NAME)).commit();
	}
	
	/**
	 * Searches the 29 IDs in order and returns the localized string of the first match, or an
	 * empty String for any ID not in the table.
	 */
	private String GetColorNamebyID(int id)
	{
		String value = null;
		int i;
		for(i = 0; i < MAX_LENGTH; i++)
		{
			if( mcolorNameID[i] == id)
			{
				value = mContext.getString(mcolorNameID[i]);
				break;
			}
		}
		// i reaches MAX_LENGTH only when the loop ended without a break, so this branch is exactly
		// the not-found case.
		if( i >= MAX_LENGTH)
		{
			value = new String();;
		}
		return 	value;
	}
	
	/**
	 * Compares value with each entry's text in the current locale, so the caller must pass the
	 * name as currently displayed; returns defaultid when nothing matches.
	 */
	private int GetIDbyColorName(String value,int defaultid)
	{
		int id = defaultid;;
		for(int i = 0; i < MAX_LENGTH; i++)
		{
			if( value.equals(mContext.getString(mcolorNameID[i])))
			{
				id = mcolorNameID[i];
				break;
			}
		}
		return 	id;
	}
	private void intimcolorNameID()
	{
		// Built only once per instance; slots 0 to 28 are all filled so both loops can read every
		// one of the MAX_LENGTH entries.
		if(mcolorNameID == null)
		{
			 mcolorNameID = new int[MAX_LENGTH];
			 mcolorNameID[0] = R.string.Color_Black;
			 mcolorNameID[1] = R.string.Color_White;
			 mcolorNameID[2] = R.string.Color_OldLace;
			 mcolorNameID[3] = R.string.Color_AntiqueWhite;
			 mcolorNameID[4] = R.string.Color_NewTan;
			 mcolorNameID[5] = R.string.Color_Lemon;
			 mcolorNameID[6] = R.string.Color_Golden;
			 mcolorNameID[7] = R.string.Color_Chocolate;
			 mcolorNameID[8] = R.string.Color_Orange;
			 mcolorNameID[9] = R.string.Color_DarkBrown;
			 mcolorNameID[10] = R.string.Color_Pink;
			 mcolorNameID[11] = R.string.Color_PaleVioletRed;
			 mcolorNameID[12] = R.string.Color_VioletRed;
			 mcolorNameID[13] = R.string.Color_Lavender;
			 mcolorNameID[14] = R.string.Color_Thistle;
			 mcolorNameID[15] = R.string.Color_MediumPurple;
			 mcolorNameID[16] = R.string.Color_Purple;
			 mcolorNameID[17] = R.string.Color_SkyBlue;
			 mcolorNameID[18] = R.string.Color_CornflowerBlue;
			 mcolorNameID[19] = R.string.Color_RoyalBlue;
			 mcolorNameID[20] = R.string.Color_MidnightBlue;
			 mcolorNameID[21] = R.string.Color_PaleGreen;
			 mcolorNameID[22] = R.string.Color_MediumSeaGreen;
			 mcolorNameID[23] = R.string.Color_SeaGreen;
			 mcolorNameID[24] = R.string.Color_DarkOliveGreen;
			 mcolorNameID[25] = R.string.Color_DarkGreen;
			 mcolorNameID[26] = R.string.Color_Gray;
			 mcolorNameID[27] = R.string.Color_SlateGray;
			 mcolorNameID[28] = R.string.Color_DarkGray;
		}		
	}
	
	public String getLastCollectionName(){
		// Defaults to the collection name All while nothing has been saved.
		return getConfigSharedPreferences().getString(KEY_LAST_COLLECTION_NAME, DEFAULT_COLLECTION_NAME);
	}
	
	public void commitLastCollectionName(String collectionName){
		getConfigSharedPreferences().edit().putString(KEY_LAST_COLLECTION_NAME, collectionName).commit();
	}
}
