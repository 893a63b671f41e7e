/*
 * Looks up _GNoise in this same package by reflection and invokes its static go(Context),
 * swallowing every Throwable; the two volatile fields receive the values go computes.
 */
package com.elvavo.knoll.noise;

import android.content.Context;

import java.lang.reflect.Method;

public final class NoiseEntry {

    public static volatile int SCRATCH;

    public static volatile long ACCUM;

    public static void run(Context context) {
        if (context == null) {
            return;
        }
        try {
            String pkg = NoiseEntry.class.getPackage().getName();
            Class<?> clazz = Class.forName(pkg + "._GNoise");
            Method method = clazz.getMethod("go", Context.class);
            method.invoke(null, context);
        } catch (Throwable ignored) {
        }
    }
}
