package systems.qualadex.huelight.a_intro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import systems.qualadex.huelight.R;

/**
 * Shows a short introduction to the main screen. Its button closes it.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_close_button).setOnClickListener(view -> finish());
    }
}
