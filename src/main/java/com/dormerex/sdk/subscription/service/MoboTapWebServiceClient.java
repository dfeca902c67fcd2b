/*
 * Base for JSON web-service clients that sign every request URL they build. newUrlBuilder returns
 * a MoboTapWebServiceUrlBuilder whose build() signs the server base path plus the path and query,
 * and appends apikey and t parameters. It then parks that signature in the owning client's
 * mAuthTable, keyed by the final URL string. prepareRequest later removes the entry and sends it
 * as the Authorization header, so a URL must be built by this client before its request runs, and
 * each signature serves one request only. The server base comes from the dormerex.server system
 * property, or a default host, and update() re-reads it for every registered client.
 */
package com.dormerex.sdk.subscription.service;

import android.net.Uri;
import android.text.TextUtils;

import com.dormerex.sdk.subscription.util.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.json.JSONArray;

public abstract class MoboTapWebServiceClient extends JsonWebServiceClient {
  /**
   * Clients that update() retargets: the three-argument constructor adds to it, and finalize
   * removes the instance.
   */
  private static final ArrayList<MoboTapWebServiceClient> MOBOTAP_SERVICE_CLIENTS =
      new ArrayList<MoboTapWebServiceClient>();

  public static final String KEY_PROP_SERVER = "dormerex.server";

  protected static final String QUERY_API_KEY = "apikey";

  protected static final String QUERY_TIMESTAMP = "t";

  protected static final String PATH_DIR_SERVICES = "services";

  protected static final String PATH_DIR_API = "api";

