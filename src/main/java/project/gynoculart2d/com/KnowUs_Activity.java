/*
 * Shows the about screen with the installed app's version name, read from the package manager,
 * after the localized "Version" label; the header home icon closes the screen.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class KnowUs_Activity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_know_us);
		TextView versionName = (TextView)findViewById(R.id.lbl_KnowAboutUS_Version);
		
		try
		{
			PackageInfo info = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			// For versionName "2.1" the label reads the Version string, a space, then "2.1"; if
			// the lookup fails the label keeps its layout text.
			versionName.setText(getResources().getString(R.string.Version)+" "+info.versionName);
			
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		//back button click
		ImageView btnHome = (ImageView)findViewById(R.id.txthome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
	}

}
