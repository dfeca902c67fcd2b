package com.dormerex.sdk.subscription.service;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;
import org.json.JSONObject;

/**
 * A client of a web service answering JSON. Subclasses build the URLs and sign the requests; the
 * request object only carries the headers, the call itself goes through HttpURLConnection.
 */
public abstract class JsonWebServiceClient {
  private static final int TIMEOUT = 30000;

  private String mServerUrl;

  protected JsonWebServiceClient(String serverUrl) {
    mServerUrl = serverUrl;
  }

  public String getServerUrl() {
    return mServerUrl;
  }

  public void setServerUrl(String serverUrl) {
    mServerUrl = serverUrl;
  }

  /** Whether the service runs with a dummy certificate; no call here acts on it. */
  protected abstract boolean isDummySSL();

  protected abstract WebServiceUrlBuilder newUrlBuilder();

  protected abstract WebServiceUrlBuilder newUrlBuilder(boolean https);

  /** Adds what the service wants (headers) to the request for urlString, as built. */
  protected abstract void prepareRequest(HttpRequest request, String urlString, Object... args);

  /**
   * POSTs the form (null values left out) to urlString and returns the answer as a JSON object,
   * or null when the call fails or the answer is not a JSON object.
   */
  protected JSONObject postJson(String urlString, Map<String, String> form) {
    HttpRequest request = new BasicHttpRequest("POST", urlString);
    prepareRequest(request, urlString);
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> field : form.entrySet()) {
      if (field.getValue() == null)
        continue;
      if (body.length() > 0)
        body.append('&');
      body.append(Uri.encode(field.getKey())).append('=').append(Uri.encode(field.getValue()));
    }
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlString).openConnection();
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      conn.setRequestMethod("POST");
      for (Header header : request.getAllHeaders())
        conn.addRequestProperty(header.getName(), header.getValue());
      byte[] bytes = body.toString().getBytes("UTF-8");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(bytes.length);
      OutputStream out = conn.getOutputStream();
      out.write(bytes);
      out.close();
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        return null;
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;)
        answer.write(buf, 0, n);
      in.close();
      return new JSONObject(answer.toString("UTF-8"));
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }
}
