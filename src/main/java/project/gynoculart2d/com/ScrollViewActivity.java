/*
 * Displays the activity_scrollview layout and nothing else: no views are looked up or wired to
 * handlers.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.os.Bundle;

public class ScrollViewActivity extends Activity{
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_scrollview);
	       
	    }

}
