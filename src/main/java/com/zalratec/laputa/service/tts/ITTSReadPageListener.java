package com.zalratec.laputa.service.tts;

/**
 * 监听当前页朗读结束的回调
 */
public interface ITTSReadPageListener {
    /**
     * 朗读完当前页
     */
    void onPageReadCompleted();
}
