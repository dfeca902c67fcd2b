/*
 * Stand-in for the outside Chinese read-aloud app (package com.shoushuo.android.tts): the Service
 * the reader binds with the action "com.shoushuo.android.tts.intent.action.InvokeTts". It makes no
 * sound: it keeps each text it is asked to speak and at once reports speakCompleted to the
 * registered callbacks, as the real app does when an utterance ends.
 */
package com.shoushuo.android.tts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TtsService extends Service {
    /** The texts asked to be spoken, oldest first. */
    public static final List<String> spokenTexts = new CopyOnWriteArrayList<String>();

    private final List<ITtsCallback> callbacks = new CopyOnWriteArrayList<ITtsCallback>();

    private final ITts.Stub binder = new ITts.Stub() {
        public void initialize() {
        }

        public void speak(String text, int queueMode) throws RemoteException {
            spokenTexts.add(text);
            for (ITtsCallback cb : callbacks) {
                cb.speakCompleted();
            }
        }

        public void stop() {
        }

        public void registerCallback(ITtsCallback cb) {
            if (cb != null && find(cb) == null) {
                callbacks.add(cb);
            }
        }

        public void unregisterCallback(ITtsCallback cb) {
            if (cb != null) {
                callbacks.remove(find(cb));
            }
        }

        private ITtsCallback find(ITtsCallback cb) {
            for (ITtsCallback c : callbacks) {
                if (c.asBinder() == cb.asBinder()) {
                    return c;
                }
            }
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
