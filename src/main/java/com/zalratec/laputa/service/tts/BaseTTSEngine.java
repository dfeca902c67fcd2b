/*
 * Defines the contract that every speech engine follows. A caller picks an engine by checking
 * whether accept matches an engine-type string. It then drives that engine through init, play,
 * pause, stop and destroy, and pushes language, rate and pitch changes as they occur. The
 * engine-type and language constants are plain strings, and the Chinese engine type and the
 * Chinese language share the same value.
 */
package com.zalratec.laputa.service.tts;

import android.text.TextUtils;

/**
 * TTS引擎基类，子类实现对应引擎的朗读逻辑
 */
public abstract class BaseTTSEngine {
    private static final String TAG = BaseTTSEngine.class.getSimpleName();
    /**
     * 引擎枚举类型
     */
    public static final String TTS_ENGINE_CHINESE = "Chinese";
    public static final String TTS_ENGINE_FOREIGN = "Foreign";

    /**
     * 语言枚举类型
     */
    public static final String TTS_LANGUAGE_CHINESE = "Chinese";
    public static final String TTS_LANGUAGE_ENGLISH = "English";
    public static final String TTS_LANGUAGE_FRENCH = "French";
    public static final String TTS_LANGUAGE_GERMAN = "German";
    public static final String TTS_LANGUAGE_ITALIAN = "Italian";
    public static final String TTS_LANGUAGE_SPANISH = "Spanish";

    /**
     * 是否支持当前引擎
     * 子类都需要实现该方法返回传入的引擎类型是否是本引擎
     */
    public abstract boolean accept(String engineType);

    /**
     * 获取当前引擎名称
     */
    public abstract String getEngineName();

    /**
     * 初始化
     */
    public abstract void onInit();

    /**
     * 销毁
     */
    public abstract void onDestory();

    /**
     * 暂停朗读
     */
    public abstract void onPause();

    /**
     * 朗读文本
     *
     * @param speechText    需要朗读的文本
     * @param isUpSpeedPlay 传给朗读执行者的播放模式标记
     */
    public abstract void onPlay(String speechText, boolean isUpSpeedPlay);

    /**
     * 停止阅读
     */
    public abstract void onStop();

    /**
     * 切换朗读语言
     */
    public abstract void onChangeSpeechLanguage(String lang);

    /**
     * 切换朗读速度  传入初始值
     */
    public abstract void onChangeSpeechRate(int rate);

    /**
     * 切换朗读音调  传入初始值
     */
    public abstract void onChangeSpeechPitch(int pitch);

    /**
     * 语言是否属于中文引擎
     */
    public static boolean isLanguageBelongChineseEngine(String language) {
        // Null or empty input returns false before equals is reached, so a missing language never
        // selects the Chinese engine.
        if (TextUtils.isEmpty(language))
            return false;
        // The match is exact and case-sensitive: "Chinese" returns true, while "chinese" or
        // "English" return false.
        return language.equals(TTS_LANGUAGE_CHINESE);
    }
}
