/*
 * Single-instance holder for a collection of text-to-speech engines. init creates the instance
 * only the first time it is called, and getInstance throws IllegalStateException until init has
 * run.
 */
package com.zalratec.laputa.client.epub;

import android.content.Context;

import com.zalratec.laputa.service.tts.BaseTTSEngine;

import java.util.ArrayList;

public class TtsManager 
{
    private static TtsManager sInstance;

    private final ArrayList<BaseTTSEngine> mTTSEngineCollection = 
        new ArrayList<BaseTTSEngine>();

    private TtsManager(Context ctx) 
    {
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static final void init(Context ctx) 
    {
        if (null == sInstance)
        {
            sInstance = new TtsManager(ctx);
        }
    }

    public static final void getInstance()
    {
        if (null == sInstance)
        {
            throw new IllegalStateException("call init first.");
        }
    }
}
