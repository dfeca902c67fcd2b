package com.dormerex.sdk.subscription.util;

import java.util.regex.Pattern;

public final class StringUtil {
  private static final Pattern EMAIL =
      Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

  private StringUtil() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmailValid(String email) {
    return email != null && EMAIL.matcher(email.trim()).matches();
  }
}
