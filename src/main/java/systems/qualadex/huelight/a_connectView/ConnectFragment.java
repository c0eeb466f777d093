/*
 * Runs the bridge-connection screen as a state machine whose steps are named by strings. It starts
 * a bridge search through the Hue SDK, types out status text with MessagePrinter, and reacts to
 * SDK callbacks delivered to sdkListener. Search results go into foundAccessPoints, pass through
 * foundBridges into connectBridges, and an authentication request then starts the pushlink
 * countdown. A successful connection stores the bridge in shared preferences and opens
 * MainActivity. stateOfConnectionProcess records the current step so that onSaveInstanceState and
 * onViewStateRestored can re-enter it, and the listener is registered in onCreateView and
 * unregistered in onDestroy.
 */
package systems.qualadex.huelight.a_connectView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.MainActivity;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightAccessPoint;
import systems.qualadex.huelight.models.HueLightBridge;

@Deprecated
public class ConnectFragment extends Fragment {

    public ConnectFragment() {
        // Required empty public constructor
    }

    /**
     * Root view inflated in onCreateView; connectManually and showRetryRegistrationDialog look up
     * child views from it later.
     */
    private View layout;
    /**
     * Current step of the flow, holding one of the state constants below. It is saved under
     * CONNECTION_STATE and switched on in onViewStateRestored, so each entry method assigns it
     * before starting its messages.
     */
    private String stateOfConnectionProcess = INTRO;
    /**
     * Counts the error-46 callbacks since the last connectBridges call; onError compares it with
     * the number of found access points.
     */
    private int countOfNotRespondingDevices = 0;
    /**
     * Bundle key for stateOfConnectionProcess.
     */
    private final String CONNECTION_STATE = "systems.qualadex.huelight.CONNECTION_PROGRESS";

    // PROPERTIES
    private FragmentActivity parentActivity = null;
    /**
     * SDK singleton fetched in onCreateView, so every method that uses it needs the view to have
     * been created first.
     */
    private PHHueSDK hueSDK;
    /**
     * Becomes true when the searching message has finished typing. foundBridges acts only when
     * this is true and foundAccessPoints is set, so whichever of the two arrives second (message
     * end or search result) moves the flow on.
     */
    private boolean messagesShown = false;
    /**
     * Access point for which pushlink started; it is written to the bundle only while in the
     * CONNECTING_TO_BRIDGE state.
     */
    private HueLightAccessPoint bridgeWithOngoingPushlinkAuthentication = null;

    // MESSAGE FIELDS
    private TextView messageView;
    /**
     * Row holding the left and right buttons; their text and click listeners are reassigned by
     * each step that shows them.
     */
    private LinearLayout buttonView;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressInSec;
    private boolean pushlinkAuthenticationRunning = false;
    /**
     * True from pressing the manual button until the go button is pressed. While it is true,
     * startBridgeConnectionMessages, foundBridges, startPushlinkAuthentication,
     * onAccessPointsFound and error 1157 do nothing, so late search results cannot override the IP
     * entry.
     */
    private boolean connectingManually = false;

    /**
     * One printer shared by every step; connectManually calls stopAllMessages on it before
     * starting its own prompt.
     */
    private MessagePrinter messagePrinter = new MessagePrinter();

    // CONNECTING TO ACCESS POINTS - FINITE STATE MACHINE
    private static final String INTRO = "intro";
    /**
     * These strings are the values persisted under CONNECTION_STATE, so changing one changes which
     * case a restored bundle reaches in onViewStateRestored.
     */
    private static final String SEARCHING = "searching";
    private static final String MANUALLY_CONNECTING = "manually_connecting";
    private static final String BRIDGES_FOUND = "bridge_found";
    private static final String WAITING_FOR_PUSHLINK = "waiting_for_pushlink";
    private static final String AUTHENTICATION_FAILED = "authentication_failed";
    private static final String DEVICE_NOT_RESPONDING = "device_not_responding";
    private static final String SHOW_RETRY_DIALOG = "showing_retry_dialog";
    private static final String CONNECTING_TO_BRIDGE = "connecting_to_bridge";

