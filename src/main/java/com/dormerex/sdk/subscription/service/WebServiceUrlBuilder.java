package com.dormerex.sdk.subscription.service;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Builds serverUrl + "/seg/seg?name=value&...", segments and values URL-encoded. */
public class WebServiceUrlBuilder {
  private final String mServerUrl;
  private final List<String> mPath = new ArrayList<String>();
  private final StringBuilder mQuery = new StringBuilder();

  public WebServiceUrlBuilder(String serverUrl) {
    mServerUrl = serverUrl;
  }

  public String getServerUrl() {
    return mServerUrl;
  }

  public void setPath(Object... segments) {
    mPath.clear();
    appendPath(segments);
  }

  public void appendPath(Object... segments) {
    for (Object segment : segments)
      mPath.add(String.valueOf(segment));
  }

  public void addQuery(String name, Object value) {
    mQuery.append(mQuery.length() == 0 ? '?' : '&').append(Uri.encode(name)).append('=')
        .append(Uri.encode(String.valueOf(value)));
  }

  protected String buildPathAndQuery() {
    StringBuilder sb = new StringBuilder();
    for (String segment : mPath)
      sb.append('/').append(Uri.encode(segment));
    if (sb.length() == 0)
      sb.append('/');
    return sb.append(mQuery).toString();
  }

  public String build() {
    return mServerUrl + buildPathAndQuery();
  }
}
