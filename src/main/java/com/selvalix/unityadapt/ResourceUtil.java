/*
 * Wraps Resources.getIdentifier with one fixed resource type per method, and always looks the name
 * up in the package of the context it is given.
 */
package com.selvalix.unityadapt;

import android.content.Context;

/**
 * Finds resource ids by name in the app's own package, so that the plug-in needs no R class of
 * the Unity project that it is built into. An unknown name gives 0.
 */
public class ResourceUtil {
    public static int getLayoutId(Context context, String name) {
        return getIdByType(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdByType(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdByType(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdByType(context, name, "drawable");
    }

    /**
     * The package comes from the context, so a name such as "dialog_title" with type "id" yields
     * the same int that the app's generated R field would hold.
     */
    private static int getIdByType(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
