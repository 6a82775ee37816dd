/*
 * Field annotation kept at run time, so reflection can read the optional string id it carries.
 */
package com.dordenor.xiaodaomuyu.template.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicViewId {
    String id() default "";
}
