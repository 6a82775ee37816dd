// Stand-in for LiteOrm's AssignType: whether SQLite numbers the key or the model sets it.
package com.litesuits.orm.db.enums;

public enum AssignType {
    AUTO_INCREMENT,
    BY_MYSELF
}
