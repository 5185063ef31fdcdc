/*
 * Builds storage paths under the app cache directory from one shared instance's Context;
 * getInstance must run first, because the static path methods read that instance.
 */
package pro.userx;

import android.content.Context;

public class StorageManager{

    private Context context;
    private static StorageManager instance;

    public StorageManager(final Context context) {
        this.context = context;
    }

    public static StorageManager getInstance(Context ctx){

        // Only the first call's context is stored; contexts passed on later calls are ignored.
        if(instance == null)
            instance = new StorageManager(ctx);
        return instance;
    }

    public static String getBaseDir(){
        return instance.context.getCacheDir().getAbsolutePath() + "/UserX";
    }

    public static String getSessionsDir(){
        return getBaseDir() + "/Sessions";
    }

    public static String getScreenshotsDir(){
        return getBaseDir() + "/Screenshots";
    }
}
