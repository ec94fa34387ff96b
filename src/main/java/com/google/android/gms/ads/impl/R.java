package com.google.android.gms.ads.impl;

/** @noinspection ALL*/ 
public final class R {
  public static final class string {
    /**
     * Values run consecutively from s1 to s7. As compile-time constants they are inlined into
     * callers.
     */
    public static final int s1 = 2131492900;
  
    public static final int s2 = 2131492901;
  
    public static final int s3 = 2131492902;
  
    public static final int s4 = 2131492903;
  
    public static final int s5 = 2131492904;
  
    public static final int s6 = 2131492905;
  
    public static final int s7 = 2131492906;
  }
}
