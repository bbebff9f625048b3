/*
 * Shows a rider's current trip with a hired boda and, once the trip ends, a rating and sharing
 * screen. Incoming intents carry a "mode" extra and status codes, and receiveChosenBodaIntent
 * copies trip details into static fields and picks the title, message and button labels from the
 * current status; it runs on every onCreate, onNewIntent and onStart. Buttons start background
 * tasks that ask the server to cancel the trip or record a rating, and their results update the
 * same static views and flags. The static canUserExit flag decides whether back ends the process
 * after clearing all static state or only sends the app to the home screen.
 */
package com.gartara.gartara;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps its views and trip data in static fields, so later intents, the background tasks and other
 * classes all act on the same state until onBackPressed clears it.
 */
public class AdoptedBodaActivity extends Activity {

	/**
	 * Context handed to the rating task when it builds the intent for ShareExperienceActivity.
	 */
	private Context self = this;
	/**
	 * View references are filled in onCreate and set back to null in onBackPressed; every use
	 * checks for null because a task may finish after that reset.
	 */
	@Nullable public static Button mMissionAbort = null;
	@Nullable
	public static Button mRateBoda = null;
	@Nullable
	public static Button mShare = null;
	@Nullable
	public static Button mExit = null;
	@Nullable
	public static TextView Title = null;
	@Nullable
	public static TextView Message = null;
	@Nullable
	public static TextView UserName = null;
	@Nullable
	public static TextView UserRank = null;
	@Nullable
	public static TextView RateMessage = null;
	@Nullable
	public static RelativeLayout subParent = null;
	@Nullable
	public static RelativeLayout rateParent = null;
	@Nullable
	public static ProgressDialog pg;
	@Nullable
	public static CustomRatingBar RateBoda = null;
	@Nullable public static ImageView BodaPic = null;

	/**
	 * Trip details taken from the first intent that carries them; later intents do not overwrite a
	 * non-null value, and onBackPressed resets all of them. UserID starts as "0" and is replaced
	 * from each "wait" or "rate" intent.
	 */
	@Nullable public static String UserID = "0";
	@Nullable public static String UserFirstName = null;
	/**
	 * Holds the previous and current status codes; index 1 of getMissionStatus() is read as the
	 * current status everywhere in this class.
	 */
	@Nullable public static Mission MissionStatus = null;
	/**
	 * Default label shown in UserRank when no cancel, close or log-out action is offered.
	 */
	@Nullable public static String UserMembership = "Your City Ride";
	@Nullable public static String bodaID = null;
	@Nullable public static String bodaName = null;
	@Nullable public static String ArrivalTime = null;
	@Nullable public static String bodaLat = null;
	@Nullable public static String bodaLon = null;
	@Nullable public static String OnTripScreen = null;
	@Nullable public static String bodaDistance = null;
	@Nullable public static String CurrentMessage = null;
	@Nullable public static String bodaProfileImage = null;
	@Nullable public static String bodaPhone = null;
	@Nullable public static String MissionID = null;
	@Nullable public static String Directions = null;
	private static final String TAG = "ADOPTED BODA";
	
	@Nullable
	public static String SCREEN_MODE = "track";
	/**
	 * When false, back only moves the app behind the home screen; when true, back clears all
	 * static state and ends the process.
	 */
	public static boolean canUserExit = false;
	/**
	 * Set when the share chooser is opened; the next intent handling, such as onStart on return,
	 * consumes it to show the thank-you texts instead of the rating bar.
	 */
	public static boolean shareIntentClaimed = false;
	/**
	 * Set only after the server accepts a rating; from then on showAfterRateScreen swaps the
	 * rating views for the share and exit buttons.
	 */
	public static boolean rateIntentClaimed = false;
	public static int ScreenHeight = 0;
	/**
	 * Last created instance, returned by getActivity; assigned at the end of onCreate.
	 */
	private static  AdoptedBodaActivity adoptedBodaActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenHeight = Device.getDeviceScreenSize("height", "dp", AdoptedBodaActivity.this);
		setContentView(R.layout.activity_boda_layout);
		subParent = findViewById(R.id.subparent);
		rateParent = findViewById(R.id.rate_layout);
		Title = findViewById(R.id.title);
		Message = findViewById(R.id.message);
		mMissionAbort = findViewById(R.id.AbortButton);
		mRateBoda = findViewById(R.id.RateButton);
		mShare = findViewById(R.id.ShareButton);
		mExit = findViewById(R.id.ExitButton);
		UserName = findViewById(R.id.loggedinuser);
		UserRank = findViewById(R.id.loggedinuserstatus);
		RateMessage = findViewById(R.id.rate_hint);
		BodaPic = findViewById(R.id.boda_img);
        RateBoda = findViewById(R.id.rating);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pg = new ProgressDialog(AdoptedBodaActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			pg = new ProgressDialog(AdoptedBodaActivity.this);
		}
		// Not cancellable, so the rider cannot dismiss it while a server call is still running.
		pg.incrementProgressBy(12);
		pg.setCancelable(false);
		
