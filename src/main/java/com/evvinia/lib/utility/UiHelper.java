/*
 * Static Android helpers for toasts, the clipboard, share, e-mail and URL intents, a family of
 * AlertDialog builders, keyboard control, resolving a Uri to a file path, saving an image to the
 * gallery and posting a notification. The dialog methods report the user's choice through the
 * ActionRequest passed in: a button handler writes its selection, and sometimes its value, and
 * then calls execute(), so the caller reads the outcome inside that callback. Most dialog
 * overloads fill in defaults and forward to one fuller variant that builds, shows and returns the
 * AlertDialog. Toast requests are routed onto the main thread from any caller thread. The class
 * keeps no state of its own; the only state the dialogs share with the caller is the ActionRequest
 * object.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;

public class UiHelper {

    /**
     * Builds an ACTION_SEND text intent and opens it through a chooser titled chooserTitle;
     * returns true once the chooser is started. Any exception, including the one a null shareBody
     * throws on equals, lands in the catch, which shows a short toast and returns false.
     */
    public static boolean shareText(Activity activity, String subject, String shareBody, String link, String chooserTitle, String title) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The link is attached as the intent data only when it is non-null and non-empty; a
            // parse failure is ignored, so sharing still goes on without data.
            if (link != null && !link.equals("")) {
                try {
                    sharingIntent.setData(Uri.parse(link));
                } catch (Exception anex) {

                }
            }

            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody.equals("") ? link : shareBody);

            activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
            return true;
        } catch (Exception e) {
            // The toast text is the caller's title, a space, then the exception message, e.g.
            // "Share failed: No Activity found".
            showShortToast(activity, String.format("%s %s", title, e.getMessage()));
            return false;
        }
    }

    /**
     * The toast overloads differ only in the flag they pass on: showToast(Activity) and both
     * showShortToast variants pass false, showToast(Context) passes true. Because an Activity is a
     * Context, the compile-time type of the argument picks the overload.
     */
    public static void showToast(Activity parent, String message) {
        showToastOnUiThread(parent, message, false);
    }

    public static void showShortToast(Context context, String message) {
        showToastOnUiThread(context, message, false);
    }

    /**
     * Resolves the string resource through the private showToastResource before it is shown.
     */
    public static void showShortToast(Context context, int messageId)
    {
        showToastResource(context, messageId, false);
    }

    public static void showToast(Context context, String message) {
        showToastOnUiThread(context, message, true);
    }
    
    public static void showToastResource(Activity parent, int messageId) {
        showToastResource(parent, messageId, false);
    }

    /**
     * Uses the android.text ClipboardManager, which has setText. Returns true on success; on any
     * failure, such as a missing service, it toasts the error and returns false.
     */
    public static boolean copyTextToClipboard(Context context, String text)
    {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            return true;
        } catch (Exception e) {

            // The error_clip text and the exception message are joined with no separator, so any
            // spacing must come from the resource string itself.
            showShortToast(context, String.format("%s%s", ResourceText.getString(context, StringRes2.error_clip), e.getMessage()));
            return false;
        }
    }

    /**
     * Resolves the id to text with ResourceText.getString on the calling thread, then hands the
     * text to showToastOnUiThread.
     */
    private static void showToastResource(final Context context, final int messageId, final boolean longToast) {
        showToastOnUiThread(context, ResourceText.getString(context, messageId), longToast);
    }

    /**
     * The public Context overload passes true, while the Activity overload above passes false.
     */
    public static void showToastResource(final Context context, final int messageId)
    {
        showToastResource(context, messageId, true);
    }


    // the toast is always short; longToast is not used
    private static void showToastOnUiThread(final Context context, final String message, final boolean longToast) {
        // Every message is logged as a warning before the toast is queued. An Activity uses
        // runOnUiThread, which runs at once when already on the UI thread. Any other Context posts
        // to a Handler on the main looper, so the toast always shows later, even when called from
        // the main thread.
        try {
            // The log tag tells which path was taken: "MessageUI" for an Activity, "Message"
            // otherwise.
            if (context instanceof Activity) {
                AppLog.warn("MessageUI", message);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                AppLog.warn("Message", message);
                // The toast is posted to the main thread, which always has a running looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // Failures are only logged, so a toast that cannot be shown never reaches the caller
            // as an exception.
            AppLog.error("message", "error: " + e.getMessage());
        }
    }

    public static boolean hasClipboardText(Context context) {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Unlike getClipboardText, this has no try block, so a failure to get the service reaches
        // the caller.
        return clipboard.hasText();
    }
    public static String getClipboardText(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // When the clipboard is empty, getText() returns null and toString throws; the catch
            // turns that, or any other failure, into an empty string.
            return clipboard.getText().toString();
        } catch(Exception e) {
            return "";
        }
    }

    
    /**
     * Thin pass-through so UI code can check connectivity through this class.
     */
    public static boolean isOnline(Context context){
        return NetworkUtil.isOnline(context);
    }
    
    /**
     * A two-button yes/no dialog: with button3 null, showYesNoDialog adds no neutral button, so
     * the request sees selection 1 or 0.
     */
    public static AlertDialog showConfirmDialog(Activity context, String messageTitle, String messageBody, final ActionRequest request) {
        return showYesNoDialog(context, messageTitle, messageBody, request, null, 0, null);
    }
    
	/**
	 * Opens the system wireless settings screen for a result under requestCode; if it can't be
	 * started, the error is swallowed and nothing is shown.
	 */
	public static void openWirelessSettings(Activity context, int requestCode) {
    	try {
    		context.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Fills in no neutral button and no neutral listener.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String body, int icon, String button1, String button2, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return showAlertDialog(context, title, body, icon, button1, null, button2, positiveListener, null, negativeListener);
	}

	public static AlertDialog showAlertDialog(Context context, String title, String body, int icon, String positiveText, String neutralText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener) {
        return showAlertDialog(context, title, body, icon, positiveText, neutralText, negativeText, positiveListener, neutralListener, negativeListener, false);
	}
	/**
	 * Each button is added only when its text is non-null. A null listener still gives a button
	 * that just dismisses the dialog. The dialog is shown before it is returned.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String body, int icon, String positiveText, String neutralText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener, boolean linkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);
    
        if (icon != 0) {
        	builder.setIcon(icon);
        }
        if (positiveText != null) {
        	builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
        	builder.setNegativeButton(negativeText, negativeListener);
        }
        // The neutral button needs both text and a listener, unlike the positive and negative
        // buttons.
        if (neutralListener != null && neutralText != null) {
        	builder.setNeutralButton(neutralText, neutralListener);
        }
        
        AlertDialog alert = builder.create();
        alert.show();

        // The message TextView exists only after show(), so this lookup must come after it.
        // Setting the text again lets the autolink mask turn URLs, e-mail addresses and phone
        // numbers into links. Lookup failures are ignored, and the dialog is still returned.
        try {
            TextView message = (TextView)alert.findViewById(android.R.id.message);
            if (message != null) {
                if (linkUrl) {
                    message.setAutoLinkMask(Linkify.ALL);
                }

                // re-apply the text so the link mask takes effect
                message.setText(message.getText());
            }
        } catch (Exception e) {
        }
        
        return alert;
	}

    /**
     * These overloads pass arrayResId 0 or items null, so exactly one of a given array or a
     * string-array resource supplies the entries, then forward to the private seven-argument
     * variant.
     */
    public static AlertDialog showSingleChoiceDialog(final Context context, final String title, final CharSequence[] items, final int checkedItem, final String button3, final ActionRequest request) {
        return showSingleChoiceDialog(context, title, items, 0, checkedItem, button3, request);
    }
    public static AlertDialog showSingleChoiceDialog(final Context context, final String title, final CharSequence[] items, final int checkedItem, final ActionRequest request) {
        return showSingleChoiceDialog(context, title, items, 0, checkedItem, null, request);
    }
    public static AlertDialog showSingleChoiceDialog(final Context context, final String title, final int arrayResId, final int checkedItem, final ActionRequest request) {
        return showSingleChoiceDialog(context, title, null, arrayResId, checkedItem, null, request);
    }
    /**
     * Tapping a row sets selection to its index and executes at once, so no OK button is needed.
     * Dismissing with back or outside touch executes with selection -1.
     */
    public static AlertDialog showListDialog(final Context context, final String title, final CharSequence[] items, final ActionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                request.selection = id;

                request.execute();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.selection = -1;

                request.execute();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }
    private static AlertDialog showSingleChoiceDialog(final Context context, final String title, final CharSequence[] items, final int arrayResId, final int checkedItem, final String button3, final ActionRequest request) {
        return showSingleChoiceDialog(context, title, items, null, arrayResId, checkedItem, button3, request);
    }
    /**
     * Flow: a tap only records the index in request.selection, OK executes with whatever selection
     * holds, Cancel sets -1 and cancels without executing, and the optional third button executes
     * with -99. checkedItem only marks the row; if the user presses OK without tapping, selection
     * keeps the value the caller left in it.
     */
    public static AlertDialog showSingleChoiceDialog(final Context context, final String title, CharSequence[] entries, ListAdapter adapter, final int arrayResId, final int checkedItem, final String button3, final ActionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        
        AlertDialog alert;
        // Entries come from the resource only when none were passed. An explicit adapter takes
        // priority over both.
        if (entries == null && arrayResId != 0)
            entries = context.getResources().getStringArray(arrayResId);
        if (adapter == null && entries != null)
            adapter = new ArrayAdapter<CharSequence>(context, LayoutRes2.select_dialog_singlechoice, entries);
        
        // With no adapter, entries must also be null here, since a non-null entries array would
        // already have produced an adapter above.
        if (adapter != null)
            builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    request.selection = id;
                }
            });
        else 
            builder.setSingleChoiceItems(entries, checkedItem, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    request.selection = id;
                }
            });

        // dialog.cancel() fires no cancel listener from this method, so the request is not
        // executed on Cancel.
        builder.setNegativeButton(ResourceText.getString(context, StringRes2.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                request.selection = -1;

                dialog.cancel();
            }
        });
        builder.setPositiveButton(ResourceText.getString(context, StringRes2.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                request.execute();
            }
        });
        
        if (button3 != null) {
            builder.setNeutralButton(button3, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // -99 marks the neutral button, distinct from any row index and from -1 for
                    // Cancel.
                    request.selection = -99;

                    request.execute();
                }
            });
        }
        // The ListView exists once create() has run, so the scrollbar settings go between create()
        // and show(); a null list, as when neither adapter nor entries exist, would throw here.
        alert = builder.create();
        // keep the list scrollable with an always visible scrollbar
        ListView lv2 = alert.getListView();
        lv2.setNestedScrollingEnabled(false);
        lv2.setVerticalScrollBarEnabled(true);
        lv2.setScrollbarFadingEnabled(false);
        alert.show();
        return alert;
    }

    
    /**
     * Shows the Cancel button by default.
     */
    public static AlertDialog showInputDialog(final Context context, int inputType, boolean numberSignAllowed, String title, String body, final ActionRequest request) {
        return showInputDialog(context, inputType, numberSignAllowed, true, title, body, request);
    }
    
    /**
     * Shows a single-line EditText seeded with request.initialText. OK copies the text to
     * request.value, sets selection 1, hides the keyboard and executes. Cancel only hides the
     * keyboard and does not execute.
     */
    public static AlertDialog showInputDialog(final Context context, final int inputType, boolean numberSignAllowed, boolean showNegative, String title, String body, final ActionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);
    
        final EditText input = new EditText(context);
        // start with the previous value
        input.setText(request.initialText);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // inputType codes are remapped before use: 2 becomes 4, and 4 without sign permission
        // becomes 3. For example, inputType 2 with numberSignAllowed false goes 2 → 4 → 3. Any
        // code other than 1, 3 or 4 after this leaves the plain text class set above.
        int innerInputType = inputType;
        
        if (innerInputType == 2)
        {
            innerInputType = 4;
        }
        
        if (!numberSignAllowed && innerInputType == 4)
        {
            innerInputType = 3;
        }
        
        // Code 1 gives a number keyboard. Code 4 sets the same flags as code 3 and then sets the
        // raw type to numbers.
        if (innerInputType == 1)
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (innerInputType == 2)
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        if (innerInputType == 3)
            input.setInputType(524465);
        if (innerInputType == 4)
        {
            input.setInputType(524465);
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Single-line, horizontally scrolling input keeps long values on one line inside the
        // dialog.
        input.setHorizontallyScrolling(true);
        input.setSingleLine();

        builder.setView(input);

        // The keyboard is hidden through the dialog window's context before execute(), so the
        // callback runs with the keyboard already dismissed.
        builder.setPositiveButton(ResourceText.getString(context, StringRes2.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                request.value = input.getText().toString();
                request.selection = 1;
                UiHelper.hideKeyboard(((AlertDialog)dialog).getWindow().getContext(), input);
                request.execute();
                
            }
        });
        if (showNegative) {
            // Hides the keyboard only; the request is not executed and request.value is not
            // changed.
            builder.setNegativeButton(ResourceText.getString(context, StringRes2.cancel), new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialog, int id) {
                    UiHelper.hideKeyboard(((AlertDialog)dialog).getWindow().getContext(), input);
                }
            });
        }

        AlertDialog alert = builder.create();
        

        // Installs the show listener that focuses the field and opens the keyboard; it must be set
        // before show() to fire on the first display.
        UiHelper.focusInputOnShow(alert, input);


        // With no Cancel button, back or outside touch still executes the request, with selection
        // and value unchanged from before the dialog opened.
        if (!showNegative) {
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    request.execute();
                }
            });
        }
        alert.show();
        return alert;
    }

    /**
     * Inflates the picker layout with a foreground and a background ColorPickerView and a sample
     * TextView that previews the pair. Preset swatches, a Reset neutral button and taps on the
     * pickers all refresh the sample from each picker's selectedColor. The pickers are handed to
     * the request before the dialog is shown through showViewDialog.
     */
    public static AlertDialog showColorPickerDialog(final Context context, final String title, final String subTitle, final ActionRequest request, int foregroundColor, int backgroundColor) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(LayoutRes2.textcolorpicker, null);
        final ColorPickerView fore = (ColorPickerView) layout.findViewById(IdRes2.textcolor_select_fore);
        final ColorPickerView back = (ColorPickerView) layout.findViewById(IdRes2.textcolor_select_back);
        final TextView example = (TextView) layout.findViewById(IdRes2.textcolorpicker_example_text);


        String button3 = ResourceText.getString(context, StringRes2.textcolorpicker_reset);
        // Reset sets both pickers to 0, refreshes the sample and executes the request at once;
        // exceptions are swallowed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    fore.setColor(0);
                    back.setColor(0);

                    example.setTextColor(fore.selectedColor);
                    example.setBackgroundColor(back.selectedColor);

                    request.execute();
                } catch (Exception ex) {

                }
            }
        };


        // foreground and background pairs, indexed by the tag of the preset views
        final int[][] colorBuckets = new int[][]{
                {0, 0}, // default
                {Color.BLACK, Color.WHITE},
                {Color.RED, Color.WHITE},
                {Color.BLUE, Color.WHITE},
                {Color.WHITE, Color.MAGENTA},
                {Color.WHITE, Color.RED},
                {Color.WHITE, Color.BLUE},
                {Color.WHITE, Color.BLACK},
                {Color.RED, Color.BLACK},
                {Color.CYAN, Color.BLACK},
                {Color.YELLOW, Color.BLACK},
                {Color.BLACK, Color.CYAN},
                {Color.BLACK, Color.YELLOW}
        };

        // A swatch's tag is parsed as an int index into colorBuckets, e.g. tag "2" selects red
        // text on white. A tag that isn't a number or falls outside 0..12 throws, and the catch
        // leaves the colors unchanged.
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int index = Integer.parseInt(((TextView) v).getTag().toString());
                    fore.setColor(colorBuckets[index][0]);
                    back.setColor(colorBuckets[index][1]);

                    example.setTextColor(fore.selectedColor);
                    example.setBackgroundColor(back.selectedColor);


                } catch (Exception ex) {
                }
            }
        };

        // Each swatch is drawn in its own pair, so it previews what it selects. The listener is
        // attached before the tag is parsed, so a swatch with a bad tag is still clickable but
        // does nothing.
        LinearLayout layout1 = (LinearLayout) layout.findViewById(IdRes2.default_colors1);
        for (int i = 0; i < layout1.getChildCount(); i++) {
            // The TextView cast is outside the try, so a child that isn't a TextView stops the
            // whole method with an exception.
            TextView child = (TextView) layout1.getChildAt(i);

            try {
                child.setOnClickListener(listener2);

                int index = Integer.parseInt(child.getTag().toString());
                child.setTextColor(colorBuckets[index][0]);
                child.setBackgroundColor(colorBuckets[index][1]);
            } catch (Exception ex) {

            }

        }
        LinearLayout layout2 = (LinearLayout) layout.findViewById(IdRes2.default_colors2);
        for (int i = 0; i < layout2.getChildCount(); i++) {
            TextView child = (TextView) layout2.getChildAt(i);

            try {
                child.setOnClickListener(listener2);

                int index = Integer.parseInt(child.getTag().toString());
                child.setTextColor(colorBuckets[index][0]);
                child.setBackgroundColor(colorBuckets[index][1]);
            } catch (Exception ex) {

            }

        }

        // The starting colors are applied after the swatch setup. The sample is not refreshed
        // here; it first updates on a picker or swatch tap.
        fore.setColor(foregroundColor);
        back.setColor(backgroundColor);


        // Clicking either picker copies both current colors into the sample.
        View.OnClickListener onActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    example.setTextColor(fore.selectedColor);
                    example.setBackgroundColor(back.selectedColor);

                } catch (Exception ex) {

                }
            }
        };

        fore.setOnClickListener(onActionListener);
        back.setOnClickListener(onActionListener);

        // The request gets the two picker views themselves, so their selectedColor values can be
        // read when execute runs.
        request.primaryData = fore;
        request.secondaryData = back;

        // The Reset text and listener become the neutral button. The default showViewDialog path
        // leaves selection unchanged on OK.
        return showViewDialog(context, title, subTitle, request, layout, button3, listener);
    }
    /**
     * request.primaryData holds the labels and secondaryData holds the same boolean array the
     * caller passed. selection starts at 0 and becomes 1 only on OK, which is the only button that
     * executes.
     */
    public static AlertDialog showMultiChoiceDialog(final Context context, String title, CharSequence[] items, boolean[] selected, final ActionRequest request) {
        request.primaryData = items;
        request.secondaryData = selected;
        request.selection = 0;
        AlertDialog.Builder builder;
        
        builder = new AlertDialog.Builder(context);
        
        builder.setTitle(title);
        
        // Each toggle writes straight into the caller's array through secondaryData. Cancel does
        // not undo those writes, so the caller's array reflects the last toggles even if the user
        // cancels.
        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                ((boolean[])request.secondaryData)[which] = isChecked;
            }
        }
        );
        
        
        builder.setPositiveButton(ResourceText.getString(context, StringRes2.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                request.selection = 1;
                
                request.execute();
            }
        });
        
        builder.setNegativeButton(ResourceText.getString(context, StringRes2.cancel), new DialogInterface.OnClickListener() {

            // Cancel just dismisses, without executing, so selection stays 0.
            public void onClick(DialogInterface dialog, int id) {
                        
                
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }
    
    /**
     * Adds no neutral button.
     */
    public static AlertDialog showViewDialog(Context context, String title, String body, ActionRequest request, View view) {
        return showViewDialog(context, title, body, request, view, null, null);
    }

    /**
     * Defaults: OK and Cancel shown, selection left unchanged on OK, dialog cancelable.
     */
    public static AlertDialog showViewDialog(Context context, String title, String body, ActionRequest request, View view, String button3, DialogInterface.OnClickListener neutralListener) {
        return showViewDialog(context, title, body, request, view, button3, neutralListener, true, true, false, true);
    }
    /**
     * Shows a caller-supplied view under a title and message. Only OK executes the request; Cancel
     * and cancelling do nothing further.
     */
    public static AlertDialog showViewDialog(Context context, String title, String body, ActionRequest request, View view, String button3, DialogInterface.OnClickListener neutralListener, boolean showPositive, boolean showNegative, boolean resultOnPositive, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);


        // A weak reference lets the request reach the view without keeping it alive after the
        // dialog is gone.
        request.viewRef = new WeakReference<>(view);
        builder.setView(view);
        
        
        if (showPositive)
            builder.setPositiveButton(ResourceText.getString(context, StringRes2.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // With resultOnPositive false, execute() sees whatever selection the request
                    // already held.
                    if (resultOnPositive) {
                        request.selection = 1;
                    }
                    request.execute();
                }
            });

        if (neutralListener != null && button3 != null) {
            builder.setNeutralButton(button3, neutralListener);
        }

        if (showNegative) {
            builder.setNegativeButton(ResourceText.getString(context, StringRes2.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
        }

        // When cancelable is false, back and outside touches don't close the dialog, so the user
        // must press a button.
        builder.setCancelable(cancelable);
        
        AlertDialog alert = builder.create();
        alert.show();
    return alert;
        
    }
    
    /**
     * Uses the ok string as the positive label; the chain then adds no neutral button.
     */
    public static AlertDialog showOkCancelDialog(Activity context, String messageTitle, String messageBody, ActionRequest passThrough) {
        return showOkCancelDialog(context, messageTitle, messageBody, passThrough, ResourceText.getString(context, StringRes2.ok));
    }
    
    public static AlertDialog showOkCancelDialog(Activity context, String messageTitle, String messageBody, final ActionRequest request, final CharSequence button1) {
        return showOkCancelDialog(context, messageTitle, messageBody, request, button1, null, 0, null);
    }
    
    /**
     * The positive button sets value "1" and selection 1. Cancel sets "0" and 0. Both execute.
     * Closing the dialog with back or an outside touch runs no listener here, so the request is
     * not executed.
     */
    public static AlertDialog showOkCancelDialog(Activity context, String messageTitle, String messageBody, final ActionRequest request, final CharSequence button1, String button3, final int button3Value, final Runnable neutralListener) {
        AlertDialog.Builder builder;
        
        builder = new AlertDialog.Builder(context);
        
        builder.setTitle(messageTitle);
        builder.setMessage(messageBody);
        
        
        
        builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                request.value ="1";

                request.selection = 1;
                
                request.execute();
            }
        });
        
        builder.setNegativeButton(ResourceText.getString(context, StringRes2.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                request.value = "0";
                request.selection = 0;
                         
                request.execute();
            }
        });
        // The neutral button appears only for non-empty text. Its value and selection are both
        // button3Value, e.g. 7 gives value "7" and selection 7.
        if (button3 != null && button3.length() > 0) {
        builder.setNeutralButton(button3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                request.value = "" + button3Value;
                request.selection = button3Value;

                // The optional Runnable runs before execute(), so anything it changes is already
                // in place when the request runs.
                if (neutralListener != null)
                    neutralListener.run();
                
                request.execute();
            }
        });
        }
        
        AlertDialog alert = builder.create();
        alert.show();
    return alert;
    }
    
    /**
     * Same outcomes as showOkCancelDialog, with the yes and no strings as labels: 1/"1" for yes,
     * 0/"0" for no, button3Value for the neutral button. A back press or outside touch runs no
     * listener here.
     */
    public static AlertDialog showYesNoDialog(Activity context, String messageTitle, String messageBody, final ActionRequest request, String button3, final int button3Value, final Runnable neutralListener) {
        AlertDialog.Builder builder;
        
        builder = new AlertDialog.Builder(context);
        
        builder.setTitle(messageTitle);
        builder.setMessage(messageBody);
        
        
        
        builder.setPositiveButton(ResourceText.getString(context, StringRes2.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                request.value ="1";

                request.selection = 1;
                
                request.execute();
            }
        });
        
        builder.setNegativeButton(ResourceText.getString(context, StringRes2.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                request.value = "0";
                request.selection = 0;
                         
                request.execute();
            }
        });
        if (button3 != null && button3.length() > 0) {
        builder.setNeutralButton(button3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                request.value = "" + button3Value;
                request.selection = button3Value;

                if (neutralListener != null)
                    neutralListener.run();
                
                request.execute();
            }
        });
        }
        
        AlertDialog alert = builder.create();
        alert.show();
    return alert;
    }
    
    
    
    /**
     * Toggles the window's indeterminate progress indicator; a null activity is ignored.
     */
    public static void setProgressVisible(Activity activity, boolean visible) {
            if (activity != null)
                activity.setProgressBarIndeterminateVisibility(visible);


    }

    /**
     * Registers an OnShowListener that focuses the view, opens the keyboard with SHOW_FORCED and
     * marks the view's window as focused. Only the registration is inside the try, so errors
     * during onShow are not caught here. It replaces any show listener set earlier.
     */
    public static void focusInputOnShow(Dialog dialog, final View view) {
        try {
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                // The shown dialog must be an AlertDialog, since the cast happens when the dialog
                // appears.
                AlertDialog dialog = (AlertDialog)dialog1;
                if (!view.isFocused()) {
                    view.requestFocus();
                }
                UiHelper.showKeyboard(dialog.getWindow().getContext(), view, true);
                view.dispatchWindowFocusChanged(true);
            }
        });
        } catch (Exception e) {

        }

    }
    
    /**
     * First sets the window's soft input mode to always hidden, which stays in effect for the
     * window afterwards, then hides any open keyboard using the focused view's token. With no
     * focused view, the second step throws and is swallowed.
     */
    public static void hideKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {
            ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }
    
    /**
     * Finds the view by id; a missing id gives null, and the next overload returns without doing
     * anything.
     */
    public static void hideKeyboard(Activity activity, int key) 
    {
        hideKeyboard(activity, activity.findViewById(key));
    }
    
    /**
     * Uses the view's window token to close the keyboard. A null view returns early, and service
     * errors are swallowed.
     */
    public static void hideKeyboard(Context context, View view)
    {
        if (view == null)
            return;
        try {
            ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }




    
    /**
     * forced selects SHOW_FORCED, otherwise SHOW_IMPLICIT; a null view returns early.
     */
    public static void showKeyboard(Context context, View view, boolean forced)
    {
        if (view == null)
            return;
        try {
        ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, (forced) ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * On API N and later, performs a long click at coordinates built from the view's screen
     * location; on older versions, it calls the plain long click.
     */
    public static void performLongClick(View view) {
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
            // Get the location of the view on the screen in pixels:
            // First element of array is X, second is Y:
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            
            // Both coordinates are negated, and Y is also halved. For example, a view at screen
            // (100, 400) gives x -100 and y -200.
            float absViewX = -location[0];
            float absViewY = -location[1] / 2f;
            
            view.performLongClick(absViewX,  absViewY);
        } else {
            view.performLongClick();
        }
    }

    /**
     * Opens the URL with ACTION_VIEW and returns true once started. Failures, such as no app for
     * the scheme, show the title and error message as a toast and return false.
     */
    public static boolean openUrl(Activity activity, String url, String title) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            showShortToast(activity, String.format("%s %s", title, e.getMessage()));
            return false;
        }
    }
    
    
    /**
     * Sends plain text with no attachment; sidebody becomes the chooser title and button the error
     * prefix.
     */
    public static boolean sendEmail(Activity activity, String email, String emailSubject, String emailBody, String sidebody, String button) {
        return sendEmailWithAttachment(activity, email, emailSubject, emailBody, sidebody, button, true, null);
    }
    /**
     * Returns true once the chooser is started. Any exception, including a null email or a null
     * isPlainText unboxed here, is caught, shown as a toast prefixed by errorString, and returns
     * false.
     */
    public static boolean sendEmailWithAttachment(Context context, String email, String emailSubject, String emailBody, String chooserTitle, String errorString, Boolean isPlainText, String absoluteFilePath) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            // isPlainText picks the intent type, "text/plain" or "message/rfc822", and so which
            // apps the chooser offers.
            if (isPlainText)
                emailIntent.setType("text/plain");
            else
                emailIntent.setType("message/rfc822");

                // An empty address adds no recipient, so the user fills it in the mail app.
                if (email.length() > 0) {
                    String to[] = {email};
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);



                // The attachment goes out as a Uri from FileHelper.getUriForFile. The read-grant
                // flag lets the chosen app open it.
                if (absoluteFilePath != null && absoluteFilePath.length() > 0) {
                    Uri uglyOut = FileHelper.getUriForFile(context, absoluteFilePath);
                    AppLog.verbose("saf", "email stream " + uglyOut.toString());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uglyOut);
                    // let the receiving app read the attachment
                    emailIntent.setFlags(emailIntent.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }


                context.startActivity(Intent.createChooser(emailIntent, chooserTitle));



            return true;
        } catch (Exception e) {
            showShortToast(context, String.format("%s %s", errorString, e.getMessage()));
            return false;
        }
    }


    //CONTENT PROVIDER CHECK FOR URI
    
    public static boolean isExternalStorageDocument(Uri uri) {
        // These three checks compare the Uri authority with the document providers for external
        // storage, downloads and media; a Uri with no authority returns false.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    
    public static boolean isMediaProviderDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    
    /**
     * Get the value of the data column for this Uri.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    private static String queryDataColumn(
            Context context, Uri uri, String selection, String[] selectionArgs) {

        // Queries only the _data column and returns the first row's value, or null when the cursor
        // is null or empty. The finally block closes the cursor on every path. Exceptions from the
        // query propagate to the caller.
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
            column
        };

        try {
            cursor = context.getContentResolver().query(
                    uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider doesn't return _data, rather than
                // returning -1.
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps document Uris from the three known providers to a path; any other Uri, or one that
     * isn't a document Uri, gives null.
     */
    private static String getFilePathFromUri(Context context, Uri uri)
    {
        if (DocumentsContract.isDocumentUri(context, uri)) {

            String[] tokens = null;
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // An id like "primary:Download/a.txt" splits into "primary" and "Download/a.txt",
                // giving FileHelper.storageRoot + "Download/a.txt". Volumes other than "primary"
                // fall through to null.
                tokens = docId.split(":");
                if ("primary".equalsIgnoreCase(tokens[0])) {
                    return FileHelper.storageRoot + tokens[1];
                }
            }


            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id must parse as a long. Any other id is not mapped here.
                long numericId;
                try {
                    numericId = Long.parseLong(id);
                } catch (NumberFormatException e) {
                    return null;
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), numericId);
                return queryDataColumn(context, contentUri, null, null);

            }

            // MediaProvider
            else if (isMediaProviderDocument(uri)) {
                Uri contentUri = null;

                String documentId = DocumentsContract.getDocumentId(uri);
                // Media ids look like "image:42", which queries _id=42 in the image table. For a
                // type other than image, video or audio, nothing is mapped and null is returned.
                tokens = documentId.split(":");
                String selection = "_id=?";


                String type = tokens[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri == null) {
                    return null;
                }



                // tokens[1] binds the "_id=?" placeholder, so only that one row is read.
                return queryDataColumn(context, contentUri, selection, new String[]{tokens[1]});
            }
        }
        return null;
    }


    
    /**
     * Tries, in order: the document-provider mapping, a _data query for any content Uri, then the
     * raw path of a file Uri. Each step is used only when the previous one gave null or blank.
     * Otherwise the last result, null or blank, is returned.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path = getFilePathFromUri(context, uri);
        if (!CommonUtils.isNullOrBlank(path)) {
            return path;
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = queryDataColumn(context, uri, null, null);

            if (!CommonUtils.isNullOrBlank(path)) {
                return path;
            }
        }

        
        // For a file Uri, the earlier steps give null, so the Uri's own path is returned.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
               return uri.getPath();
        }

        return path;
    }

    //SAF

public static void saveImageToGallery(Context context, String imagePath, String imageName) {
    // Takes a picture-list snapshot from FileHelper before inserting, then passes that snapshot to
    // FileHelper.deleteUnlisted once the insert is done. The path is imagePath + imageName, so
    // imagePath must end with a separator.
    List before = FileHelper.getPictureList("before media image sync " + imagePath + imageName);
    try {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath + imageName, imageName, imageName);
        FileHelper.deleteUnlisted(before, "remove after media insert " + imagePath + imageName);
    } catch (OutOfMemoryError | FileNotFoundException e) {
        // fall back to a media scan of the file
        try {
            // When the insert runs out of memory or can't find the file, a media scan of the same
            // path is requested instead, and the snapshot is passed to deleteUnlisted when the
            // scan completes. Failures here are swallowed.
            MediaScannerConnection.scanFile(context, new String[]{
                        imagePath + imageName        }, null, new MediaScannerConnection.OnScanCompletedListener() {
                
                                public void onScanCompleted(String path, Uri uri) {
                                    FileHelper.deleteUnlisted(before, "remove after media scan complete " + imagePath + imageName);
                                }
            });
        } catch (OutOfMemoryError | Exception x) {
            
        }
        
    }
}
    
    
    
/**
 * Converts dp to pixels using the display density, and the int cast truncates. For example, 16 dp
 * at density 2.0 gives 32, and 3 dp at density 1.5 gives 4.5, which becomes 4.
 */
