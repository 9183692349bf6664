package com.gallavik.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ResourcesUtils {

    /**
     * Marks a static field that fillStatic must leave alone.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DontFill {
    }

    /**
     * Sets each static field of clazz from the first string (or integer) resource named
     * prefix + "_" + field, trying the prefixes in order; an empty prefix means the bare field
     * name. Fields with no such resource keep their value.
     */
    public static void fillStatic(Context context, Class<?> clazz, String... prefixes) {
        Resources res = context.getResources();
        String pName = context.getPackageName();
        for (Field field : clazz.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isAnnotationPresent(DontFill.class))
                continue;
            Class<?> type = field.getType();
            boolean isInt = type == int.class || type == Integer.class;
            for (String prefix : prefixes) {
                String name = prefix.isEmpty() ? field.getName() : prefix + "_" + field.getName();
                int id = res.getIdentifier(name, "string", pName);
                int intId = isInt && id == 0 ? res.getIdentifier(name, "integer", pName) : 0;
                if (id == 0 && intId == 0)
                    continue;
                try {
                    if (intId != 0)
                        field.set(null, res.getInteger(intId));
                    else if (isInt)
                        field.set(null, Integer.valueOf(res.getString(id).trim()));
                    else
                        field.set(null, res.getString(id));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                break;
            }
        }
    }

    /**
     * Returns 0 when no string resource has that name.
     */
    public static int getStringResourceId(String name, Context context) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
