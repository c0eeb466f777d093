/*
 * Lets the user give a star rating and then either offers a store review or collects a feedback
 * text. On creation the response text, the feedback field and both buttons are hidden. Any earlier
 * rating and message stored under this install's unique id in the realtime database are then
 * loaded asynchronously and shown again. Each star change by the user is written at once to
 * users/<id>/review/stars and, through initRating, picks which of two button setups is shown. The
 * feedback message is written to users/<id>/review/message only when the user presses send.
 */
package systems.qualadex.huelight.a_rate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;

public class RateActivity extends AppCompatActivity {

    private ConstraintLayout view;
    private RatingBar ratingBar;
    private TextView ratingResponse, reviewText;
    private Button negButton, posButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_rate);

        this.view = findViewById(R.id.rate_view);
        this.ratingBar = findViewById(R.id.ratingBar);
        this.ratingResponse = findViewById(R.id.rating_response);
        // The response views stay hidden until a rating exists, either restored from the database
        // or chosen by the user.
        this.ratingResponse.setVisibility(View.GONE);
        this.reviewText = findViewById(R.id.review_text);
        this.reviewText.setVisibility(View.GONE);
        this.negButton = findViewById(R.id.negative_button);
        this.negButton.setVisibility(View.GONE);
        this.posButton = findViewById(R.id.positive_button);
        this.posButton.setVisibility(View.GONE);

        // restoreData only starts the read; its results arrive later through the listener and may
        // then call initRating.
        restoreData();

        this.ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Ratings set by restoreData through setRating arrive here with fromUser false, so
            // restored values are not written back; restoreData calls initRating itself.
            if(fromUser){
                saveStars(ratingBar.getRating());
                initRating(rating);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // Ratings of 3.5 stars and above ask for a store review, lower ones for feedback
    private void initRating(float rating) {
        // Example: 3.5 shows the review offer, while 3.0 shows the feedback form.
        if (rating >= 3.5) {
            initGoodRating();
        } else {
            initBadRating();
        }
    }

    private void initBadRating() {
        this.negButton.setText(R.string.abort);
        this.posButton.setText(R.string.send);

        this.ratingResponse.setVisibility(View.VISIBLE);
        this.ratingResponse.setText(R.string.would_you_support_with_feedback);
        this.reviewText.setVisibility(View.VISIBLE);
        this.negButton.setVisibility(View.VISIBLE);
        this.posButton.setVisibility(View.VISIBLE);

        // Each init method replaces both click listeners, so after switching between a high and a
        // low rating only the latest setup's actions run.
        this.negButton.setOnClickListener(view -> finish());
        this.posButton.setOnClickListener(view -> {
            // The message is read at click time, so it includes text restored from the database
            // plus any edits.
            String message = this.reviewText.getText().toString();
            saveMessage(message);
            finish();
        });
    }

    private void initGoodRating() {
        this.negButton.setText(R.string.later);
        this.posButton.setText(R.string.sure);

        this.ratingResponse.setText(R.string.would_yout_support_with_review_play_store);
        this.ratingResponse.setVisibility(View.VISIBLE);
        // The feedback field is hidden again in case a low rating showed it earlier.
        this.reviewText.setVisibility(View.GONE);
        this.negButton.setVisibility(View.VISIBLE);
        this.posButton.setVisibility(View.VISIBLE);

        this.negButton.setOnClickListener(view -> finish());
        this.posButton.setOnClickListener(view -> {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            // NO_HISTORY keeps the opened store screen from staying in the activity history after
            // the user leaves it.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // When no installed app handles the market scheme, the same details page is opened
                // through the web URL instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        });
    }

    private void saveStars(float stars){
        String preference = "/review/stars";
        sendToFB(preference, stars);

    }

    private void saveMessage(@NonNull String message){
        String preference = "/review/message";
        sendToFB(preference, message);
    }

    private void sendToFB(String preference, Object value){
        String uniqueID = SharedPreferencesHelper.getUniqueId(this);
        // Example: the preference "/review/stars" gives users/<id>/review/stars, and
        // "review/stars" gets the missing slash, giving the same path.
        String path = "users/" + uniqueID + (preference.startsWith("/") ? preference : "/" + preference);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference userReference = database.getReference(path);

        // setValue returns without waiting for the server, and the activity does not observe the
        // result.
        userReference.setValue(value);
    }

    private void restoreData(){
        String uniqueID = SharedPreferencesHelper.getUniqueId(this);
        String path = "users/"+uniqueID+"/review";

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference userReference = database.getReference(path);

        // A single read of the whole review node; children other than stars and message are
        // ignored.
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot child : dataSnapshot.getChildren()){
                    String key = child.getKey();
                    switch (key){
                        case "stars":
                            try {
                                if(child.getValue() != null) {
                                    // Going through toString accepts whole and decimal numbers
                                    // alike, so a stored 4 or 3.5 both become a float.
                                    float stars = Float.valueOf(child.getValue().toString());
                                    ratingBar.setRating(stars);
                                    // Restoring runs initRating so the matching buttons reappear
                                    // without a new user action.
                                    initRating(stars);
                                }
                            }
                            catch (ClassCastException e){
                                e.printStackTrace();
                            }
                            break;
                        case "message":
                            try{
                                // A message stored as a non-string value raises
                                // ClassCastException, which is only logged and leaves the field
                                // unchanged.
                                String text = (String) child.getValue();
                                reviewText.setText(text);
                            }
                            catch (ClassCastException e){
                                e.printStackTrace();
                            }
                            break;
                        default:break;

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
