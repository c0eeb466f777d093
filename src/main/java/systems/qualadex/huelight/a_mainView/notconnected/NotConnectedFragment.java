/*
 * Shows a screen while no Hue bridge is connected, either a lamp preview or a progress spinner
 * chosen by a fragment argument. On view creation it registers a local broadcast receiver, then
 * asks the color picker for the current color, and tints the lamp with each color reply or
 * color-change broadcast. It also starts a retry loop that connects each saved bridge not yet
 * connected, and reschedules itself with a growing delay while the SDK lists no bridges. Tapping
 * the banner opens the connect screen only when the SDK knows no bridge.
 */
package systems.qualadex.huelight.a_mainView.notconnected;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;

import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_connectView.ConnectActivity;
import systems.qualadex.huelight.a_mainView.colorPicker.ColorPickerFragment;
import systems.qualadex.huelight.a_mainView.pages.PlaceHolderFragment;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightAccessPoint;
import systems.qualadex.huelight.models.HueLightBridge;

public class NotConnectedFragment extends Fragment {

    public enum NotConnectedType {
        LAMP,
        SPINNER
    }

    /**
     * Serves both as the reply action sent with the color request and as one of the actions the
     * receiver listens for, so replies come back to this fragment.
     */
    private String RESPONSE_KEY = "systems.qualadex.huelight.NotConnectedFragment.RESPONSE_KEY";
    /**
     * Created with the fragment, so retry callbacks run on the thread that constructed it.
     */
    Handler handler = new Handler();

    public static final String TYPE = "NOT_CONNECTED_TYPE";

    private LinearLayout progressBar;
    private FrameLayout previewLamp;
    private FrameLayout layout;
    private ImageView previewLampWithColor;

    private BroadcastReceiver mMessageReceiver;

    private PHHueSDK hueSDK;
    private PHSDKListener sdkListener;

    public NotConnectedFragment() {}

    /**
     * The type travels as a serializable argument so it survives fragment re-creation; without it
     * the view falls back to LAMP.
     */
    public static NotConnectedFragment newInstance(NotConnectedType type) {
        NotConnectedFragment instance = new NotConnectedFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE, type);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        layout = (FrameLayout) inflater.inflate(R.layout.not_connected_view, container, false);

        previewLamp = (FrameLayout) layout.findViewById(R.id.preview_lamp);
        progressBar = (LinearLayout) layout.findViewById(R.id.progress_bar);
        previewLampWithColor = (ImageView) layout.findViewById(R.id.bridge_not_connected_preview_lamp_color);

        // SDK
        hueSDK = PHHueSDK.getInstance();

        // The receiver is registered before the color request goes out, so the reply addressed to
        // RESPONSE_KEY has a listener.
        initBroadcastReceiver();

        requestCurrentColor();

        // Types
        NotConnectedType show = null;

        if (getArguments() != null) {
            show = (NotConnectedType) getArguments().getSerializable(TYPE);
        }

        // Missing arguments and a missing TYPE entry both end up here, which gives the lamp
        // preview.
        if (show == null) {
            show = NotConnectedType.LAMP;
        }

        // Without an attached activity neither visibility is changed, and the views keep their
        // layout defaults.
        if (getActivity() != null) {
            switch (show) {
                case SPINNER:
                    getActivity().runOnUiThread(() -> {
                        previewLamp.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    });
                    break;
                case LAMP:
                    getActivity().runOnUiThread(() -> {
                        previewLamp.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                    break;
            }
        }

        initNotConnectedBanner();
        retryBridgeConnection();
        return layout;
    }

    private void requestCurrentColor() {
        Intent intent = new Intent(ColorPickerFragment.REQUEST_CURRENT_COLOR_INTENT);
        intent.putExtra(ColorPickerFragment.REQUEST_CURRENT_COLOR_RESPONSE_KEY, RESPONSE_KEY);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void initBroadcastReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Replies and change broadcasts both carry the color under
                // ColorPickerFragment.COLOR; an intent without it tints with 0.
                int changedColor = intent.getIntExtra(ColorPickerFragment.COLOR, 0);
                setPreviewColor(changedColor);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(RESPONSE_KEY);
        filter.addAction(PlaceHolderFragment.CHANGED_COLOR);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, filter);
    }

    private void initNotConnectedBanner() {
        View notConnectedBanner = layout.findViewById(R.id.not_connected_banner);

        notConnectedBanner.setOnClickListener(view -> {
            // When the SDK already lists a bridge the tap does nothing; otherwise the connect
            // screen replaces the current activity.
            if (hueSDK.getAllBridges().size() == 0) {
                startActivity(new Intent(getActivity(), ConnectActivity.class));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    public void setPreviewColor(int color) {
        // Guards calls that arrive before onCreateView has found the view.
        if (previewLampWithColor != null) {
            previewLampWithColor.setColorFilter(color);
        }
    }

    private void retryBridgeConnection() {
        long initialDelay = 1000;
        retryBridgeConnection(initialDelay);
    }

    /**
     * Each pass reads the saved bridges and asks the SDK to connect those not yet connected. It
     * stops scheduling once the SDK lists any bridge or the fragment has no context. Starting at
     * 1000 ms the waits go 1000, 2000, 4000, 8000, 16000 and then stay at 10000, because the delay
     * doubles while the previous one is still below the cap.
     */
    private void retryBridgeConnection(final long retryDelay) {
        List<HueLightBridge> bridges;

        if (getContext() != null) {
            bridges = SharedPreferencesHelper.getHueBridges(getContext());
        } else {
            bridges = null;
        }

        if (getContext() != null) {
            for (HueLightBridge bridge : bridges) {
                HueLightAccessPoint accessPoint = new HueLightAccessPoint(bridge);

                // Skipping connected access points avoids reconnecting bridges that already
                // succeeded in an earlier pass.
                if (!hueSDK.isAccessPointConnected(accessPoint)) {
                    hueSDK.connect(accessPoint);
                }
            }

            if (hueSDK.getAllBridges().isEmpty()) {
                handler.postDelayed(
                        () -> {
                            long maxDelay = 10000;
                            long nextRetryDelay;
                            if (retryDelay < maxDelay) nextRetryDelay = 2 * retryDelay;
                            else nextRetryDelay = maxDelay;

                            retryBridgeConnection(nextRetryDelay);
                        }, retryDelay
                );
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver belongs to the view: onCreateView registers a new one each time.
        // Unregisters only if the receiver was set up and a context is still available.
        if (mMessageReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }
        super.onDestroyView();
    }
}