		// keep the layout at least as tall as the screen
		if (subParent != null) {
			subParent.setMinimumHeight(ScreenHeight - 40);
		}

		// UserRank is a text view used as a multi-purpose button: its current label, set by the
		// status handling below, selects which action a tap runs.
		if (UserRank != null) {
			UserRank.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMissionAbort != null) {
						// Runs before the label is checked, so after any tap on UserRank the abort
						// button closes the screen instead of starting another cancel request.
						mMissionAbort.setText("CLOSE");
					}
					// Labels are compared ignoring case, so "Call another Driver" set for failed
					// trips still matches the "Call another driver" branch.
					String TxtVal = UserRank.getText().toString();
					if ("log out".equalsIgnoreCase(TxtVal)) {
						logUserOut();
					} else if ("Cancel".equalsIgnoreCase(TxtVal)) {
						Log.e(TAG, "mission id " + MissionID + " user id " + UserID);
						if (MissionID != null) {
							// Cancel is only sent with a known mission; without one the rider is
							// simply allowed to leave.
							new AbortTripAsync().execute(SafeConstants.HOST + "/data/response/mission/" + MissionID + "/abort");
						} else {
							canUserExit = true;
							Toast.makeText(AdoptedBodaActivity.this, "Sorry GartaRa failed due to  device  misbehaving!", Toast.LENGTH_LONG).show();
						}
					} else if ("Call another driver".equalsIgnoreCase(TxtVal)) {
						// restart GartaRa
						Intent startMain = new Intent(AdoptedBodaActivity.this, GartaRa.class);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						canUserExit = true;
						onBackPressed();
					} else if ("close".equalsIgnoreCase(TxtVal)) {
						canUserExit = true;
						onBackPressed();
					}
				}
			});
		}

		if (mMissionAbort != null) {
			mMissionAbort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The abort button also changes role by label: "exit" or "CLOSE" leaves the
					// screen, any other label asks the server to call another driver for this
					// mission.
					String btnTxtVal = mMissionAbort.getText().toString();
					if ("exit".equalsIgnoreCase(btnTxtVal)) {
						canUserExit = true;
						onBackPressed();
					} else if ("CLOSE".equalsIgnoreCase(btnTxtVal)) {
						canUserExit = true;
						onBackPressed();
					} else {
						Log.e(TAG, "mission id " + MissionID + " user id " + UserID);
						if (MissionID != null && UserID != null) {
                            new AbortTripAsync().execute(SafeConstants.HOST + "/gartara/ci_boda/call_another_driver/" + MissionID);
						} else {
							// Without mission or user IDs no request can be built, so the button
							// is turned into CLOSE and the next tap leaves.
							canUserExit = true;
							mMissionAbort.setText("CLOSE");
							Toast.makeText(AdoptedBodaActivity.this, "Sorry GartaRa experienced an Error!", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}

		if (Title != null) {
			Title.setText("Enjoy the Ride");
		}
		if (UserName != null && UserFirstName != null) {
			UserName.setText("Welcome " + UserFirstName);
		}
		if (UserRank != null) {
			UserRank.setText(UserMembership);
		}
		if (mRateBoda != null) {
			mRateBoda.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The score is clamped before sending: below 1 becomes 3 and above 5 becomes
					// 5. For example, a score of 0 left from setScore(0) sends 3.0, and 4.5 sends
					// 4.5; without a rating bar 3 is sent.
					float _rate = 3F;
					if(RateBoda!=null){
						_rate = RateBoda.getScore();
						if(_rate<1){_rate=3F;}
						if(_rate>5){_rate=5F;}
					}
					// Rider ID, boda ID and score are sent as URL path segments; the float prints
					// as text like "3.0".
					new RateBodaAsync().execute(SafeConstants.HOST + "/data/rate/boda/" + UserID + "/" + bodaID + "/" + _rate);
				}
			});
		}

		if (mShare != null) {
			mShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marked before the chooser opens, because returning from it restarts this
					// activity and onStart's intent handling reads the flag.
					shareIntentClaimed = true;
					String ShareMessage = "My Ride with " + bodaName + " from @GartaRa\n" + "was safe & smooth,make your order now.\n" + " Get the App http://ridehail.example/scan/app";
					Intent sendIntent = new Intent();
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, ShareMessage);
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, "share with "));
				}
			});
		}

		if (mExit != null) {
			mExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					canUserExit = true;
					// Sets the exit flag first so onBackPressed takes the full reset path instead
					// of moving to the home screen.
					onBackPressed();
				}
			});
		}
		
		
		// Handles the launching intent now so text and labels are set before the first draw;
		// onStart handles the same intent again.
		receiveChosenBodaIntent(getIntent());
		adoptedBodaActivity = this;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "we in onNewIntent()");
		// Intents delivered to the running instance go through the same handler, which keeps
		// already filled trip fields and only updates status and screen.
		receiveChosenBodaIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "we in onStart()");
		try {
			// getActivity's intent here is the last one stored with setIntent by the handler, so a
			// restart reapplies the newest status.
			receiveChosenBodaIntent(getIntent());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        active = true;
	}

    /**
     * True between onStart and onStop; package-visible so other classes can check whether this
     * screen is in the foreground.
     */
    static boolean active = false;

	@Override
	public void onStop() {
		super.onStop();
        active = false;
	}

	/**
	 * Reads the "mode" extra and the trip extras into the static fields and updates the views for
	 * the current status; any exception is logged and the rest of the handling is skipped.
	 */
	private void receiveChosenBodaIntent(@Nullable Intent intent) {
		if (intent != null) {
			try {
				try {
					SCREEN_MODE = intent.getStringExtra("mode");
					// A status holder is created only for an intent that has a mode and only once,
					// starting at previous "1" and current "1".
					if (SCREEN_MODE != null && MissionStatus == null) {
						MissionStatus = new Mission("1", "1");
					} else {
						Log.e(TAG, "screen mode " + SCREEN_MODE + " from " + intent.getStringExtra("intent_direction"));
					}
				} catch (Exception e1) {
					Log.e(TAG, "exception getting intent data headers " + e1.getMessage());

				}

				if ("wait".equalsIgnoreCase(SCREEN_MODE)) {
					Log.e(TAG, "prev status " + MissionStatus.getMissionStatus()[0] + " current status " + MissionStatus.getMissionStatus()[1]);
					UserID = intent.getStringExtra("userID");
					// Only statuses with an absolute value above 1 replace the stored one. For
					// example, "now" = "2", "-2" or "-500" are stored, while "1", "0" or "-1" keep
					// the earlier status; a missing or non-numeric "now" throws here and the outer
					// catch skips everything after.
					if (Math.abs(Integer.valueOf(intent.getStringExtra("now"))) > 1) {
						MissionStatus.setMissionStatus(intent.getStringExtra("before"), intent.getStringExtra("now"));
					}
					OnTripScreen = intent.getStringExtra("intent_direction");

					// Each field is filled only while null, so the first intent's values stay
					// until onBackPressed resets them; a later intent with another bodaName does
					// not replace it.
					if (UserFirstName == null) {
						UserFirstName = intent.getStringExtra("userFirstName");
						if (UserFirstName == null) {
							UserFirstName = "Client";
						}
					}

					if (bodaID == null) {
						bodaID = intent.getStringExtra("bodaID");
					}

					if (bodaName == null) {
						bodaName = intent.getStringExtra("bodaName");
					}
					if (bodaPhone == null) {
						bodaPhone = intent.getStringExtra("bodaPhone");
					}
					if (bodaDistance == null) {
						bodaDistance = intent.getStringExtra("bodaDistance");
					}

					if (bodaLat == null) {
						bodaLat = intent.getStringExtra("bodaLat");
					}

					if (bodaLon == null) {
						bodaLon = intent.getStringExtra("bodaLon");
					}

					if (bodaProfileImage == null) {
						bodaProfileImage = intent.getStringExtra("bodaPic");
					}
					if (MissionID == null) {
						MissionID = intent.getStringExtra("missionID");
					}

					if (Directions == null) {
						Directions = intent.getStringExtra("directions");
					}

					//check which status are we handling
					if ("1".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
						canUserExit = false;
						CurrentMessage = "Please sit back and relax - " + bodaName + " will be with you shortly. \n\n\n You did not talk to  " + bodaName + " ?   \n";
					} else if ("2".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
						canUserExit = false;
						// Cancel by the abort button is no longer offered once the boda is on the
						// way; UserRank still offers "Cancel" below.
						if (mMissionAbort != null) {
							mMissionAbort.setVisibility(View.GONE);
						}
						CurrentMessage = " Hi " + UserFirstName + "!\n GartaRa " + bodaName + " is now on the way and will be with you soon.  ";
					}else if ("-2".equalsIgnoreCase(MissionStatus.getMissionStatus()[1]) || "-4".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
						// we aborted or our boda failed to respond so lets clean up app
						canUserExit = true;
						if (Title != null) {
							Title.setText("Oops...");
						}
						CurrentMessage = " Sorry " + UserFirstName + "!\n Boda " + bodaName + " couldn't make it to picking you up. ";
						if (UserRank != null) {
							UserRank.setText("Call another Driver");
						}
						if (mMissionAbort != null) {
							mMissionAbort.setText("EXIT");
						}
					} else if ("3".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
						canUserExit = false;
						CurrentMessage = "Have a safe ride, always keep helmet on.  ";
						if (mMissionAbort != null) {
							mMissionAbort.setVisibility(View.GONE);
						}
					} else if ("-500".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
						canUserExit = true;
						if (Title != null) {
							Title.setText("Oops...");
						}
						CurrentMessage = " We had trouble with internet and lost important data.\nPlease close app and start over!";
						if (UserRank != null) {
							UserRank.setText("close");
						}
						if (mMissionAbort != null) {
							mMissionAbort.setText("EXIT");
						}
					} else if ("-250".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
						canUserExit = true;
						if (Title != null) {
							Title.setText("Oops...");
						}
						CurrentMessage = " We are having trouble with internet ! \n Trying again...";
						if (UserRank != null) {
							UserRank.setText("close");
						}
						if (mMissionAbort != null) {
							mMissionAbort.setText("EXIT");
						}
					}

					// Stored as the activity's intent so onStart re-handles this newest intent
					// rather than the launching one.
					setIntent(intent);

					// While the trip can still be cancelled ("1", "2") the label is "Cancel"; the
					// failure statuses keep the labels set above.
					if (UserRank != null) {
						// Runs after the status branches and overrides their UserRank label only
						// for "1", "2" and "3"; the failure codes keep "Call another Driver" or
						// "close".
						if ("1".equalsIgnoreCase(MissionStatus.getMissionStatus()[1]) || "2".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
							UserRank.setText("Cancel");
						} else if ("3".equalsIgnoreCase(MissionStatus.getMissionStatus()[1])) {
							UserRank.setText(UserMembership);
						}
					}

				} else if ("rate".equalsIgnoreCase(SCREEN_MODE)) {

					// Rating mode: the rider must rate or use a button to leave, and UserRank
					// becomes the log-out action.
					canUserExit = false;
					if (UserRank != null) {
						UserRank.setText("log out");
					}
					UserID = intent.getStringExtra("userID");
					if (Math.abs(Integer.valueOf(intent.getStringExtra("now"))) > 1) {
						MissionStatus.setMissionStatus(intent.getStringExtra("before"), intent.getStringExtra("now"));
					}
					
					if (UserFirstName == null) {
						UserFirstName = intent.getStringExtra("userFirstName");
						if (UserFirstName == null) {
							UserFirstName = "Client";
						}
					}

					if (bodaID == null) {
						bodaID = intent.getStringExtra("bodaID");
					}

					if (bodaName == null) {
						bodaName = intent.getStringExtra("bodaName");
					}
					if (bodaPhone == null) {
						bodaPhone = intent.getStringExtra("bodaPhone");
					}
					if (bodaDistance == null) {
						bodaDistance = intent.getStringExtra("bodaDistance");
					}

					if (bodaLat == null) {
						bodaLat = intent.getStringExtra("bodaLat");
					}

					if (bodaLon == null) {
						bodaLon = intent.getStringExtra("bodaLon");
					}

					if (bodaProfileImage == null) {
						bodaProfileImage = intent.getStringExtra("bodaPic");
					}
					if (MissionID == null) {
						MissionID = intent.getStringExtra("missionID");
					}

					if (Directions == null) {
						Directions = intent.getStringExtra("directions");
					}

					if (mMissionAbort != null) {
						mMissionAbort.setVisibility(View.GONE);
					}

					if (Title != null) {
						Title.setVisibility(View.VISIBLE);
						Title.setText("Rate Boda");
					}
					if (Message != null) {
						Message.setVisibility(View.GONE);
					}

					if (UserName != null) {
						UserName.setVisibility(View.VISIBLE);
					}
					UserRank.setVisibility(View.VISIBLE);
					if (RateMessage != null) {
						RateMessage.setVisibility(View.VISIBLE);
						RateMessage.setText("How would you  rate \n" + bodaName + " ? ");
					}

					if (subParent != null) {
						subParent.setVisibility(View.VISIBLE);
					}
					if (rateParent != null) {
						rateParent.setVisibility(View.VISIBLE);
					}
					if (pg != null) {
						pg.dismiss();
					}
					if (RateBoda != null) {
						RateBoda.setVisibility(View.VISIBLE);
					}
					// The boda picture is shown only while no rating has been accepted; after that
					// showAfterRateScreen hides it.
					if (!rateIntentClaimed && BodaPic != null) {
						BodaPic.setVisibility(View.VISIBLE);
					}

					// Loads the boda picture as a 128 by 128 circle, showing the helmet drawable
					// while loading and on error.
					Picasso.with(AdoptedBodaActivity.this).load(bodaProfileImage).error(R.drawable.helmet).transform(new CircleTransform(5, 2)).resize(128, 128).centerCrop().placeholder(R.drawable.helmet).into(BodaPic);

					if (RateBoda != null) {
						RateBoda.setScrollToSelect(true);
						// Starts at 0 so a rider who sends without choosing gets the default of 3
						// from the rate button's clamp.
						RateBoda.setScore(0);
					}

					if (UserName != null) {
						UserName.setText("Welcome " + UserFirstName);
					}

					setIntent(intent);

				} else {
					Log.e(TAG, "intent was coming from unintended direction " + intent.getDataString());
				}

				// Runs after either mode so an accepted rating keeps the thank-you views even when
				// the mode branch above showed the rating views again.
				showAfterRateScreen();
				// Consumes the share flag once: returning from the share chooser shows the
				// thank-you text and hides the rating bar and picture.
				if (shareIntentClaimed) {
					shareIntentClaimed = false;
					if (RateBoda != null) {
						RateBoda.setVisibility(View.GONE);
					}
					if (BodaPic != null) {
						BodaPic.setVisibility(View.GONE);
					}

					if (Title != null) {
						Title.setText("GartaRa");
					}
					if (RateMessage != null) {
						RateMessage.setText("Thank you " + UserFirstName + "!\nGartaRa is glad to be at your service. ");
					}
				}
				if (Message != null) {
					Message.setText(CurrentMessage);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a cancel or call-another-driver request for the mission; the server's status and
	 * details are kept in fields for onPostExecute, and the Double result is always null.
	 */
	private class AbortTripAsync extends AsyncTask<String, Integer, Double> {
        @NonNull
		String query = "failed";
        @NonNull
		String details = "We could not contact ridehail.example";
		@Override
		protected void onPreExecute() {
			if (pg != null) {
				pg.setMessage("notifying  " + bodaName);
				pg.show();
			}
		}

		@Override
        @Nullable
		protected Double doInBackground(String... params) {
			try {
				String uri = params[0];
				String response = "";
				URL url = new URL(uri);
				Log.e("URL>>", uri);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				if (urlConnection != null) {

					// The user ID is sent in the User-Agent header; both timeouts are 15 seconds.
					urlConnection.addRequestProperty("User-Agent", UserID);
					urlConnection.setConnectTimeout(15000);
					urlConnection.setReadTimeout(15000);
				} else {
					return null;
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				String line = "";
				while ((line = reader.readLine()) != null) {
					response += line + "\n";
				}
				reader.close();

				Log.e(TAG, response);
				try {
					JSONObject ResponseJson = (JSONObject) new JSONTokener(response).nextValue();
					// Both keys are read only when "status" is present; a missing "details" throws
					// and keeps "failed" with an error text in details.
					if (!ResponseJson.isNull("status")) {
						query = ResponseJson.getString("status");
						details = ResponseJson.getString("details").trim();
					}
				} catch (Exception exc) {
					details = "Something went wrong while aborting.." + exc.getMessage();
					exc.printStackTrace();
				}

			} catch (Exception e) {
				details = "something went wrong while aborting ..." + e.getMessage();
				e.printStackTrace();
			}
			Log.e(TAG, "mission id " + MissionID + " userID " + UserID);
			return null;
		}

		@Override
		protected void onPostExecute(Double result) {
			super.onPostExecute(result);
			Log.e(TAG, query + "===>" + details);
			// On success a worker thread stops the tracking service if it runs, waits two seconds,
			// then either restarts the app or shows the end-of-trip texts on the UI thread, and
			// finally allows exit.
			if ("success".equalsIgnoreCase(query)) {

				if (pg != null) {
					pg.setMessage("  stopping service  ");
				}
				new Thread() {
					@Override
					public void run() {
						try {
							if (Utils.isBodaTrackerServiceRunning(AdoptedBodaActivity.this, BodaClientCMDaemon.class)) {
								startService(new Intent(AdoptedBodaActivity.this, BodaClientCMDaemon.class).putExtra("action", "stop"));
							}
							
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Compares the abort button's label, not UserRank's, to decide whether
							// to restart the launcher activity.
							if (mMissionAbort != null && "Call another driver".equalsIgnoreCase(mMissionAbort.getText().toString())) {
								// restart GartaRa
								Intent startMain = new Intent(AdoptedBodaActivity.this, GartaRa.class);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								try {
									Thread.sleep(2000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}else{
								// View changes are posted to the UI thread because this code runs
								// on the worker thread.
								AdoptedBodaActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											pg.dismiss();
											if (Message != null) {
												Message.setText(" Please contact support@ridehail.example if you would like to report a problem .");
											}
											if (Title != null) {
												Title.setText("See you next ride ");
											}
											if (mMissionAbort != null) {
												mMissionAbort.setVisibility(View.VISIBLE);
												mMissionAbort.setText("EXIT");
											}
											if (UserRank != null) {
												UserRank.setText("Your City Ride");
											}
										}catch (Exception e){e.printStackTrace();}
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Set after either path, so the next back or exit tap clears state and
						// ends the process.
						canUserExit = true;
					}
				}.start();
			} else {
				// On failure the dialog closes and the server's details or the error text is shown
				// with a prompt to try again.
				if (pg != null) {
					pg.dismiss();
				}
				if (Message != null) {
					Message.setText("Failed to notify boda...\n" + details + "\n Try again");
				}

			}
		}
	}

	/**
	 * Logs the user out, shows a dialog for about four seconds in two steps, then allows exit and
	 * ends the process from a worker thread.
	 */
	private void logUserOut() {
		try {
			Log.e(TAG, "logging out ");
            // Log out is tried a second time when the first call reports false; the result of the
            // second call is not checked.
            if (!User.logout(AdoptedBodaActivity.this)) {
                User.logout(this);
            }

			ProgressDialog pause;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				pause = new ProgressDialog(AdoptedBodaActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			} else {
				pause = new ProgressDialog(AdoptedBodaActivity.this);
			}
			pause.setMessage("      logging out        ");
			pause.show();
			pause.setCancelable(false);
			final ProgressDialog dialog = pause;
			// The waits run on a worker thread and each dialog change is posted to the UI thread
			// with runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					try {
						// logging out
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						AdoptedBodaActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									dialog.setMessage("      shutting down       ");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						AdoptedBodaActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						canUserExit = true;
						AdoptedBodaActivity.this.onBackPressed();
						AdoptedBodaActivity.this.onDestroy();
						System.exit(0);

					} catch (Exception e) {
						canUserExit = true;
						AdoptedBodaActivity.this.onBackPressed();
						AdoptedBodaActivity.this.onDestroy();
						System.exit(0);
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception exc) {
			exc.printStackTrace();
			Log.e(TAG, "An exception occurred " + exc.getMessage());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Reapplies the after-rating views whenever the screen resumes, for example on return
			// from ShareExperienceActivity.
			showAfterRateScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			showAfterRateScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Ends the whole process once the screen is finishing, so the static fields reset with it. A
		// screen destroyed to be recreated, as on rotation, keeps the process and its trip.
		if (!isFinishing()) {
			super.onDestroy();
			return;
		}
		finish();
		super.onDestroy();
		System.exit(0);
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * shows after rating views
	 */
	private void showAfterRateScreen() {
		// Acts only after a rating was accepted: hides the picture and rating bar, shows share and
		// exit, and replaces the texts with thanks.
		if (rateIntentClaimed) {

			if (BodaPic != null) {
				BodaPic.setVisibility(View.GONE);
			}
			if (mShare != null) {
				mShare.setVisibility(View.VISIBLE);
			}
			if (mExit != null) {
				mExit.setVisibility(View.VISIBLE);
			}
			if (RateBoda != null) {
				RateBoda.setVisibility(View.GONE);
			}
			if (Title != null) {
				Title.setText("Thank you for rating");
			}
			if (RateMessage != null) {
				RateMessage.setText("Thank you for taking GartaRa " + UserFirstName + ", would you like to share your experience?\n\n\n"
						+ " Please contact support@ridehail.example if you would like to report a problem");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With exit allowed, stops the tracking service if it runs, hides the layouts, resets
		// every static flag, trip field and view to its empty state and ends the process;
		// otherwise the home screen is brought forward and this activity stays alive.
		if (canUserExit) {
			try {
				if(Utils.isBodaTrackerServiceRunning(this, BodaClientCMDaemon.class)){
					startService(new Intent(AdoptedBodaActivity.this, BodaClientCMDaemon.class).putExtra("action", "stop"));
				}
				if(rateParent!=null){
					rateParent.setVisibility(View.GONE);
				}
				if(subParent!=null){
					subParent.setVisibility(View.GONE);
				}
				//reset flags
				SCREEN_MODE = null;
				canUserExit = false;
				rateIntentClaimed = false;
				shareIntentClaimed = false;

				UserID = null;
				MissionStatus = null;
				UserFirstName = null;
				// Cleared to null rather than to its "Your City Ride" default, so a later screen
				// in the same process would show an empty UserRank label until a status sets one.
				UserMembership =null;
				bodaID =null ;
				bodaName =null ;
				ArrivalTime =null ;
				bodaLat =null ;
				bodaLon =null ;
				bodaDistance =null ;
				CurrentMessage =null ;
				bodaProfileImage =null ;
				bodaPhone =null ;
				MissionID =null ;
				Directions =null ;
				
				mMissionAbort =null ;
				mRateBoda =null ;
				mShare =null ;
				mExit =null ;
				Title = null;
				Message = null;
				UserName = null;
				UserRank = null;
				RateMessage = null;
				subParent = null;
				rateParent = null;
				pg = null;
				RateBoda = null;
				BodaPic = null;
				ScreenHeight = 0;
			
				super.onBackPressed();
				onDestroy();
				System.exit(0);
			} catch (Exception e) {
				onDestroy();
				System.exit(0);
				e.printStackTrace();
			}
		} else {
			// Back while a trip is active only moves the app behind the home screen, keeping the
			// trip state.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	/**
	 * Sends the rider's score; the connection is kept in a field so onCancelled can disconnect it.
	 */
	private class RateBodaAsync extends AsyncTask<String, Integer, Double> {
		HttpURLConnection urlConnection;
		String query = "failed";
		String details = "";
		@Override
		protected void onPreExecute() {

			// Hides the rate button and bar while sending so the same rating cannot be sent twice;
			// onPostExecute shows them again on failure.
			if (mRateBoda != null) {
				mRateBoda.setVisibility(View.GONE);
			}
			if (RateBoda != null) {
				RateBoda.setVisibility(View.GONE);
			}
			if (pg != null) {
				pg.setMessage("sending your rating ...");
				pg.show();
			}
		}

		@Override
        @Nullable
		protected Double doInBackground(String... params) {
			try {
				String uri = params[0];
				String response = "";
				URL url = new URL(uri);
				Log.e(TAG, "rating route " + uri);
				urlConnection = (HttpURLConnection) url.openConnection();
				if (urlConnection != null) {
					urlConnection.addRequestProperty("User-Agent", UserID);
					// Besides the user ID in User-Agent, the mission ID goes in a Mission-ID
					// header.
					urlConnection.addRequestProperty("Mission-ID", MissionID);
					urlConnection.setConnectTimeout(15000);
					urlConnection.setReadTimeout(15000);
				}
				if (urlConnection != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line = "";
					while ((line = reader.readLine()) != null) {
						response += line + "\n";
					}
					reader.close();
				}
				Log.e(TAG, "in  doInBackground");
				Log.e(TAG, response);
                //process the JSON
				try {
					JSONObject ResponseJson = (JSONObject) new JSONTokener(response).nextValue();
					if (!ResponseJson.isNull("status")) {
						query = ResponseJson.getString("status");
						details = ResponseJson.getString("details");
					}
				} catch (Exception exc) {
					Log.e(TAG, "something went wrong while rating boda.." + exc.getMessage());
					exc.printStackTrace();
				}
			} catch (Exception e) {
				Log.e(TAG, "something went wrong while rating boda ..." + e.getMessage());
				e.printStackTrace();
			}
			Log.e(TAG, "rating boda on mission id " + MissionID + " from  userID " + UserID);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Double result) {
			super.onPostExecute(result);
            if (pg != null) { pg.dismiss();}
			// Only a "success" status marks the rating as accepted and opens
			// ShareExperienceActivity with a thank-you text and the boda name; any other answer
			// restores the rating controls with a retry message.
			if ("success".equalsIgnoreCase(query)) {
				rateIntentClaimed = true;
				Bundle bundle = new Bundle();
				bundle.putString("share_message", "Thank you for taking GartaRa " + UserFirstName + ", \n" + " would you like to share your experience?");
				bundle.putString("boda_name", AdoptedBodaActivity.bodaName);
                Intent shareExperience = new Intent(self,ShareExperienceActivity.class);
                shareExperience.putExtras(bundle);
                AdoptedBodaActivity.this.startActivity(shareExperience);
			} else {
				if (mRateBoda != null) {
					mRateBoda.setVisibility(View.VISIBLE);
				}
				if (RateBoda != null) {
					RateBoda.setVisibility(View.VISIBLE);
				}
				if (RateMessage != null) {
					RateMessage.setText(UserFirstName + "\n" + "We weren't able to send your rating !\n Would you try again?");
				}
			}
		}
	}

	/**
	 * returns AdoptedBodaActivity, If an object created, we return that
	 * if not, we return null
	 */
	public static AdoptedBodaActivity getActivity(){
		// Null until the first onCreate completes; the shown code does not clear it afterwards.
		return adoptedBodaActivity;
	}
}
