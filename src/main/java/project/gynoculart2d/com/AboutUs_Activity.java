/*
 * Inflates the about screen and closes it when the home image is tapped, returning to the screen
 * below it on the back stack.
 */
package project.gynoculart2d.com;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

/**
 * The "References" menu item: the reference list comes from the string strReferencesText.
 */
public class AboutUs_Activity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        ImageView btnHome = (ImageView) findViewById(R.id.txthome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is the only action, because the screen holds no state.
                finish();
            }
        });
    }
}
