/*
 * Shows short messages through one shared toast. Each call cancels the toast left by the previous
 * call before it makes and shows a new one, so messages replace each other rather than queue.
 */
package com.mibelio.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class GlobalToast {
    public static Toast toast;

    public static void showToastMessage(Context context, String message) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ex) {
            // Any exception while making or showing the toast is logged and dropped, so callers
            // never see it.
            Log.e("Empty Toast", "Toast Issue");
        }
    }

    public static void showToastMessage(Context context, String message, int toastLength) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, toastLength);
            toast.show();
        } catch (Exception ex) {
            Log.e("Empty Toast", "Toast Issue");
        }
    }

    public static Toast getToast() {
        return toast;
    }

    public static void setToast(Toast toast) {
        GlobalToast.toast = toast;
    }
}
