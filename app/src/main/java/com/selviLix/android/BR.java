package com.selviLix.android;

/**
 * Ids of this module's bindable variables, as the data-binding classes read them (written by hand,
 * since no data-binding compiler runs in this build). 0 is "all variables"; every data-bound layout
 * here has the one variable "callback".
 */
public class BR {
  public static final int _all = 0;

  public static final int callback = 1;
}
