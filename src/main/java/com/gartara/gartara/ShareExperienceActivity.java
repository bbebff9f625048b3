/*
 * Screen that shows a message passed in by the launching intent and offers two buttons. Share
 * builds a text naming the rider from the boda_name extra and opens a share chooser. Exit finishes
 * the screen. Destroying this screen also finishes the activity returned by
 * AdoptedBodaActivity.getActivity().
 */
package com.gartara.gartara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShareExperienceActivity extends Activity {
    private Button mShare;
    private Button mExit;
    private String bodaName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_experience);

        final Intent intent_extras = getIntent();

        TextView message = findViewById(R.id.imessage);
        message.setText(intent_extras.getStringExtra("share_message"));
        // Kept in a field so the share listener can read it at click time.
        bodaName = intent_extras.getStringExtra("boda_name");

        mShare = findViewById(R.id.iShareButton);
        mExit = findViewById(R.id.iExitButton);

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ShareMessage = "My Ride with " + bodaName + " from @RideCo\n" +
                        "was safe & smooth, make your order now.\n Get the App http://rides.example/scan/app";

                Intent sendIntent = new Intent();
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, ShareMessage);
                sendIntent.setType("text/plain");
                // The chooser asks the user to pick a target app rather than using a default.
                startActivity(Intent.createChooser(sendIntent, "share with "));
            }
        });

        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which also closes the other activity.
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        AdoptedBodaActivity.getActivity().finish();
        finish();
        super.onDestroy();
    }
}
