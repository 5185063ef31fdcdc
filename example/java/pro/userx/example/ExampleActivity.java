/*
 * Builds one screen in code with no layout resource: a linear layout holding a single button.
 * Every click on that button sends the "example_button" event to UserXManager.
 */
package pro.userx.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import pro.userx.UserXManager;

/**
 * One screen with a button whose click is sent to the library as an event.
 */
public class ExampleActivity extends Activity {

    public static final int BUTTON_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        Button button = new Button(this);
        button.setId(BUTTON_ID);
        button.setText("Send event");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on the main thread at each click, and sends the same event name every time.
                UserXManager.sendEvent("example_button");
            }
        });
        layout.addView(button);
        setContentView(layout);
    }
}
