/*
 * Wraps Android SharedPreferences to keep small values across launches in three private files:
 * "alert_tag" for the first-use marker, "weixin" for the weixin user and code, and "syw" for the
 * rest, a file DocumentLocalSaveUtil also writes. Every setter opens the file, writes one key and
 * commits synchronously; every getter reads that key back, giving null for an unset string and 0
 * for the unset long-press code. Nothing is cached here, so each call looks the file up by name.
 */
package com.syvolin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceUtil {
    /**
     * File name and key for the first-use marker, kept apart from the syw and weixin files.
     */
    public static final String ALERT_TAG = "alert_tag";
    public static final String ALERT_FIRST = "alert_first";

    // 在此处增加应用内的SharedPreferences
    public static final String SYW_TAG = "syw";
    public static final String SYW_USER = "syw_user";
    public static final String USER_LONG_CLICK_CODE = "long_press_code";
    /**
     * Stored under appName + this suffix with no separator, so one syw file holds codes for
     * several app names; appName "demo" gives the key "demoinvited_code".
     */
    public static final String USER_INVITED_CODE = "invited_code"; // 邀请码，key+invited_code
    public static final String USER_COMMENT_CODE = "comment_code"; // 评论码，key+comment_code
    /**
     * Each holds a whole category list as one string; its format is whatever the caller passes in.
     */
    public static final String ALL_CLASS_CONTENT = "all_class_content"; // 定义一个字段管理所有的木鱼类别
    public static final String ALL_TEMPLATE_CLASS = "all_template_class"; // 定义一个字段管理所有的模板类别


    public static final String WEIXIN_TAG = "weixin";
    public static final String WEIXIN_USER = "weixin_user";
    public static final String WEIXIN_CODE = "weixin_code";


    public static void setFirstUse(Context context, String string) {
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        SharedPreferences sp = context.getSharedPreferences(ALERT_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ALERT_FIRST, string);
        // commit() blocks until the write reaches disk; its success flag is dropped.
        editor.commit();
    }

    public static String getFirstUse(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ALERT_TAG, 0);
        return sp.getString(ALERT_FIRST, null);
    }

    /**
     * ************************* 用户认证信息本地保存
     * ****************************************
     */
    public static void setUserLongClickCode(Context context, int sign) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as an int; reading this key back with getString would throw ClassCastException,
        // so keep it int-only.
        editor.putInt(USER_LONG_CLICK_CODE, sign);
        editor.commit();
    }

    public static int getUserLongClickCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        // Returns 0 both when unset and when 0 was stored, so the two cases cannot be told apart.
        return sp.getInt(USER_LONG_CLICK_CODE, 0);
    }

    public static void setSYWUserLocal(Context context, String sign) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SYW_USER, sign);
        editor.commit();
    }

    public static String getSYWUserLocal(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        return sp.getString(SYW_USER, null);
    }

    public static void setWeixinUserLocal(Context context, String sign) {
        // Weixin user data goes to the weixin file, so clearing the syw file leaves it intact.
        SharedPreferences sp = context.getSharedPreferences(WEIXIN_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WEIXIN_USER, sign);
        editor.commit();
    }

    public static String getWeixinUserLocal(Context context) {
        SharedPreferences sp = context.getSharedPreferences(WEIXIN_TAG, 0);
        return sp.getString(WEIXIN_USER, null);
    }




    /**
     * Returns null until setAllStickClassContent has stored a value.
     */
    public static String getAllStickClassContent(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        return sp.getString(ALL_CLASS_CONTENT, null);
    }

    public static void setAllStickClassContent(Context context, String content) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ALL_CLASS_CONTENT, content);
        editor.commit();
    }




    public static String getAllTemplateClassContent(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        return sp.getString(ALL_TEMPLATE_CLASS, null);
    }

    public static void setAllTemplateClassContent(Context context, String content) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ALL_TEMPLATE_CLASS, content);
        editor.commit();
    }

    public static String getUserInvitedCode(Context context, String appName) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        // Must use the same appName as setUserInvitedCodeLocal, or the lookup misses and returns
        // null.
        return sp.getString(appName + USER_INVITED_CODE, null);
    }

    public static String getUserCommentCode(Context context, String appName) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        return sp.getString(appName + USER_COMMENT_CODE, null);
    }

    /**
     * Overwrites any earlier code for this appName; a null appName yields the key
     * "nullinvited_code".
     */
    public static void setUserInvitedCodeLocal(Context context, String appName, String content) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(appName + USER_INVITED_CODE, content);
        editor.commit();
    }

    public static void setUserCommentCodeLocal(Context context, String appName, String content) {
        SharedPreferences sp = context.getSharedPreferences(SYW_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(appName + USER_COMMENT_CODE, content);
        editor.commit();
    }

    /**
     * Pairs with getWeixinCode: both use WEIXIN_CODE in the weixin file.
     */
    public static void setWexinCode(Context context, String code) {
        SharedPreferences sp = context.getSharedPreferences(WEIXIN_TAG, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WEIXIN_CODE, code);
        editor.commit();
    }

    public static String getWeixinCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(WEIXIN_TAG, 0);
        return sp.getString(WEIXIN_CODE, null);
    }

}
