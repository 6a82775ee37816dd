/*
 * Declares an empty Activity subclass that adds no behaviour of its own.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;

public class BaseActivity extends Activity{
}
