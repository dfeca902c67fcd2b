/*
 * Forwards speech actions to an ActionRunListener set from outside, and converts settings into the
 * forms that listener takes. A language name becomes a Locale through getMatchLocale, and integer
 * rate and pitch are divided by 50 into floats. Without a listener every forwarded call is
 * dropped, so the listener must be set before play or setting changes take effect.
 */
package com.zalratec.laputa.service.tts.impl;

import com.zalratec.laputa.service.tts.BaseTTSEngine;

import java.util.Locale;

/**
 * 外文TTS引擎实现类，把动作转发给实际执行者
 */
public class ForeignTTSEngine extends BaseTTSEngine {

    /**
     * 音调和速度传给执行者前的缩放比例
     */
    private final int PITCH_SCALE = 50,
            RATE_SCALE = 50;


    @Override
    public boolean accept(String engineType) {
        return engineType.equals(TTS_ENGINE_FOREIGN);
    }

    @Override
    public String getEngineName() {
        return TTS_ENGINE_FOREIGN;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onDestory() {
    }

    @Override
    public void onPause() {
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    public void onPlay(String speechText, boolean isUpSpeedPlay) {
        if (listener != null) {
            listener.onPlay(speechText, isUpSpeedPlay);
        }
    }

    @Override
    public void onStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onChangeSpeechLanguage(String lange) {
        Locale system_default = Locale.US;
        // The name is mapped first, so the listener only ever receives a Locale, never the raw
        // language string.
        Locale nowlange = getMatchLocale(lange);
        if (listener != null) {
            listener.onChangeSpeechLanguage(nowlange);
        }
    }

    /**
     * 根据语言名匹配Locale，未知语言使用Locale.US
     *
     * @return Locale
     */
    public static Locale getMatchLocale(String lange) {
        // Matching is exact and case-sensitive, so any name outside the five listed, including
        // "Chinese" or "english", falls back to Locale.US. Spanish has no Locale constant, so it
        // is built from three-letter language and country codes.
        Locale system_default = Locale.US;
        if (lange.equals(TTS_LANGUAGE_ENGLISH))
            return Locale.US;
        else if (lange.equals(TTS_LANGUAGE_FRENCH))
            return Locale.FRANCE;
        else if (lange.equals(TTS_LANGUAGE_GERMAN))
            return Locale.GERMAN;
        else if (lange.equals(TTS_LANGUAGE_ITALIAN))
            return Locale.ITALIAN;
        else if (lange.equals(TTS_LANGUAGE_SPANISH))
            return new Locale("spa", "ESP");
        else
            return system_default;
    }

    @Override
    public void onChangeSpeechPitch(int pitch) {
        if (listener != null) {
            // Float division keeps the fraction: a pitch of 50 reaches the listener as 1.0f, 100
            // as 2.0f and 25 as 0.5f.
            listener.onChangeSpeechPitch(pitch / (float) PITCH_SCALE);
        }
    }

    @Override
    public void onChangeSpeechRate(int rate) {
        if (listener != null) {
            // Rate uses the same scaling: 75 becomes 1.5f and 0 stays 0.0f.
            listener.onChangeSpeechRate(rate / (float) RATE_SCALE);
        }
    }

    /**
     * 引擎动作的外观类给外界，外界分发给实际执行者
     */
    private ActionRunListener listener;

    /**
     * Replaces any earlier listener; null stops all forwarding.
     */
    public void setActionRunListener(ActionRunListener listener) {
        this.listener = listener;
    }

    /**
     * 引擎动作的实际执行者
     */
    public interface ActionRunListener {
        void onInit();

        void onDestory();

        void onPause();

        void onPlay(String speechText, boolean isUpSpeedPlay);

        void onStop();

        void onChangeSpeechLanguage(Locale nowlange);

        void onChangeSpeechRate(float rate);

        void onChangeSpeechPitch(float pitch);
    }
}
