package systems.qualadex.huelight.a_preferencesView;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.helper.hue.HueUtils;
import systems.qualadex.huelight.models.HueLightBridge;

/**
 * Hub screen for one bridge, identified by its MAC address. Its entries are rebuilt on every
 * resume.
 */
public class PrefFragmentManageBridge extends PreferenceFragmentCompat
{
  private static final String BRIDGE_KEY = "KEY_BRIDGE";
  private String chosenBridgeMac = null;
  private PHBridge mBridge;
  
  /**
   * bridge must not be null. Only its MAC address is stored; the PHBridge is looked up again from
   * the SDK when the preferences are created.
   */
  public static PrefFragmentManageBridge newInstance(final HueLightBridge bridge) {
    PrefFragmentManageBridge fragment = new PrefFragmentManageBridge();
    Bundle args = new Bundle();
    args.putString(BRIDGE_KEY, bridge.getMacAddress());
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    // Loaded first so initAll has a PreferenceScreen to add entries to.
    addPreferencesFromResource(R.xml.pref_empty);
    setHasOptionsMenu(true);
    initArguments(getArguments(), savedInstanceState);
  }
  
  private void initArguments(Bundle extras, Bundle savedInstanceState) {
    // Arguments take precedence; saved state is read only when there are no arguments. If neither
    // yields a MAC address, mBridge stays null and initAll shows the no-bridge entry.
    String macAddress = null;
    //get data
    if (extras != null) {
      macAddress = extras.getString(BRIDGE_KEY);
    } else if (savedInstanceState != null) {
      macAddress = savedInstanceState.getString(BRIDGE_KEY);
    }
    //decide
    if (macAddress != null) {
      //retrieve Bridge
      mBridge = HueUtils.getBridgeObject(PHHueSDK.getInstance(), macAddress);
    }
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Stored under the same key that initArguments reads.
    outState.putString(BRIDGE_KEY, chosenBridgeMac);
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onResume() {
    // Entries are built here and removed in onPause, so each return to this screen rebuilds them
    // from the current bridge state.
    super.onResume();
    //now create list
    initAll(mBridge);
    //set subtitle in menu
    if (getActivity() != null && getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
      //noinspection ConstantConditions
      ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_bridge);
    }
  }
  
  @Override
  public void onPause() {
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    // Pairs with initAll in onResume; without clearing, every resume would append another full set
    // of entries.
    preferenceScreen.removeAll();
    super.onPause();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // Home pops the back stack instead of finishing the activity, returning to the previous
      // preference screen.
      getFragmentManager().popBackStack();
      handled = true;
    }
    
    if (!handled) {
      // Every other item goes to the default handling.
      handled |= super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  /**
   * initialize Bridge management for a chosen bridge, including configuration preferences and list of lights, rooms, groups
   *
   * @param bridge bridge to manage and configure
   */
  void initAll(PHBridge bridge) {
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    // A null bridge gives a single informational entry. Otherwise five entries are added, in the
    // order shown.
    if (bridge == null) {
      //set text about missing values
      preferenceScreen.addPreference(createNoBridgePreference());
    } else {
      //create bridge config preference
      preferenceScreen.addPreference(createBridgeConfigPreference(bridge));
      //create list of apps connected to that bridge
      preferenceScreen.addPreference(createWhitelistEntriesPreference(bridge));
      //create list of lamps on that bridge
      preferenceScreen.addPreference(createLampsEntriesPreference(bridge));
      //create list of rooms on that bridge
      preferenceScreen.addPreference(createRoomsEntriesPreference(bridge));
      //create list of groups on that bridge
      preferenceScreen.addPreference(createGroupsEntriesPreference(bridge));
    }
  }
  
  /********************************************************************************************************************************************
   * create preference entries that get shown in view
   *********************************************************************************************************************************************/
  
  /**
   * exception entry when no bridge is found
   *
   * @return Preference view entry
   */
  private Preference createNoBridgePreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.bridge_not_connected));
    pref.setSummary(getString(R.string.list_cannot_be_obtained));
    return pref;
  }
  
  /**
   * create preference that opens the detailed configuration of the bridge
   *
   * @param bridge bridge to show configuration of
   * @return Preference view entry
   */
  private Preference createBridgeConfigPreference(final PHBridge bridge) {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.configuration));
    pref.setSummary(getString(R.string.show_detailed_config));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      // Each submenu replaces the activity content and is pushed on the back stack, so back and
      // home return here. This screen is then cleared in onPause and rebuilt in onResume.
      getActivity().getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content,
              PrefFragmentManageBridgeConfig.newInstance(bridge)).addToBackStack(null)
          .commit();
      return true;
    });
    return pref;
  }
  
  /**
   * create preference that opens the list of apps connected to the bridge
   *
   * @param bridge bridge to retrieve list from
   * @return Preference view entry
   */
  private Preference createWhitelistEntriesPreference(final PHBridge bridge) {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.connected_apps));
    pref.setSummary(getString(R.string.all_apps_that_are_connected_to_this_bridge));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      getActivity().getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content,
              PrefFragmentManageWhiteListEntries.newInstance(bridge)).addToBackStack(null)
          .commit();
      return true;
    });
    return pref;
  }
  
  /**
   * create preference of lamps that get shown in view
   *
   * @param bridge bridge connected lamps shall be shown
   * @return Preference view entry
   */
  private Preference createLampsEntriesPreference(final PHBridge bridge) {
    // start new view with entries chosen
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.manage_lamps));
    pref.setSummary(getString(R.string.all_lamps_that_are_connected_to_this_bridge));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      getActivity().getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content,
              PrefFragmentManageLamps.newInstance(bridge)).addToBackStack(null)
          .commit();
      return true;
    });
    return pref;
  }
  
  /**
   * create preference of rooms that get shown in view
   *
   * @param bridge bridge whose rooms shall be shown
   * @return Preference view entry
   */
  private Preference createRoomsEntriesPreference(final PHBridge bridge) {
    // start new view with entries chosen
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.rooms));
    pref.setSummary(getString(R.string.rooms_that_are_saved_on_bridge));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      getActivity().getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content,
              PrefFragmentManageGroups.newInstance(bridge, GroupType.ROOM)).addToBackStack(null)
          .commit();
      return true;
    });
    return pref;
  }
  
  /**
   * create preference of light groups that get shown in view
   *
   * @param bridge bridge whose light groups shall be shown
   * @return Preference view entry
   */
  private Preference createGroupsEntriesPreference(final PHBridge bridge) {
    // start new view with entries chosen
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.groups));
    pref.setSummary(getString(R.string.groups_that_are_saved_on_bridge));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      getActivity().getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content,
              PrefFragmentManageGroups.newInstance(bridge, GroupType.LIGHT_GROUP)).addToBackStack(null)
          .commit();
      return true;
    });
    return pref;
  }
}
