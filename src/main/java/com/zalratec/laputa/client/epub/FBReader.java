/*
 * Hosts the reading screen around the page widget: it builds the top menu, foot menu, settings
 * sheet, selection menu and lazily created overlay panels, and sends their clicks to library
 * actions or to option activities. Startup runs in two stages: onCreate wires the views, and
 * onResume queues a task on a single-thread executor. That task waits on this activity's monitor
 * until the parsing listener reports the book as loaded, then posts load() to restore saved
 * settings and loadTTSEngine() to set up speech. Read-aloud keeps its page cursors, current
 * paragraph and play state in mTTSTextInfo, and each completed utterance advances to the next
 * paragraph. The speech engine is either a bound Chinese service or the platform TextToSpeech,
 * chosen by language. save() writes settings back through ConfigManager, and clear() calls it once
 * the back key has quit and onPause runs.
 */
package com.zalratec.laputa.client.epub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.ThemeConfigActivity;
import com.zalratec.laputa.client.epub.util.Calculagraph;
import com.zalratec.laputa.client.epub.util.LaputaConfig;
import com.zalratec.laputa.client.ui.shelf.ReadingHelpTipsActivity;
import com.zalratec.laputa.client.ui.shelf.ReadingOptionsActivity;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.tts.TTSTextInfo;
import com.zalratec.laputa.service.tts.BaseTTSEngine;
import com.zalratec.laputa.service.tts.ITTSReadPageListener;
import com.zalratec.laputa.service.tts.impl.ChineseTTSEngine;
import com.zalratec.laputa.service.tts.impl.ForeignTTSEngine;
import com.zalratec.laputa.util.BreakTextUtil;
import com.zalratec.laputa.util.Log;
import com.shoushuo.android.tts.ITts;
import com.shoushuo.android.tts.ITtsCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursorCache;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursorFactory;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidActivity;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.geometerplus.zlibrary.ui.android.view.SelectionMenuView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidPreviewWidget;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidTopMenuView.TopMenuBtn;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public class FBReader extends ZLAndroidActivity implements OnUtteranceCompletedListener, ITTSReadPageListener {

    private final String TAG = FBReader.class.getSimpleName();

    /**
     * monitor the state of fb reader
     */
    private boolean mIsLoaded = false;
    /**
     * Set by loadTTSEngine and checked by the posted startup task, so the engine wrappers are
     * created and added to mTTSEngineCollection only once per activity instance.
     */
    private boolean mTTSLoaded = false;

    /**
     * the default color profile
     */
    final ZLStringOption ColorProfileOption = new ZLStringOption("Options", "ColorProfile", "defaultLight");
    /**
     * Assigned in onCreate before super.onCreate runs, and set back to null in clear() when the
     * activity closes for good.
     */
    public static FBReader Instance;

    /**
     * single thread executor used to wait for the book to be parsed
     */
    public final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Receives the outcome of book parsing. On failure it queues the damaged-book toast and
     * finishes the activity. On success it raises mIsBookLoaded and calls notify() under the
     * monitor that the onResume task waits on, which releases that task.
     */
    public final BookParsingListener mBookParsingListener = new BookParsingListener() {

        @Override
        public void parseError() {
            // The toast is sent through mHandler, so it is shown from the main looper even though
            // finish() follows at once.
            mHandler.sendEmptyMessage(MSG_DAMAGED_BOOK);
            finish();
        }

        @Override
        public void parserSuccess(Book currentBook) {
            //初始化后启动TTS引擎
            activateTTSService();
            // Setting the flag and calling notify() must both happen while holding the monitor
            // used by the waiting loop in onResume. Otherwise a waiter could check the flag, miss
            // the notify and block forever.
            synchronized (FBReader.this) {
                mIsBookLoaded = true;
                FBReader.this.notify();
            }
        }
    };
    /**
     * Cached by initBookModelInfo when read-aloud starts. processSimpleSpeechNextStep uses it to
     * find the book's last paragraph, and treats null as the end.
     */
    private ZLTextModel mBookTextModel = null;
    /**
     * The engine wrapper that all play, pause, stop and parameter calls go through.
     * getEmployeeEngine picks it from mTTSEngineCollection, and it stays null until loadTTSEngine
     * has filled that collection.
     */
    private BaseTTSEngine mEmployeeEngine;
    /**
     * Raised only by parserSuccess. Once true, the wait loop in every later onResume task returns
     * at once.
     */
    public boolean mIsBookLoaded = false;
    /**
     * Filled by loadTTSEngine with the Chinese wrapper first and the foreign wrapper second.
     * getEmployeeEngine takes the first entry that accepts the condition string, so this order
     * decides the match.
     */
    private final ArrayList<BaseTTSEngine> mTTSEngineCollection = new ArrayList<BaseTTSEngine>();
    /**
     * Either "Chinese" or "Foreign". It is derived from the stored TTS language by initEngineKind,
     * or from the language picked in the parameter panel, and is used as the accept key when
     * choosing mEmployeeEngine.
     */
    private String mEmployeeConditionString = "Foreign";
    /**
     * Connects the Chinese engine wrapper to the bound remote service in mTTSEngineChinese. Each
     * call checks for null, because the service connects asynchronously after initChineseTTS and
     * is cleared again on disconnect.
     */
    private final ChineseTTSEngine.ActionRunListener mChineseTTSEngineActionRunListener = new ChineseTTSEngine.ActionRunListener() {

        @Override
        public void onInit() {
        }

        @Override
        public void onDestory() {
        }

        @Override
        public void onPause() {
            if (FBReader.this.mTTSEngineChinese != null) {
                try {
                    FBReader.this.mTTSEngineChinese.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPlay(String speechText, boolean clear) {
            try {
                if (FBReader.this.mTTSEngineChinese != null) {
                    // The clear flag becomes the service's integer queue mode: true passes 1 and
                    // false passes 0.
                    FBReader.this.mTTSEngineChinese.speak(speechText, clear ? 1 : 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStop() {
            if (FBReader.this.mTTSEngineChinese != null) {
                try {
                    FBReader.this.mTTSEngineChinese.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Connects the foreign engine wrapper to the platform TextToSpeech in mTTSEngineForeign. Each
     * call is skipped while that engine has not been created.
     */
    private final ForeignTTSEngine.ActionRunListener mForeignTTSEngineActionRunListener = new ForeignTTSEngine.ActionRunListener() {

        @Override
        public void onInit() {
        }

        @Override
        public void onDestory() {
        }

        @Override
        public void onPause() {
            if (FBReader.this.mTTSEngineForeign != null) {
                FBReader.this.mTTSEngineForeign.stop();
            }
        }

        @Override
        public void onPlay(String speechText, boolean clear) {
            if (FBReader.this.mTTSEngineForeign != null) {
                // Registers the completion callback and utterance id, and sets the language,
                // before the first speak. Without this, onUtteranceCompleted would not advance
                // auto-page reading.
                FBReader.this.ensureUtteranceListener();
                // mHashAlarm carries the utterance id set by ensureUtteranceListener, which
                // onUtteranceCompleted compares against ReadParamID.
                FBReader.this.mTTSEngineForeign.speak(speechText, clear ? 1 : 0, mHashAlarm);
            }
        }

        @Override
        public void onStop() {
            if (FBReader.this.mTTSEngineForeign != null) {
                FBReader.this.mTTSEngineForeign.stop();
            }
        }

        @Override
        public void onChangeSpeechRate(float speed) {
            if( FBReader.this.mTTSEngineForeign != null ){
                FBReader.this.mTTSEngineForeign.setSpeechRate(speed);
            }
        }

        @Override
        public void onChangeSpeechPitch(float pich) {
            if( FBReader.this.mTTSEngineForeign != null ){
                FBReader.this.mTTSEngineForeign.setPitch(pich);
            }
        }

        @Override
        public void onChangeSpeechLanguage(Locale language) {
            if( mTTSEngineForeign != null ){
                mTTSEngineForeign.setLanguage(language);
            }
        }
    };

    /**
     * Latches after the completion listener is registered successfully, so the registration and
     * the utterance-id entry are done once and retried until they succeed.
     */
    private boolean mIsUtteranceCompletedListenerSet= false;
    /**
     * Latches once setLanguage on the foreign engine returns SUCCESS. Until then, every play call
     * tries again with the stored language.
     */
    private boolean mIsForeignTTsLanguageSet= false;


    /**
     * Paragraph cursor last built for speech or language sampling. It is rebuilt each time from
     * the book text model and the current paragraph index in mTTSTextInfo.
     */
    ZLTextParagraphCursor mTTSReadTextParagraphCursor;


    /**
     * The top panel's bookmark action starts the add-bookmark dialog for a result, so that
     * onActivityResult can hide the control panel when the dialog returns.
     */
    ControlPanelReadTop.OnTopPanelTriggerAddBookMarkListener mOnTopPanelTriggerAddBookMarkListener = new ControlPanelReadTop.OnTopPanelTriggerAddBookMarkListener() {

        @Override
        public void onTopPanelTriggerAddBookMarkListener() {
            Intent addBookmarkIntent = new Intent(FBReader.this, AddBookmarkDialogActivity.class);
            startActivityForResult(addBookmarkIntent, REQUEST_CODE_ADD_BOOKMARK);
        }
    };

    /**
     * Toggles the foot control menu before reading starts. The toggle also stops any speech
     * already in progress through the chosen engine.
     */
    ControlPanelReadTop.OnTopPanelTriggerTTSListener mOnTopPanelTriggerTTSListener = new ControlPanelReadTop.OnTopPanelTriggerTTSListener(){

        @Override
        public void OnTrigleTTS() {
            toggleControlPanelButtonMenu(true);
            beginTTSTask();
        }
    };

    private final OnClickListener btnContentOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the chapter list showing the table of contents (showWhat 0). The chapter index
            // is -1 when there is no current view.
            Intent intent = new Intent(FBReader.this, ShowChapterInfoActivity.class);
            intent.putExtra("ORI", FBReader.this.getResources().getConfiguration().orientation);
            intent.putExtra("showWhat", (byte) 0);
            intent.putExtra("keyChapterIndex", getCurrentChapterParagraphIndex());
            startActivity(intent);
        }
    };
    private final OnClickListener btnSettingOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showSettingView();
        }
    };
    private final OnClickListener btnDayOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Switches between the two built-in profiles only. Any other profile name in
            // mCurrentColorProfile makes the click do nothing.
            if ("defaultLight".equals(mCurrentColorProfile)) {
                ZLApplication.Instance().doAction("night");
                switchReadMode("defaultDark");
            } else if ("defaultDark".equals(mCurrentColorProfile)) {
                ZLApplication.Instance().doAction("day");
                switchReadMode("defaultLight");
            }
        }
    };
    private final OnClickListener btnAddBookmarkOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Started without a result, unlike the top panel's bookmark action, so the control
            // panel is not hidden when this dialog returns.
            Intent addBookmarkIntent = new Intent(FBReader.this, AddBookmarkDialogActivity.class);
            startActivity(addBookmarkIntent);
        }
    };

    private final OnClickListener btnTTSOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            beginTTSTask();
        }
    };

    /**
     * TTS Control Panel
     */

    private final ControlPanelTTS.TTSControlChangeListener mOnTTSControlChangeListener = new ControlPanelTTS.TTSControlChangeListener() {

        @Override
        public void OnClickStop() {
            mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_STOP);
            if (mEmployeeEngine != null) {
                mEmployeeEngine.onStop();
            }

            // Dropping the text and unlocking the page widget ends the session. A completion that
            // arrives afterwards finds ACTION_ON_STOP and does not speak again.
            mTTSTextInfo.setTTSText(null);
            showTTSControls(false, false);
            mContentFrame.unlock();
        }

        @Override
        public void OnClickSetting() {
            mTTSParamPanel.toggle();
        }

        @Override
        public void OnClickPause() {
            mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PAUSE);
            if (mEmployeeEngine != null) {
                mEmployeeEngine.onPause();
            }
        }

        @Override
        public void OnClickPlay() {
            mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
            if (mEmployeeEngine != null) {
                // Resume speaks the whole stored paragraph again from its start, with the clear
                // flag set.
                mEmployeeEngine.onPlay(mTTSTextInfo.getTTSText(), true);
            }
        }
    };

    /**
     * TTS Param Panel
     */

    private final ControlPanelTTSParam.TTSParamChangeListener mOnTTSParamChangeListener = new ControlPanelTTSParam.TTSParamChangeListener() {

        @Override
        public void onSpeechRateChange(int newSpeechRate) {
            if (mEmployeeEngine != null) {
                mEmployeeEngine.onChangeSpeechRate(newSpeechRate);
            }
        }

        @Override
        public void onSpeechPitchChange(int newPitchRate) {
            if (mEmployeeEngine != null) {
                mEmployeeEngine.onChangeSpeechPitch(newPitchRate);
            }
        }

        @Override
        public void onSpeechLanguageChange(String[] ttsLanguageArray, int leastSelIndex) {
            // leastSelIndex must be a valid index into ttsLanguageArray, because the array is
            // indexed without a bounds check.
            String newLanguageStr = ttsLanguageArray[leastSelIndex];
            if( BaseTTSEngine.isLanguageBelongChineseEngine(newLanguageStr)){
                mEmployeeConditionString = "Chinese";
            } else {
                mEmployeeConditionString = "Foreign";
            }
            // If no engine accepts the new condition, the previously chosen engine stays in
            // mEmployeeEngine and receives the language change.
            getEmployeeEngine();
            if (mEmployeeEngine != null) {
                mEmployeeEngine.onChangeSpeechLanguage(newLanguageStr);
            } else{
                Log.d(TAG, "tts engine null.");
            }
        }
    };

    /**
     * Shows the selection menu at the selection's end points, and hides the search-result bar
     * first so the two overlays do not cover each other.
     */
    private final ZLAndroidWidget.OnSelectTextListener mOnSelectTextListener = new ZLAndroidWidget.OnSelectTextListener() {

        @Override
        public void onSelectText(Point selectionStart, Point selectionEnd) {
            if (mSearchResultViewPanel.isVisible()) {
                mSearchResultViewPanel.hide();
            }
            mSelectionMenu.setVisibility(View.VISIBLE);
            mSelectionMenu.setCursorPos(selectionStart, selectionEnd);
        }

        @Override
        public void onRelease() {
            mSelectionMenu.setVisibility(View.GONE);
        }
    };
    /**
     * Each selection-menu action passes the touch to the menu for pressed feedback, acts only on
     * ACTION_UP, and returns true so the touch is consumed.
     */
    private final OnTouchListener mOnTtsClickListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mSelectionMenu.onTouchView(v, event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                String text = mContentFrame.getSelectedText();
                doTTS(text);
            }
            return true;
        }
    };
    private final OnTouchListener mOnCopyClickListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mSelectionMenu.onTouchView(v, event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                String text = mContentFrame.getSelectedText();
                copyText(text);
            }
            return true;
        }
    };
    private final OnTouchListener mOnAddNoteClickListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mSelectionMenu.onTouchView(v, event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                String text = mContentFrame.getSelectedText();
                // A note that already exists for this selection is passed on, so the note screen
                // can edit it instead of adding a duplicate.
                Bookmark duplicated = mContentFrame.getDuplicateNote();
                doNote(text, duplicated);
            }
            return true;
        }
    };
    private final OnTouchListener mOnDictClickListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mSelectionMenu.onTouchView(v, event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                String text = mContentFrame.getSelectedText();
                doDict(text);
            }
            return true;
        }
    };
    private final OnTouchListener mOnSelectionSearchClickListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mSelectionMenu.onTouchView(v, event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                String text = mContentFrame.getSelectedText();
                doSearch(text);
            }
            return true;
        }
    };
    /**
     * Touches near the selection return false and pass through, so the selection can still be
     * adjusted. Any other touch clears the selection and is consumed.
     */
    private final OnTouchListener mOnOtherAreaTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isInSelectTextArea(event)) {
                return false;
            } else {
                clearSelection();
                return true;
            }
        }
    };

    /**
     * One density-independent pixel in screen pixels. resetButtonLayout uses it to overlap
     * neighbouring menu cells so their borders meet.
     */
    private static final int LINE_WIDTH = BreakTextUtil.dipToPixel(1);
    private final int CURSOR_PICTURE_SIZE = 50;
    /**
     * Request code for the note screen. When it returns, onActivityResult clears the text
     * selection.
     */
    private final int REQUEST_CODE_ADD_NOTE = 100;


    /**
     * Widgets in ReadSetting
     */
    private final OnClickListener mOnClickDragTipListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(FADE_ANIMATION_TIME);
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBtnDragTip.setVisibility(View.GONE);
                    Editor editor = mPreferences.edit();
                    editor.putBoolean("SHOW_TIP", false);
                    editor.commit();
                }
            });
            mBtnDragTip.startAnimation(animation);
        }
    };
    /**
     * Maps the seek bar to a window brightness fraction. Progress 0 or 1 becomes 0.01, and for
     * example progress 65 becomes 0.65. setBrightness ignores both until load() has run.
     */
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            if(progress>1){
                if (progress <= 0) {
                    progress = 0;
                } else if (progress >= 100) {
                    progress = 100;
                }
                float brightness_true = (float) (progress / 100.0);
                setBrightness(brightness_true);
            } else {
                setBrightness(0.01f);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private SeekBar mAdjustBrightnessSeekBar;
    private final OnClickListener mOnLineSpaceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the reading options screen with type 6, without asking for a result.
            Intent intent = new Intent(FBReader.this, ReadingOptionsActivity.class);
            intent.putExtra("type", (byte) 6);
            startActivity(intent);
        }
    };
    private final OnClickListener mOnDayThemeConfigClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The extra key_request selects which theme is edited: 0 here for the day theme and 1
            // in the night listener below.
            Intent intent = new Intent(FBReader.this, ThemeConfigActivity.class);
            intent.putExtra("key_request", (byte) 0);
            startActivity(intent);
        }
    };
    private final OnClickListener mOnNightThemeConfigClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FBReader.this, ThemeConfigActivity.class);
            intent.putExtra("key_request", (byte) 1);
            startActivity(intent);
        }
    };
    /**
     * Both zoom buttons run the matching font action and then size the preview at the base font
     * size minus 10. For example, a base size of 28 gives a preview size of 18.
     */
    private final OnClickListener mFontSizeOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.zoom_in) {
                ZLApplication.Instance().doAction("increaseFont");
                mPreviewTextView.setTextSize(ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption
                        .getValue() - 10);
            } else if (v.getId() == R.id.zoom_out) {
                ZLApplication.Instance().doAction("decreaseFont");
                mPreviewTextView.setTextSize(ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption
                        .getValue() - 10);
            }
        }
    };
    private Button mFontFaceButton;
    private final OnClickListener mOnFontFaceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Setting mIsPopWindow makes the next onResume, after this screen returns, skip
            // queuing the book-loaded wait task.
            Intent intent = new Intent(FBReader.this, ReadingOptionsActivity.class);
            intent.putExtra("type", (byte) 0);
            startActivityForResult(intent, REQUEST_READING_OPTION);
            mIsPopWindow = true;
        }
    };
    private Button mFlipPatternButton;
    private final OnClickListener mOnFlipPatternClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FBReader.this, ReadingOptionsActivity.class);
            intent.putExtra("type", (byte) 2);
            startActivityForResult(intent, REQUEST_READING_OPTION);
            mIsPopWindow = true;
        }
    };
    private Button mRotateButton;
    private final OnClickListener mOnRotateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FBReader.this, ReadingOptionsActivity.class);
            intent.putExtra("type", (byte) 4);
            startActivityForResult(intent, REQUEST_READING_OPTION);
            mIsPopWindow = true;
        }
    };
    /**
     * Public preferences handle for the rotate setting.
     */
    public SharedPreferences mRotateSetting;
    /**
     * True while the status bar is shown. It is the inverse of the full-screen check box and of
     * the saved full-screen value.
     */
    private boolean mIsStateBarEnabled = false;
    private final OnClickListener mOnFullScreenClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A checked box means full screen, so the status bar is enabled only while the box is
            // unchecked.
            mIsStateBarEnabled = !mFullScreenBox.isChecked();
            setStateBarEnabled(mIsStateBarEnabled);
        }
    };
    /**
     * Whether the screen is kept on while reading. onPause releases the wake lock only when this
     * is false, and save() stores it.
     */
    private boolean mIsDisplayWake;
    private LinearLayout mSettingLinearLayout;
    private final OnClickListener mOnDisplayAwakeClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mIsDisplayWake = mDisplayAwakeCheckBox.isChecked();
            enableDisplayWake(mIsDisplayWake);
        }
    };
    private final OnClickListener mOnSearchClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The control panel is hidden with animation so the search bar shown by the action is
            // not covered.
            ZLApplication.Instance().doAction("search");
            hideControlPanel(true);
        }
    };
    private final OnClickListener mShowHelpTipClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles the foot menu and then hides it without animation, which also stops any
            // speech. showHelpTipDialog(false) opens the tips regardless of the stored preference.
            toggleControlPanelButtonMenu(true);
            showHelpTipDialog(false);
            hideControlPanel(false);
        }
    };
    private final OnClickListener mSupportUsTipClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Removing the dialog first makes onCreateDialog build it again on every show.
            removeDialog(SHOW_SUPPORT_US_DIALOG);
            showDialog(SHOW_SUPPORT_US_DIALOG);
            hideControlPanel(true);
        }
    };
    /**
     * While true, hiding the control panel does not turn page turning back on. onSearchRequested
     * resets it.
     */
    private boolean mIsMoreMenuShown = false;

    /**
     * Sub-Menu Buttons
     */
    private final OnClickListener mShowChapterOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FBReader.this, ShowChapterInfoActivity.class);
            intent.putExtra("ORI", FBReader.this.getResources().getConfiguration().orientation);
            intent.putExtra("showWhat", (byte) 0);
            intent.putExtra("keyChapterIndex", getCurrentChapterParagraphIndex());
            // Unlike the top-menu contents button, this one asks for a result, so the control
            // panel is hidden when the chapter list returns.
            startActivityForResult(intent, REQUEST_CODE_SHOW_CHAPTER);
            mIsPopWindow = true;
        }
    };
    private final OnClickListener mShowBookmarkOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the same chapter screen on its bookmark list (showWhat 1).
            Intent intent = new Intent(FBReader.this, ShowChapterInfoActivity.class);
            intent.putExtra("ORI", FBReader.this.getResources().getConfiguration().orientation);
            intent.putExtra("showWhat", (byte) 1);
            startActivityForResult(intent, REQUEST_CODE_SHOW_CHAPTER);
        }
    };

    /**
     * Repaints the page whenever the timer ticks. postInvalidate lets the tick come from any
     * thread.
     */
    private final Calculagraph.TimeChangeListener mTimeChangedListener = new Calculagraph.TimeChangeListener() {

        @Override
        public void onTimeChange(long t) {
            mContentFrame.postInvalidate();
        }
    };
    /**
     * A tap in the page centre first closes transient panels and stops speech. It then hides the
     * foot menu if it is shown, and otherwise toggles the top menu and bottom progress bar.
     */
    private final ZLAndroidWidget.OnClickCenterAreaListener mOnClickCenterAreaListener = new ZLAndroidWidget.OnClickCenterAreaListener() {

        @Override
        public void onClick() {
            hideOtherPanel();
            if (isControlPanelButtonMenuVisible) {
                hideControlPanel(true);
            } else {
                toggleTopMenuView();
            }
        }
    };
    private final ZLAndroidWidget.WidgetDrawListener mOnWidgetDrawListener = new ZLAndroidWidget.WidgetDrawListener() {

        @Override
        public void onDrawComplete() {
        }
    };
    /**
     * request codes
     */
    private final static int REQUEST_CODE_AUTOSCROLL_CONFIG = 0;
    /**
     * Request codes handled in onActivityResult. REQUEST_READING_OPTION has no case of its own and
     * falls to the default branch.
     */
    private final static int REQUEST_CODE_SHOW_CHAPTER = 1;
    private final static int REQUEST_CODE_ADD_BOOKMARK = 2;
    private final static int REQUEST_READING_OPTION = 3;
    private final int REQUEST_CODE_CHECK_TTS_DATA = 4;
    /**
     * handler messages
     */
    private final static int MSG_HIDE_CONTROL_PANEL = 0;
    private final static int MSG_HIDE_ZOOM_BUTTON = 1;
    private final static int MSG_DAMAGED_BOOK = 2;
    private final static int MSG_HIDE_MORE_PANEL = 3;
    /**
     * Dialog id for the support dialog built in onCreateDialog.
     */
    private final static int SHOW_SUPPORT_US_DIALOG = 0;
    /**
     * Milliseconds for the foot menu slide animation.
     */
    private final static int ANIMATION_TIME = 100;
    /**
     * Milliseconds for the drag-tip fade-out.
     */
    private final static int FADE_ANIMATION_TIME = 500;
    private static final int SHOW_ZOOM_BUTTON_TIME = 3000;
    /**
     * Name of the preferences file that holds the drag-tip SHOW_TIP flag.
     */
    private static final String SHARE_PREF_NAME = "readingState";
    public final static int REQUEST_READ_SETTING = 0;
    /**
     * Shared 24-hour clock format.
     */
    public static final SimpleDateFormat TIME_FORMATER = new SimpleDateFormat("HH:mm");
    /**
     * Created once and reused, so repeated damaged-book messages show the same toast.
     */
    private Toast mToast;

    /**
     * The page widget. The menus, selection, locking and theme are all driven through it.
     */
    private ZLAndroidWidget mContentFrame;
    /**
     * The overlay panels. onCreate creates their wrappers, and onStart creates their views and
     * attaches them to root_view.
     */
    private TextSearchButtonPanel mSearchResultViewPanel;
    private TTSControlButtonPanel mTTSPlate;
    private TTSParamPanel mTTSParamPanel;

    private ControlPanelReadTop mReadingTopPanel;
    private SelectionMenuView mSelectionMenu;
    private ZLAndroidPreviewWidget mPreviewTextView;
    private View mBtnFrameSetting;
    private View mBtnFrameContent;
    private View mBtnFrameBookmark;
    private View mBtnFrameSearch;
    private View mBtnFrameHelp;
    private View mBtnFrameReadMode;
    private TopMenuBtn mBtnReadMode;
    private CheckBox mFullScreenBox;
    private View mFootBar;
    private View mViewMenuHeader;
    private Button mBtnDragTip;
    private Button mBtnZoomIn;
    private Button mBtnZoomOut;
    private Button mBtnLineSpace;
    private Button mBtnDayThemeConfig;
    private Button mBtnNightThemeConfig;
    private CheckBox mDisplayAwakeCheckBox;
    private int mScreenWidth;
    private int mScreenHeight;
    private ImageView mImgReadMode;
    private String mCurrentTypeFace;
    private String mCurrentColorProfile;
    private boolean mShowTip;
    private SharedPreferences mPreferences;
    /**
     * Tracks whether the foot control menu is shown. showControlPanel and hideControlPanel keep it
     * in step.
     */
    private boolean isControlPanelButtonMenuVisible;
    Spinner spinner;
    TelephonyManager tm;

    /**
     * Screen wake lock for the keep-display-awake option. enableDisplayWake creates it when
     * needed.
     */
    private PowerManager.WakeLock myWakeLock;

    /**
     * Full screen mode flag
     */
    private int myFullScreenFlag;

    private final Object lock = new Object();
    /**
     * Set before opening a secondary screen, so the next onResume does not queue the loaded wait
     * task. onResume then clears it.
     */
    private boolean mIsPopWindow = false;
    /**
     * Set when the back key quits or pressureTest finishes the activity, so that the next onPause
     * runs clear().
     */
    private boolean mIsClosingWindow = false;

    /**
     * date format used for the latest read time of a book.
     */
    private final SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Shared read-aloud state: page start and end cursors, current paragraph, text to speak, and
     * the data, action and paragraph statuses that the completion handlers branch on.
     */
    private final TTSTextInfo mTTSTextInfo = new TTSTextInfo();

    /**
     * scale between the stored TTS values and the engine values
     */
    private final int TTS_PITCH_SCALE = 50;
    private final int TTS_RATE_SCALE = 50;


    //------------------------------------------------------------------------------


    @Override
    public void onCreate(Bundle icicle) {
        // Clears the load flags so that a new instance waits for its own parse event.
        // requestWindowFeature comes before super.onCreate, and initContentView comes after it
        // because it looks up views that must already be in the window.
        mIsBookLoaded = false;
        mIsLoaded = false;
        mTTSLoaded = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FBReader.Instance = this;
        super.onCreate(icicle);
        mIsDisplayWake = false;
        ZLAndroidApplication application = ZLAndroidApplication.Instance();
        // The mask FLAG_FULLSCREEN with value 0 clears full screen, and with value FLAG_FULLSCREEN
        // sets it.
        myFullScreenFlag = application.ShowStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, myFullScreenFlag);
        org.geometerplus.fbreader.fbreader.FBReader.setBookParsingListener(mBookParsingListener);

        calculateScreenSize();

        initContentView();

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        /** panels in reading activity*/
        if (mSearchResultViewPanel == null) {
            mSearchResultViewPanel = new TextSearchButtonPanel();
            ZLApplication.Instance().registerButtonPanel(mSearchResultViewPanel);
        }

        if (mTTSPlate == null) {
            mTTSPlate = new TTSControlButtonPanel();
        }
        if (mTTSParamPanel == null) {
            mTTSParamPanel = new TTSParamPanel();
        }
    }

    /**
     * Caches the book's text model from the current view. It leaves the previous value in place
     * when there is no view or no model.
     */
    private void initBookModelInfo() {
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        if(view != null){
            BookModel en = view.getBookModel();
            if( en != null ){
                mBookTextModel = en.BookTextModel;
            }
        }
    }

    /**
     * With show true, the tips open only while the show_reading_help_tips preference is still
     * true, and mIsPopWindow is set. With show false, they always open and mIsPopWindow is
     * cleared.
     */
    public void showHelpTipDialog(boolean show) {
        SharedPreferences sharedPreferences = getSharedPreferences("show_reading_help_tips", MODE_PRIVATE);
        if (show) {
            if (sharedPreferences.getBoolean("show_reading_help_tips", true)) {
                mIsPopWindow = true;
                Intent intent = new Intent(this, ReadingHelpTipsActivity.class);
                startActivity(intent);
            }
        } else {
            mIsPopWindow = false;
            Intent intent = new Intent(this, ReadingHelpTipsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Interface definition for a callback to be invoked when the book has been completely parsed .
     *
     */
    public interface BookParsingListener {
        /**
         * Called when parsing fails.
         */
        void parseError();
        /**
         * Called with the parsed book.
         */
        void parserSuccess(Book currentBook);
    }

    public void showSettingView() {
        // The settings sheet shown here is closed by hideSettingView, which the back key calls.
        mSettingLinearLayout.setVisibility(View.VISIBLE);
    }

    private void hideSettingView() {
        mSettingLinearLayout.setVisibility(View.GONE);
    }

    //------------------------- TTS utility method begin -----------------------

    private boolean loadTTSEngine() {
        // Both wrappers are created, and their action listeners are attached, before the
        // underlying engines exist. Their calls check for null until binding or construction
        // completes.
        ChineseTTSEngine engineChinese = new ChineseTTSEngine();
        engineChinese.setActionRunListener(mChineseTTSEngineActionRunListener);
        ForeignTTSEngine engineForeign = new ForeignTTSEngine();
        engineForeign.setActionRunListener(mForeignTTSEngineActionRunListener);

        // The Chinese service binds asynchronously, so mTTSEngineChinese is still null when this
        // method returns.
        initChineseTTS();
        initForeignTTS();

        mTTSEngineCollection.add(engineChinese);
        mTTSEngineCollection.add(engineForeign);

        // The engine is chosen from the stored language here. beginTTSTask and doTTS choose it
        // again after detecting the language of the text.
        initEngineKind();
        getEmployeeEngine();

        mTTSLoaded = true;
        return true;
    }

    /**
     * Decides the engine kind from the language stored in ConfigManager.
     */
    private void initEngineKind() {
        String lan = ConfigManager.getInstance().getTTSLanguage();
        boolean isChineseLanguage = BaseTTSEngine.isLanguageBelongChineseEngine(lan);
        mEmployeeConditionString = isChineseLanguage ? "Chinese" : "Foreign";
    }

    /**
     * Returns true when an engine accepted the condition string. It returns false when the string
     * is empty or the collection is still empty, and in that case mEmployeeEngine is left
     * unchanged.
     */
    private boolean getEmployeeEngine() {
        if (!TextUtils.isEmpty(mEmployeeConditionString)) {
            for (BaseTTSEngine engine : mTTSEngineCollection) {
                if (engine.accept(mEmployeeConditionString)) {
                    mEmployeeEngine = engine;
                    return true;
                }
            }
        }
        return false;
    }

    private final String ReadParamID = "idTextSpeech";

    /**
     * Run before each foreign speak. Registration and the language setting are each repeated until
     * the engine reports SUCCESS, and after that they are skipped.
     */
    private void ensureUtteranceListener() {
        if (!mIsUtteranceCompletedListenerSet) {
            int result = mTTSEngineForeign.setOnUtteranceCompletedListener(this);
            if (result == TextToSpeech.SUCCESS) {
                if (mHashAlarm.size() == 0) {
                    // utteranceId is the key TextToSpeech reads the utterance id from. Every speak
                    // with mHashAlarm therefore tags its utterance with ReadParamID.
                    mHashAlarm.put("utteranceId", ReadParamID);
                }
                mIsUtteranceCompletedListenerSet = true;
            }
        }
        if (!mIsForeignTTsLanguageSet) {
            String lan = ConfigManager.getInstance().getTTSLanguage();
            // The stored language name is mapped to a Locale by the foreign engine helper.
            Locale locale = ForeignTTSEngine.getMatchLocale(lan);
            int resultLan = mTTSEngineForeign.setLanguage(locale);
            mIsForeignTTsLanguageSet = resultLan == TextToSpeech.SUCCESS;
        }
    }

    // -------------------------- TTS utility method end -------------------------

    private void setStateBarEnabled(boolean enable) {
        // true clears FLAG_FULLSCREEN so the status bar shows, and false adds it back.
        if (enable) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Restarts the activity when the status-bar option has changed since it was created. It then
     * creates each overlay panel once and adds it to the root frame, and hides the TTS controls on
     * every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        final ZLAndroidApplication application = ZLAndroidApplication.Instance();
        final int newFullScreenFlag = application.ShowStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (newFullScreenFlag != myFullScreenFlag) {
            startActivity(new Intent(this, getClass()));
            finish();
        }

        FrameLayout root = (FrameLayout) findViewById(R.id.root_view);
        if( mSearchResultViewPanel.ControlPanelSearchResult == null ){
            mSearchResultViewPanel.ControlPanelSearchResult = new ControlPanelSearchResult(this);
            // The search bar spans the width at its own height, while the parameter panel below
            // fills the whole frame.
            mSearchResultViewPanel.ControlPanelSearchResult.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mSearchResultViewPanel.ControlPanelSearchResult.setGravity(Gravity.CENTER_HORIZONTAL);
            mSearchResultViewPanel.hide();
            root.addView(mSearchResultViewPanel.ControlPanelSearchResult);
        }

        if (mTTSParamPanel.controlPanelTTSParam == null) {
            mTTSParamPanel.controlPanelTTSParam = new ControlPanelTTSParam(this);
            mTTSParamPanel.controlPanelTTSParam.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTTSParamPanel.controlPanelTTSParam.setGravity(Gravity.CENTER);
            mTTSParamPanel.controlPanelTTSParam.setTTSParamChangeListener(mOnTTSParamChangeListener);
            root.addView(mTTSParamPanel.controlPanelTTSParam);
            // The parameter panel is added hidden. Its Visible flag starts false, which matches
            // this.
            mTTSParamPanel.controlPanelTTSParam.hide(false);
        }

        if(mTTSPlate.controlPanelTTS == null){
            mTTSPlate.controlPanelTTS = new ControlPanelTTS(this);
            mTTSPlate.controlPanelTTS.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTTSPlate.controlPanelTTS.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(mTTSPlate.controlPanelTTS);
            mTTSPlate.controlPanelTTS.setTTSControlChangeListener(mOnTTSControlChangeListener);
        }

        //顶部栏makeup
        if( mReadingTopPanel == null ){
            mReadingTopPanel = new ControlPanelReadTop(this);
            mReadingTopPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mReadingTopPanel.setGravity(Gravity.CENTER_HORIZONTAL);
            mReadingTopPanel.setOnTrigleTTSListener(mOnTopPanelTriggerTTSListener);
            mReadingTopPanel.setOnTriggerAddBookMarkListener(mOnTopPanelTriggerAddBookMarkListener);
            root.addView(mReadingTopPanel);
        }

        // This also unlocks the page widget, so a session left locked before the stop does not
        // stay locked.
        showTTSControls(false,false);
    }

    /**
     * Starts auto-page reading of the visible page. The states are set first, so completion
     * callbacks treat utterances as page reading.
     */
    private void beginTTSTask() {
        showTTSControls(true, false);

        mTTSTextInfo.changeSpeechDataStatus(TTSTextInfo.SpeechDataEnum.DATA_AUTO_PAGE);
        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
        mTTSTextInfo.changeSpeechParagraph(TTSTextInfo.SpeechParagraphEnum.PAGE_FIRST_PARAGRAPH);
        // The first cursor refresh points the sampler at the page start. Language sampling then
        // moves the current paragraph forward, so the second refresh below resets the current word
        // cursor to the page start before the text is prepared.
        setSimplePageCursor();
        detectLanguage();
        initBookModelInfo();

        setSimplePageCursor();
        prepareSimpleDataForTTS();
        if (mEmployeeEngine != null) {
            mEmployeeEngine.onPlay(mTTSTextInfo.getTTSText(), true);
        }
    }

    private enum DetectLanguageEnum {
        DETECT_LANGUAGE_UNKNOW,
        DETECT_LANGUAGE_CHINESE,
        DETECT_LANGUAGE_ENGLISH
    }

    private DetectLanguageEnum detectTextLanguage(String targetText) {
        DetectLanguageEnum dle;
        // judge whether is a chinese text
        if (TextUtils.isEmpty(targetText)) {
            dle = DetectLanguageEnum.DETECT_LANGUAGE_UNKNOW;
        } else {
            final Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
            final Matcher m = p.matcher(targetText);
            if (m.find()) {
                dle = DetectLanguageEnum.DETECT_LANGUAGE_CHINESE;
            } else {

                dle = DetectLanguageEnum.DETECT_LANGUAGE_ENGLISH;
            }
        }

        return dle;
    }

    /**
     * Samples text from the book at the current paragraph. Unknown, including an empty or null
     * sample, is treated as Chinese.
     */
    private boolean detectLauguageIsChinese() {
        boolean isChinese = false;
        String sampleText = sampleTextForLanguageDetect();
        DetectLanguageEnum dle = detectTextLanguage(sampleText);
        switch (dle) {
            case DETECT_LANGUAGE_UNKNOW:
                isChinese = true;
                break;
            case DETECT_LANGUAGE_CHINESE:
                isChinese = true;
                break;
            case DETECT_LANGUAGE_ENGLISH:
                isChinese = false;
                break;
        }

        return isChinese;
    }

    /**
     * Same decision for text that is given directly, as done for a selection.
     */
    private boolean detectLauguageIsChinese(String sampleText) {
        boolean isChinese = false;
        DetectLanguageEnum dle = detectTextLanguage(sampleText);
        switch (dle) {
            case DETECT_LANGUAGE_UNKNOW:
                isChinese = true;
                break;
            case DETECT_LANGUAGE_CHINESE:
                isChinese = true;
                break;
            case DETECT_LANGUAGE_ENGLISH:
                isChinese = false;
                break;
        }

        return isChinese;
    }

    private void detectLanguage() {
        // The language is committed before initEngineKind() runs, because initEngineKind() reads
        // it back from ConfigManager to choose the engine. Non-Chinese text keeps a foreign
        // language chosen in the settings panel.
        if (detectLauguageIsChinese()) {
            ConfigManager.getInstance().commitTTSLanguage("Chinese");
        } else if (BaseTTSEngine.isLanguageBelongChineseEngine(ConfigManager.getInstance().getTTSLanguage())) {
            ConfigManager.getInstance().commitTTSLanguage("English");
        }
        initEngineKind();
        getEmployeeEngine();
    }

    /**
     * Same language commit and engine choice as detectLanguage(), using the given text instead of
     * a sample from the book.
     */
    private void detectLanguage(String sampleText) {
        if (detectLauguageIsChinese(sampleText)) {
            ConfigManager.getInstance().commitTTSLanguage("Chinese");
        } else if (BaseTTSEngine.isLanguageBelongChineseEngine(ConfigManager.getInstance().getTTSLanguage())) {
            ConfigManager.getInstance().commitTTSLanguage("English");
        }
        initEngineKind();
        getEmployeeEngine();
    }

    /**
     * Looks up and wires every widget, restores the drag-tip visibility, applies the saved colour
     * profile to the menu icons, and sets up the selection menu. Views are taken from the window
     * that super.onCreate set up, and the current view must already exist for the bookmark
     * listener.
     */
    private void initContentView() {
        mSettingLinearLayout = (LinearLayout) findViewById(R.id.ReadSettingLinearLayout);
        // -------- Initialize Views begin ---------
        mCurrentColorProfile = ColorProfileOption.getValue();
        mContentFrame = (ZLAndroidWidget) findViewById(R.id.main_view);
        mContentFrame.setOnClickCenterAreaListener(mOnClickCenterAreaListener);
        mContentFrame.setOnWidgetDrawListener(mOnWidgetDrawListener);
        TopMenuBtn btnContent = new TopMenuBtn(this);
        btnContent.setBackgroundResource(R.drawable.selector_meun_content);
        btnContent.setOnClickListener(btnContentOnClickListener);
        TopMenuBtn btnSetting = new TopMenuBtn(this);
        btnSetting.setBackgroundResource(R.drawable.selector_menu_setting);
        btnSetting.setOnClickListener(btnSettingOnClickListener);
        mBtnReadMode = new TopMenuBtn(this);
        mBtnReadMode.setBackgroundResource(R.drawable.selector_menu_day);
        mBtnReadMode.setOnClickListener(btnDayOnClickListener);
        TopMenuBtn btnAddBookmark = new TopMenuBtn(this);
        btnAddBookmark.setBackgroundResource(R.drawable.selector_btn_add_bookmark);
        btnAddBookmark.setOnClickListener(btnAddBookmarkOnClickListener);
        TopMenuBtn btnTTS = new TopMenuBtn(this);
        btnTTS.setBackgroundResource(R.drawable.selector_menu_tts);
        btnTTS.setOnClickListener(btnTTSOnClickListener);
        // The order of these calls fixes the order of the top menu buttons.
        mContentFrame.addMenuButton(btnContent);
        mContentFrame.addMenuButton(btnTTS);
        mContentFrame.addMenuButton(mBtnReadMode);
        mContentFrame.addMenuButton(btnSetting);
        mContentFrame.addMenuButton(btnAddBookmark);

        // ReadSetting
        mPreviewTextView = (ZLAndroidPreviewWidget) findViewById(R.id.PreviewTipTextView);
        mPreviewTextView.setTextSize(ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue() - 10);
        mBtnZoomIn = (Button) findViewById(R.id.zoom_in);
        mBtnZoomIn.setOnClickListener(mFontSizeOnClickListener);
        mBtnZoomOut = (Button) findViewById(R.id.zoom_out);
        mBtnZoomOut.setOnClickListener(mFontSizeOnClickListener);
        mFontFaceButton = (Button) findViewById(R.id.FontFaceButton);
        mFontFaceButton.setOnClickListener(mOnFontFaceClickListener);
        mFlipPatternButton = (Button) findViewById(R.id.FlipPatternButton);
        mFlipPatternButton.setOnClickListener(mOnFlipPatternClickListener);
        mRotateButton = (Button) findViewById(R.id.RotateScreenButton);
        mRotateButton.setOnClickListener(mOnRotateClickListener);
        mAdjustBrightnessSeekBar = (SeekBar) findViewById(R.id.ReadBrightnessSeek);
        // read current brightness and set to progress.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        mAdjustBrightnessSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // The window's brightness fraction is scaled to progress, so 0.4 becomes 40. setProgress
        // also fires the change listener, but setBrightness ignores it because mIsLoaded is still
        // false.
        mAdjustBrightnessSeekBar.setProgress((int) (lp.screenBrightness * 100));
        mBtnLineSpace = (Button) findViewById(R.id.TextVspaceButton);
        mBtnLineSpace.setOnClickListener(mOnLineSpaceClickListener);
        mBtnDayThemeConfig = (Button) findViewById(R.id.btn_day_theme_settings);
        mBtnDayThemeConfig.setOnClickListener(mOnDayThemeConfigClickListener);
        mBtnNightThemeConfig = (Button) findViewById(R.id.btn_night_theme_settings);
        mBtnNightThemeConfig.setOnClickListener(mOnNightThemeConfigClickListener);
        mFullScreenBox = (CheckBox) findViewById(R.id.FullScreenCheckBox);
        mFullScreenBox.setOnClickListener(mOnFullScreenClickListner);

        mDisplayAwakeCheckBox = (CheckBox) findViewById(R.id.DiaplayAwakeCheckBox);
        mDisplayAwakeCheckBox.setOnClickListener(mOnDisplayAwakeClickListner);
        mImgReadMode = (ImageView) findViewById(R.id.ImageView_read_mode);

        // Main Menu

        mBtnFrameBookmark = findViewById(R.id.btn_frame_view_bookmark);
        mBtnFrameBookmark.setOnClickListener(mShowBookmarkOnClickListener);
        mBtnFrameReadMode = findViewById(R.id.btn_frame_read_mode);
        mBtnFrameReadMode.setOnClickListener(mReadModeOnClickListener);

        mBtnFrameSetting = findViewById(R.id.btn_frame_setting);
        mBtnFrameSetting.setOnClickListener(mSettingOnClickListener);
        mBtnFrameContent = findViewById(R.id.btn_frame_view_content);
        mBtnFrameContent.setOnClickListener(mShowChapterOnClickListener);

        mBtnFrameSearch = findViewById(R.id.btn_frame_search);
        mBtnFrameSearch.setOnClickListener(mOnSearchClickListner);
        mBtnFrameHelp = findViewById(R.id.btn_frame_help);
        mBtnFrameHelp.setOnClickListener(mShowHelpTipClickListner);

        mFootBar = (View) findViewById(R.id.footbar);
        mViewMenuHeader = (View) findViewById(R.id.ViewHeader);

        mBtnDragTip = (Button) findViewById(R.id.ButtonDragTip);
        mBtnDragTip.setOnClickListener(mOnClickDragTipListner);
        mPreferences = getSharedPreferences(SHARE_PREF_NAME, MODE_PRIVATE);
        if (!mPreferences.getBoolean("SHOW_TIP", true)) mBtnDragTip.setVisibility(View.GONE);
        // This must run after the foot menu views are found, because it repositions them using
        // mScreenWidth, which calculateScreenSize has already set.
        resetButtonLayout(getResources().getConfiguration());
        switchReadMode(mCurrentColorProfile);
        // --------- Initialize Views Done  -----------

        // -------- Initialize SelectMenuView -------
        mSelectionMenu = (SelectionMenuView)findViewById(R.id.selection_menu);
        mSelectionMenu.setOnTtsTouchListener(mOnTtsClickListener);
        mSelectionMenu.setOnCopyTouchListener(mOnCopyClickListener);
        mSelectionMenu.setOnDickClickListener(mOnDictClickListener);
        mSelectionMenu.setOnNoteClickListener(mOnAddNoteClickListener);
        mSelectionMenu.setOnSearchClickListener(mOnSelectionSearchClickListener);
        mSelectionMenu.setOnTouchListener(mOnOtherAreaTouchListener);
        mSelectionMenu.setVisibility(View.GONE);
        mContentFrame.setOnSelectTextListener(mOnSelectTextListener);
        // --------- Initialize SelectMenuView done ----------

        // -------- Initialize bookmark -------
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        view.setOnBookmarkedListener(mOnBookmarkedListener);
        mContentFrame.refreshTopMenuAndBottomProgressbar();
        mContentFrame.postInvalidate();
        // -------- Initialize bookmark done--------
    }

    private final ZLTextView.OnBookmarkedListener mOnBookmarkedListener = new ZLTextView.OnBookmarkedListener() {
        @Override
        public void onBookmarked(boolean isBookMark) {
        }
    };

    /**
     * Collects up to SAMPLE_WORDS_MAX non-space characters, not words. It starts at the current
     * paragraph and moves mTTSTextInfo forward one paragraph at a time until the limit or the
     * book's last paragraph is reached. For example, "Hi there" adds 7 characters. It returns null
     * without a view or model.
     */
    protected String sampleTextForLanguageDetect() {
        int allParagraphCount = 0;
        int currentParagraphIndex = 0;
        int sampleWordsCount = 0;
        ZLTextView textView = (ZLTextView) ZLApplication.Instance().getCurrentView();
        if (textView == null) {
            return null;
        }
        BookModel ben = textView.getBookModel();
        if (ben == null) {
            return null;
        }
        allParagraphCount = ben.BookTextModel.getParagraphsNumber();
        StringBuilder sampleTextBuilder = new StringBuilder();

        do {
            currentParagraphIndex = mTTSTextInfo.getCurrentParagraphIndex();
            mTTSReadTextParagraphCursor = ZLTextParagraphCursorFactory.cursor(ben.BookTextModel, currentParagraphIndex);
            String sampleText = mTTSReadTextParagraphCursor.getSimpleTextList();
            if (sampleText != null) {
                char[] charArray = sampleText.toCharArray();
                for (int i = 0; i < charArray.length; ++i) {
                    char ch = charArray[i];
                    // Spaces are skipped and do not count, so a sample of 50 characters can span
                    // several short paragraphs.
                    if (sampleWordsCount >= SAMPLE_WORDS_MAX) {
                        break;
                    }
                    if (ch == ' ') {
                        continue;
                    }
                    sampleTextBuilder.append(ch);
                    ++sampleWordsCount;
                }
            }
            // paragraphs without text are skipped too, so the loop always advances
            if( ( sampleWordsCount >= SAMPLE_WORDS_MAX) || (currentParagraphIndex >= allParagraphCount - 1)){
                break;
            } else{
                mTTSTextInfo.moveToNextParagraph();
            }
        }
        while (sampleWordsCount < SAMPLE_WORDS_MAX);
        return sampleTextBuilder.toString();
    }



    /**
     * Logs the down, up and move touch actions. Other actions are ignored.
     */
    private void dumpEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN   ####################");
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP   ####################");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "ACTION_MOVE   ####################");
                break;
        }
    }

    /**
     * Only the vertical position counts. For example, with a selection from y 300 to y 420,
     * touches with y between 251 and 469 are inside the band.
     */
    private boolean isInSelectTextArea(MotionEvent event) {
        int y = (int) event.getY();
        Point start = mContentFrame.getSelectionStart();
        Point end = mContentFrame.getSelectionEnd();
        if (y > start.y - 50 && y < end.y + 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads a selection aloud. The language is detected from the selection itself, and
     * DATA_SELECT_TEXT makes completion hide the controls instead of moving to the next paragraph.
     */
    private void doTTS(String selected) {
        showTTSControls(true, false);
        mSelectionMenu.setVisibility(View.GONE);
        detectLanguage(selected);
        // switch status to select mode

        mTTSTextInfo.changeSpeechDataStatus(TTSTextInfo.SpeechDataEnum.DATA_SELECT_TEXT);
        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
        mTTSTextInfo.setTTSText(selected);
        if (mEmployeeEngine != null) {
            // The clear flag is false here, while page reading passes true.
            mEmployeeEngine.onPlay(mTTSTextInfo.getTTSText(), false);
        }

        clearSelection();
    }

    /**
     * The selection menu is hidden but the selection is kept. onActivityResult clears it when the
     * note screen returns with REQUEST_CODE_ADD_NOTE.
     */
    private void doNote(String selected, Bookmark duplicated) {
        Intent intent = new Intent(this, AddNoteActivity.class);
        if (duplicated != null) {
            intent.putExtra("bookmark_id", duplicated.getId());
        }
        intent.putExtra("bookmark_text", selected);
        startActivityForResult(intent, REQUEST_CODE_ADD_NOTE);
        mSelectionMenu.setVisibility(View.GONE);
    }

    /**
     * The dictionary screen receives the selection as its search query.
     */
    private void doDict(String selected) {
        Intent intent = new Intent(this, DictActivity.class);
        intent.putExtra(SearchManager.QUERY, selected);
        startActivity(intent);
        clearSelection();
    }

    private void copyText(String selected) {
        // Uses the text-only clipboard class and shows a toast confirming the copy.
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(selected);
        Toast.makeText(this, R.string.toast_text_copied, Toast.LENGTH_LONG).show();
        clearSelection();
    }

    private void doSearch(String selected) {
        // The search intent is addressed explicitly to the text search activity in this package.
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setClassName(getPackageName(), TextSearchActivity.class.getName());
        intent.putExtra(SearchManager.QUERY, selected);
        startActivity(intent);
        clearSelection();
    }

    private void clearSelection() {
        mContentFrame.resetSelectionText();
        mSelectionMenu.setVisibility(View.GONE);
    }

    /**
     * Places a view at absolute pixel coordinates, so its parent must be an AbsoluteLayout.
     */
    private void setButtonPosition(View button, int width, int height, int x, int y) {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, x, y);
        button.setLayoutParams(params);
        button.requestLayout();
    }

    /**
     * Landscape lays six foot menu cells in one row, each a sixth of the screen. For example, a
     * width of 1200 gives 200 px cells. Portrait uses two rows of three, so 720 px gives 240 px
     * cells. Each cell is LINE_WIDTH wider and shifted left by LINE_WIDTH so that neighbouring
     * borders overlap.
     */
    private void resetButtonLayout(Configuration config) {
        int orientation = config.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BreakTextUtil.dipToPixel(70));
            mFootBar.setLayoutParams(sLayoutParams);
            int width = mScreenWidth / 6;
            int height = BreakTextUtil.dipToPixel(60);
            int offsetY = BreakTextUtil.dipToPixel(10);
            setButtonPosition(mViewMenuHeader, mScreenWidth, offsetY, 0, 0);
            setButtonPosition(mBtnFrameBookmark, width + LINE_WIDTH, height, -LINE_WIDTH, offsetY);
            setButtonPosition(mBtnFrameReadMode, width + LINE_WIDTH, height, width - LINE_WIDTH, offsetY);
            setButtonPosition(mBtnFrameSetting, width + LINE_WIDTH, height, width * 2 - LINE_WIDTH, offsetY);
            setButtonPosition(mBtnFrameContent, width + LINE_WIDTH, height, width * 3 - LINE_WIDTH, offsetY);
            setButtonPosition(mBtnFrameSearch, width + LINE_WIDTH, height, width * 4 - LINE_WIDTH, offsetY);
            // The last landscape cell gets two extra line widths so it reaches the right edge
            // despite the integer division.
            setButtonPosition(mBtnFrameHelp, width + LINE_WIDTH * 2, height, width * 5 - LINE_WIDTH, offsetY);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BreakTextUtil.dipToPixel(130));
            mFootBar.setLayoutParams(sLayoutParams);
            int width = mScreenWidth / 3;
            int height = BreakTextUtil.dipToPixel(60);
            int offsetY = BreakTextUtil.dipToPixel(10);
            setButtonPosition(mViewMenuHeader, mScreenWidth, offsetY, 0, 0);
            setButtonPosition(mBtnFrameBookmark, width + LINE_WIDTH, height, -LINE_WIDTH, offsetY);
            setButtonPosition(mBtnFrameReadMode, width + LINE_WIDTH, height, width - LINE_WIDTH, offsetY);
            setButtonPosition(mBtnFrameSetting, width + LINE_WIDTH, height, width * 2 - LINE_WIDTH, offsetY);
            // The second portrait row starts one cell height lower, moved up by LINE_WIDTH so it
            // overlaps the first row's bottom border.
            setButtonPosition(mBtnFrameContent, width + LINE_WIDTH, height + LINE_WIDTH, 0, height + offsetY - LINE_WIDTH);
            setButtonPosition(mBtnFrameSearch, width + LINE_WIDTH, height + LINE_WIDTH, width - LINE_WIDTH, height + offsetY - LINE_WIDTH);
            setButtonPosition(mBtnFrameHelp, width + LINE_WIDTH, height + LINE_WIDTH, width * 2 - LINE_WIDTH, height + offsetY - LINE_WIDTH);
        }
    }

    /**
     * Returns -1 when there is no current view. The chapter screen receives this as
     * keyChapterIndex.
     */
    private int getCurrentChapterParagraphIndex() {
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        if (view != null) {
            return view.getCurrentChapterStartParagraphIndex();
        }
        return -1;
    }



    /**
     * Returns the book for the file itself. If the file is an archive, it returns the first entry
     * that is a book. It returns null when there is none or the file is null.
     */
    private Book createBookForFile(ZLFile file) {
        if (file == null) {
            return null;
        }
        Book book = Book.getByFile(file);
        if (book != null) {
            return book;
        }
        if (file.isArchive()) {
            for (ZLFile entry : file.children()) {
                book = Book.getByFile(entry);
                if (book != null) {
                    return book;
                }
            }
        }
        return null;
    }



    /**
     * Limit on non-space characters collected for language detection.
     */
    private final int SAMPLE_WORDS_MAX = 50;

    /**
     * Copies the visible page's start and end cursors into mTTSTextInfo. Nothing changes when
     * there is no application, no view or no cursor.
     */
    private void setSimplePageCursor() {
        org.geometerplus.fbreader.fbreader.FBReader fb = (org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance();
        if (fb != null) {
            ZLTextView view = (ZLTextView) fb.getCurrentView();
            ZLTextWordCursor startCursor = null;
            ZLTextWordCursor endCursor = null;
            if (view != null) {
                startCursor = view.getStartCursor();
                endCursor = view.getEndCursor();
            }
            if (startCursor != null && endCursor != null) {
                setTTSPageCursor(startCursor, endCursor);
            }
        }
    }

    /**
     * Hides the foot menu after the chapter list or bookmark dialog returns. The autoscroll screen
     * does the same only on RESULT_OK. The TTS data check result creates the foreign engine, and a
     * returning note screen clears the selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_AUTOSCROLL_CONFIG:
                if (resultCode == RESULT_OK) {
                    mHandler.sendEmptyMessage(MSG_HIDE_CONTROL_PANEL);
                }
                break;
            case REQUEST_CODE_SHOW_CHAPTER:
                mHandler.sendEmptyMessage(MSG_HIDE_CONTROL_PANEL);
                break;
            case REQUEST_CODE_ADD_BOOKMARK:
                mHandler.sendEmptyMessage(MSG_HIDE_CONTROL_PANEL);
                break;
            case REQUEST_CODE_CHECK_TTS_DATA:
                doTTSAction(resultCode);
                break;
            case REQUEST_CODE_ADD_NOTE:
                mContentFrame.resetSelectionText();
                break;
            default:
                mHandler.sendEmptyMessage(MSG_HIDE_MORE_PANEL);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The button shows the opposite mode's icon: in light mode it offers night, and in any other
     * mode it offers day. Any failure, including running out of memory while loading the
     * drawables, finishes the activity.
     */
    public void switchReadMode(String mode) {
        try {
            if ("defaultLight".equals(mode)) {
                mBtnReadMode.setBackgroundResource(R.drawable.selector_menu_night);
                mImgReadMode.setBackgroundResource(R.drawable.menu_night);
            } else {
                mBtnReadMode.setBackgroundResource(R.drawable.selector_menu_day);
                mImgReadMode.setBackgroundResource(R.drawable.menu_day);
            }
            mCurrentColorProfile = mode;
            mContentFrame.setCurrentThemeType(mode);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            finish();
        }
    }

    public void setCurrentThemeType(String mCurrentThemeType) {
        this.mContentFrame.setCurrentThemeType(mCurrentThemeType);
    }

    /**
     * The screen size is measured again before relayout, because resetButtonLayout sizes the cells
     * from mScreenWidth. The selection is cleared because its on-screen points no longer fit.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        calculateScreenSize();
        resetButtonLayout(newConfig);
        mContentFrame.resetSelectionText();
        super.onConfigurationChanged(newConfig);
    }

    private void calculateScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * Always stops the chosen engine first, so opening or closing the foot menu ends any speech in
     * progress.
     */
    private void toggleControlPanelButtonMenu(boolean animation) {
        if (mEmployeeEngine != null) {
            mEmployeeEngine.onStop();
        } else{
            Log.d("FBReader", "TTS engine is null when pressing button menu.");
        }

        if (isControlPanelButtonMenuVisible) {
            hideControlPanel(animation);
        } else {
            showControlPanel();
        }
    }

    private void toggleTopMenuView() {
        mContentFrame.toggleTopMenuAndBottomProgressbar();
        mContentFrame.postInvalidate();
    }


    /**
     * Slides the foot menu up from one footView height below its place. Page turning is disabled
     * as the animation starts, so taps on the menu do not turn pages.
     */
    private void showControlPanel() {
        isControlPanelButtonMenuVisible = true;
        final View footView = findViewById(R.id.foot_view);
        footView.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0, 0, footView.getHeight(), 0
        );
        translateAnimation.setDuration(ANIMATION_TIME);
        translateAnimation.setAnimationListener(
                new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mContentFrame.setTurnPageEnable(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                }
        );
        footView.setAnimation(translateAnimation);
        footView.startAnimation(translateAnimation);
    }

    /**
     * With animation, the menu slides down by its own height and becomes INVISIBLE at the end,
     * keeping its layout space. Page turning comes back at the start, unless the more menu is
     * shown. Without animation, both happen at once.
     */
    private void hideControlPanel(boolean animation) {
        isControlPanelButtonMenuVisible = false;
        final View footView = findViewById(R.id.foot_view);
        if (animation) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0,footView.getHeight());
            translateAnimation.setDuration(ANIMATION_TIME);
            translateAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (!mIsMoreMenuShown) {
                        mContentFrame.setTurnPageEnable(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    footView.setVisibility(View.INVISIBLE);
                }
            });
            footView.setAnimation(translateAnimation);
            footView.startAnimation(translateAnimation);
        } else {
            footView.setVisibility(View.INVISIBLE);
            mContentFrame.setTurnPageEnable(true);
        }
    }

    public int getTextVerticalSpace() {
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        return view.getTextVerticalSpace();
    }

    /**
     * Button label in pixels. For example, 12 becomes "12px".
     */
    public void setTextVerticalSpaceText(int verticalSpace) {
        final String text = new StringBuilder(String.valueOf(verticalSpace)).append("px").toString();
        mBtnLineSpace.setText(text);
    }

    public void setTextVerticalSpaceText(String verticalSpace) {
        mBtnLineSpace.setText(verticalSpace);
    }

    /**
     * Expects the "px" form produced by the int overload. For example, "12px" sets the spacing to
     * 12. Text without a two-character suffix does not parse.
     */
    public void setTextVerticalSpace(String verticalSpace) {
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        // strip the "px" suffix
        view.setTextVerticalSpace(Integer.valueOf(verticalSpace.substring(0, verticalSpace.length() - 2)));
        setTextVerticalSpaceText(verticalSpace);
    }

    /**
     * Formats the value the same way as the label, so the String overload can strip the suffix
     * again.
     */
    public void setTextVerticalSpace(int verticalSpace) {
        final String text = new StringBuilder(String.valueOf(verticalSpace)).append("px").toString();
        setTextVerticalSpace(text);
    }

    /**
     * Returns 0 while flip animation is off, otherwise the widget's effect. It throws when called
     * before initContentView has found the page widget.
     */
    public byte getCurrentFlipMode() {
        if (mContentFrame == null) {
            throw new NullPointerException();
        }
        LaputaConfig config = LaputaConfig.Instance();
        boolean isFlipEnable = config.isFlipAnimationEnable();
        return isFlipEnable ? mContentFrame.getFlipEffect() : (byte) 0;
    }

    /**
     * Mode 0 turns animation off. Mode 1 shows "flipping" and mode 2 shows "gliding". Any other
     * non-zero mode enables animation with that effect but labels the button "none".
     */
    public void setFlipMode(byte flipMode) {
        LaputaConfig config = LaputaConfig.Instance();
        if (flipMode == 0) {
            config.setFlipAnimationEnable(false);
            mFlipPatternButton.setText(R.string.none);
        } else {
            config.setFlipAnimationEnable(true);
            mContentFrame.setFlipEffect(flipMode);
            if (flipMode == 1) {
                mFlipPatternButton.setText(R.string.flipping);
            } else if (flipMode == 2) {
                mFlipPatternButton.setText(R.string.gliding);
            } else {
                mFlipPatternButton.setText(R.string.none);
            }
        }
    }

    /**
     * Public entry point to save().
     */
    public void saveConfig() {
        save();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Releases the wake lock unless keep-awake is on. It remembers that search results were
     * showing. When the activity is closing, it saves and releases everything before
     * super.onPause.
     */
    @Override
    public void onPause() {
        // wake lock
        if (myWakeLock != null && myWakeLock.isHeld() && !mIsDisplayWake) {
            myWakeLock.release();
        }

        if (mSearchResultViewPanel.isVisible()) {
            mSearchResultViewPanel.mVisibleTag = true;
        }
        if (mIsClosingWindow) {
            clear();
        }
        super.onPause();
    }

    /**
     * Queues a task that blocks the executor thread until parsing reports success, then posts
     * load() and the TTS setup to the UI thread. Returning from a screen that set mIsPopWindow
     * skips the queuing once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mIsPopWindow) {
            EXECUTOR.submit(new Runnable() {

                @Override
                public void run() {
                    synchronized (FBReader.this) {
                        // The while loop, rather than a single wait, guards against spurious
                        // wakeups. An interrupt only logs and waits again.
                        while (!mIsBookLoaded) {
                            // wait for book parsing event
                            try {
                                FBReader.this.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("FBReader", "waited loaded event");
                        // load() touches views, so it is posted to the UI thread through a view.
                        // The flags stop it and loadTTSEngine from running twice.
                        mSettingLinearLayout.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!mIsLoaded) {
                                    load();
                                }
                                if( !mTTSLoaded){
                                    Log.d(TAG, "===========load tts engine!=========");
                                    loadTTSEngine();
                                }
                            }
                        });
                    }
                }
            });
        }
        mIsPopWindow = false;
    }

    /**
     * Closes the activity ten seconds after being called. It marks the close so onPause runs
     * clear().
     */
    private void pressureTest() {
        mSettingLinearLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                mIsClosingWindow = true;
                finish();
            }
        }, 10 * 1000);

    }

    /**
     * Releases and drops any held lock first. Enabling then creates a new screen-bright lock and
     * acquires it. A lock that exists but is not held is reused.
     */
    private void enableDisplayWake(boolean enable) {
        if (myWakeLock != null && myWakeLock.isHeld()) {
            myWakeLock.release();
            myWakeLock = null;
        }
        if (enable) {
            if (myWakeLock == null) {
                myWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "LaputaReader");
            }
            myWakeLock.acquire();
        } else if (myWakeLock != null) {
            if (myWakeLock.isHeld()) {
                myWakeLock.release();
            }
        }
    }

    /**
     * Writes flip mode, font, orientation, full screen, keep-awake, line spacing, and both
     * profiles' colours and colour names to ConfigManager. load() reads them back. The current
     * view must exist for the line spacing.
     */
    private void save() {
        ConfigManager configManager = ConfigManager.getInstance();
        int flipMode = getCurrentFlipMode();
        configManager.commitFlipMode(flipMode);

        String font = ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption.getValue();
        configManager.commitFont(font);

        int rotateMode = getRequestedOrientation();
        configManager.commitRotateMode(rotateMode);

        configManager.commitFullScreen(!mIsStateBarEnabled);
        boolean isWakeLocked = mIsDisplayWake;
        configManager.commitDisplayWake(isWakeLocked);

        int lineSpace = ((ZLTextView)ZLApplication.Instance().getCurrentView()).getTextVerticalSpace();
        Log.d(TAG, "======saved line space " + lineSpace);
        configManager.commitLineSpace(lineSpace);

        ColorProfile day = ColorProfile.get("defaultLight");
        ColorProfile night = ColorProfile.get("defaultDark");
        int dayBack = day.BackgroundOption.getValue().getIntValue();
        configManager.commitDayThemeBackgroundColor(dayBack);
        int dayText = day.RegularTextOption.getValue().getIntValue();
        configManager.commitDayThemeTextColor(dayText);
        int nightBack = night.BackgroundOption.getValue().getIntValue();
        configManager.commitNightThemeBackgroundColor(nightBack);
        int nightText = night.RegularTextOption.getValue().getIntValue();
        configManager.commitNightThemeTextColor(nightText);

        String dayBgName = day.backgroundNameOption.getValue();
        configManager.commitDayThemeBackgroundColorName(dayBgName);
        String dayTxtName = day.RegularTextNameOption.getValue();
        configManager.commitDayThemeTextColorName(dayTxtName);

        String nightBgName = night.backgroundNameOption.getValue();
        configManager.commitNightThemeBackgroundName(nightBgName);
        String nightTxtName = night.RegularTextNameOption.getValue();
        configManager.commitNightThemeTextColorName(nightTxtName);
    }

    /**
     * Restores what save() stored and applies it to the library options, the window and the
     * settings widgets. mIsLoaded is set before setBrightness, because setBrightness does nothing
     * until then.
     */
    private void load() {
        ConfigManager configManager = ConfigManager.getInstance();
        int flipMode = configManager.getFlipMode();
        String font = configManager.getSavedFont();

        boolean fullScreen = configManager.getFullScreen();
        mIsDisplayWake = configManager.isDisplayAwake();
        int rotateMode = configManager.getSavedRotateMode();

        int dayBack = configManager.getDayThemeBackgroundColor();
        int dayText = configManager.getDayThemeTextColor();
        int nightBack = configManager.getNightThemeBackgroundColor();
        int nightText = configManager.getNightThemeTextColor();

        String dayTxtName = configManager.getDayThemeTextColorName();
        String dayBgName = configManager.getDayThemeBackgroundColorName();
        String nightTxtName = configManager.getNightThemeTextColorName();
        String nightBgName = configManager.getNightThemeBackgroundColorName();

        int lineSpace =configManager.getSavedLineSpace();

        setFlipMode((byte) flipMode);
        ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption.setValue(font);

        ((org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance()).clearTextCaches();
        mIsStateBarEnabled = !fullScreen;
        mFullScreenBox.setChecked(fullScreen);

        mIsLoaded = true;
        float brightness = configManager.getReadOptionScreenBrightness();
        setBrightness(brightness);

        mAdjustBrightnessSeekBar.setProgress((int) (brightness * 100));

        setStateBarEnabled(mIsStateBarEnabled);
        enableDisplayWake(mIsDisplayWake);

        mDisplayAwakeCheckBox.setChecked(mIsDisplayWake);

        mFontFaceButton.setText(font);
        mFontFaceButton.setTypeface(Typeface.SERIF);

        // Only portrait, landscape and sensor are applied. Any other saved mode leaves the current
        // orientation.
        if (rotateMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (rotateMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (rotateMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        checkRotateButtonText(rotateMode);
        setTextVerticalSpace(lineSpace);

        ColorProfile day = ColorProfile.get("defaultLight");
        ColorProfile night = ColorProfile.get("defaultDark");

        day.BackgroundOption.setValue(new ZLColor(dayBack));
        day.RegularTextOption.setValue(new ZLColor(dayText));
        day.backgroundNameOption.setValue(dayBgName);
        day.RegularTextNameOption.setValue(dayTxtName);

        night.BackgroundOption.setValue(new ZLColor(nightBack));
        night.RegularTextOption.setValue(new ZLColor(nightText));
        night.backgroundNameOption.setValue(nightBgName);
        night.RegularTextNameOption.setValue(nightTxtName);

        // Adding 0xff000000 gives full alpha to a colour stored as plain RGB. For example,
        // 0x336699 becomes 0xff336699.
        mBtnDayThemeConfig.setTextColor(0xff000000 + dayText);
        Drawable colorDrawable = getResources().getDrawable(R.drawable.spinner_bg).mutate();
        mBtnDayThemeConfig.setText(day.RegularTextNameOption.getValue());
        // MULTIPLY tints the button's own copy of the spinner background with the theme colour, so
        // a white drawable takes on exactly that colour.
        colorDrawable.setColorFilter((0xff000000 + dayBack), PorterDuff.Mode.MULTIPLY);
        mBtnDayThemeConfig.setBackgroundDrawable(colorDrawable);

        mBtnNightThemeConfig.setTextColor(0xff000000 + nightText);
        mBtnNightThemeConfig.setText(night.RegularTextNameOption.getValue());
        Drawable colorDrawableTwo = getResources().getDrawable(R.drawable.spinner_bg).mutate();
        colorDrawableTwo.setColorFilter((0xff000000 + nightBack), PorterDuff.Mode.MULTIPLY);
        mBtnNightThemeConfig.setBackgroundDrawable(colorDrawableTwo);
        ZLApplication.Instance().repaintView();
    }

    /**
     * Reads the brightness fraction stored by setBrightness.
     */
    public float getBrightNess() {
        float bright = ConfigManager.getInstance().getReadOptionScreenBrightness();
        return bright;
    }

    /**
     * Labels the rotate button. Modes other than the three handled leave the label unchanged.
     */
    private void checkRotateButtonText(int rotateMode) {
        if (rotateMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mRotateButton.setText(R.string.portrait);
        } else if (rotateMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mRotateButton.setText(R.string.landscape);
        } else if (rotateMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            mRotateButton.setText(R.string.sensor);
        }
    }

    /**
     * Any orientation request, including those from load(), also updates the rotate button label.
     */
    @Override
    public void setRequestedOrientation(int mode) {
        super.setRequestedOrientation(mode);
        checkRotateButtonText(mode);
    }

    public void setFlipingButtonText(String flipingMode) {
        if (mFlipPatternButton == null) {
            mFlipPatternButton = (Button) this.findViewById(R.id.FilePathTextView);
            mFlipPatternButton.setText(getCurrentFlipMode());
        }
    }

    /**
     * Hides the TTS panel when the activity leaves the screen. Speech itself is not stopped here.
     */
    @Override
    protected void onStop() {
        if (mTTSPlate.controlPanelTTS != null) {
            mTTSPlate.controlPanelTTS.hide(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Full teardown when the reader closes. It saves settings, clears the library's caches, view,
     * book, panels and data, and drops Instance. It also releases widget caches, the parsing
     * listener, both TTS engines and the wake lock.
     */
    private void clear() {
        save();
        final org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance();
        if (fbreader != null) {
            ZLTextParagraphCursorCache.clearCursorCache();
            fbreader.clearView();
            fbreader.clearCurrentBook();
            fbreader.clearPanel();
            ZLAndroidApplication.Instance().clearData();

            Instance = null;
            System.gc();
        }

        mContentFrame.clearCache();
        mPreviewTextView.clearCache();

        org.geometerplus.fbreader.fbreader.FBReader.removeParsingListener();
        closeForeignTTS();
        closeChineseTTS();
        if (myWakeLock != null) {
            if (myWakeLock.isHeld()) {
                myWakeLock.release();
            }
        }

        clearAddedView();
    }
    private void clearAddedView() {
    }

    /**
     * Passes the file name as the only argument, or no arguments when it is null.
     */
    @Override
    protected ZLApplication createApplication(String fileName) {
        final String[] args = fileName != null ? new String[]{fileName} : new String[0];
        return new org.geometerplus.fbreader.fbreader.FBReader(args);
    }

    /**
     * Each back press closes one layer, in this order: settings, foot menu, TTS parameters, TTS
     * controls, selection, search results. With nothing open, it saves the book's latest read
     * time, quits, and marks the close so onPause runs clear().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSettingLinearLayout.getVisibility() == View.VISIBLE) {
                hideSettingView();
            } else if (isControlPanelButtonMenuVisible) {
                hideControlPanel(true);
            } else  if (mTTSParamPanel.Visible) {
                mTTSParamPanel.hide();
            } else if (isTTSControlsVisible()) {
                mOnTTSControlChangeListener.OnClickStop();
            } else if (mContentFrame.isTextSelected()) {
                mContentFrame.resetSelectionText();
            } else if (mSearchResultViewPanel.isVisible()) {
                ZLApplication.Instance().doAction("clearFindResults");
                mSearchResultViewPanel.hide();
            } else {
                if (!TextUtils.isEmpty(fileToOpen)) {
                    DatabaseManager databaseManager = DatabaseManager.getInstance(this);
                    BookInfo info = databaseManager.queryBookByBookDirPath(fileToOpen);
                    if (info != null) {
                        //update lately time
                        Date current = new Date();
                        info.setLatestReadTime(mySimpleDateFormat.format(current));
                        databaseManager.updateBookById(info);
                    }
                }
                ZLApplication.Instance().doAction("quit");
                mIsClosingWindow = true;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && mSettingLinearLayout.getVisibility() != View.VISIBLE) {
            triggerToggleControlMenu();
            return true;
        }
        if (mSettingLinearLayout.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs load() if startup has not done so yet. It closes the TTS parameter panel, the selection
     * and search results, and always stops speech through the control panel's stop handler.
     */
    private void hideOtherPanel() {
        if (!mIsLoaded) {
            load();
        }
        if (mTTSParamPanel.Visible) {
            mTTSParamPanel.hide();
        }
        mContentFrame.resetSelectionText();
        mOnTTSControlChangeListener.OnClickStop();
        if (mSearchResultViewPanel.isVisible()) {
            ZLApplication.Instance().doAction("clearFindResults");
            mSearchResultViewPanel.hide();
        }
    }

    private void triggerToggleControlMenu() {
        hideOtherPanel();
        toggleControlPanelButtonMenu(true);
    }

    /**
     * Showing locks the page widget and hiding unlocks it. With isRealTimeShow, show is called
     * even when the panel is already visible. Nothing happens before onStart has created the
     * panel.
     */
    private void showTTSControls(boolean show, boolean isRealTimeShow) {
        if (mTTSPlate.controlPanelTTS != null) {
            if (show) {
                if (isRealTimeShow) {
                    mTTSPlate.controlPanelTTS.show(false);
                } else {
                    if (mTTSPlate.controlPanelTTS.getVisibility() != View.VISIBLE) {
                        mTTSPlate.controlPanelTTS.show(false);
                    }
                }
                mContentFrame.lock();
            } else {
                mTTSPlate.controlPanelTTS.hide(false);
                mContentFrame.unlock();
            }
        }
    }

    private boolean isTTSControlsVisible() {
        return mTTSPlate.controlPanelTTS.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the panel only when it is GONE. INVISIBLE counts as shown, so it is hidden.
     */
    private void toggleTTSControls() {
        if (mTTSPlate.controlPanelTTS.getVisibility() == View.GONE) {
            showTTSControls(true, false);
        } else {
            showTTSControls(false, false);
        }
    }

    /**
     * Clearing the flag first makes the toggle take its show branch, which also stops speech. The
     * platform search is then started with the last pattern preselected and global search off.
     */
    @Override
    public boolean onSearchRequested() {
        isControlPanelButtonMenuVisible = false;
        toggleControlPanelButtonMenu(true);
        if (mTTSPlate.controlPanelTTS != null) {
            mTTSPlate.controlPanelTTS.hide(false);
        }

        mIsMoreMenuShown = false;
        final SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
        manager.setOnCancelListener(new SearchManager.OnCancelListener() {

            @Override
            public void onCancel() {
            }
        });
        final org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance();
        startSearch(fbreader.TextSearchPatternOption.getValue(), true, null, false);
        return true;
    }

    /**
     * Ignored until load() has run. Otherwise it applies the fraction to the window and stores it
     * for the next load.
     */
    private void setBrightness(float paramFloat) {
        if (mIsLoaded) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = paramFloat;
            getWindow().setAttributes(lp);
            ConfigManager.getInstance().commitReadOptionScreenBrightness(paramFloat);
        }
    }

    /**
     * Applies the chosen typeface to the preview text and repaints it.
     */
    public void setPreviewTextFace(Typeface paramTypeface) {
        mPreviewTextView.setTypeface(paramTypeface);
        mPreviewTextView.postInvalidate();
    }

    /**
     * Shows the font name on the button in its own typeface.
     */
    public void setFontFaceButtonText(String text, Typeface paramTypeface) {
        mFontFaceButton.setText(text);
        mFontFaceButton.setTypeface(paramTypeface);
    }

    /**
     * Shows the day theme's text colour, name and background on its button.
     */
    public void setDayThemeInfo(int txtColor, String SP, int bgColor) {
        setThemeInfo(mBtnDayThemeConfig, txtColor, SP, bgColor);
    }

    /**
     * Same for the night theme.
     */
    public void setNightThemeInfo(int txtColor, String SP, int bgColor) {
        setThemeInfo(mBtnNightThemeConfig, txtColor, SP, bgColor);
    }

    /**
     * mutate() gives this button its own drawable state, so the colour filter does not tint other
     * users of spinner_bg. bgColor is used as given, with no alpha added.
     */
    private void setThemeInfo(Button theme, int txtColor, String SP, int bgColor) {
        theme.setTextColor(txtColor);
        theme.setText(SP);
        Drawable colorDrawable = getResources().getDrawable(R.drawable.spinner_bg).mutate();
        colorDrawable.setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
        theme.setBackgroundDrawable(colorDrawable);
    }

    /**
     * Builds the support dialog for SHOW_SUPPORT_US_DIALOG. The download button stores a flag and
     * opens a store search, and the later button only dismisses.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SHOW_SUPPORT_US_DIALOG:
                AlertDialog.Builder adBuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.support_us)
                        .setMessage(R.string.support_us_tip)
                        .setPositiveButton(R.string.download,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREF_NAME",MODE_PRIVATE);
                                        Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("IsDownLoadProVersion", true);
                                        editor.commit();
                                        startActivity(new Intent("android.intent.action.VIEW",Uri.parse("market://search?q=com.zalratec.laputa")));
                                    }
                                })
                        .setNegativeButton(R.string.later,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                    }
                                });
                dialog = adBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Asks the platform to check for TTS voice data. onActivityResult passes the result code to
     * doTTSAction.
     */
    private void activateTTSService() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, REQUEST_CODE_CHECK_TTS_DATA);
    }

    private void prepareDataForTTS(int chapterIndex) {
        List<Integer> chapterStartList = ((org.geometerplus.fbreader.fbreader.FBReader) mFBApplication).BookTextView.getChapterStarts();
        if( chapterStartList != null ){
            chapterStartList.get(chapterIndex).intValue();
        }
    }


    /**
     * Loads the current paragraph's text elements into mTTSTextInfo when it lies between the
     * page's start and end paragraphs, end included. Returns the resulting paragraph status, or
     * null without a view.
     */
    private TTSTextInfo.SpeechParagraphEnum prepareDataForTTS() {
        TTSTextInfo.SpeechParagraphEnum result = null;
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        if (view == null) {
            result = null;
        } else {
            BookModel model = view.getBookModel();
            ZLTextWordCursor cursorStart = mTTSTextInfo.getTTSPageStartCursor();
            ZLTextWordCursor cursorEnd = mTTSTextInfo.getTTSPageEndCursor();
            int currentParagraphIndex = mTTSTextInfo.getCurrentParagraphIndex();
            int startParagraph = cursorStart.getParagraphIndex();
            int endParagraph = cursorEnd.getParagraphIndex();
            if (currentParagraphIndex >= startParagraph && currentParagraphIndex < endParagraph) {
                mTTSReadTextParagraphCursor = ZLTextParagraphCursorFactory.cursor(model.BookTextModel, currentParagraphIndex);
                mTTSReadTextParagraphCursor.getTextElementList(mTTSTextInfo);
            } else if (currentParagraphIndex == endParagraph) {
                mTTSReadTextParagraphCursor = ZLTextParagraphCursorFactory.cursor(model.BookTextModel, currentParagraphIndex);
                mTTSReadTextParagraphCursor.getTextElementList(mTTSTextInfo);
            }
            result = mTTSTextInfo.getSpeechParagraphStatus();
        }

        return result;
    }

    /**
     * Creates the platform engine if there is none, then applies the stored pitch and rate scaled
     * by 50. For example, a stored rate of 75 becomes 1.5f.
     */
    private boolean initForeignTTS() {
        if (mTTSEngineForeign == null) {
            mTTSEngineForeign = new TextToSpeech(getApplicationContext(), null);
        }

        float pitch = ((float) ConfigManager.getInstance().getTTSPitch()) / TTS_PITCH_SCALE;
        float speechRate = ((float) ConfigManager.getInstance().getTTSSpeechRate()) / TTS_RATE_SCALE;
        mTTSEngineForeign.setPitch(pitch);
        mTTSEngineForeign.setSpeechRate(speechRate);
        return true;
    }

    /**
     * Detaches this activity as the completion listener before stopping and shutting down, so no
     * callback arrives afterwards.
     */
    private boolean closeForeignTTS() {
        if (mTTSEngineForeign != null) {
            mTTSEngineForeign.setOnUtteranceCompletedListener(null);
            mTTSEngineForeign.stop();
            mTTSEngineForeign.shutdown();
        }
        return true;
    }

    /**
     * Only CHECK_VOICE_DATA_PASS creates the foreign engine. initForeignTTS then only applies
     * pitch and rate, since the engine now exists.
     */
    private void doTTSAction(final int resultCode) {
        switch (resultCode) {
            case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
                mTTSEngineForeign = new TextToSpeech(getApplicationContext(), null);
                initForeignTTS();
                break;
            default:
                break;
        }
    }

    /**
     * Records the page range and puts the current word at the page start, but only while
     * mTTSTextInfo allows it. Always returns true.
     */
    private boolean setTTSPageCursor(ZLTextWordCursor start, ZLTextWordCursor end) {
        if (mTTSTextInfo.isAllowRefreshCursor()) {
            mTTSTextInfo.setTTsTextCursor(start, end);
            mTTSTextInfo.setCurrentWordCursor(start);
            mTTSTextInfo.changeSpeechParagraph(TTSTextInfo.SpeechParagraphEnum.PAGE_FIRST_PARAGRAPH);
        }
        return true;
    }

    /**
     * TTS Engine Stuff
     */
    TextToSpeech mTTSEngineForeign;
    /**
     * Remote Chinese speech service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private ITts mTTSEngineChinese;
    /**
     * Speak parameters for the foreign engine. ensureUtteranceListener adds the utterance id once.
     */
    HashMap<String, String> mHashAlarm = new HashMap<String, String>();

    private final int MSG_TTS_SPEECH_SELECTED_TEXT_OVER = 1;
    /**
     * Ends a selection reading on the thread this handler was created on. It clears the text,
     * unlocks the page, stops speech and hides the controls.
     */
    private final Handler mTTSEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TTS_SPEECH_SELECTED_TEXT_OVER:
                    mTTSTextInfo.setTTSText(null);
                    mContentFrame.unlock();
                    stopSpeech();
                    showTTSControls(false, false);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Platform callback after each foreign utterance. Selection reading ends through
     * mTTSEventHandler. Page reading advances only for utterances tagged with ReadParamID.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        Log.d(TAG, "====go into utterance completed====");
        switch (mTTSTextInfo.getSpeechDataStatus()) {
            case DATA_SELECT_TEXT:
                processSpeechSelectText();
                break;
            case DATA_AUTO_PAGE:
                if (utteranceId.equals(ReadParamID)) {
                    processSimpleSpeechNextStep();
                }
                break;
        }
    }

    /**
     * While playing, reading stops at the book's last paragraph. Otherwise the paragraph moves
     * forward only when the status is PAGE_FIRST_PARAGRAPH, and the current paragraph's text is
     * prepared and spoken with the clear flag set.
     */
    private void processSimpleSpeechNextStep() {
        switch (mTTSTextInfo.getSpeechActionStatus()) {
            case ACTION_ON_PLAY:
                int currentParagraphIndex = mTTSTextInfo.getCurrentParagraphIndex();
                // Reading stops at the model's last paragraph, or at once while no model is known.
                if (mBookTextModel == null || mBookTextModel.isLastParagraph(currentParagraphIndex)) {
                    mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_STOP);
                    break;
                }
                switch (mTTSTextInfo.getSpeechParagraphStatus()){
                    case PAGE_FIRST_PARAGRAPH:
                        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
                        mTTSTextInfo.moveToNextParagraph();
                        break;
                }
                prepareSimpleDataForTTS();
                if (mEmployeeEngine != null) {
                    mEmployeeEngine.onPlay(mTTSTextInfo.getTTSText(), true);
                }else{
                    Log.d("FBReader", "TTS engine is null");
                }
                break;
        }
    }

    /**
     * Puts the current paragraph's plain text into mTTSTextInfo. It returns false, leaving the
     * previous text in place, when there is no view, no model or no text.
     */
    protected boolean prepareSimpleDataForTTS() {
        boolean result = false;
        ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
        if (view == null) {
            result = false;
        } else {
            BookModel model = view.getBookModel();
            if( model == null ){
                return false;
            }
            int currentParagraphIndex = mTTSTextInfo.getCurrentParagraphIndex();
            mTTSReadTextParagraphCursor = ZLTextParagraphCursorFactory.cursor(model.BookTextModel, currentParagraphIndex);
            String paragraphText = mTTSReadTextParagraphCursor.getSimpleTextList();
            if( paragraphText == null ){
                return false;
            }
            Log.d(TAG, "paragraph text is " + paragraphText);
            mTTSTextInfo.setTTSText(paragraphText);
            result = true;
        }
        return result;
    }

    /**
     * Turns to the next page once mTTSTextInfo reports the current page fully spoken.
     */
    @Override
    public void onPageReadCompleted(){
        if(isNeedFlipOverPageWithSpeechVoice()){
            FBView textView = (FBView)ZLApplication.Instance().getCurrentView();
            if( textView != null ){
                textView.doScrollPage(true);
            }
        }
    }

    /**
     * Posts the end-of-selection message only while playing, so a stop or pause already made is
     * not undone.
     */
    private void processSpeechSelectText(){
        switch (mTTSTextInfo.getSpeechActionStatus()) {
            case ACTION_ON_PLAY:
                mTTSEventHandler.sendEmptyMessage(MSG_TTS_SPEECH_SELECTED_TEXT_OVER);
                break;
        }
    }

    /**
     * Chooses the next step from the paragraph status while playing. Middle paragraphs advance,
     * and the last and beyond-last paragraphs may turn the page; the beyond-last case also marks
     * the action as ended. The text is then queued on the foreign engine with QUEUE_ADD.
     */
    private void processSpeechNextStep() {
        switch (mTTSTextInfo.getSpeechActionStatus()) {
            case ACTION_ON_PLAY:
                switch (mTTSTextInfo.getSpeechParagraphStatus()) {
                    case PAGE_FIRST_PARAGRAPH:
                        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
                        break;
                    case PAGE_HAS_MORE_PARAGRAPH:
                        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
                        mTTSTextInfo.moveToNextParagraph();
                        break;
                    case PAGE_LAST_PARAGRAPH:
                        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_PLAY);
                        onPageReadCompleted();
                        break;
                    case PAGE_NO_MORE_PARAGRAPH:
                        mTTSTextInfo.changeSpeechAction(TTSTextInfo.SpeechActionEnum.ACTION_ON_END);
                        onPageReadCompleted();
                        Log.d(TAG, "prepareDataForTTS()::result=NO_MORE_PARAGRAPH");
                        break;
                }
                ensureUtteranceListener();
                mTTSEngineForeign.speak(mTTSTextInfo.getTTSText(), TextToSpeech.QUEUE_ADD, mHashAlarm);
                break;
        }
    }

    /**
     * True once mTTSTextInfo reports the visible page fully spoken.
     */
    private boolean isNeedFlipOverPageWithSpeechVoice() {
        return mTTSTextInfo.hasCurrentPageSpeechComplete();
    }

    /**
     * Stops only the foreign engine.
     */
    private void stopSpeech() {
        if (mTTSEngineForeign != null) {
            mTTSEngineForeign.stop();
        }
    }

    /**
     * Shuts down only the foreign engine.
     */
    private void shutDownSpeech() {
        if (mTTSEngineForeign != null) {
            mTTSEngineForeign.shutdown();
        }
    }

    /**
     * The remote service calls speakCompleted on a binder thread. It forwards to
     * mTTSChineseHandler so the next step runs on the handler's thread.
     */
    private final ITtsCallback mTTSChineseCallback = new ITtsCallback.Stub() {

        @Override
        public void speakCompleted() throws RemoteException {
            mTTSChineseHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Chinese counterpart of onUtteranceCompleted. It has no utterance id to check, so every
     * completion advances page reading.
     */
    private final Handler mTTSChineseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (mTTSTextInfo.getSpeechDataStatus()) {
                case DATA_SELECT_TEXT:
                    processSpeechSelectText();
                    break;
                case DATA_AUTO_PAGE:
                    processSimpleSpeechNextStep();
                    break;
            }
        }
    };
    /**
     * Intent action used to find the Chinese speech service when binding.
     */
    private final String CHINESE_TTS_LIB_PACKAGE_NAME = "com.shoushuo.android.tts.intent.action.InvokeTts";

    /**
     * True between a successful connection and a disconnect. initChineseTTS and closeChineseTTS
     * use it to avoid binding or unbinding twice.
     */
    private boolean mTTSChineseBound = false;

    /**
     * On connect, it wraps the binder, initialises the service and registers the completion
     * callback. The bound flag is set even if registration throws. On disconnect, it unregisters
     * and drops the reference.
     */
    private final ServiceConnection mConnectionChineseTTS = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "=========register chinese tts========");
            mTTSEngineChinese = ITts.Stub.asInterface(service);
            try {
                mTTSEngineChinese.initialize();
                mTTSEngineChinese.registerCallback(mTTSChineseCallback);
                Log.i(TAG, "chinese tts engine INIT->CONNECT->REGISTER_CALLBACK OK.");
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "chinese tts engine INIT->CONNECT->REGISTER_CALLBACK error.");
            }

            mTTSChineseBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                mTTSEngineChinese.unregisterCallback(mTTSChineseCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "chinese tts engine DISTROY->DISCONNECT->UNREGISTER_CALLBACK error.");
            }

            mTTSEngineChinese = null;
            mTTSChineseBound = false;
        }

    };

    /**
     * Binds through the application object, and closeChineseTTS unbinds through the same object.
     * The call returns before the connection exists.
     */
    private boolean initChineseTTS() {
        if (!mTTSChineseBound) {
            Intent i = new Intent(CHINESE_TTS_LIB_PACKAGE_NAME);
            i.setPackage("com.shoushuo.android.tts");
            ZLAndroidApplication.Instance().bindService(i, mConnectionChineseTTS, Context.BIND_AUTO_CREATE);
        }
        return true;
    }

    /**
     * Unregisters the callback before unbinding so the service stops calling back. A
     * RemoteException is only printed, and unbinding still happens.
     */
    private boolean closeChineseTTS() {
        if (mTTSChineseBound) {
            try {
                mTTSEngineChinese.unregisterCallback(mTTSChineseCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            ZLAndroidApplication.Instance().unbindService(mConnectionChineseTTS);
        }
        return true;
    }

    /**
     * Starts the add-bookmark dialog for a result, so its return hides the control panel.
     */
    private final OnClickListener mAddBookMarkClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent addBookmarkIntent = new Intent(FBReader.this, AddBookmarkDialogActivity.class);
            startActivityForResult(addBookmarkIntent, REQUEST_CODE_ADD_BOOKMARK);
        }
    };

    /**
     * Hides the foot menu at once, without a slide, so it does not show over the settings sheet.
     * This also stops speech.
     */
    private final OnClickListener mSettingOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleControlPanelButtonMenu(false);
            showSettingView();
        }
    };

    /**
     * Same light and dark toggle as the top-menu day button. Other profile names do nothing.
     */
    private final OnClickListener mReadModeOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if ("defaultLight".equals(mCurrentColorProfile)) {
                ZLApplication.Instance().doAction("night");
                switchReadMode("defaultDark");
            } else if ("defaultDark".equals(mCurrentColorProfile)) {
                ZLApplication.Instance().doAction("day");
                switchReadMode("defaultLight");
            }
        }
    };

    /**
     * Runs panel messages on the main looper. MSG_HIDE_ZOOM_BUTTON and other codes only reach the
     * base handler.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_CONTROL_PANEL) {
                hideControlPanel(true);
            } else if (msg.what == MSG_HIDE_ZOOM_BUTTON) {
                // nothing to do
            } else if (msg.what == MSG_DAMAGED_BOOK) {
                if (mToast == null) {
                    mToast = Toast.makeText(FBReader.this, R.string.toast_damage_books,
                            Toast.LENGTH_LONG);
                }
                mToast.show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * TTS Control Panel Button Menu for reading activity
     */
    private class TTSControlButtonPanel implements ZLApplication.ButtonPanel {
        /**
         * Created in onStart, so it is null before the first start.
         */
        ControlPanelTTS controlPanelTTS;
        boolean Visible;

        @Override
        public void hide() {
            Visible = false;
            if(controlPanelTTS != null){
                controlPanelTTS.hide(false);
            }
        }

        @Override
        public void updateStates() {
            if (controlPanelTTS != null) {
                controlPanelTTS.updateStates();
            }
        }
    }

    /**
     * Adapter for the TTS parameter panel. Visible is kept here rather than read from the view,
     * and the back key and isTTSParamPanelVisible rely on it.
     */
    private class TTSParamPanel implements ZLApplication.ButtonPanel {
        ControlPanelTTSParam controlPanelTTSParam;
        boolean Visible;

        @Override
        public void hide() {
            Visible = false;
            if(controlPanelTTSParam != null){
                controlPanelTTSParam.hide(false);
            }
        }

        @Override
        public void updateStates() {
            if (controlPanelTTSParam != null) {
                controlPanelTTSParam.updateStates();
            }
        }

        /**
         * Switches Visible and shows or hides the view to match. It requires onStart to have
         * created the view.
         */
        public void toggle() {
            if (Visible) {
                Visible = false;
                controlPanelTTSParam.hide(false);
            } else {
                Visible = true;
                controlPanelTTSParam.show(false);
            }
        }
    }


    /**
     * Shows the search-result bar with isUserPerformed false.
     */
    public void showTextSearchControlPanel() {
        mSearchResultViewPanel.show(false);
    }

    public void hideTextSearchControlPanel() {
        mSearchResultViewPanel.hide();
    }

    /**
     * Returns false before onCreate has created the wrapper.
     */
    public boolean isTTSParamPanelVisible() {
        return mTTSParamPanel == null ? false : mTTSParamPanel.Visible;
    }


    /**
     * Adapter that lets the registered application hide and update the search-result bar.
     * mVisibleTag records that the bar was visible when the activity paused.
     */
    private class TextSearchButtonPanel implements ZLApplication.ButtonPanel {
        ControlPanelSearchResult ControlPanelSearchResult;
        public boolean mVisibleTag;

        @Override
        public void hide() {
            if(ControlPanelSearchResult != null){
                ControlPanelSearchResult.hide(true);
            }
        }

        public void show(boolean isUserPerformed){
            if(ControlPanelSearchResult != null){
                ControlPanelSearchResult.show(isUserPerformed);
            }
        }

        @Override
        public void updateStates() {
            if(ControlPanelSearchResult != null){
                ControlPanelSearchResult.updateStates();
            }
        }

        /**
         * Reads visibility from the view that onStart creates. Without it, an error is logged
         * first.
         */
        public boolean isVisible() {
            if( ControlPanelSearchResult == null ){
                Log.e("TextSearchButtonPanel", "ControlPanelSearchResult shuld not be null");
            }
            return ControlPanelSearchResult.getVisibility() == View.VISIBLE;
        }
    }
}
