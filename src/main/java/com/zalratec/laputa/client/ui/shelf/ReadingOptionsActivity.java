/*
 * Shows a single-choice list for one reading setting (flip mode, screen rotation, font face, line
 * spacing, or day/night text or background colour) and writes the chosen value back to the reader
 * when the screen pauses. onCreate reads a byte request type from the launching intent's extras.
 * initLayout then fills a title and a RadioGroup with one button per option and checks the button
 * that matches the reader's current setting. Each button's id is its position, recorded in
 * mBtnIds, so findBtnIndex turns the checked id back into an array index. Tapping a button
 * finishes the activity, and onPause applies the checked option to FBReader.Instance or to the
 * colour profile and saves the configuration.
 */
package com.zalratec.laputa.client.ui.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalratec.areader.R;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.epub.ZLApplication;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class ReadingOptionsActivity extends Activity implements View.OnClickListener  {

	/**
	 * Intent extra key whose byte value selects which option list is shown. onCreate reads it with
	 * getByte, so a missing key yields 0, the font-face request.
	 */
	public static final String REQUEST_TYPE="type";

	private TextView mTxtTitle;
	private RadioGroup mSelectionContainer;

	/**
	 * initTypeFaces fills this with eight localized names. loadTypeFace then replaces it with a
	 * two-element array holding only the first two names, so the font list shows two buttons.
	 */
	private String[] mTypeFaceNames = new String[8];

	private String[] mFlipMode = new String[3];
	public SharedPreferences mRotateSetting;
	private String[] mRotateMode = new String[3];

	/**
	 * Ten labels built by initVSpaceString. onPause passes the chosen label string itself to
	 * setTextVerticalSpace.
	 */
	private String[] mVerticalSpace = new String[10];	

	/**
	 * Parallel to mColorValues: entry i names the colour whose RGB value is mColorValues[i].
	 * initColorString fills both arrays.
	 */
	private String[] mColorNames = new String[29];
	private int[] mColorValues = new int[29];

	/**
	 * Ids of the buttons in the current group. initRadioGroup and initColorRadioGroup set each
	 * button's id to its position, so mBtnIds[i] equals i.
	 */
	private int[] mBtnIds;
	/**
	 * Request type taken from the intent. initLayout builds the screen from it, and onPause
	 * branches on it to decide what to store.
	 */
	private byte mShowWhat = 0;

	private Typeface[] mTypeFaces;
	/**
	 * getCurrentColor looks this profile up, and the colour branch of onPause writes to it, so it
	 * is set only for the four theme requests.
	 */
	private ColorProfile mColorProfile;

	/**
	 * Request type values. Each _NOT_SAVE variant goes through the same branch as its counterpart
	 * in both initLayout and onPause. Values 7 to 10 select the colour lists.
	 */
	public static final byte REQUEST_FONT_FACE = 0;
	public static final byte REQUEST_FLIP_PATTERN = 2;
	public static final byte REQUEST_THEME_CONFIG_DAY_BG = 8;
	public static final byte REQUEST_THEME_CONFIG_NIGHT_BG = 10;
	public static final byte REQUEST_THEME_CONFIG_DAY_TXT = 7;
	public static final byte REQUEST_THEME_CONFIG_NIGHT_TXT = 9;
	public static final byte REQUEST_VERTICAL_SPACE = 6;
	public static final byte REQUEST_FLIP_PATTERN_NOT_SAVE = 1;
	public static final byte REQUEST_FONT_FACE_NOT_SAVE = 3;
	public static final byte REQUEST_ROTATE_PATTERN = 4;
	public static final byte REQUEST_ROTATE_PATTERN_NOT_SAVE = 5;

	TelephonyManager tm;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Installed before any layout work, so exceptions thrown during setup also reach this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));   
		
		// Copies the reader's brightness and requested orientation onto this window, so the
		// options screen matches the reading screen.
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness = FBReader.Instance.getBrightNess();
		getWindow().setAttributes(attributes);
		setRequestedOrientation(FBReader.Instance.getRequestedOrientation());
		setContentView(R.layout.reading_option);
		
		DisableCacheUtil.disableCache(getWindow().getDecorView()); 
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// With no extras there is nothing to show, so the activity closes. Otherwise mShowWhat
		// must be set before initLayout, because onPause later branches on the same value.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		} else {
			mShowWhat = extras.getByte(REQUEST_TYPE);
			initLayout(mShowWhat);
		}
	}

	private void initRotateMode() {
		mRotateMode[0] = getString(R.string.portrait);
		mRotateMode[1] = getString(R.string.landscape);
		mRotateMode[2] = getString(R.string.sensor);
	}

	private void initFlipMode() {
		mFlipMode[0] = getString(R.string.flipping);
		mFlipMode[1] = getString(R.string.gliding);
		mFlipMode[2] = getString(R.string.none);
	}

	private void initTypeFaces() {
		mTypeFaceNames[0] = getString(R.string.sans);
		mTypeFaceNames[1] = getString(R.string.serif);
		mTypeFaceNames[2] = getString(R.string.palatino);
		mTypeFaceNames[3] = getString(R.string.times_new_roman);
		mTypeFaceNames[4] = getString(R.string.verdana);
		mTypeFaceNames[5] = getString(R.string.chinese_typeface_wenquanyizhenghei);
		mTypeFaceNames[6] = getString(R.string.chinese_typeface_wendingpljianbaosong);
		mTypeFaceNames[7] = getString(R.string.chinese_typeface_wendingpljianzhongkai);
	}

	/**
	 * Fills the parallel name and value arrays, which must each hold at least 29 slots. The values
	 * carry zero alpha bits, and initColorRadioGroup adds alpha to them before drawing.
	 */
	private void initColorString (String[] colorString,int [] colorValue){

		colorValue[0] = 0x00000000;
		colorValue[1] = 0x00FFFFFF;
		colorValue[2] = 0x00FFFAF5;
		colorValue[3] = 0x00FAEBD7;
		colorValue[4] = 0x00EBC79E;
		colorValue[5] = 0x00FFFACD;
		colorValue[6] = 0x00DAA520;
		colorValue[7] = 0x00773819;
		colorValue[8] = 0x00DF8C2B;
		colorValue[9] = 0x00532508;

		colorValue[10] = 0x00FED9E0;
		colorValue[11] = 0x00DB7093;
		colorValue[12] = 0x00D02090;
		colorValue[13] = 0x00E6E6FA;
		colorValue[14] = 0x00D8BFD8;
		colorValue[15] = 0x009370DB;
		colorValue[16] = 0x00A020F0;

		colorValue[17] = 0x0093D7F3;
		colorValue[18] = 0x006495ED;
		colorValue[19] = 0x00041690;
		colorValue[20] = 0x00191970;

		colorValue[21] = 0x0098FB98;
		colorValue[22] = 0x003CB371;
		colorValue[23] = 0x002E8B57;
		colorValue[24] = 0x00556B2F;
		colorValue[25] = 0x00006400;

		colorValue[26] = 0x00BEBEBE;
		colorValue[27] = 0x00708090;
		colorValue[28] = 0x003C3C3C;

		colorString[0] = getString(R.string.Color_Black);
		colorString[1] = getString(R.string.Color_White);
		colorString[2] = getString(R.string.Color_OldLace);
		colorString[3] = getString(R.string.Color_AntiqueWhite);
		colorString[4] = getString(R.string.Color_NewTan);
		colorString[5] = getString(R.string.Color_Lemon);
		colorString[6] = getString(R.string.Color_Golden);
		colorString[7] = getString(R.string.Color_Chocolate);
		colorString[8] = getString(R.string.Color_Orange);
		colorString[9] = getString(R.string.Color_DarkBrown);

		colorString[10] = getString(R.string.Color_Pink);
		colorString[11] = getString(R.string.Color_PaleVioletRed);
		colorString[12] = getString(R.string.Color_VioletRed);
		colorString[13] = getString(R.string.Color_Lavender);
		colorString[14] = getString(R.string.Color_Thistle);
		colorString[15] = getString(R.string.Color_MediumPurple);
		colorString[16] = getString(R.string.Color_Purple);

		colorString[17] = getString(R.string.Color_SkyBlue);
		colorString[18] = getString(R.string.Color_CornflowerBlue);
		colorString[19] = getString(R.string.Color_RoyalBlue);
		colorString[20] = getString(R.string.Color_MidnightBlue);

		colorString[21] = getString(R.string.Color_PaleGreen);
		colorString[22] = getString(R.string.Color_MediumSeaGreen);
		colorString[23] = getString(R.string.Color_SeaGreen);
		colorString[24] = getString(R.string.Color_DarkOliveGreen);
		colorString[25] = getString(R.string.Color_DarkGreen);

		colorString[26] = getString(R.string.Color_Gray);
		colorString[27] = getString(R.string.Color_SlateGray);
		colorString[28] = getString(R.string.Color_DarkGray);


	}
	
	/**
	 * Entry 0 is "0px" and entry i+1 is (5 + 2i)px, so a ten-slot array gives 0, 5, 7, 9 and so on
	 * up to 21px. For example, i = 3 writes "11px" into slot 4. An array of length 1 gets only
	 * "0px".
	 */
	private void initVSpaceString(String[] strings){
		strings[0] = 0+"px";
		int index = 5;
		for (int i = 0; i <strings.length-1; i++) {
			strings[i+1] = (index+2*i)+"px";
		}
	}
	
	/**
	 * Starts an analytics session tagged with the phone's device id and logs an event. onStop ends
	 * the session, so the two must stay paired.
	 */
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setReportLocation(true);
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setUserId(tm.getDeviceId());
		FlurryAgent.setVersionName("2.2.4");
		FlurryAgent.onEvent("OnShelf");
	}
	
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Builds one radio button per colour, with a small swatch of that colour on its left and its
	 * label drawn in an inverted colour. The button ids and mBtnIds are reset to positions 0..n-1,
	 * replacing any earlier group's ids.
	 */
	private void initColorRadioGroup (String[] colorString, int[] colorValue,RadioGroup rg)
	{
		int length = colorString.length;
		mBtnIds = new int[length];
		LayoutInflater inflater = LayoutInflater.from(ReadingOptionsActivity.this);

		for (int i = 0; i < length; i++) {
			RadioButton radioBtn = (RadioButton) inflater.inflate(R.layout.radio_item, null);
			// subtracting 0x01000000 sets the alpha channel to opaque
			int rgbaValue = colorValue[i]-0x01000000;
			// Takes the bitwise complement of the value, then applies the same subtraction. For
			// 0x00FFFFFF, the complement is 0xFF000000 and subtracting gives 0xFE000000, so the
			// label is near-opaque black.
			radioBtn.setTextColor(~colorValue[i]-0x01000000);
			ColorDrawable color = new ColorDrawable(colorValue[i]-0x01000000);
			// Compound drawables need explicit bounds, so the swatch is drawn at 5 by 5 pixels.
			color.setBounds(0, 0, 5,5);
			radioBtn.setCompoundDrawables(color, null, null, null);
			radioBtn.setText(colorString[i]);
			radioBtn.setId(i);
			mBtnIds[i] = i;
			radioBtn.setTag(colorString[i]);
			radioBtn.setOnClickListener(this);
			rg.addView(radioBtn,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	}

	/**
	 * Uses the same position-as-id scheme as the colour group. When typefaces is non-null, it must
	 * be at least as long as typeFaceNames, since button i uses typefaces[i].
	 */
	private void initRadioGroup(Typeface[] typefaces,String[] typeFaceNames,RadioGroup rg) {
		int length = typeFaceNames.length;

		mBtnIds = new int[length];

		LayoutInflater inflater = LayoutInflater.from(ReadingOptionsActivity.this);

		boolean withTypeFace = (typefaces != null);
		for (int i = 0; i < typeFaceNames.length; i++) {
			RadioButton radioBtn = (RadioButton) inflater.inflate(R.layout.radio_item, null);
			radioBtn.setText(typeFaceNames[i]);

			if (withTypeFace) {
				radioBtn.setTypeface(typefaces[i]);
			}
			
			mBtnIds[i] = i;
			
			radioBtn.setId(i);
			radioBtn.setTag(typeFaceNames[i]);
			radioBtn.setOnClickListener(this);
			rg.addView(radioBtn,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * Returns the button id to check for a colour request: the index whose mColorValues entry
	 * equals the profile's current text or background colour. It also stores the profile in
	 * mColorProfile for onPause to write to, so initLayout must call it before the screen pauses.
	 */
	private int getCurrentColor (byte ColorOption){
		int check =0;
		ColorProfile colorProfile = getColorProfile(ColorOption);
		mColorProfile = colorProfile;
		switch (ColorOption) {
		case REQUEST_THEME_CONFIG_DAY_TXT:
			// The day and night text cases differ only in which profile getColorProfile returned
			// above.
			int defaultDayColorIndex = getColorIndex(colorProfile.RegularTextOption.getValue().getIntValue());
			check = defaultDayColorIndex;
			break;

		case REQUEST_THEME_CONFIG_DAY_BG:
			int defaultDayBackGroundColorIndex = getColorIndex(colorProfile.BackgroundOption.getValue().getIntValue());
			check = defaultDayBackGroundColorIndex;
			break;

		case REQUEST_THEME_CONFIG_NIGHT_TXT:
			int defaultNightColorIndex = getColorIndex(colorProfile.RegularTextOption.getValue().getIntValue());
			check = defaultNightColorIndex;
			break;

		case REQUEST_THEME_CONFIG_NIGHT_BG:
			int defaultNightBackGroundColorIndex = getColorIndex(colorProfile.BackgroundOption.getValue().getIntValue());
			check = defaultNightBackGroundColorIndex;
			break;
		}
		return check;
	}

	/**
	 * Day requests use the "defaultLight" profile and night requests use "defaultDark". Any other
	 * request type also falls back to "defaultLight".
	 */
	private ColorProfile getColorProfile( byte ColorOption) {
		ColorProfile colorProfile =null;
		switch (ColorOption) {
		case REQUEST_THEME_CONFIG_DAY_TXT:
			ColorProfile defaultDayProfile = ColorProfile.get("defaultLight");
			colorProfile = defaultDayProfile;
			break;
		case REQUEST_THEME_CONFIG_DAY_BG:
			ColorProfile defaultDayBackGroundProfile = ColorProfile.get("defaultLight");
			colorProfile = defaultDayBackGroundProfile;
			break;

		case REQUEST_THEME_CONFIG_NIGHT_TXT:
			ColorProfile defaultNightProfile = ColorProfile.get("defaultDark");
			colorProfile = defaultNightProfile;
			break;

		case REQUEST_THEME_CONFIG_NIGHT_BG:
			ColorProfile defaultNightBackGroundProfile = ColorProfile.get("defaultDark");
			colorProfile = defaultNightBackGroundProfile;
			break;
		default:
			colorProfile = ColorProfile.get("defaultLight");
		break;
		}
		return colorProfile;
	}

	/**
	 * Uses an exact integer match against the table. A colour not found maps to index 0, so the
	 * first button is checked.
	 */
	private int getColorIndex(int value){
		for (int i = 0; i < mColorValues.length; i++) {
			if (mColorValues[i] == value) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Each branch fills the labels, sets the title, builds the buttons and then checks the current
	 * setting. The check must come after the buttons are added, because it selects by id. A type
	 * not listed leaves the group empty.
	 */
	private void initLayout(byte type) {
		mTxtTitle = (TextView) findViewById(R.id.TextViewReadingOptionTitle);
		mSelectionContainer = (RadioGroup) findViewById(R.id.RadioGroupSelection);

		switch (type) {

		case REQUEST_FLIP_PATTERN_NOT_SAVE:
		case REQUEST_FLIP_PATTERN:
			initFlipMode();
			mTxtTitle.setText(R.string.flip_pattern);
			initRadioGroup(null, mFlipMode, mSelectionContainer);
			// getCurrentFlipMode reads mBtnIds, which initRadioGroup has just filled.
			mSelectionContainer.check(getCurrentFlipMode());
			break;

		case REQUEST_ROTATE_PATTERN_NOT_SAVE:
		case REQUEST_ROTATE_PATTERN:
			initRotateMode();
			mTxtTitle.setText(R.string.rotate_screen_settings);
			initRadioGroup(null, mRotateMode, mSelectionContainer);
			mSelectionContainer.check(getCurrentRotateMode());
			break;
			
		case REQUEST_FONT_FACE:
		case REQUEST_FONT_FACE_NOT_SAVE:
			initTypeFaces();
			mTxtTitle.setText(R.string.font_prompt);
			// Must run after initTypeFaces, because it reads the eight names and shrinks the name
			// array to the two fonts it loads.
			loadTypeFace();
			Typeface[] typeFaces = mTypeFaces;
			String[] typeFaceName = mTypeFaceNames;
			initRadioGroup(typeFaces, typeFaceName, mSelectionContainer);
			mSelectionContainer.check(getCurrentTypeFace());
			break;

		case REQUEST_VERTICAL_SPACE:
			initVSpaceString(mVerticalSpace);
			mTxtTitle.setText(R.string.title_v_space);
			initRadioGroup(null, mVerticalSpace, mSelectionContainer);
			mSelectionContainer.check(getCurrentLineSpace());
			break;		

		case REQUEST_THEME_CONFIG_DAY_TXT:
			initColorString(mColorNames, mColorValues);
			mTxtTitle.setText(R.string.theme_config_title_day);
			initColorRadioGroup(mColorNames, mColorValues, mSelectionContainer);
			mSelectionContainer.check(getCurrentColor(REQUEST_THEME_CONFIG_DAY_TXT));
			break;

		case REQUEST_THEME_CONFIG_DAY_BG:
			initColorString(mColorNames, mColorValues);
			mTxtTitle.setText(R.string.theme_config_title_day);
			initColorRadioGroup(mColorNames, mColorValues, mSelectionContainer);
			mSelectionContainer.check(getCurrentColor(REQUEST_THEME_CONFIG_DAY_BG));
			break;

		case REQUEST_THEME_CONFIG_NIGHT_TXT:
			initColorString(mColorNames, mColorValues);
			mTxtTitle.setText(R.string.theme_config_title_night);
			initColorRadioGroup(mColorNames, mColorValues, mSelectionContainer);
			mSelectionContainer.check(getCurrentColor(REQUEST_THEME_CONFIG_NIGHT_TXT));
			break;

		case REQUEST_THEME_CONFIG_NIGHT_BG:
			initColorString(mColorNames, mColorValues);
			mTxtTitle.setText(R.string.theme_config_title_night);
			initColorRadioGroup(mColorNames, mColorValues, mSelectionContainer);
			mSelectionContainer.check(getCurrentColor(REQUEST_THEME_CONFIG_NIGHT_BG));
			break;
		}

	}

	/**
	 * Matches the reader's spacing against the labels in the form "Npx". For example, 9 matches
	 * "9px" at index 3. A value not in the list checks the "0px" button.
	 */
	private int getCurrentLineSpace() {
		int currentSize =FBReader.Instance.getTextVerticalSpace();
		for (int i = 0; i < mVerticalSpace.length; i++) {
			if (mVerticalSpace[i].equals(currentSize+"px")) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Maps the reader's orientation value to the button order portrait, landscape, sensor, which
	 * onPause reverses. Any other value checks the first button.
	 */
	private int getCurrentRotateMode() {
		int index = 0;
		int ReOrientation = FBReader.Instance.getRequestedOrientation();
		if (1==ReOrientation) {    //竖屏	
			index = 0;
		} else if (ReOrientation == 0) {	//横屏
			index = 1;
		} else if (4 ==ReOrientation) {
			index = 2;
		}
		return mBtnIds[index];
	}

	private int getCurrentFlipMode() {
		int index = 0;
		byte mode = FBReader.Instance.getCurrentFlipMode();
		// maps the reader's flip mode to the button order flipping, gliding, none
		switch (mode) {
		case 0:
			index =2;
			break;
		case 1:
			index =0;
			break;
		case 2:
			index =1;
			break;
		// An unrecognised mode leaves index 0, which checks the first button. getCheckedFlipMode
		// applies the inverse mapping when saving.
		default:
			break;
		}
		return mBtnIds[index];
	}

	/**
	 * Builds two faces from the system sans-serif and serif typefaces. It replaces mTypeFaceNames
	 * and mTypeFaces with matching two-element arrays, so index i in each refers to the same font.
	 */
	private void loadTypeFace() {
		String[] typeFaceNames = mTypeFaceNames; 

		final int length = 8;
		List<Typeface> faces = new ArrayList<Typeface>(length);
		List<String> names = new ArrayList<String>(length);
		getAssets();
		faces.add(Typeface.SANS_SERIF);
		names.add(typeFaceNames[0]);

		faces.add(Typeface.SERIF);
		names.add(typeFaceNames[1]);

		mTypeFaces = new Typeface[faces.size()];
		mTypeFaceNames = new String[names.size()];

		faces.toArray(mTypeFaces);
		names.toArray(mTypeFaceNames);

	}

	/**
	 * Compares the base style's font family case-insensitively with the displayed names. If
	 * nothing matches, the first button is checked.
	 */
	private int getCurrentTypeFace() {
		ZLTextView textView = (ZLTextView)ZLApplication.Instance().getCurrentView();
		String typeface = ZLTextStyleCollection.Instance().getBaseStyle().getFontFamily();

		String[] typefaces = mTypeFaceNames;
		int length = typefaces.length;
		for (int i = 0; i < length; i++) {
			if (typeface.equalsIgnoreCase(typefaces[i])) {
				return mBtnIds[i];
			} 
		}
		return mBtnIds[0];
	}

	/**
	 * Clears the reader's text caches and repaints the view before closing, so the text is laid
	 * out again.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		((org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance()).clearTextCaches();
		ZLApplication.Instance().repaintView();
		this.finish();
	}

	/**
	 * All storing happens here rather than in the click handler. Whatever button is checked when
	 * the screen pauses, including after the finish call in onClick, is applied and the
	 * configuration saved.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		if (mShowWhat == REQUEST_FLIP_PATTERN || mShowWhat == REQUEST_FLIP_PATTERN_NOT_SAVE) {
			
			FBReader.Instance.setFlipMode(getCheckedFlipMode());
			// getCheckedFlipMode is called again and returns the same byte stored above, this time
			// to name the analytics event.
			FlurryAgent.onEvent("Flip-Flipping Model "+getCheckedFlipMode());
			
		}else if(mShowWhat == REQUEST_ROTATE_PATTERN || mShowWhat == REQUEST_ROTATE_PATTERN_NOT_SAVE){
			
			// Maps the button order portrait, landscape, sensor back to orientation values 1, 0
			// and 4, the same values getCurrentRotateMode reads.
			if (mSelectionContainer.getCheckedRadioButtonId() == mBtnIds[0]) {
				FBReader.Instance.setRequestedOrientation(1);
			} else if(mSelectionContainer.getCheckedRadioButtonId() == mBtnIds[1]){
				FBReader.Instance.setRequestedOrientation(0);
			}else if (mSelectionContainer.getCheckedRadioButtonId() == mBtnIds[2]) {
				FBReader.Instance.setRequestedOrientation(4);
			}
				
		}else if (mShowWhat == REQUEST_VERTICAL_SPACE) {
			
			int id = mSelectionContainer.getCheckedRadioButtonId();
		
			// When nothing is checked, the group reports id -1, findBtnIndex returns 0, and "0px"
			// is stored.
			int pos = findBtnIndex(id);
			FBReader.Instance.setTextVerticalSpace(mVerticalSpace[pos]);
			
		}else if (mShowWhat == REQUEST_FONT_FACE || mShowWhat == REQUEST_FONT_FACE_NOT_SAVE) {
			
			// The text caches are cleared before the font family option changes, so the next
			// layout uses the new face. The checked index then picks the matching Typeface for the
			// preview and for the button text.
			int id = mSelectionContainer.getCheckedRadioButtonId();
			
			((org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance()).clearTextCaches();
			ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption.setValue(getCheckedFontFace());
			FBReader.Instance.setPreviewTextFace(mTypeFaces[findBtnIndex(id)]);
			
			FBReader.Instance.setFontFaceButtonText(mTypeFaceNames[findBtnIndex(id)], mTypeFaces[findBtnIndex(id)]);
			
		}else {
			int id = mSelectionContainer.getCheckedRadioButtonId();
			
			int position = findBtnIndex(id);			
			
			// Background requests write the background name and colour. The text requests, the
			// only others that reach this branch, write the regular text name and colour. Both go
			// to the profile stored by getCurrentColor.
			if (mShowWhat == REQUEST_THEME_CONFIG_DAY_BG || mShowWhat == REQUEST_THEME_CONFIG_NIGHT_BG) {
				mColorProfile.backgroundNameOption.setValue(mColorNames[position]);
				mColorProfile.BackgroundOption.setValue(new ZLColor(mColorValues[position]));
				
			} else {
						
				mColorProfile.RegularTextNameOption.setValue(mColorNames[position]);
				mColorProfile.RegularTextOption.setValue(new ZLColor(mColorValues[position]));
			}
		}
		
		// Reads the colour profile name option before saving the configuration, then passes it to
		// the reader as the current theme type.
		String themType = new ZLStringOption("Options", "ColorProfile", "defaultLight").getValue();
		FBReader.Instance.saveConfig();
		
		FBReader.Instance.setCurrentThemeType(themType);	
	}
	
	/**
	 * Returns the position of a button id, or 0 when the id is not in the group.
	 */
	private int findBtnIndex(int btnId) {
		int count = mBtnIds.length;
		for (int i = 0; i < count; i++) {
			if (btnId == mBtnIds[i]) {
				return i;
			} 
		}
		return 0;
	}


	private String getCheckedFontFace() {
		int id = mSelectionContainer.getCheckedRadioButtonId();
		int index = findBtnIndex(id);
		return mTypeFaceNames[index];
	}

	/**
	 * Inverse of getCurrentFlipMode: index 0 gives mode 1, index 1 gives 2, and anything else
	 * gives 0.
	 */
	private byte getCheckedFlipMode() {
		int id = mSelectionContainer.getCheckedRadioButtonId();
		int index = findBtnIndex(id);
		if (index == 0) {
			return 1;
		} else if (index == 1) {
			return 2;
		}
		return 0;
	}

	/**
	 * Closing is enough to save: onPause runs after finish and stores the checked button.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

}
