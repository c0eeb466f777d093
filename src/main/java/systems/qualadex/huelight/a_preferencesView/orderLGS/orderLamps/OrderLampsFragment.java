/*
 * Shows all lights of the known bridges as a drag-sortable list and keeps their order through
 * SharedPrefOrderHelper. On view creation each bridge is handed to addLightList before the stored
 * light list is read into an adapter. The menu gives a help dialog and a confirmed reset that
 * rebuilds the list from the bridges' resource caches. The back key and home pop the back stack,
 * and the adapter's list is saved again when the view is destroyed.
 */
package systems.qualadex.huelight.a_preferencesView.orderLGS.orderLamps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHLight;

import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.helper.AndroidUtils;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.models.LightModel;

public class OrderLampsFragment extends Fragment {

    private View rootView;
    /**
     * Package-private, unlike rootView; set in onCreateView and then used by the reset and by
     * onDestroyView.
     */
    OrderLampsAdapter orderAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_lamps_pref, container, false);
        setHasOptionsMenu(true);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.all_devices);
        // get bridges
        List<PHBridge> bridges = PHHueSDK.getInstance().getAllBridges();
        // Runs for every bridge before getLightList, so the read sees what these calls stored.
        for (PHBridge bridge : bridges) {
            SharedPrefOrderHelper.addLightList(getContext(), bridge);
        }
        // An empty result is shown as is; here only the reset menu item rebuilds the list.
        List<LightModel> lightList = SharedPrefOrderHelper.getLightList(getContext());
        orderAdapter = new OrderLampsAdapter(getContext(), recyclerView, lightList);
        recyclerView.setAdapter(orderAdapter);
        // line divider between items
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), LinearLayoutManager.VERTICAL));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //update actionbar subtitle and add keypress handler
        if (getActivity() != null && getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_create_light);
        }
        // Focus lets the root view get key events, so that the listener below can catch back.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener((v, keyCode, event) -> {
            // Handles release only, so one back press pops once; other events return false and
            // pass on.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                //will handle on pressed back button
                getFragmentManager().popBackStack();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order, menu);
        // Both menu icons are tinted by the shared helper.
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.help));
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.reset));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here reach the final return true, and unknown ids go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case R.id.help:
                String dragDropMessage = getResources().getString(R.string.help_dialog_message_order_drag_drop);
                String explanationMultibridgeMessage = getResources().getString(R.string.help_dialog_message_order_explanation_multibridge);
                // The two help texts appear as separate paragraphs.
                String message = dragDropMessage + "\n\n" + explanationMultibridgeMessage;
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.help_dialog_title_order)
                        .setMessage(message)
                        .create()
                        .show();
                break;
            case R.id.reset:
                // Only the positive button triggers the reset, and the negative button just
                // closes.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.help_dialog_title_reset)
                        .setMessage(R.string.help_dialog_message_reset)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, ((dialog, button) -> resetOrderList()))
                        .create()
                        .show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Takes every cached light of each bridge, unfiltered, in bridge then cache order, replacing
     * any custom order.
     */
    private void resetOrderList() {
        List<PHBridge> bridges = PHHueSDK.getInstance().getAllBridges();
        List<LightModel> lgsModels = new LinkedList<>();
        for (PHBridge bridge : bridges) {
            // Bridges without a resource cache add no lights.
            if (bridge.getResourceCache() != null) {
                List<PHLight> lights = bridge.getResourceCache().getAllLights();
                for (PHLight phLight : lights) {
                    lgsModels.add(new LightModel(phLight, bridge));
                }
            }
        }
        // Stored first, and the same list then becomes the adapter's live, drag-changed list.
        SharedPrefOrderHelper.setLightList(getContext(), lgsModels);
        orderAdapter.updateLgsList(lgsModels);

    }

    @Override
    public void onDestroyView() {
        // Drags only change the in-memory list, so it is stored here when the view is torn down.
        SharedPrefOrderHelper.setLightList(getContext(), orderAdapter.getItems());
        super.onDestroyView();
    }
}
