/*
 * Shows the listview_row layout as a screen of its own, with no other behaviour.
 */
package project.gynoculart2d.com;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ListViewRow_Activity extends AppCompatActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_row);

	}

}
