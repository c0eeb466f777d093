/*
 * Shows either rooms or light groups, chosen by a GroupType argument, as a drag-sortable list, and
 * keeps the order through SharedPrefOrderHelper. On view creation it hands each known bridge to
 * the helper, loads the stored list for the type, and rebuilds that list from the bridges'
 * resource caches if it is empty. The menu offers help and a confirmed reset that rebuilds the
 * list the same way, while the back key and home button pop the back stack. The adapter's current
 * list is written back when the view is destroyed.
 */
package systems.qualadex.huelight.a_preferencesView.orderLGS.orderGroups;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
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
import com.philips.lighting.model.PHGroup;

import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.models.GroupModel;

public class OrderGroupsFragment extends Fragment {

    /**
     * Key under which both the arguments and saved state hold GroupType.name(), read back with
     * valueOf.
     */
    public static final String GROUP_TYPE_KEY = "GROUP_TYPE_KEY";
    private View rootView;
    private OrderGroupsAdapter orderAdapter;
    private GroupType mGroupType;

    /**
     * The enum travels through the Bundle as its constant name.
     */
    public static OrderGroupsFragment newInstance(GroupType type) {
        OrderGroupsFragment fragment = new OrderGroupsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(GROUP_TYPE_KEY, type.name());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_lamps_pref, container, false);
        setHasOptionsMenu(true);
        // Must run before the list is chosen below, because mGroupType decides which stored list
        // to read.
        initArguments(getArguments(), savedInstanceState);
        // get bridges
        List<PHBridge> bridges = PHHueSDK.getInstance().getAllBridges();
        // Every bridge goes to both the room and the group helper calls, whatever mGroupType is,
        // before a list is read.
        for (PHBridge bridge : bridges) {
            SharedPrefOrderHelper.addRoomList(getContext(), bridge);
            SharedPrefOrderHelper.addGroupList(getContext(), bridge);
        }
        // Stays an empty list when mGroupType matches neither branch, which then leads to the
        // reset below.
        List<GroupModel> lgsList = new LinkedList<>();
        if (mGroupType == GroupType.ROOM) {
            lgsList = SharedPrefOrderHelper.getRoomList(getContext());
        } else if (mGroupType == GroupType.LIGHT_GROUP) {
            lgsList = SharedPrefOrderHelper.getGroupList(getContext());
        }
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.all_devices);
        orderAdapter = new OrderGroupsAdapter(getContext(), recyclerView, lgsList);
        recyclerView.setAdapter(orderAdapter);
        // line divider between items
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), LinearLayoutManager.VERTICAL));
        // init order list
        if (lgsList.isEmpty()) {
            // An empty stored list is rebuilt from the bridges, so the screen fills without the
            // user pressing reset.
            resetOrderList();
        }
        return rootView;
    }

    /**
     * Prefers the arguments bundle over saved state; if neither holds a type, mGroupType keeps its
     * current value.
     */
    private void initArguments(Bundle bundle, Bundle savedInstanceState) {
        String type = null;
        if (bundle != null) {
            type = bundle.getString(GROUP_TYPE_KEY);
        } else if (savedInstanceState != null) {
            type = savedInstanceState.getString(GROUP_TYPE_KEY);
        }
        if (type != null) {
            // valueOf throws IllegalArgumentException for a string that names no GroupType
            // constant.
            mGroupType = GroupType.valueOf(type);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets initArguments recover the type when the fragment has no arguments bundle.
        outState.putString(GROUP_TYPE_KEY, mGroupType.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        //update actionbar subtitle and add keypress handler
        if (getActivity() != null && getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_order_light_groups);
        }
        // The root view needs focus to receive key events, so that the listener below sees the
        // back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener((v, keyCode, event) -> {
            // Acts on key release only, so one press pops once; down events return false and pass
            // on.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                //will handle on pressed back button
                getFragmentManager().popBackStack();
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here fall through to return true, and unknown ids go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case R.id.help:
                String dragDropMessage = getResources().getString(R.string.help_dialog_message_order_drag_drop);
                String explanationMultibridgeMessage = getResources().getString(R.string.help_dialog_message_order_explanation_multibridge);
                // The two help texts are shown as separate paragraphs.
                String message = dragDropMessage + "\n\n" + explanationMultibridgeMessage;
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.help_dialog_title_order)
                        .setMessage(message)
                        .create()
                        .show();
                break;
            case R.id.reset:
                // The reset runs only from the positive button, and the negative button just
                // closes the dialog.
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
     * Walks the bridges in SDK order and their cached groups in cache order. It keeps only groups
     * whose type string equals mGroupType.getName(), then stores the result and gives it to the
     * adapter, which drops any custom order.
     */
    private void resetOrderList() {
        List<PHBridge> bridges = PHHueSDK.getInstance().getAllBridges();
        List<GroupModel> lgsModels = new LinkedList<>();
        for (PHBridge bridge : bridges) {
            // A bridge with no resource cache contributes nothing.
            if (bridge.getResourceCache() != null) {
                List<PHGroup> groups = bridge.getResourceCache().getAllGroups();
                for (PHGroup phGroup : groups) {
                    // Null entries are skipped before the type comparison, which would otherwise
                    // dereference them.
                    if (phGroup != null && phGroup.getType().equals(mGroupType.getName())) {
                        lgsModels.add(new GroupModel(phGroup, bridge));
                    }
                }
            }
        }
        // Stored first, and the same list object then becomes the adapter's live list that drags
        // change.
        SharedPrefOrderHelper.setGroupLists(getContext(), lgsModels);
        orderAdapter.updateLgsList(lgsModels);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order, menu);
        MenuItem help_menu = menu.findItem(R.id.help);
        // Wrapping lets DrawableCompat tint the icon on older platform versions as well.
        Drawable helpIcon = DrawableCompat.wrap(help_menu.getIcon());
        DrawableCompat.setTint(helpIcon, ContextCompat.getColor(getContext(), R.color.colorImageBright));
        help_menu.setIcon(helpIcon);

        MenuItem reset_menu = menu.findItem(R.id.reset);
        Drawable resetIcon = DrawableCompat.wrap(reset_menu.getIcon());
        DrawableCompat.setTint(resetIcon, ContextCompat.getColor(getContext(), R.color.colorImageBright));
        reset_menu.setIcon(resetIcon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Drags change only the adapter's in-memory list, so the order is saved here when the view
        // goes away.
        SharedPrefOrderHelper.setGroupLists(getContext(), orderAdapter.getItems());
        super.onDestroyView();
    }
}
