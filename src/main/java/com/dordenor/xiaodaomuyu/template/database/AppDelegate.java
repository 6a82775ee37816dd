/*
 * Lazily creates one process-wide holder, and on its first getLiteOrm call a cascade LiteOrm over
 * a fixed database file. init must store the Context before that first call, because the database
 * object is built once with whatever context is stored then and is reused afterwards.
 */
package com.dordenor.xiaodaomuyu.template.database;

import android.content.Context;

import com.litesuits.orm.LiteOrm;

public class AppDelegate {
    private static final String DB_NAME = "mouteam.db";

    private static AppDelegate instance;
    LiteOrm liteOrm;
    Context context;

    private AppDelegate() {

    }

    public void init(Context context) {
        this.context = context;
    }

    public static AppDelegate getInstance() {
        if (instance == null) {
            instance = new AppDelegate();
        }
        return instance;
    }

    public LiteOrm getLiteOrm() {
        if (liteOrm == null) {
            liteOrm = LiteOrm.newCascadeInstance(context, DB_NAME);
        }
        return liteOrm;
    }
}
