/*
 * Lets the user add new lights to one Hue bridge, either through a general search or by typing a
 * serial number, and shows progress and a count of found lights. newInstance stores the bridge's
 * upper-case MAC address in the arguments, and onCreate turns it back into a PHBridge through
 * HueUtils. The two buttons start bridge calls with a PHLightListener from createNewListener. Its
 * callbacks run on bridge threads and post UI changes to the main thread, and the searchListener
 * and serialListener fields decide which callbacks still act. The fragment is retained across
 * configuration changes, while view visibilities and banner text are saved and restored by hand.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.light;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.helper.AndroidUtils;
import systems.qualadex.huelight.helper.hue.HueUtils;

public class AddLightsFragment extends Fragment {
    /**
     * The static key to create or save the bundle data appl. for {@link AddLightsFragment} class
     */
    private static final String BRIDGE_KEY = "BRIDGE_KEY";
    /**
     * Bundle keys for the view state written in onSaveInstanceState and read back in onCreateView
     * after the views are recreated.
     */
    private static final String PROGRESSBAR_PROGRESS = "PROGRESSBAR_PROGRESS";
    private static final String VISIBILITY_PROGRESSBAR = "VISIBILITY_PROGRESSBAR";
    private static final String VISIBILITY_SERIAL_EDIT_TEXT = "VISIBILITY_SERIAL_EDIT_TEXT";
    private static final String VISIBILITY_GO_BUTTON = "VISIBILITY_GO_BUTTON";
    private static final String VISIBILITY_ENTER_SERIAL_BUTTON = "VISIBILITY_ENTER_SERIAL_BUTTON";
    private static final String VISIBILITY_SEARCH_BUTTON = "VISIBILITY_SEARCH_BUTTON";
    private static final String VISIBILITY_BANNER = "VISIBILITY_BANNER";
    private static final String BANNER_TEXT = "BANNER_TEXT";

    /**
     * The bridge to which new lights are added
     */
    private PHBridge bridge;

    /**
     * A list of light names
     */
    private List<String> list = new LinkedList<>();

    private ProgressBar progressBar;
    private Button enterSerialButton;
    private Button searchButton;
    private ImageButton goButton;
    private EditText editText;
    private TextView searchCompleteBanner;

    /**
     * After a button creates a listener, only the field of that listener's type is non-null.
     * createNewListener clears the other type's field, and each callback acts only while the field
     * for its own type is non-null.
     */
    private PHLightListener searchListener;
    private PHLightListener serialListener;

    /**
     * Enum for describing the listener types
     */
    enum ListenerType {
        Search,
        Serial
    }

    /**
     * Returns and initializes the AddLightsFragment
     *
     * @param bridge The bridge for which the lights should be added
     * @return The created Fragment
     */
    public static AddLightsFragment newInstance(@NonNull final PHBridge bridge) {
        final AddLightsFragment fragment = new AddLightsFragment();
        Bundle bundle = new Bundle();
        // Only the MAC address, upper-cased, travels in the arguments. onSaveInstanceState writes
        // the same upper-case form, so both paths pass one spelling.
        String macAddress = bridge.getResourceCache().getBridgeConfiguration().getMacAddress()
                .toUpperCase();
        bundle.putString(BRIDGE_KEY, macAddress);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so bridge, the collected names and the
        // listeners stay alive, and callbacks still in flight keep pointing at this fragment. Only
        // the views are rebuilt, in onCreateView.
        setRetainInstance(true);

        final PHHueSDK phHueSDK = PHHueSDK.getInstance();

        if (getArguments() != null) {
            String macAdress = getArguments().getString(BRIDGE_KEY);
            bridge = HueUtils.getBridgeObject(phHueSDK, macAdress);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View layout = inflater.inflate(R.layout.create_light, container, false);

        progressBar = layout.findViewById(R.id.progress_bar);
        // The bar advances one step per onReceivingLights call, capped below this max, and one
        // more step when the search completes.
        progressBar.setMax(26);

        editText = layout.findViewById(R.id.serial_number_edit_text);
        goButton = layout.findViewById(R.id.go_search_lamp);
        enterSerialButton = layout.findViewById(R.id.discard_button);
        searchButton = layout.findViewById(R.id.save_button);
        searchCompleteBanner = layout.findViewById(R.id.search_complete_banner);

        // A first creation hides everything except the two buttons. A recreation restores the
        // saved progress, each view's saved View visibility constant and the banner text, because
        // new views start from the layout's defaults.
        if(savedInstanceState==null) {
            progressBar.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            goButton.setVisibility(View.GONE);
            searchCompleteBanner.setVisibility(View.GONE);
        } else {
            int progress = savedInstanceState.getInt(PROGRESSBAR_PROGRESS);
            progressBar.setProgress(progress);
            int visibProgressbar = savedInstanceState.getInt(VISIBILITY_PROGRESSBAR);
            int visibEditText = savedInstanceState.getInt(VISIBILITY_SERIAL_EDIT_TEXT);
            int visibGoButton = savedInstanceState.getInt(VISIBILITY_GO_BUTTON);
            int visibEnterButton = savedInstanceState.getInt(VISIBILITY_ENTER_SERIAL_BUTTON);
            int visibSearchButton = savedInstanceState.getInt(VISIBILITY_SEARCH_BUTTON);
            progressBar.setVisibility(visibProgressbar);
            editText.setVisibility(visibEditText);
            goButton.setVisibility(visibGoButton);
            enterSerialButton.setVisibility(visibEnterButton);
            searchButton.setVisibility(visibSearchButton);
            searchCompleteBanner.setVisibility(savedInstanceState.getInt(VISIBILITY_BANNER));
            searchCompleteBanner.setText(savedInstanceState.getCharSequence(BANNER_TEXT));
        }

        // The handlers must be attached again to each new view hierarchy; the listeners they
        // create are kept in fields and outlive the views.
        initSearchButton();
        initEnterSerialButton();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(R.string.preferences_title_manage_create_light);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Reads every view field, so it relies on onCreateView having run. Visibilities are stored
        // as their View constants, which onCreateView passes straight back to setVisibility.
        outState.putInt(PROGRESSBAR_PROGRESS, progressBar.getProgress());
        outState.putInt(VISIBILITY_PROGRESSBAR, progressBar.getVisibility());
        outState.putInt(VISIBILITY_SERIAL_EDIT_TEXT, editText.getVisibility());
        outState.putInt(VISIBILITY_GO_BUTTON, goButton.getVisibility());
        outState.putInt(VISIBILITY_ENTER_SERIAL_BUTTON, enterSerialButton.getVisibility());
        outState.putInt(VISIBILITY_SEARCH_BUTTON, searchButton.getVisibility());
        outState.putInt(VISIBILITY_BANNER, searchCompleteBanner.getVisibility());
        outState.putCharSequence(BANNER_TEXT, searchCompleteBanner.getText());
        if(bridge!=null) {
            outState.putString(BRIDGE_KEY, bridge.getResourceCache().getBridgeConfiguration()
                    .getMacAddress().toUpperCase());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.help));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up is handled like the system back key, so the activity decides what to pop.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return true;
            case R.id.help:
                if (getActivity() != null) {
                    // The help text is the two string resources joined with no separator, so any
                    // spacing between them must be inside the resources.
                    String message = "";
                    message += getResources().getString(R.string.help_dialog_message_add_lamp_add);
                    message += getResources().getString(R.string.
                            help_dialog_message_add_lamp_should_not_be_paired);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.help_dialog_title_add_lamp)
                            .setMessage(message)
                            .create()
                            .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds a list of new lights/lamps to the internal list
     * @param list a list of new lights
     */
    public void addItems(final List<String> list) {
        // Adds names in order, skipping null input and names already held, so repeated reports
        // from the bridge count once. Example: with [A] held, adding [A, B, B] leaves [A, B].
        // Nothing in this class clears the list, so names from earlier searches stay in the count.
        if (list != null) {
            for (final String name : list) {
                if (this.list.contains(name)) {
                    continue;
                } else {
                    this.list.add(name);
                }
            }
        }
    }

    /**
     * This method initializes the search button
     */
    private void initSearchButton() {
        searchButton.setOnClickListener(view -> {
            // The progress bar's visibility serves as the running flag. When the bar is hidden, a
            // new search starts from zero with a fresh Search listener, which clears
            // serialListener. When the bar is shown, the click only hides the search views.
            if(progressBar.getVisibility() == View.GONE) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                goButton.setVisibility(View.GONE);
                searchListener = createNewListener(ListenerType.Search);
                bridge.findNewLights(searchListener);
            } else {
                progressBar.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
                goButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method initializes the second button which is responsible for searching and adding
     * lamps/lights via their serial number
     */
    private void initEnterSerialButton() {
        enterSerialButton.setOnClickListener(view -> {

            // Toggles the serial entry views, showing the keyboard when they open.
            if (editText.getVisibility() == View.GONE) {
                editText.setVisibility(View.VISIBLE);
                goButton.setVisibility(View.VISIBLE);
                searchCompleteBanner.setVisibility(View.GONE);
                AndroidUtils.showKeyboard(getContext(), editText);
            } else {
                editText.setVisibility(View.GONE);
                goButton.setVisibility(View.GONE);
                searchCompleteBanner.setVisibility(View.GONE);
            }

            // Every click, opening or closing, makes a new Serial listener. This clears
            // searchListener, so a running general search stops updating the UI, and hides the
            // progress bar.
            serialListener = createNewListener(ListenerType.Serial);

            progressBar.setVisibility(View.GONE);

            // Rebinding on each click replaces the previous handler, so the go button uses the
            // serialListener created by the latest click.
            goButton.setOnClickListener(view1 -> {
                final List<String> serials = new LinkedList<>();
                // Sends the single trimmed serial from the field, then swaps the entry views for a
                // progress bar reset to zero.
                serials.add(editText.getText().toString().trim());
                editText.setVisibility(View.GONE);
                goButton.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                bridge.findNewLightsWithSerials(serials, serialListener);
            });
        });
    }

    /**
     * Creates a listener for the hue
     * @param type the type of the listener
     * @return a new listener to be used
     */
    private PHLightListener createNewListener(final ListenerType type) {
        // Clearing the other type's field is what retires the earlier listener; the new listener
        // takes effect once the caller stores it in its own field.
        if (type == ListenerType.Search) {
            serialListener = null;
        }

        if (type == ListenerType.Serial) {
            searchListener = null;
        }

        return new PHLightListener() {
            @Override
            public void onReceivingLights(final List<PHBridgeResource> lights) {

                // The lights list arrives on a bridge thread, so the check happens there and all
                // view work is posted to the UI thread. When the fragment has no activity, the
                // update is dropped.
                if ((type == ListenerType.Search && searchListener != null)
                        || (type == ListenerType.Serial && serialListener != null)) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Caps this path one step below max. With max 26, the bar goes from 24
                            // to 25 and then stays at 25, leaving the last step for
                            // onSearchComplete.
                            if (progressBar.getProgress()+1 < progressBar.getMax()) {
                                progressBar.incrementProgressBy(1);
                            }
                            final List<String> itemsToDisplay = new LinkedList<>();
                            for (PHBridgeResource res : lights) {
                                String name = res.getName();
                                itemsToDisplay.add(name);
                            }
                            addItems(itemsToDisplay);
                        });
                    }
                }
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {

            }

            @Override
            public void onReceivingLightDetails(PHLight phLight) {

            }

            @Override
            public void onSearchComplete() {

                // Only a Search listener that is still current finishes up here: it fills the
                // bar's last step, hides the bar and shows the size of list. For example, 1 gives
                // "1 " plus the singular lamp string plus " " plus the added string. Any other
                // count, including 0, uses the plural string.
                if (type == ListenerType.Search && searchListener != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.incrementProgressBy(1);
                            progressBar.setVisibility(View.GONE);
                            final int amount = list.size();
                            String textToDisplay = amount + " ";
                            if (amount == 1) {
                                textToDisplay += getString(R.string.lamp);
                            } else {
                                textToDisplay += getString(R.string.lamps);
                            }
                            textToDisplay += " " + getString(R.string.added);
                            searchCompleteBanner.setText(textToDisplay);
                            searchCompleteBanner.setVisibility(View.VISIBLE);
                        });
                    }
                }
            }

        };
    }
}
