/*
 * Finds a display name for one of the app's screens by its position in a string array of class
 * names, and falls back to the application's label.
 */
package quavonix.islamic.radio.ws;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppNames {
    /**
     * The label of the activity at this index of activity_000_classes, else the app's label.
     */
    public static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, such as 5 for a three-entry array, gets the app's label, as
        // does a class the package manager can't find.
        if (index >= 0 && index < classes.length) {
            try {
                // Entries are relative to the package name, so an entry X becomes the package
                // name, a dot and X.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
