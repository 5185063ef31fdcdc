/*
 * Collects the root views of the app's windows and folds every view under them into one long hash.
 * The roots come from the platform window manager's private view list by reflection, with the
 * activity's view as the fallback. The hash walks each tree depth first and mixes in each view's
 * identity and whether it is shown, so two hashes can be compared to see whether anything was
 * added, removed, shown or hidden.
 */
package pro.userx.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewFinder {

    /**
     * The root view of one of the app's windows.
     */
    public static class ViewNode {

        private final View view;

        ViewNode(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    /**
     * The root views that WindowManagerGlobal holds, read by reflection, else the activity's decor
     * view.
     */
    public static List<ViewNode> getViewNodes(Activity activity) {
        List<ViewNode> nodes = new ArrayList<>();
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            // Iterates a copy of the list, so windows added or removed during the loop do not
            // disturb it.
            for (Object view : new ArrayList<>((List<?>) viewsField.get(global))) {
                nodes.add(new ViewNode((View) view));
            }
        } catch (Exception e) {
            //ignore
        }
        // The fallback applies only when reflection yielded nothing; a failure midway keeps the
        // roots already read, and a null activity gives an empty list.
        if (nodes.isEmpty() && activity != null && activity.getWindow() != null) {
            nodes.add(new ViewNode(AppContext.getActivityView(activity)));
        }
        return nodes;
    }

    /**
     * Changes when a view is added to or removed from the windows, shown or hidden.
     */
    public static long getViewsHash(Activity activity) {
        long hash = 0;
        for (ViewNode node : getViewNodes(activity)) {
            hash = hash(node.getView(), hash);
        }
        return hash;
    }

    private static long hash(View view, long hash) {
        // Long arithmetic wraps silently; for example, a lone shown root with identity 5 gives
        // 0*31 + 10 + 1 = 11, and children then fold in after their parent.
        hash = hash * 31 + System.identityHashCode(view) * 2L + (view.isShown() ? 1 : 0);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hash = hash(group.getChildAt(i), hash);
            }
        }
        return hash;
    }
}
