/*
 * Callbacks that report speech progress: preparing data, beginning, pausing, resuming and ending
 * the spoken text.
 */
package com.zalratec.laputa.service.tts;

/**
 * 给外界提供的语音进度回调方法
 */
public interface ITTSReadListener {
    void onPrepareSpeechData();

    void onSpeechTextBegin();

    void onSpeechTextPause();

    void onSpeechTextEnd();

    void onSpeechTextResume();
}
