/*
 * Writes one debug log entry under the Dummy tag when called.
 */
package com.android.internal.telephony;

import android.util.Log;

public class Dummy {
  public static void whatever() {
    Log.d("Dummy", "whatever");
  }
}
