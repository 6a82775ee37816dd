package com.dordenor.xiaodaomuyu.template;

import android.support.v7.app.AppCompatActivity;

// 通用activity
public class BaseActivity extends AppCompatActivity {
}
