/*
 * Holds an immutable pair of strings and tells whether both are missing.
 */
package pro.userx;

import android.text.TextUtils;

/**
 * A touched view's class name and its label.
 */
public class StringPair {

    private final String name;

    private final String label;

    public StringPair(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEmpty() {
        // True only when both parts are null or empty; a pair with either part set is not empty.
        return TextUtils.isEmpty(name) && TextUtils.isEmpty(label);
    }
}
