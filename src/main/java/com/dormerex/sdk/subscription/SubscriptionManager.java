/*
 * Keeps one instance, bound to the application context, that sends an email subscription in the
 * background and remembers the address of the last one that succeeded. startSubscribe checks the
 * network and then runs a LoadTask. The task's background step passes the product key, email,
 * client identifier and extra bundle to SubscriptionServiceClient.subscribe. The listener from
 * setSubscribeListener hears when the task begins, completes or is cancelled. A true result saves
 * the email in private preferences, where getSubscribedEmail reads it. Set the listener before
 * calling startSubscribe, or onSubscribeBegin is missed.
 */
package com.dormerex.sdk.subscription;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.dormerex.sdk.subscription.service.subscription.SubscriptionServiceClient;
import com.dormerex.sdk.subscription.util.StringUtil;
import com.dormerex.sdk.subscription.util.ToolUtil;

public class SubscriptionManager extends ContextWrapper {

  private static final String PREF = "newsletter_config";
  private static final String KEY_SUBSCRIBE = "subscribe";
  private static final String KEY_CLIENT_GUID = "client_guid";
  private static final String PREF_FILE = "localConfig";

  private static SubscriptionManager sInstance;

  /**
   * The first caller's context fixes the instance and later calls ignore their argument. Holding
   * the application context rather than the caller's context keeps the singleton from pinning an
   * activity.
   */
  public static SubscriptionManager getInstance(Context context) {
    if (sInstance == null)
      sInstance = new SubscriptionManager(context.getApplicationContext());
    return sInstance;
  }

  private final Context mContext; 
  private final SharedPreferences mPreferences;
  /**
   * Prefers the identifier saved under client_guid in the localConfig preferences, which are a
   * separate file from mPreferences. When that value is missing (getString gives null) or empty,
   * it falls back to the device's Settings.Secure ANDROID_ID.
   */
  private String getClientGUID(Context context) {
    String guid = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
      .getString(KEY_CLIENT_GUID, null);
    if (StringUtil.isNullOrEmpty(guid))
     guid = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    return guid;
  }
  /**
   * Returns "" until some task has finished with a true result; after that it returns the email of
   * the most recent such task.
   */
  public String getSubscribedEmail() {
    return mPreferences.getString(KEY_SUBSCRIBE, "");
  }
  private SubscriptionManager(Context base) {
    super(base);
    mContext = base;
    // Resolves through the base context installed by super(base), so the preferences belong to the
    // application.
    mPreferences = getSharedPreferences(PREF, MODE_PRIVATE);
  }
  
  /**
   * Without a network only a short toast appears, and no listener callback fires. Each call starts
   * its own task, so overlapping calls may finish in any order, and whichever true result arrives
   * last decides the stored email.
   */
  public void startSubscribe(
      String email, String productKey, Bundle extra) {
    if (ToolUtil.isNetworkAvailable(mContext)) {
     LoadTask task = new LoadTask(email, productKey, extra);
     task.execute();
    } else {
      Toast.makeText(mContext, "Network isn not avaible", Toast.LENGTH_SHORT).show();
    }
    
  }
  
  /**
   * The listener is read each time a callback fires rather than captured per task, so replacing or
   * clearing it also affects tasks that are already running.
   */
  public void setSubscribeListener(SubscriptionListener listener) {
    mSubscribeListener = listener;
  }
  
  private SubscriptionListener mSubscribeListener;
  /**
   * Carries one request's arguments; doInBackground runs off the main thread, while the begin,
   * complete and cancel callbacks run on the main thread.
   */
  private class LoadTask extends AsyncTask<Void, Void, Boolean> {
    private final String mEmail;
    private final String mProductKey;
    private final Bundle mBundle;
    
    public LoadTask(String email, String productKey, Bundle extra) {      
      mEmail = email;
      mProductKey = productKey;
      mBundle = extra;
      
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
      SubscriptionServiceClient client 
        = SubscriptionServiceClient.getInstace();
      return client.
          subscribe(mProductKey, mEmail, getClientGUID(mContext), mBundle);
           
    }
    
    /* (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
      if (null != mSubscribeListener)
        mSubscribeListener.onSubscribeCancel();
      super.onCancelled();
    }
    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Boolean result) {
      if (null != mSubscribeListener)
        mSubscribeListener.onSubscribeComplete(result);
      // The listener hears the result before the email is saved, so calling getSubscribedEmail
      // inside onSubscribeComplete still returns the previous address.
      if (result) {
        final SharedPreferences.Editor editor
                = mPreferences.edit();
        editor.putString(KEY_SUBSCRIBE, mEmail);
        editor.commit();
      }
      super.onPostExecute(result); 
    } 
    
    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
      if (null != mSubscribeListener)
        mSubscribeListener.onSubscribeBegin();
      super.onPreExecute();
    }
    
   
  } 
  
  public interface SubscriptionListener {
    void onSubscribeBegin();
    void onSubscribeComplete(boolean subscribed);
    void onSubscribeCancel();
  }
}
