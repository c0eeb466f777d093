/*
 * Dialog whose title is the app name and whose message fills the about_version string with
 * BuildConfig.VERSION_NAME. The OK button has no listener, so pressing it only closes the dialog.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import systems.qualadex.huelight.BuildConfig;
import systems.qualadex.huelight.R;

/**
 * Dialog with the app's name and version.
 */
public class PrefFragmentAbout extends DialogFragment {

    public static PrefFragmentAbout newInstance() {
        return new PrefFragmentAbout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, BuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
