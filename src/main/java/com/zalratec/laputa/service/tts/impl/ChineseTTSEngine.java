/*
 * Hands play, pause and stop to an ActionRunListener set from outside, and that listener does the
 * speaking. With no listener set, these calls do nothing. Init, destroy and the language, rate and
 * pitch changes have empty bodies here, so this engine never adjusts voice settings itself.
 */
package com.zalratec.laputa.service.tts.impl;

import com.zalratec.laputa.service.tts.BaseTTSEngine;

/**
 * 中文TTS引擎实现，把动作转发给实际执行者
 */
public class ChineseTTSEngine extends BaseTTSEngine {


    @Override
    public boolean accept(String engineType) {
        // Exact string match against the Chinese engine type, so the foreign type string returns
        // false.
        return engineType.equals(TTS_ENGINE_CHINESE);
    }

    @Override
    public String getEngineName() {
        return TTS_ENGINE_CHINESE;
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onDestory() {
    }

    @Override
    public void onPause() {
        // Pausing is sent to the executor as a pause through ActionRunListener.onPause.
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    public void onPlay(String speechText, boolean isUpSpeedPlay) {
        if (listener != null) {
            // The text and the play-mode flag pass through unchanged.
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
    }

    @Override
    public void onChangeSpeechRate(int rate) {
    }

    @Override
    public void onChangeSpeechPitch(int pitch) {
    }

    /**
     * 引擎动作的外观类给外界，外界分发给实际执行者
     */
    private ActionRunListener listener;

    /**
     * Replaces any earlier listener; passing null makes play, pause and stop silently drop.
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

        /**
         * @param speechText    合成朗读文本
         * @param isUpSpeedPlay 播放模式标记
         */
        void onPlay(String speechText, boolean isUpSpeedPlay);

        void onStop();
    }
}