    // KEYS
    private static final String PROGRESS = "systems.qualadex.huelight.PUSHLINK_PROGRESS";
    /**
     * The found list is stored with putParcelableArrayList, which requires HueLightAccessPoint to
     * be Parcelable.
     */
    private static final String ACCESS_POINTS = "systems.qualadex.huelight.ACCESS_POINTS";
    private static final String COUNT_OF_NOT_RESPONDING_DEVICES = "systems.qualadex.huelight.COUNT_OF_NOT_RESPONDING_DEVICES";
    /**
     * Written only in the CONNECTING_TO_BRIDGE state.
     */
    private static final String CHOSEN_ACCESS_POINT = "systems.qualadex.huelight.CHOSEN_ACCESS_POINT";

    // list of all found bridges from a scan
    private ArrayList<HueLightAccessPoint> foundAccessPoints;

    // Maximum of the pushlink progress bar, in seconds
    private static final int MAX_TIME = 30;

    /**
     * Caches the host for onError and incrementProgress, which post view work through it; the cast
     * assumes any Activity host extends FragmentActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            parentActivity = (FragmentActivity) context;
        }
    }

    /**
     * Caches the message, button and progress views and caps the bar at MAX_TIME (30). Each
     * incrementProgress call adds one to the bar, and the shown remaining time is MAX_TIME minus
     * the progress.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.connect, container, false);
        messageView = (TextView) layout.findViewById(R.id.message);
        buttonView = (LinearLayout) layout.findViewById(R.id.button_view);
        progressLayout = (LinearLayout) layout.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar_bridge_registration);
        progressBar.setMax(MAX_TIME);
        progressInSec = (TextView) layout.findViewById(R.id.progress_in_sec);

        hueSDK = PHHueSDK.getInstance();
        // Callbacks can start arriving from here on; onDestroy removes this same listener
        // instance.
        hueSDK.getNotificationManager().registerSDKListener(sdkListener);

        return layout;
    }

    /**
     * Saves the progress, the state, the found list (which may be null) and the non-responding
     * counter so that onViewStateRestored can rebuild the step.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROGRESS, progressBar.getProgress());
        outState.putString(CONNECTION_STATE, stateOfConnectionProcess);
        outState.putParcelableArrayList(ACCESS_POINTS, foundAccessPoints);
        outState.putInt(COUNT_OF_NOT_RESPONDING_DEVICES, countOfNotRespondingDevices);
        // Only the CONNECTING_TO_BRIDGE state stores the chosen access point.
        if(stateOfConnectionProcess.equals(CONNECTING_TO_BRIDGE)) {
            outState.putParcelable (CHOSEN_ACCESS_POINT, bridgeWithOngoingPushlinkAuthentication);
        }
    }

    // Restores the saved connection state once the view has been created
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Without a bundle this is a fresh start, which goes straight to the search and skips the
        // intro.
        if(savedInstanceState != null) {
            // The list is overwritten only when present; otherwise it stays null, and foundBridges
            // then waits for new results.
            if (savedInstanceState.getParcelableArrayList(ACCESS_POINTS) != null) {
                foundAccessPoints = savedInstanceState.getParcelableArrayList(ACCESS_POINTS);
            }
            // getInt yields 0 when the key is absent.
            countOfNotRespondingDevices = savedInstanceState.getInt(COUNT_OF_NOT_RESPONDING_DEVICES);
            if (savedInstanceState.getString(CONNECTION_STATE) != null) {
                String state = savedInstanceState.getString(CONNECTION_STATE);

                // Each case calls the entry method of that step, which replays its messages; a
                // state string that matches no case leaves the screen unchanged.
                switch (state) {
                    case INTRO:
                        startConnectIntro();
                        break;
                    case SEARCHING:
                        // Re-entering the search also issues a new search request.
                        startBridgeConnectionMessages();
                        break;
                    case MANUALLY_CONNECTING:
                        // connectManually clears foundAccessPoints, so the list restored above is
                        // discarded.
                        connectManually();
                        break;
                    case BRIDGES_FOUND:
                        // small HACK => value is tested in foundBridges method
                        messagesShown = true;
                        foundBridges();
                        break;
                    case CONNECTING_TO_BRIDGE:
                        // small HACK too (we need msgShown to be true) -- we restore/rerun the result window as if all messages have been shown already
                        if(foundAccessPoints != null && foundAccessPoints.size() != 0){
                            connectBridges(foundAccessPoints);
                        } else {
                            messagesShown = true;
                            foundBridges();
                        }
                        break;
                    case WAITING_FOR_PUSHLINK:
                        // Pushlink authentication is not restarted here; only the bar value is put
                        // back, and later incrementProgress calls continue counting from it.
                        stateOfConnectionProcess = WAITING_FOR_PUSHLINK;
                        int savedProgress = savedInstanceState.getInt(PROGRESS);
                        // A zero value is skipped because the bar reset by setMax already shows
                        // zero.
                        if (savedProgress != 0) {
                            parentActivity.runOnUiThread(() -> progressBar.setProgress(savedProgress));
                        }
                        break;
                    case AUTHENTICATION_FAILED:
                        authenticationFailed();
                        break;
                    case DEVICE_NOT_RESPONDING:
                        deviceNotResponding();
                        break;
                    case SHOW_RETRY_DIALOG:
                        // Passing false means the retry button starts a full new search rather
                        // than reconnecting the previous list.
                        showRetryRegistrationDialog(false);
                        break;
                }
            }
        } else {
            startBridgeConnectionMessages();
        }
    }


    @Deprecated
    private void startConnectIntro(){
        // Types the greeting, then stores the skip-intro preference and moves on to the search;
        // the callback does nothing once the fragment has no context.
        stateOfConnectionProcess = INTRO;
        List<MessagePrinter.UserMessage> messages = new LinkedList<>();
        messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_hello).toUpperCase(), 1000));
        messagePrinter.startMultiMessage(messageView, messages, () -> {
            if(getContext() != null) {
                SharedPreferencesHelper.setSkipConnectionIntro(getContext(), true);
                startBridgeConnectionMessages();
            }
        });
    }

    /**
     * Shows the manual and skip buttons, starts the search and types the searching message. Its
     * end callback and onAccessPointsFound both call foundBridges, and only the later of the two
     * gets past the messagesShown and list checks.
     */
    private void startBridgeConnectionMessages(){
        if(!connectingManually) {
            stateOfConnectionProcess = SEARCHING;
            // Reset so that a true value from an earlier round cannot show results before the new
            // message ends.
            messagesShown = false;
            // 1. Search for Bridges
            buttonView.setVisibility(View.VISIBLE);
            // 1a. Set Button with onClick-Event to manually connect
            Button manualConnectionButton = (Button) buttonView.findViewById(R.id.left_button);
            manualConnectionButton.setText(getString(R.string.manual));
            manualConnectionButton.setOnClickListener(view -> {
                connectManually();
            });

            // 1a. Set Button with onClick-Event to skip bridge connection and go to main app
            Button skipToAppButton = (Button) buttonView.findViewById(R.id.right_button);
            // Finishing the host after starting MainActivity keeps the back button from returning
            // to this screen.
            skipToAppButton.setOnClickListener(view -> {
                if (getActivity() != null) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            });

            // 1b. Search for access points
            PHBridgeSearchManager phBridgeSearchManager = (PHBridgeSearchManager) hueSDK.getSDKService(PHHueSDK.SEARCH_BRIDGE);
            // Results come back through onAccessPointsFound, or through onError code 1157, which
            // the code treats as an empty result.
            phBridgeSearchManager.search(true, true);

            List<MessagePrinter.UserMessage> messages = new LinkedList<>();
            messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_searching_for_your_bridge).toUpperCase(), 1000));
            messagePrinter.startMultiMessage(messageView, messages, () -> {
                // 2. Connect to Bridges
                messagesShown = true;
                foundBridges();
            });
        }
    }


    /**
     * Clears the found list, stops the printer and hides the buttons, then after the prompt shows
     * the IP box with the keyboard. Setting connectingManually makes the pending search results
     * ignored.
     */
    private void connectManually() {
        stateOfConnectionProcess = MANUALLY_CONNECTING;
        connectingManually = true;
        this.foundAccessPoints = null;
        messagePrinter.stopAllMessages();
        buttonView.setVisibility(View.GONE);
        List<MessagePrinter.UserMessage> messages = new LinkedList<>();
        messages.add(new MessagePrinter.UserMessage(getString(R.string.enter_ip_of_your_bridge).toUpperCase(), 1000));
        messagePrinter.startMultiMessage(messageView, messages, () -> {
            // 1. Show enter IP box
            RelativeLayout ipAddressView = (RelativeLayout) layout.findViewById(R.id.ip_address_view);
            EditText ipAddress = (EditText) ipAddressView.findViewById(R.id.ip_address);
            ImageView goButton = (ImageView) ipAddressView.findViewById(R.id.go_button);
            // 1a. Set Button with onClick-Event to manually connect
            goButton.setOnClickListener(view -> {
                // 2. Connect manually to the entered address
                PHAccessPoint phAccessPoint = new PHAccessPoint();
                // The entered text, trimmed, becomes the only field set on a new access point,
                // which connectBridges connects to as a one-element list.
                phAccessPoint.setIpAddress(ipAddress.getText().toString().trim());
                HueLightAccessPoint accessPoint = new HueLightAccessPoint(phAccessPoint);
                List<HueLightAccessPoint> accessPointList = new LinkedList<>();
                accessPointList.add(accessPoint);
                connectBridges(accessPointList);
                ipAddressView.setVisibility(View.GONE);
                // Cleared only after connectBridges has started; its connect calls run after a
                // 1500 ms message, so a following authentication request is no longer ignored.
                connectingManually = false;
                if(getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
            ipAddressView.setVisibility(View.VISIBLE);
            ipAddressView.requestFocus();
            // Show keyboard
            if(getActivity() != null) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(ipAddress, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Called both by the end of the searching message and by search results. Until messagesShown
     * and foundAccessPoints are both set it only runs an empty message sequence with a null
     * listener.
     */
    private void foundBridges() {
        if(!connectingManually){
            if(getContext() != null) {
                List<MessagePrinter.UserMessage> messages = new LinkedList<>();
                MessagePrinter.MultiMessageFinishedListener onFinished = null;

                // only react to messagesDisplay after they finished, otherwise we don't have to wait
                if (messagesShown && foundAccessPoints != null) {
                    stateOfConnectionProcess = BRIDGES_FOUND;
                    // Only an empty result gets its own messages and the retry/later buttons; any
                    // other count falls through with no extra messages.
                    switch (foundAccessPoints.size()){
                        case 0:
                            messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_i_was_not_able_to_find_your_bridge).toUpperCase(), 1000));
                            messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_are_your_connected_to_your_network_question).toUpperCase(), 1000));
                            onFinished = () -> {
                                // 1. Set Button with onClick-Event to start new scan
                                buttonView.setVisibility(View.VISIBLE);
                                Button retryButton = (Button) buttonView.findViewById(R.id.left_button);
                                retryButton.setText(getResources().getString(R.string.retry));
                                retryButton.setOnClickListener(view -> {
                                    buttonView.setVisibility(View.GONE);
                                    startBridgeConnectionMessages();
                                });
                                Button laterButton = (Button) buttonView.findViewById(R.id.right_button);
                                laterButton.setOnClickListener(view -> {
                                    if (getActivity() != null) {
                                        startActivity(new Intent(getActivity(), MainActivity.class));
                                        getActivity().finish();
                                    }
                                });
                            };
                            break;
                        default:
                            break;
                    }

                    // 3. Connect to that bridge
                    connectBridges(foundAccessPoints);
                }
                messagePrinter.startMultiMessage(messageView, messages, onFinished);
            }
        }
    }

    /**
     * Resets the non-responding counter, types the connecting message, and then disconnects the
     * currently selected bridge before connecting to each given access point. Each connect can
     * lead to onBridgeConnected, onAuthenticationRequired or an onError callback.
     */
    public void connectBridges(List<HueLightAccessPoint> accessPoints){
        stateOfConnectionProcess = CONNECTING_TO_BRIDGE;
        countOfNotRespondingDevices = 0;

        List<MessagePrinter.UserMessage> messages = new LinkedList<>();
        messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_trying_to_connect_now).toUpperCase(), 1500));

        messagePrinter.startMultiMessage(messageView, messages, () -> {
            // Disconnect from selected Bridges
            PHBridge connectedBridge = hueSDK.getSelectedBridge();
            // The heartbeat is disabled and the bridge disconnected only when a bridge is selected
            // and its cached configuration has an IP address.
            if (connectedBridge != null) {
                String connectedIP = connectedBridge.getResourceCache().getBridgeConfiguration().getIpAddress();
                if (connectedIP != null) {
                    hueSDK.disableHeartbeat(connectedBridge);
                    hueSDK.disconnect(connectedBridge);
                }
            }

            for (PHAccessPoint accessPoint : accessPoints) {
                hueSDK.connect(accessPoint);
            }
        });
    }

    /**
     * Ignored while connectingManually is set. It otherwise hides the buttons, records the access
     * point, and resets the bar to 0 so that the countdown starts from the full 30.
     */
    private void startPushlinkAuthentication(PHAccessPoint accessPoint) {
        if(!connectingManually){
            buttonView.setVisibility(View.GONE);
            stateOfConnectionProcess = WAITING_FOR_PUSHLINK;
            bridgeWithOngoingPushlinkAuthentication = new HueLightAccessPoint(accessPoint);
            // Reset progress bar
            progressBar.setProgress(0);
            // Start pushlink authentication
            hueSDK.startPushlinkAuthentication(accessPoint);
        }
    }

    /**
     * Runs once per error-101 callback and does nothing when the fragment is not added, which
     * keeps getString from being called while detached. The first call shows the progress layout
     * and the push-the-button prompt; each call adds one, so after 5 calls the text reads 25
     * followed by the sec string.
     */
    private void incrementProgress() {
        if (isAdded()) {
            if(progressLayout.getVisibility() != View.VISIBLE) {
                parentActivity.runOnUiThread(() -> {
                    progressLayout.setVisibility(View.VISIBLE);
                    messagePrinter.showMessage(messageView, new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_go_push_the_pushlink_button_of_your_bridge).toUpperCase(), 1000));
                });
            }
            parentActivity.runOnUiThread(() -> {
                progressBar.incrementProgressBy(1);
                String remainingTime = (MAX_TIME - progressBar.getProgress()) + getString(R.string.sec);
                progressInSec.setText(remainingTime);
            });
        }
    }

    /**
     * Hides the progress bar, types two messages and then opens the retry dialog with
     * retryPreviousDevice set, so retry can reconnect the same list.
     */
    private void authenticationFailed(){
        // Ask the user whether the pushlink button was pressed
        stateOfConnectionProcess = AUTHENTICATION_FAILED;
        progressLayout.setVisibility(View.GONE);
        List<MessagePrinter.UserMessage> messages = new LinkedList<>();
        messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_could_not_connect_to_bridge).toUpperCase(), 1500));
        messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_did_you_press_the_pushlink_button_question).toUpperCase(), 1500));
        messagePrinter.startMultiMessage(messageView, messages, () -> showRetryRegistrationDialog(true));
    }

    /**
     * Ends in the retry dialog with retryPreviousDevice false, so retry starts a full new search.
     */
    private void deviceNotResponding(){
        // Let the user know that no device could be connected
        stateOfConnectionProcess = DEVICE_NOT_RESPONDING;
        List<MessagePrinter.UserMessage> messages = new LinkedList<>();
        messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_cannot_connect_to_bridge).toUpperCase(), 1000));
        messagePrinter.startMultiMessage(messageView, messages, () -> showRetryRegistrationDialog(false));
    }

    /**
     * Skipped when no activity is attached. After the prompt, retry reconnects the previous list
     * only when retryPreviousDevice and messagesShown are true and the list is non-empty, and
     * otherwise restarts discovery; later opens MainActivity and finishes the host.
     */
    private void showRetryRegistrationDialog(boolean retryPreviousDevice){
        if(getActivity() != null) {
            stateOfConnectionProcess = SHOW_RETRY_DIALOG;
            List<MessagePrinter.UserMessage> messages = new LinkedList<>();
            messages.add(new MessagePrinter.UserMessage(getString(R.string.connect_bridge_instruction_retry_to_connect_to_bridge_or_try_again_later_question).toUpperCase(), 1500));
            messagePrinter.startMultiMessage(messageView, messages, () -> {
                if(getActivity() != null) {
                    // A local lookup that shadows the field but resolves the same button_view id
                    // inside layout.
                    LinearLayout buttonView = (LinearLayout) layout.findViewById(R.id.button_view);
                    buttonView.setVisibility(View.VISIBLE);
                    Button retryButton = (Button) buttonView.findViewById(R.id.left_button);
                    retryButton.setText(getResources().getString(R.string.retry));
                    retryButton.setOnClickListener(view -> {
                        // Reset button view
                        buttonView.setVisibility(View.GONE);
                        if (retryPreviousDevice && messagesShown && this.foundAccessPoints != null && this.foundAccessPoints.size() > 0) {
                            connectBridges(this.foundAccessPoints);
                        } else {
                            // start whole bridge-discovery-process from the beginning
                            startBridgeConnectionMessages();
                        }
                    });
                    Button laterButton = (Button) buttonView.findViewById(R.id.right_button);
                    laterButton.setOnClickListener(view -> {
                        if (getActivity() != null) {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        }
                    });
                }
            });
        }
    }

    // Unregister the listener so that the SDK no longer holds on to this fragment
    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops callbacks from reaching a destroyed fragment.
        hueSDK.getNotificationManager().unregisterSDKListener(sdkListener);
        super.onDestroy();
    }


    private final PHSDKListener sdkListener = new PHSDKListener() {
        // Cache updates are ignored on this screen, as are resumed or lost connections and parsing
        // errors below.
        @Override
        public void onCacheUpdated(List cacheNotificationsList, PHBridge bridge) {
        }

        @Override
        public void onBridgeConnected(PHBridge bridge, String username) {
            // The configuration values are read before posting so that the UI-thread runnable only
            // stores them.
            final String ipAddress = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
            final String macAddress = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
            final String modelId = bridge.getResourceCache().getBridgeConfiguration().getModelId();

            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // The bridge is stored first; MainActivity opens only if the stored bridge
                    // list is then non-empty.
                    SharedPreferencesHelper.addHueBridge(getContext(), new HueLightBridge(macAddress, ipAddress, username, modelId));
                    // If we have successfully added a bridge => bring the user to the main activity
                    if (getContext() != null && SharedPreferencesHelper.getHueBridges(getContext()).size() != 0) {
                        if (getActivity() != null) {
                            // Run this callback on the main thread
                            getActivity().runOnUiThread(() -> {
                                // If starting MainActivity throws, the host is still finished.
                                try {
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finish();
                                }catch (Exception e){
                                    // If starting the main activity fails, just finish the connect activity
                                    getActivity().finish();
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            // Start pushlink-authentication
            if(getActivity() != null){
                // Pushlink start is posted to the UI thread because it changes views.
                getActivity().runOnUiThread(() -> {
                    startPushlinkAuthentication(accessPoint);
                });
            }
            if(!pushlinkAuthenticationRunning){
                pushlinkAuthenticationRunning = true;
            }
        }

        // Ignored while connectingManually is set. Otherwise each access point is wrapped as a
        // HueLightAccessPoint so the list can be saved in the bundle; it replaces
        // foundAccessPoints, and foundBridges is then posted.
        @Override
        public void onAccessPointsFound(List<PHAccessPoint> phAccessPoints) {
            // Found some bridges, show the message that we found some bridges
            if(!connectingManually) {
                ArrayList<HueLightAccessPoint> bridgeParcelableAccessPoints = new ArrayList<>();
                for (PHAccessPoint accessPoint : phAccessPoints) {
                    bridgeParcelableAccessPoints.add(new HueLightAccessPoint(accessPoint));
                }
                foundAccessPoints = bridgeParcelableAccessPoints;
                if(getActivity() != null) {
                    // Start onFoundBridges message in UI thread
                    getActivity().runOnUiThread(() -> foundBridges());
                }
            }
        }

        @Override
        public void onError(int code, final String message) {
            switch (code){
                // Counted on the UI thread. The non-responding message appears once the count
                // reaches the size of the found list, or at once when no list exists; with 2 found
                // bridges, the first error gives count 1 and nothing happens, and the second gives
                // count 2 and shows the message.
                case 46:
                    parentActivity.runOnUiThread(() -> {
                        countOfNotRespondingDevices++;
                        // Only report an error once every found device failed to respond
                        if (foundAccessPoints == null || countOfNotRespondingDevices >= foundAccessPoints.size()) {
                            deviceNotResponding();
                        }
                    });
                    break;
                // Each such callback advances the pushlink countdown by one step.
                case 101:
                    Log.e("HUE ERROR", "Progress: " + progressBar.getProgress());
                    // Pushlink button not pressed yet => count down the remaining time
                    pushlinkAuthenticationRunning = true;
                    incrementProgress();
                    break;
                case 1157:
                    if(!connectingManually) {
                        // An empty list makes foundBridges show the not-found messages with retry
                        // and later buttons, once the searching message has finished.
                        foundAccessPoints = new ArrayList<>();
                        // Start onFoundBridges message in UI thread
                        parentActivity.runOnUiThread(() -> foundBridges());
                    }
                    break;
                case 1158:
                    // Pushlink authentication is stopped before the failure messages and the retry
                    // dialog are shown.
                    pushlinkAuthenticationRunning = true;
                    hueSDK.stopPushlinkAuthentication();
                    parentActivity.runOnUiThread(() -> authenticationFailed());
                    break;
                default:
                    // Any other code is only logged.
                    Log.e("HUE ERROR", "" + message);
                    break;
            }
        }

        @Override
        public void onConnectionResumed(PHBridge bridge) {

        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {

        }

        @Override
        public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
        }
    };
}
