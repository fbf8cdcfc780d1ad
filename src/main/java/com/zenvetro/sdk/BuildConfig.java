package com.zenvetro.sdk;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
