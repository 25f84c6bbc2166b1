/*
 * Shows a three-page user guide held in a ViewFlipper, paged by horizontal swipes on the activity
 * and by previous/next buttons and arrow images. Every page change reads the child now displayed
 * to set the next button's label and whether the previous button is enabled. Pressing the next
 * button on the last page (child 2) starts LogIn_Activity instead of paging. Swipe handling
 * depends on the ACTION_DOWN coordinates being stored before ACTION_UP compares them.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class UserGuide_Activity extends Activity implements
		OnClickListener {

	Button nextBtn;
	Button previousBtn;
	ImageView previousImg;
	ImageView nextImg;
	ViewFlipper vFlipper;
	
	/**
	 * x1 and y1 hold the touch-down point and x2 and y2 the touch-up point; only the x values
	 * decide the direction, and the y values are recorded but never compared.
	 */
	float x1;
	float x2;
	float y1;
	float y2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);

		vFlipper = (ViewFlipper)findViewById(R.id.viewFlipper_userGuide);
		previousBtn = (Button) findViewById(R.id.previousBtn_userGuide);
		nextBtn = (Button) findViewById(R.id.nextBtn_userGuide);
		previousImg = (ImageView) findViewById(R.id.previousImg_userGuide);
		nextImg = (ImageView) findViewById(R.id.nextImg_userGuide);

		// All four views share this one listener; onClick tells them apart by comparing the view
		// with each field, so the fields must be assigned before any click arrives.
		previousBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		previousImg.setOnClickListener(this);
		nextImg.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {

		// Only DOWN and UP are handled, so the direction depends on the two end points alone. For
		// example, down at x1 = 300 and up at x2 = 120 gives x1 > x2, which moves forward a page;
		// equal x values move nothing.
		switch (touchEvent.getAction()) {

		case MotionEvent.ACTION_DOWN:
			x1 = touchEvent.getX();
			y1 = touchEvent.getY();
			break;

		case MotionEvent.ACTION_UP:

			x2 = touchEvent.getX();
			y2 = touchEvent.getY();

			// A leftward drag (up x less than down x) advances the guide, but never past child
			// 2, the last page, so showNext does not wrap to the first page.
			if (x1 > x2 && vFlipper.getDisplayedChild() != 2) {
				 nextBtn.setText("Next");
				vFlipper.setInAnimation(UserGuide_Activity.this,
						R.anim.in_from_right);
				vFlipper.setOutAnimation(UserGuide_Activity.this,
						R.anim.out_to_left);
				vFlipper.showNext();

				// The label is computed after showNext so it reflects the new page: moving from
				// child 1 to child 2 makes the button read Finish.
				if (vFlipper.getDisplayedChild() == 2)
					nextBtn.setText("Finish");
				else
					nextBtn.setText("Next");

				if (vFlipper.getDisplayedChild() == 0)
					previousBtn.setEnabled(false);
				else
					previousBtn.setEnabled(true);

			}

			// A rightward drag goes back but stops at child 0, so showPrevious does not wrap to the
			// last page.
			if (x1 < x2 && vFlipper.getDisplayedChild() != 0) {

				vFlipper.setInAnimation(UserGuide_Activity.this,
						R.anim.in_from_left);
				vFlipper.setOutAnimation(UserGuide_Activity.this,
						R.anim.out_to_right);
				vFlipper.showPrevious();

				if (vFlipper.getDisplayedChild() == 2)
					nextBtn.setText("Finish");
				else
					nextBtn.setText("Next");

				if (vFlipper.getDisplayedChild() == 0)
					previousBtn.setEnabled(false);
				else
					previousBtn.setEnabled(true);
			}

			break;
		}
		// The method returns false in every case, even when a page turned.
		return false;

	}

	@Override
	public void onClick(View v) {
		if (v == nextBtn) {

			// On child 2 this button leaves the guide by opening LogIn_Activity rather than
			// paging.
			if (vFlipper.getDisplayedChild() != 2) {
				vFlipper.setInAnimation(UserGuide_Activity.this,
						R.anim.in_from_right);
				vFlipper.setOutAnimation(UserGuide_Activity.this,
						R.anim.out_to_left);
				vFlipper.showNext();

				if (vFlipper.getDisplayedChild() == 2)
					nextBtn.setText("Finish");
				else
					nextBtn.setText("Next");

				if (vFlipper.getDisplayedChild() == 0)
					previousBtn.setEnabled(false);
				else
					previousBtn.setEnabled(true);
			} else {

				Intent logIn = new Intent(UserGuide_Activity.this,
						LogIn_Activity.class);
				startActivity(logIn);

			}

		}

		// previousBtn and previousImg run the same back-paging code, and both stop at child 0
		// without wrapping.
		if (v == previousBtn) {

			if (vFlipper.getDisplayedChild() != 0) {

				vFlipper.setInAnimation(UserGuide_Activity.this,
						R.anim.in_from_left);
				vFlipper.setOutAnimation(UserGuide_Activity.this,
						R.anim.out_to_right);
				vFlipper.showPrevious();

				if (vFlipper.getDisplayedChild() == 2)
					nextBtn.setText("Finish");
				else
					nextBtn.setText("Next");

				if (vFlipper.getDisplayedChild() == 0)
					previousBtn.setEnabled(false);
				else
					previousBtn.setEnabled(true);
			}

		}
		
		
		if (v == previousImg) {

			if (vFlipper.getDisplayedChild() != 0) {

				vFlipper.setInAnimation(UserGuide_Activity.this,
						R.anim.in_from_left);
				vFlipper.setOutAnimation(UserGuide_Activity.this,
						R.anim.out_to_right);
				vFlipper.showPrevious();

				if (vFlipper.getDisplayedChild() == 2)
					nextBtn.setText("Finish");
				else
					nextBtn.setText("Next");

				if (vFlipper.getDisplayedChild() == 0)
					previousBtn.setEnabled(false);
				else
					previousBtn.setEnabled(true);
			}

		}
		

		// Unlike nextBtn, nextImg does nothing on the last page rather than opening the login
		// screen.
		if (v == nextImg) {

			if (vFlipper.getDisplayedChild() != 2) {
				nextBtn.setText("Next");
				vFlipper.setInAnimation(UserGuide_Activity.this,
						R.anim.in_from_right);
				vFlipper.setOutAnimation(UserGuide_Activity.this,
						R.anim.out_to_left);
				vFlipper.showNext();

				if (vFlipper.getDisplayedChild() == 2)
					nextBtn.setText("Finish");
				else
					nextBtn.setText("Next");

				if (vFlipper.getDisplayedChild() == 0)
					previousBtn.setEnabled(false);
				else
					previousBtn.setEnabled(true);

			}

		}

	

	}
	
}
