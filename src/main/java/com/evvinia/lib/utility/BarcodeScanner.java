/*
 * Starts a barcode scan in an external scanner app or in the app's own scan activity, and turns
 * the returned Intent into code strings. The static fields act as shared configuration: targetApp
 * picks the intent action and which result extra is read, targetPackage and nativeScanActivity
 * pick the receiving activity, and the prompt, focus and delay fields become extras. Calls should
 * run in this order: init once (so error texts come from resources), then a start method, then
 * getScanResult from the caller's onActivityResult with the same targetApp still set.
 * normalizeCode and stripCheckDigit clean up codes afterwards.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 *   This class can be used to start the zxing app for scanning a barcode
 *   and even run its own internal scanner screen.
 */
public class BarcodeScanner {
  /**
   * Sent as an extra only when it is at least 1000; smaller values, including the default 0, leave
   * the scanner's own delay in place.
   */
  public static long autoFocusDelayMs = 0;
  /**
   * Any "{format}" in this text is replaced by the format list of the scan being started.
   */
  public static String promptMessage = "";
  /**
   * A value of 1 selects the pic2shop action and its BARCODE result extra; every other value uses
   * the ZXing action and SCAN_RESULT.
   */
  public static long targetApp = 0;
  /**
   * A value longer than one character makes the intent explicit; a value equal to the caller's own
   * package, together with nativeScanActivity, routes the scan to the local activity.
   */
  public static String targetPackage = null;
  public static Class<?> nativeScanActivity = null;

  public static int focusOption = 0;

  // default messages, overridden from resources in init
  private static String noAppMessage = "App not found, please install";
  private static String launchErrorMessage = "Unable to start app";

  private static boolean initialized = false;

  /**
   * Runs only once per process because of the initialized flag, so later calls with another
   * Context change nothing; a resource id of 0 means the string is not defined, and the English
   * default stays.
   */
  public static void init(Context context) {
    if (initialized) {
      return;
    }
    initialized = true;
    int resId;

    resId = context.getResources().getIdentifier("error_no_app", "string", context.getPackageName());
    if (resId != 0) {
      BarcodeScanner.noAppMessage = ResourceText.getString(context, resId);
    }

    resId = context.getResources().getIdentifier("error_no_launch", "string", context.getPackageName());
    if (resId != 0) {
      BarcodeScanner.launchErrorMessage = ResourceText.getString(context, resId);
    }
  }

  public static boolean startProductScan(Activity activity, int scanRequest, int twoPartOption) {
    return startScanWithIntent(activity, scanRequest, twoPartOption, "PRODUCT_MODE", "EAN_13,UPC_E,RSS_14", null);
  }

  public static boolean startProductScanWithUpcA(Activity activity, int scanRequest, int twoPartOption) {
    return startScanWithIntent(activity, scanRequest, twoPartOption, "PRODUCT_MODE", "EAN_13,UPC_E,RSS_14,UPC_A", null);
  }

  /**
   * With ean8only the scanner accepts only EAN-13 and EAN-8; otherwise UPC-A and the UPC/EAN
   * extension are also allowed.
   */
  public static boolean startEanScan(Activity activity, int scanRequest, int twoPartOption, boolean ean8only) {
    String format = ean8only ? "EAN_13,EAN_8" : "EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A";
    return startScanWithIntent(activity, scanRequest, twoPartOption, "PRODUCT_MODE", format, null);
  }

  /**
   *  For scanning one-dimensional barcodes of any of the common product formats
   */
  public static boolean startOneDScan(Activity activity, int scanRequest, int twoPartOption) {
    return startScanWithIntent(activity, scanRequest, twoPartOption, "ONE_D_MODE", "EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A,UPC_E,RSS_14", null);
  }