public static int dpToPx(Context context, final int dp) {
    
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
}

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY, so startActivity
     * can be called without a not-found failure.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }


	/**
	 * Builds a notification whose tap relaunches the app's launch activity, with SINGLE_TOP so an
	 * existing top instance is reused. The title and body are the caller's strings, and the
	 * notification auto-cancels when tapped.
	 */
	public static void showNotification(Context context, String messageTitle, String messageBody) {
    String packageName = AppInfo.packageName;
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    
    
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // On API O and later, the "LibraryNotification" channel, named after the app, is created only
    // if it isn't registered yet, and the builder is bound to it.
    if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
        String NOTIFICATION_CHANNEL_ID = "LibraryNotification";
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ResourceText.getString(context, StringRes2.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
    }
    
    Notification.Builder noticeBuilder = (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.O)) ? new Notification.Builder(context, "LibraryNotification").setChannelId("LibraryNotification") : new Notification.Builder(context);


    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), DrawableRes.ic_notification_icon);



    noticeBuilder.setAutoCancel(true).setContentIntent(pendingIntent)
                    .setSmallIcon(DrawableRes.ic_notification_transparent)
                    .setLargeIcon(bmp)
                    .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setWhen(System.currentTimeMillis());
    
    Notification notice = noticeBuilder.build();
    notice.flags |= Notification.FLAG_AUTO_CANCEL;
    
    
    // The fixed id 1 means each call replaces the previous notification from this method instead
    // of adding another.
    notificationManager.notify(1, notice);
	}
}
