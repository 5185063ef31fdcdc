package pro.userx;

import android.content.Context;

public class StorageManager{

    private Context context;
    private static StorageManager instance;

    public StorageManager(final Context context) {
        this.context = context;
    }

    public static StorageManager getInstance(Context ctx){

        // Only the first call's context is kept; later ctx arguments are ignored.
        if(instance == null)
            instance = new StorageManager(ctx);
        return instance;
    }

    /**
     * Call getInstance first: instance is read here without a null check.
     */
    public static String getBaseDir(){
        final String dir = instance.context.getCacheDir().getAbsolutePath() + "/UserX";


        return dir;
    }

    public static String getSessionsDir(){
        final String dir = getBaseDir() + "/Sessions";

        return dir;
    }

    public static String getScreenshotsDir(){
        final String dir = getBaseDir() + "/Screenshots";

        return dir;
    }
}
