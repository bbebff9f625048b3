/*
 * Connects a GoogleApiClient with the Plus API and login scope on each start, with a progress
 * dialog shown. onConnectionFailed stores a resolvable result, and once the sign-in button has
 * been pressed, resolveSignInError launches its resolution under RC_SIGN_IN. onActivityResult then
 * reconnects. onConnected reads the profile into fields and swaps the sign-in button for a
 * continue button. Continue returns those fields only when the email passes Utils.isValidEmail.
 */
package com.gartara.gartara;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

 /**
  * Signs in with Google+ and hands the profile back to GartaRa through setResult. Pressing back
  * signs out and returns status "cancel".
  */
 public class GoogleActivity extends Activity implements
    View.OnClickListener,
     GoogleApiClient.ConnectionCallbacks,
 
    GoogleApiClient.OnConnectionFailedListener  {
  
 private static final String TAG = "GSAFELOGIN";

 /**
  * Appended to the profile image URL after its last two characters are dropped.
  */
 private static final int PROFILE_PIC_SIZE = 400;

 private GoogleApiClient mGoogleApiClient=null;
 /**
  * True while a resolution screen is open; failures that arrive meanwhile are neither stored nor
  * resolved.
  */
 private boolean mIntentInProgress;

 /**
  * Set by the sign-in button and cleared on connect or on a non-OK resolution result. A stored
  * failure starts a resolution only while this is set.
  */
 private boolean mSignInClicked;

 private ConnectionResult mConnectionResult;

 private SignInButton btnSignIn;
 private Button btnContinue;
 private TextView txtName;
 private ProgressDialog Loading;
 
 private String firstname;
 private String lastname;
 private String pic;
 private String profile;
 private String email;
 
 /**
  * Request code passed to startResolutionForResult and matched in onActivityResult.
  */
 private static final int RC_SIGN_IN = 0;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  this.setContentView(R.layout.activity_google);
  
  btnSignIn = findViewById(R.id.g_login_button);
  btnContinue = findViewById(R.id.g_continueLogin);
  txtName = findViewById(R.id.g_user_name);

  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	  Loading = new ProgressDialog(GoogleActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
  }else{
	  Loading = new ProgressDialog(GoogleActivity.this);
  }
  
  Loading.setMessage("     wait    ");
  
  Loading.incrementProgressBy(200);
  
  // Button listeners
  
  btnSignIn.setOnClickListener(this);
  btnContinue.setOnClickListener(this);

  // Initializing google plus api client
  mGoogleApiClient = new GoogleApiClient.Builder(this)
    .addConnectionCallbacks(this)
    .addOnConnectionFailedListener(this)
    .addApi(Plus.API, new Plus.PlusOptions.Builder().build())
    .addScope(Plus.SCOPE_PLUS_LOGIN)
    .build();
 }

 @Override
 protected void onStart() {
  super.onStart();
  // Reconnects on every start. The dialog stays up until a connect, failure or result handler
  // dismisses it.
  mGoogleApiClient.connect();
 Loading.show();
 }

 @Override
 protected void onStop() {
  super.onStop();
  if (mGoogleApiClient.isConnected()) {
   mGoogleApiClient.disconnect();
  }
 }

 
 /**
  * Method to resolve any signin errors
  * */
 private void resolveSignInError() {
  // Without a stored failure (none yet, or none with a resolution) a new connect brings a result.
  if (mConnectionResult == null) {
   mGoogleApiClient.connect();
  } else if (mConnectionResult.hasResolution()) {
   try {
    mIntentInProgress = true;
    mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
   } catch (IntentSender.SendIntentException e) {
    mIntentInProgress = false;
    mGoogleApiClient.connect();
   }
  }
 }

 @Override
 public void onConnectionFailed(@NonNull ConnectionResult result) {

  // Without a resolution, Play services shows its error dialog with request code 0. Only the
  // resolvable branch below dismisses the loading dialog.
  if (!result.hasResolution()) {
	  
	  
	try{  
	  GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
        this, 0).show();
	  
	}catch(Exception e){
		
		e.printStackTrace();
		
	}
	  
  } else {

   if (!mIntentInProgress) {
 
    mConnectionResult = result;

    if (mSignInClicked) {

     resolveSignInError();
    }
   }
   
   if(Loading!=null){
	   
	   Loading.dismiss();
   }
      
  }
 }

 @Override
 protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
  if (requestCode == RC_SIGN_IN) {
   // A cancelled resolution clears the click flag, so the next failure is stored but not resolved
   // again until the button is pressed.
   if (responseCode != RESULT_OK) {
    mSignInClicked = false;
   }

   mIntentInProgress = false;

   if (!mGoogleApiClient.isConnecting()) {
    mGoogleApiClient.connect();
   }
  }
  
  if(Loading!=null){
	   
	   Loading.dismiss();
  }
 }

 @Override
 public void onConnected(Bundle arg0) {

  mSignInClicked = false;
  Loading.setMessage("loading profile...");
  getProfileInformation();
  updateUI(true);
 }

 private void updateUI(boolean isSignedIn) {
	 
	  
	 if(Loading!=null){
		 
		 Loading.dismiss();
		 
	 }
	 
  if (isSignedIn) {
  
   
   btnSignIn.setVisibility(View.GONE);
   btnContinue.setVisibility(View.VISIBLE);
   
  } else {
	  
   
   btnSignIn.setVisibility(View.VISIBLE);
   btnContinue.setVisibility(View.GONE);
  }
 }

 /**
  * Fetching user's information name, email, profile pic
  * */
 private void getProfileInformation() {
  try {
   
   // SHOWING THE PROGRESS DIALOG
   
   Loading.show();
	  
   if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
    Person currentPerson = Plus.PeopleApi
      .getCurrentPerson(mGoogleApiClient);
    
    if(currentPerson != null){
  
     if (currentPerson.hasDisplayName()) {
    	 
    	 
    	 // Splitting on single spaces: "Ana Maria Lopez" gives firstname "Ana" and lastname
    	 // "Maria", while a one-word name leaves lastname null.
    	 String[] BothNames = currentPerson.getDisplayName().split(" ");
      
    	 if(BothNames !=null){
      
    	if(BothNames.length>=1){
    		firstname = BothNames[0];
    	}
    	
    	if(BothNames.length>=2){
    		lastname  = BothNames[1];
    	}
      
    	 }else{
    		 
    		 firstname = currentPerson.getNickname()+" "+currentPerson.getName();
    		 
    	 }
     }
  
     // read first, so that a profile without a usable image can still continue
     email = Plus.AccountApi.getAccountName(mGoogleApiClient);
     pic = currentPerson.getImage().getUrl();
     // Drops the last two characters and appends 400, e.g. a URL ending "?sz=50" becomes
     // "?sz=400". A URL shorter than two characters throws, so the profile URL and name text are
     // not set.
     pic = pic.substring(0, pic.length()-2)+PROFILE_PIC_SIZE;
     
     profile = currentPerson.getUrl();
  
     Log.e(TAG, "Name: " + firstname + ", plusProfile: "
       + profile + ", email: " + email
       + ", Image: " + pic);
    
     txtName.setText(firstname+"   "+lastname);
     
    }
    
  
   } else {
    
	   Toast.makeText(getApplicationContext(),
	        "Person information is null", Toast.LENGTH_LONG).show();
    
   }
   
   
   
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 @Override
 public void onConnectionSuspended(int cause) {
  mGoogleApiClient.connect();
  // Asks to reconnect and shows the sign-in button again until onConnected swaps it back.
  updateUI(false);
 }

 

 @Override
 public void onClick(@NonNull View v) {
  switch (v.getId()) {
  case R.id.g_login_button:
   signInWithGplus();
   break;
   
  case R.id.g_continueLogin:
	  
	   // Continue does nothing but toast until onConnected has read an email that passes
	   // Utils.isValidEmail.
	   if(email!=null && Utils.isValidEmail(email)){
		   
		   
		  
		   Log.e("G+", "started setResult");
		   // Returned through setResult with status "proceed" and the profile fields, some of
		   // which may be null, such as lastname.
		   Intent data = new Intent(this,GartaRa.class);
		   data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   data.putExtra("status", "proceed");
		   data.putExtra("firstname", firstname);
		   data.putExtra("lastname", lastname);
		   data.putExtra("email", email);
		   data.putExtra("pic", pic);
		   data.putExtra("profile", profile);
		   setResult(RESULT_OK,data);
		   Log.e("G+", "finished setResult");
		   
		   finish();
		   
	   }else{
	   
		   Toast.makeText(this,"Please wait for Google+ sign in",Toast.LENGTH_LONG).show();
	   }
    break;
  }
 }

 /**
  * Sign-in into google
  * */
 private void signInWithGplus() {
	 
  if(Loading!=null){
	  
	  Loading.show();
  }
	 
  if (!mGoogleApiClient.isConnecting()) {
   mSignInClicked = true;
   resolveSignInError();
  }
 }

 /**
  * Sign-out from google
  * */
 private void signOutFromGplus() {
  if (mGoogleApiClient.isConnected()) {
   Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
   mGoogleApiClient.disconnect();
  }
  
  
	  // The "cancel" result is returned even when the client was never connected.
	  Intent data = new Intent(this,GartaRa.class);
	  data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  data.putExtra("status", "cancel");
	  setResult(RESULT_OK,data);
	  finish(); 
 }

 @Override
public void onResume(){
	
	super.onResume();
	
}

@Override
public void onPause(){
	
	super.onPause();
}

@Override
public void onDestroy(){
	
	super.onDestroy();
	
	if(Loading!=null){
		  
		  Loading.dismiss();
	  }
}
@Override
public void finish(){
	
	// The loading dialog is dismissed after every finish, including the ones after the proceed and
	// cancel results.
	super.finish();
	
	if(Loading!=null){
		  
		  Loading.dismiss();
	  }
}

@Override
public void onBackPressed(){
	
	// signOutFromGplus disconnects, sets the "cancel" result and finishes before super.onBackPressed
	// finishes again, so the result is set when the screen first finishes.
	signOutFromGplus();
	
	super.onBackPressed();
}
}
