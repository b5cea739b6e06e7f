/*
 * Runs a first-run setup as a chain of steps, each started from the previous animation's end
 * callback: title, then disclaimer, then the continue button. Each click on the continue button
 * acts on loginStep. Step 0 opens the Xbox Live login screen. A successful result sets step 1, and
 * the next click shows the gamertag prompt. That prompt sets step 2 when its fade ends. At step 2
 * a non-empty gamertag starts the status refresh and a FriendsSyncTask, which polls the refresh
 * service and posts friend counts to mainText through messageHandler.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;

import java.util.concurrent.TimeUnit;

public class WizardActivity extends Activity {

	/**
	 * Some basic objects
	 */
	FriendsDatasource friendsRepo;
	
	/**
	 * Some basic widgets we use
	 */
	ImageView logoImage;
	TextView mainText;
	EditText gamertagInput;
	TextView warningText;
	Button continueButton;
	FriendsSyncTask friendsTask;
	
	/**
	 * Our animations used in this screen
	 */
	Animation fadeIn;
	Animation fadeOut;
	
	/**
	 * Current step we are at
	 */
	int loginStep = 0;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_scene_1);
        
        // Shared repository that the sync task reads each second to count the friends found so
        // far.
        friendsRepo = FriendsDatasource.getInstance(getApplicationContext());
    	
    	logoImage = (ImageView) findViewById(R.id.appLogo);
    	mainText  = (TextView) findViewById(R.id.mainText);
    	warningText  = (TextView) findViewById(R.id.warningText);
    	gamertagInput = (EditText) findViewById(R.id.textEntry);
    	continueButton = (Button) findViewById(R.id.continueButton);
    	
    	fadeIn = new AlphaAnimation(0.0f,1.0f);
    	fadeIn.setInterpolator(new DecelerateInterpolator());
    	fadeIn.setDuration(1500);

    	fadeOut = new AlphaAnimation(1.0f,0.0f);
    	fadeOut.setInterpolator(new DecelerateInterpolator());
    	// With the 1500 ms offset, this fade-out starts only after fadeIn ends, so the title is
    	// fully shown and then fades out over a combined 3000 ms.
    	fadeOut.setStartOffset(1500);
    	fadeOut.setDuration(1500);
    	
        showTitle();
	}
	
	/**
	 * Show our main title screen and centre it in the screen
	 * before scrolling it to the top
	 */
    private void showTitle() {
    	if (AppUtils.isLiteVersion(getApplicationContext())) {
    		mainText.setText(getTitle() + "\n(Lite Edition)");	
    	} else {
    		mainText.setText(getTitle());
    	}
    	// A 400 px top padding pushes the title down the screen; showDisclaimer puts it back to
    	// 10.
    	mainText.setPadding(10, 400, 10, 10);
    	
    	AnimationSet s = new AnimationSet(false);
    	s.setRepeatCount(1);
    	s.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Move logo image to top
				logoImage.animate().y(20).setDuration(1000);
				// Clearing the animation drops its final alpha of 0, so the view's own alpha is
				// set to 0 at once to keep the title hidden until the disclaimer fades in.
				mainText.clearAnimation();
				mainText.setAlpha(0);
				// Show disclaimer next
				showDisclaimer();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
    		
    	});
    	
    	s.addAnimation(fadeIn);
    	s.addAnimation(fadeOut);
    	
    	mainText.setAnimation(s);
	}

    /**
     * Show a simple disclaimer to the user before continuing
     */
	private void showDisclaimer() {
		mainText.setPadding(10,10,10,10);
		mainText.setText("This app requires you to login into Xbox Live in order to fetch your friends and online statuses.\n\nYour login and password are encrypted and saved using a unique key to your phone." +
				"\n\nIf your friends list is public you don't need to use your real Xbox Live account.");
		mainText.setTextSize(18);
		
		AnimationSet s = new AnimationSet(false);
		s.setRepeatCount(1);
		s.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Make the disclaimer text visible
				mainText.setAlpha(1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Show continue button next
				mainText.setAlpha(1);
				showContinueButton();
			}

			
		});
		
		// The 1200 ms delay lets the 1000 ms logo move to the top finish before the disclaimer
		// fades in.
		s.setStartOffset(1200);
		// A new AlphaAnimation is made for each set rather than reusing the instance already added
		// to the title's set.
		fadeIn = new AlphaAnimation(0.0f,1.0f);
    	fadeIn.setInterpolator(new DecelerateInterpolator());
    	fadeIn.setDuration(1500);
    	s.addAnimation(fadeIn);
    	mainText.setAnimation(s);
	}
	
	/**
	 * Show the continue button with an animation
	 */
	private void showContinueButton() {
	
		AnimationSet s = new AnimationSet(false);
		s.setRepeatCount(1);
		s.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Show our continue button
				continueButton.setAlpha(1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			
		});
		
		fadeIn = new AlphaAnimation(0.0f,1.0f);
    	fadeIn.setInterpolator(new DecelerateInterpolator());
    	fadeIn.setDuration(1500);
    	s.addAnimation(fadeIn);
    	continueButton.setAnimation(s);
	}
	
	/**
	 * No branch changes loginStep directly; steps advance only in onActivityResult and in the
	 * prompt's animation callback. So one click never runs two branches.
	 */
	public void continueButtonClickHandler(View v) {
		if (loginStep == 0) {
			Intent i = new Intent();
			i.setClass(this,XboxLiveLoginActivity.class);
			// Request code 1 is the one onActivityResult checks for; any other result leaves
			// loginStep at 0, so the next click opens the login again.
			startActivityForResult(i,1);
		}
		if (loginStep == 1) {
			showGamertagPrompt();
		}
		if (loginStep == 2) {
			// This covers an empty field; the warning fades in and the step stays at 2 so the user
			// can retry.
			if (TextUtils.isEmpty(gamertagInput.getText())) {
				warningText.setText("Gamertag required!");
				warningText.animate().alpha(1.0f);
			} else {
				// The refresh must start before the task, because waitForSync stops polling as
				// soon as the refresh service is not running.
				AppUtils.startXboxLiveStatusRefresh(getApplicationContext(),true, false, null);
				continueButton.animate().alpha(0);
				// Disabling the button stops a second click from starting another sync task.
				continueButton.setEnabled(false);
				friendsTask = new FriendsSyncTask();
				friendsTask.execute(null,null);
			}
		}
	}
	
	/**
	 * Show gamertag prompt to the user
	 */
	private void showGamertagPrompt() {
		
		// Hiding the text first means the new prompt never flashes before its fade-in begins.
		mainText.setAlpha(0);
		mainText.setText("Please now enter in your gamertag");
		
		AnimationSet s = new AnimationSet(false);
		s.setRepeatCount(1);
		s.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Make the prompt text visible
				mainText.setAlpha(1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Show the gamertag entry next
				gamertagInput.setVisibility(View.VISIBLE);
				gamertagInput.requestFocus();
				gamertagInput.animate().alpha(1.0f);
				// Step 2 is set only once the input is visible. A click during the fade still sees
				// step 1 and runs the prompt again.
				loginStep = 2;
			}
		});
		
		fadeIn = new AlphaAnimation(0.0f,1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1500);
		s.addAnimation(fadeIn);
		mainText.setAnimation(s);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			mainText.setAlpha(0.0f);
			mainText.setText("Successfully logged into Xbox Live");
			fadeIn = new AlphaAnimation(0.0f,1.0f);
	    	fadeIn.setInterpolator(new DecelerateInterpolator());
	    	fadeIn.setDuration(1500);
	    	
			AnimationSet s = new AnimationSet(false);
			s.setRepeatCount(1);
			s.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Make the success text visible
					mainText.setAlpha(1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				
			});
			
			s.addAnimation(fadeIn);
			mainText.setAnimation(s);
			loginStep = 1;
		}
	}
	
	
	/**
	 * The result is true when the refresh service stopped within the time limit and false when the
	 * wait timed out.
	 */
	private class FriendsSyncTask extends AsyncTask<Void,String,Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return waitForSync(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showTimeoutError(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showProgress(values);
		}
		
		/**
		 * This posts through messageHandler rather than publishProgress, so waitForSync can call
		 * it straight from the background thread while the text change still happens on the UI
		 * thread.
		 */
		protected void showProgress(String... values) {
			super.onProgressUpdate(values);
			Message m = new Message();
			Bundle b = new Bundle();
			// A count of "5" becomes "Found 5 friends" in mainText.
			b.putString("Text","Found " + values[0] + " friends");
			m.setData(b);
			messageHandler.sendMessage(m);
		}
		
		protected Boolean waitForSync(Void[] params) {
			long startTime = System.currentTimeMillis();
			// Polls once a second and reports the current friend count after each sleep.
			while (AppUtils.isRefreshServiceRunning(getApplicationContext())) {
				SystemClock.sleep(1000);
				// Report progress through the handler directly from this thread
				showProgress(""+friendsRepo.getGamertagNames(false,true,false,false,"").size());
				// 4 minutes converts to 240000 ms. Once more than that has passed since the start,
				// the loop returns false even if the service is still running.
				if ((System.currentTimeMillis() - startTime) > (TimeUnit.MILLISECONDS.convert(4,TimeUnit.MINUTES))) {
					return false;
				}
			}
			return true;
		}
		
		protected void showTimeoutError(Boolean b) {
			// Only a timeout shows a toast; on success the last "Found N friends" text stays on
			// screen.
			if (b == false) {
				Toast.makeText(getApplicationContext(), "Error connection timeout", Toast.LENGTH_LONG).show();
			}
		}

	}
	
    /**
     * The handler is made while the activity is built, so it is bound to that thread's looper and
     * handleMessage updates mainText there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle b = msg.getData();
			// Messages without data or without a "Text" key are ignored.
			if (b == null) {
				// Do nothing
			} else if (b.containsKey("Text")) {
			    mainText.setText(b.getString("Text"));
			}
        }
    };
}