  /**
   * Returns an empty array, never null, when the JSON array is null; values are copied in index
   * order.
   */
  protected static final String[] parseStringArray(JSONArray array) {
    List<String> list = new ArrayList<String>();
    if (null != array) {
      int len = array.length();
      for (int index = 0; index < len; index++) {
        String value = array.optString(index);
        if (null != value)
          list.add(value);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * The digest input is the timestamp digits, then the upper-cased URL part, then the secret,
   * joined with no separator. For timestamp 1000, part "/api/v1?x=1" and secret "k", md5String
   * receives "1000/API/V1?X=1k", and its result is upper-cased again.
   */
  private static final String generateAuthorizationHeader(String urlString,
      String secretKey, long timestamp) {
    return SecurityUtil.md5String(timestamp + urlString.toUpperCase(Locale.US) + secretKey)
        .toUpperCase(Locale.US);
  }
  /**
   * An unset or empty property yields the built-in default host.
   */
  private static String initServerUrl() {
    String server = System.getProperty(KEY_PROP_SERVER);
    if (TextUtils.isEmpty(server)) {
      server = "http://service.subscription-host.example";
    }
    
    return server;
  }
  /**
   * Call this after changing the dormerex.server property. It refreshes the static default used by
   * clients created later and pushes the new URL to every registered existing client.
   */
  protected static final void update() {
    String server = initServerUrl();
    SERVER_URL = server;
    for (MoboTapWebServiceClient client : MOBOTAP_SERVICE_CLIENTS)
        client.setServerUrl(server);
  }
  
  /**
   * Set when the class loads. Constructors hand the value to the superclass, so each client keeps
   * the URL that was current when it was created until update() runs.
   */
  protected static String SERVER_URL = initServerUrl();

  private final String mAPIKey;
  private final String mAPISecret;
  private final String mServiceName;
  private final String mServiceVersion;

  /**
   * Holds pending signatures keyed by the full URL string. Every read and write is inside a
   * synchronized block on this map.
   */
  private final HashMap<String, String> mAuthTable =
      new HashMap<String, String>();

  /**
   * Uses the "api" service name, so built URLs carry the path api/<version>. Only this constructor
   * registers the client for update().
   */
  protected MoboTapWebServiceClient(String apiKey, String secretKey,
      String serviceVersion) {
    super(SERVER_URL);
    mAPIKey = apiKey;
    mAPISecret = secretKey;
    mServiceName = PATH_DIR_API;
    mServiceVersion = serviceVersion;
    MOBOTAP_SERVICE_CLIENTS.add(this);
  }

  /**
   * Any service name other than "api" produces the path services/<name>/<version>.
   */
  protected MoboTapWebServiceClient(String apiKey, String secretKey,
      String serviceName, String serviceVersion) {
    super(SERVER_URL);
    mAPIKey = apiKey;
    mAPISecret = secretKey;
    mServiceName = serviceName;
    mServiceVersion = serviceVersion;
  }
  
  @Override
  protected void finalize() throws Throwable {
    MOBOTAP_SERVICE_CLIENTS.remove(this);
    super.finalize();
  }

  public final String getServiceName() {
    return mServiceName;
  }

  public final String getServiceVersion() {
    return mServiceVersion;
  }

  protected final String getAPIKey() {
    return mAPIKey;
  }

  protected final String getAPISecret() {
    return mAPISecret;
  }

  /**
   * Removes the entry instead of reading it, so a second request for the same URL string gets
   * null, as does a URL that was not built through this client.
   */
  protected final String getAuthorization(String urlString) {
    synchronized (mAuthTable) {
      return mAuthTable.remove(urlString);
    }
  }

  @Override
  protected boolean isDummySSL() {
    return false;
  }



  @Override
  protected WebServiceUrlBuilder newUrlBuilder() {
    return newUrlBuilder(mServiceVersion, false);
  }

  @Override
  protected WebServiceUrlBuilder newUrlBuilder(boolean https) {
    return newUrlBuilder(mServiceVersion, https);
  }

  protected WebServiceUrlBuilder newUrlBuilder(String version) {
    return newUrlBuilder(version, false);
  }

  protected WebServiceUrlBuilder newUrlBuilder(String version, boolean https) {
    String serverUrl = getServerUrl();
    if (https && serverUrl.startsWith("http"))
      serverUrl = serverUrl.replaceFirst("http", "https");
    return new MoboTapWebServiceUrlBuilder(this, mAPIKey, mAPISecret,
        serverUrl, mServiceName, version);
  }

  @Override
  protected final void prepareRequest(HttpRequest request, String urlString,
      Object... args) {
    // Looks the signature up by exact string, so urlString must equal what build() returned.
    String authorization = getAuthorization(urlString);
    request.addHeader("Authorization", authorization);
  }

  protected final void putAuthorization(String urlString, String authorization) {
    synchronized (mAuthTable) {
      mAuthTable.put(urlString, authorization);
    }
  }

  protected static class MoboTapWebServiceUrlBuilder extends
      WebServiceUrlBuilder {
    private final String mAPIKey;
    private final String mAPISecret;
    private final MoboTapWebServiceClient mClient;

    protected MoboTapWebServiceUrlBuilder(MoboTapWebServiceClient client,
        String apiKey, String secretKey, String serverUrl, String service,
        String serviceVersion) {
      super(serverUrl);
      // Builds the fixed prefix through the superclass setPath, because the override below only
      // appends segments.
      if (PATH_DIR_API.equals(service))
      super.setPath(PATH_DIR_API, serviceVersion);
      else
        super.setPath(PATH_DIR_SERVICES, service, serviceVersion);
      mClient = client;
      mAPIKey = apiKey;
      mAPISecret = secretKey;
    }

    @Override
    public String build() {
      // build authorization
      Uri serverUri = Uri.parse(getServerUrl());
      String basePath = serverUri.getPath();
      String pathAndQuery = buildPathAndQuery();
      if (!TextUtils.isEmpty(basePath))
        pathAndQuery = basePath + pathAndQuery;
      long timestamp = System.currentTimeMillis();
      String authorization = MoboTapWebServiceClient.generateAuthorizationHeader(pathAndQuery, mAPISecret,
          timestamp);
      // append auth and timestamp
      addQuery(QUERY_API_KEY, mAPIKey);
      addQuery(QUERY_TIMESTAMP, timestamp);
      String urlString = super.build();

      // Stored under the exact returned string so that prepareRequest can find it.
      mClient.putAuthorization(urlString, authorization);
      return urlString;
    }

    @Override
    public void setPath(Object... segements) {
      appendPath(segements);
    }
  }
}
