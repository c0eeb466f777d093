/*
 * Hosts a hue/saturation/value picker and links it to the rest of the app through local
 * broadcasts. The picker is built off the UI thread when the fragment attaches, and each color the
 * user picks is sent out as COLOR_CHANGED_INTENT. Colors coming in on
 * PlaceHolderFragment.MAIN_COLOR_CHANGED_INTENT move the picker. A flag keeps such a move from
 * being broadcast back out. Other components can also ask for the current color and get a reply on
 * an action they name themselves. Both receivers are registered in onCreate and removed in
 * onDestroy.
 */
package systems.qualadex.huelight.a_mainView.colorPicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rarepebble.colorpicker.ColorPickerView;

import systems.qualadex.huelight.HueColor;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.pages.PlaceHolderFragment;

public class ColorPickerFragment extends Fragment {
    public static final String COLOR_CHANGED_INTENT = "systems.qualadex.huelight_color_changed_intent";
    public static final String COLOR = "systems.qualadex.huelight_changed_color";
    public static final String REQUEST_CURRENT_COLOR_RESPONSE_KEY = "systems.qualadex.huelight" +
            ".request_current_color_request_key";
    public static final String REQUEST_CURRENT_COLOR_INTENT = "systems.qualadex.huelight" +
            ".request_current_color_intent";
    /**
     * Opaque black; a picker that still reports this value has not been given a color yet.
     */
    public static final int DEFAULT_INITIALIZATION_COLORPICKER_COLOR = 0xFF000000;

    private FrameLayout layout;
    private ColorPickerView colorPickerView;
    private BroadcastReceiver mMessageReceiver;
    private BroadcastReceiver mColorResponder;

    /**
     * Set just before an incoming color is applied, so the observer can tell that change apart
     * from one made by the user.
     */
    private boolean colorChangedByUpdateColorpickerCall = false;

    public static ColorPickerFragment newInstance() {
        return new ColorPickerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (FrameLayout) inflater.inflate(R.layout.color_picker, container, false);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerMainColorBroadcastReceiver();
        registerColorResponder();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initColorPicker();
    }

    // Builds the picker on a background thread and retries on the UI thread if that fails
    private void initColorPicker() {
        Thread.UncaughtExceptionHandler exceptionHandler = (th, ex) -> {
            if (getActivity() != null) {
                // The retry runs only while the fragment still has an activity. If that check
                // fails, the picker stays unbuilt.
                getActivity().runOnUiThread(this::setUpColorPicker);
            }
        };

        Thread thread = new Thread(this::setUpColorPicker);
        thread.setUncaughtExceptionHandler(exceptionHandler);
        thread.start();
    }

    private void setUpColorPicker() {
        // Without an activity and context, setup does nothing and colorPickerView stays null. The
        // responder then falls back to the logo color.
        if (getActivity() != null && getContext() != null) {
            colorPickerView = new ColorPickerView(getContext());
            colorPickerView.showPreview(false);
            colorPickerView.showAlpha(false);
            colorPickerView.showHex(false);

            // Seeds a fresh picker with the app's logo color instead of black.
            if (colorPickerView.getColor() == DEFAULT_INITIALIZATION_COLORPICKER_COLOR) {
                int appColorAccent = ContextCompat.getColor(getActivity(), R.color.colorLogoLight);
                colorPickerView.setColor(appColorAccent);
            }

            // Attaching the view is posted to the UI thread because this method may be running on
            // the background thread started by initColorPicker.
            getActivity().runOnUiThread(() -> {
                layout.removeAllViews();
                layout.addView(colorPickerView, 0);
            });

            colorPickerView.addColorObserver(observableColor ->
                    getActivity().runOnUiThread(() -> {
                        // Changes made by the user are turned into a HueColor from the picker's
                        // hue, saturation and value and broadcast. A change made by
                        // setColorpickerToLightColor is not broadcast.
                        if (!colorChangedByUpdateColorpickerCall) {
                            HueColor color = new HueColor();
                            color.setNormalColor(observableColor.getHue(),
                                    observableColor.getSat(),
                                    observableColor.getValue());
                            broadcastColor(color);
                        }
                        // Cleared after every change, so only the one change that follows
                        // setColorpickerToLightColor is kept from being broadcast.
                        colorChangedByUpdateColorpickerCall = false;
                    })
            );
        }
    }

    // Broadcast the picked color locally
    private void broadcastColor(HueColor color) {
        if (getContext() != null) {
            Intent intent = new Intent(COLOR_CHANGED_INTENT);
            intent.putExtra(COLOR, color.getIntColor());
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(intent);
        }
    }

    // listen to changes
    private void registerMainColorBroadcastReceiver() {
        // Called from onCreate, which runs after onAttach, so a context is normally present here.
        if (getContext() != null) {
            mMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int color = intent.getIntExtra(COLOR_CHANGED_INTENT, 0);
                    setColorpickerToLightColor(color);
                }
            };

            IntentFilter intentFilter = new IntentFilter(PlaceHolderFragment.MAIN_COLOR_CHANGED_INTENT);
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mMessageReceiver, intentFilter);
        }
    }

    private void registerColorResponder() {
        if (getContext() != null) {
            // A requester sends REQUEST_CURRENT_COLOR_INTENT with its own action string under
            // REQUEST_CURRENT_COLOR_RESPONSE_KEY. The reply is broadcast with that string as its
            // action and the int color under COLOR. Requests without a key get no reply.
            mColorResponder = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String requestKey = intent.getStringExtra(REQUEST_CURRENT_COLOR_RESPONSE_KEY);
                    if (requestKey != null) {
                        Intent responseIntent = new Intent(requestKey);
                        int color;
                        if (colorPickerView != null) {
                            color = colorPickerView.getColor();
                        } else {
                            // If the picker has not been built yet, the reply is the same logo
                            // color a new picker would be seeded with.
                            color = ContextCompat.getColor(getContext(), R.color.colorLogoLight);
                        }
                        responseIntent.putExtra(COLOR, color);
                        LocalBroadcastManager.getInstance(getContext())
                                .sendBroadcast(responseIntent);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(REQUEST_CURRENT_COLOR_INTENT);
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mColorResponder, intentFilter);
        }
    }

    public void setColorpickerToLightColor(int color) {
        if (colorPickerView != null) {
            // The flag is raised before setColor so the observer skips the broadcast. For example,
            // a main-color update moves the picker without sending a new COLOR_CHANGED_INTENT,
            // which could otherwise loop back.
            colorChangedByUpdateColorpickerCall = true;
            colorPickerView.setColor(color);
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are removed only if they were registered and a context is still
        // available.
        if (mMessageReceiver != null && getContext() != null)
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(mMessageReceiver);
        if (mColorResponder != null && getContext() != null)
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(mColorResponder);
        super.onDestroy();
    }
}
