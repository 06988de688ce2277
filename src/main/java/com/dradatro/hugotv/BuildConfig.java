package com.dradatro.hugotv;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
