/*
 * Stores and reads one string, the document category, in the private "syw" preference file, which
 * MyPreferenceUtil also opens under the same name; reading before any write yields null.
 */
package com.syvolin.myutils;

import android.content.Context;
import android.content.SharedPreferences;

public class DocumentLocalSaveUtil {
    // 在此处增加应用内的SharedPreferences
    public static final String SYW_TAG = "syw";
    public static final String SYW_DOCUMENT_CATEGORY = "syw_document_category";

    public static void setDocumentCategory(Context context, String content) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SYW_DOCUMENT_CATEGORY, content);
        // commit() writes to disk synchronously on the calling thread, and its boolean result is
        // ignored here.
        editor.commit();
    }

    public static String getDocumentCategory(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        return sp.getString(SYW_DOCUMENT_CATEGORY, null);
    }

}
