/*
 * Static shortcut that returns the shared LiteOrm held by the AppDelegate singleton.
 */
package com.dordenor.xiaodaomuyu.template.database;

import com.litesuits.orm.LiteOrm;

public class AppContext {
    public static LiteOrm getLiteOrm() {
        return AppDelegate.getInstance().getLiteOrm();
    }
}