  /**
   *  The low-level function for scanning a barcode with parameters
   *  No validation done on passed parameters
   */
  public static boolean startScanWithIntent(Activity activity, int scanRequest, int twoPartOption, String scanMode, String formatList, Bundle extras) {
    try {
      // Any targetApp other than 1 falls back to the ZXing action.
      String barcodeBroadcastName = targetApp == 1 ? "com.visionsmarts.pic2shop.SCAN" : "com.google.zxing.client.android.SCAN";

      Intent request = new Intent(barcodeBroadcastName);
      // this makes it an "explicit" instead of an "implicit" intent
      if (targetPackage != null && targetPackage.length() > 1) {
        request.setPackage(targetPackage);
      }

      // special case for self-calling the local scanner activity
      if (targetPackage != null && targetPackage.equals(activity.getPackageName()) && nativeScanActivity != null) {
        // This replaces the intent built above, so any setPackage is dropped, and the action is
        // always the ZXing one whatever targetApp says.
        request = new Intent(activity, nativeScanActivity);
        request.setAction("com.google.zxing.client.android.SCAN");
      }

      // When extras are passed, none of the static configuration or the prompt is added.
      if (extras != null) {
        // extras given, use them as is
        request.putExtras(extras);
      } else {
        request.putExtra("PROMPT_MESSAGE", promptMessage.replace("{format}", formatList));
        if (scanMode != null && scanMode.length() > 0) {
          request.putExtra("SCAN_MODE", scanMode);
        }
        if (formatList != null && formatList.length() > 0) {
          request.putExtra("SCAN_FORMATS", formatList);
        }
        if (autoFocusDelayMs >= 1000) {
          request.putExtra("SCAN_AUTOFOCUS_DELAY_MS", autoFocusDelayMs);
        }
        if (focusOption != 0) {
          request.putExtra("SCAN_FOCUS_OPTION", focusOption);
        }
        // a default
        twoPartOption = twoPartOption == -1 ? 0 : twoPartOption;
        // A twoPartOption of -1 has already been mapped to 0 on the line above.
        request.putExtra("SCAN_TWO_PART_OPTION", twoPartOption);
      }

      // The result comes back in the activity's onActivityResult under scanRequest; true only
      // means the launch did not throw.
      activity.startActivityForResult(request, scanRequest);
      return true;
    } catch (ActivityNotFoundException e) {
      // Only a missing app shows the dialog; any other launch failure returns false silently.
      showNoAppError(activity);
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Always returns two non-null strings, code then extension; for pic2shop the code comes from
   * BARCODE, but the extension is still read from the ZXing extra.
   */
  public static String[] parseScanResultFields(Intent i) {
    if (i == null) {
      return new String[] { "", "" };
    }
    String code = i.getStringExtra("SCAN_RESULT");
    String codeExt = i.getStringExtra("SCAN_RESULT_UPC_EAN_EXTENSION");
    if (targetApp == 1) {
      code = i.getStringExtra("BARCODE");
    }
    return new String[] { code != null ? code : "", codeExt != null ? codeExt : "" };
  }

  /**
   * Returns null unless the result is RESULT_OK with a non-empty code. Example: "0012345678905"
   * with oneD becomes "012345678905"; with appendFullResult and extension "12" it becomes
   * "01234567890512".
   */
  public static String getScanResult(int resultCode, Intent i, boolean appendFullResult, boolean oneD) {
    String ret = null;
    if (resultCode == Activity.RESULT_OK) {
      try {
        String[] fields = parseScanResultFields(i);
        String code = fields[0];
        String code2 = fields[1];
        AppLog.verbose("SCAN", "returned **" + code + "**" + code2 + "**");
        if (code.length() > 0) {
          // drop one leading zero from a code starting with 00
          if (oneD && code.startsWith("00")) {
            code = code.substring(1);
          }
          ret = (appendFullResult && code2.length() > 0) ? code + code2 : code;
          return ret;
        }
      } catch (Exception e) {
      }
    }
    return ret;
  }

  /**
   * Called by Activities when scanning not available and we need to inform the user
   */
  public static void showNoAppError(Activity _this) {
    // see values/strings for messages
    String msg = "";
    // Any targetApp other than 0 or 1 leaves the app name empty.
    if (targetApp == 0) {
      msg = "ZXing";
    }
    if (targetApp == 1) {
      msg = "Pic2Shop";
    }
    // The app name is placed after a blank line where the message contains "{app}".
    msg = BarcodeScanner.noAppMessage.replace("{app}", "\n\n"+ msg);
    UiHelper.showAlertDialog(_this, launchErrorMessage, msg, 0, ResourceText.getString(_this, StringRes2.ok), null, null, null);
  }

  /**
   * Trims, optionally removes dashes, then cuts at the first '.' unless it is at position 0: "
   * 12-34.0 " with removeDash gives "1234", and ".5" stays ".5".
   */
  public static String normalizeCode(String s, boolean removeDash) {
    if (s == null) {
      return "";
    }
    s = s.trim();
    if (removeDash) {
      s = s.replace("-", "");
    }
    int pf = s.indexOf('.');
    return pf > 0 ? s.substring(0,  pf).trim() : s;
  }

  /**
   *
   * Returns a normalized version of an EAN13 without the last number
   */
  public static String stripCheckDigit(String code) {
    // first normalize code
    code = normalizeCode(code, true);

    int len = code.length();
    // len is the normalized length. A 13-digit code starting with 97 (but not 979 or 977) loses
    // its three-digit prefix and last digit: "9781234567897" becomes "123456789". A 10-character
    // code loses only its last character: "0306406152" becomes "030640615". Other codes are
    // returned normalized.
    if (len == 13 && !(code.startsWith("979") || code.startsWith("977")) && code.startsWith("97")) {
      code = code.substring(3, len - 1);
    }
    if (len == 10) {
      code = code.substring(0, len - 1);
    }
    return code;
  }
}
