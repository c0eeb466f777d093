package systems.qualadex.huelight.a_connectView;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the {@link ConnectFragment}, which searches for a bridge and pairs with it.
 */
public class ConnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ConnectFragment())
                    .commit();
        }
    }
}
