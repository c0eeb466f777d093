package systems.qualadex.huelight.a_preferencesView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_intro.IntroActivity;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.a_rate.RateActivity;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;

/**
 * Top-level settings screen. Every entry is built in code on top of an empty XML screen. Submenus
 * replace the whole activity content and push a back stack entry.
 */
public class PrefFragment extends PreferenceFragmentCompat
{
  /**
   * Set in onAttach, which runs before onCreatePreferences, so it is already available when
   * initPreferences builds the categories.
   */
  Context context;
  
  /**
   * Holds the ad created by the latest click on the go-pro-by-ad entry, so the back key and home
   * button can destroy it. It stays null until that entry is clicked.
   */
  private RewardedVideoAd rewardedVideoAd;
  
  /**
   * here, we listen for changes in preferences and recompute the go pro by ad summary when the pro version expiration date changes
   */
  private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) ->
  {
    // Only a change of the pro expiration date is handled; every other key passes through the
    // switch without effect.
    switch (key) {
      case "systems.qualadex.huelight.expiration_date_of_pro_version":
        getGoProByAdSummary();
        break;
    }
  };
  
  //**************************************create parts

  
  
  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    setHasOptionsMenu(true);
    initPreferences();
  }
  
  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    this.context = context;
  }
  
  //**************************************activity actions

  @Override
  public void onResume() {
    // The listener is registered here and removed in onPause, so it only receives changes while
    // this screen is in the foreground.
    super.onResume();
    //listen for preference change events
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    //set subtitle in menu
    if (getActivity() != null && getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
      //noinspection ConstantConditions
      ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }
    //back key listener
    if (getView() != null) {
      //the view needs focus to receive key events
      getView().setFocusableInTouchMode(true);
      getView().requestFocus();
      getView().setOnKeyListener((v, keyCode, event) ->
      {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
          //destroy ads when going back
          if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
          }
        }
        // Returning false leaves the key event unconsumed, so the default back navigation still
        // runs after the ad is destroyed.
        return false;
      });
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    //leave activity
    if (itemId == android.R.id.home) {
      //destroy ads when leaving activity
      if (rewardedVideoAd != null) {
        rewardedVideoAd.destroy(context);
      }
    }
    // Home is not consumed here; destroying the ad is a side step before the usual handling
    // continues.
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    //unregister preferences listener
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
  }
  
  
  //**************************************layout related

  /**
   * initialize preferences shown in view
   */
  private void initPreferences() {
    // The empty root must be loaded first: getPreferenceScreen() has nothing before this, and
    // every init method below takes its context from it.
    addPreferencesFromResource(R.xml.pref_empty);
    
    PreferenceScreen root = this.getPreferenceScreen();
    
    //app behaviour
    PreferenceCategory configurationCategory = new PreferenceCategory(context);
    configurationCategory.setTitle(getString(R.string.preferences_section_app_configuration));
    // A category has to be attached to the screen before entries are added to it, because the
    // entries need its preference manager. Keep root.addPreference ahead of the children in all
    // three categories.
    root.addPreference(configurationCategory);
    configurationCategory.addPreference(initLightOnWhenSelectedPreference());
    configurationCategory.addPreference(initAutoSelectOnLaunchPreference());
    // Entries appear in the order they are added, within each category and across categories.
    configurationCategory.addPreference(initOrderPreference());
    
    //bridges, lamps, rooms and groups
    PreferenceCategory hueConfigurationCategory = new PreferenceCategory(context);
    hueConfigurationCategory.setTitle(getString(R.string.preferences_section_philips_hue_category));
    root.addPreference(hueConfigurationCategory);
    hueConfigurationCategory.addPreference(initManageBridgePreference());
    hueConfigurationCategory.addPreference(initManageLightPreference());
    hueConfigurationCategory.addPreference(initManageRoomPreference());
    hueConfigurationCategory.addPreference(initManageLightGroupPreference());
    
    //create categories
    PreferenceCategory otherCategory = new PreferenceCategory(context);
    otherCategory.setTitle(getString(R.string.preferences_section_other));
    root.addPreference(otherCategory);
    //add preferences
    otherCategory.addPreference(initIntroPreference());
    otherCategory.addPreference(initRatePreference());
    if ("free".equals("free")) {
      otherCategory.addPreference(initGoProByAdPreference());
      otherCategory.addPreference(initGoProPayedPreference());
    }
    otherCategory.addPreference(initShowAboutPreference());
    otherCategory.notifyDependencyChange(false);
  }

  /**
   * create preference for turning lights on, when they get selected
   *
   * @return pref
   */
  private Preference initLightOnWhenSelectedPreference() {
    CheckBoxPreference pref = new CheckBoxPreference(getPreferenceScreen().getContext());
    // The key is what makes the checkbox persist its checked state in shared preferences; without
    // a key nothing is stored.
    pref.setKey(getString(R.string.preferences_key_turn_light_on_when_selected));
    pref.setTitle(getString(R.string.preferences_title_turn_light_on_when_selected));
    pref.setSummary(getString(R.string.preferences_summary_turn_light_on_when_selected));
    return pref;
  }
  
  /**
   * create preference for auto-selecting lights, when starting app
   *
   * @return pref
   */
  private Preference initAutoSelectOnLaunchPreference() {
    CheckBoxPreference pref = new CheckBoxPreference(getPreferenceScreen().getContext());
    pref.setKey(getString(R.string.preferences_key_auto_select_lights_when_app_launches));
    pref.setTitle(getString(R.string.preferences_title_auto_select_lights_when_app_launches));
    pref.setSummary(getString(R.string.preferences_summary_auto_select_lights_when_app_launches));
    return pref;
  }
  
  private Preference initOrderPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.preferences_title_order));
    pref.setSummary(getString(R.string.preferences_summary_order));
    pref.setOnPreferenceClickListener(clickedPreference -> {
      // Once the fragment is detached there is no fragment manager. The click then does nothing
      // but is still reported as handled.
      if (getFragmentManager() != null) {
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content,
                new PrefFragmentOrder()).addToBackStack(null)
            .commit();
      }
      return true;
    });
    return pref;
  }
  
  /**
   * create preference for managing bridges, UI part is handled in a new class
   *
   * @return pref
   */
  private Preference initManageBridgePreference() {
    CustomPreference pref = new CustomPreference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.preferences_title_manage_bridges));
    pref.setSummary(getString(R.string.preferences_summary_manage_bridges));
    
    pref.setOnPreferenceClickListener(clickedPreference -> {
      //replace current fragment with new one
      if (getFragmentManager() != null) {
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content,
                new PrefFragmentManageBridges()).addToBackStack(null)
            .commit();
      }
      return true;
    });
    
    return pref;
  }
  
  /**
   * provide button to open lamps view of the first connected bridge
   *
   * @return pref
   */
  private Preference initManageLightPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.manage_lamps));
    pref.setSummary(getString(R.string.manage_all_lamps_of_a_connected_bridge));
    
    pref.setOnPreferenceClickListener(clickedPreference -> {
      //check if there is any bridge
      PHHueSDK phHueSDK = PHHueSDK.getInstance();
      List<PHBridge> allBridges = phHueSDK.getAllBridges();
      // With no bridge a toast is shown and nothing opens. With several bridges, only the first
      // one in the SDK's list is managed.
      if (allBridges.size() == 0) {
        //now notice user
        if (getActivity() != null) {
          getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.no_bridge_connected, Toast.LENGTH_LONG).show());
        }
      }
      //open new view
      else {
        //get first bridge
        PHBridge bridge = allBridges.get(0);
        //replace current fragment with new one
        if (getFragmentManager() != null) {
          getFragmentManager().beginTransaction()
              .replace(android.R.id.content,
                  PrefFragmentManageLamps.newInstance(bridge)).addToBackStack(null)
              .commit();
        }
      }
      return true;
    });
    return pref;
  }
  
  /**
   * provide button to open rooms view of the first connected bridge
   *
   * @return pref
   */
  private Preference initManageRoomPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.manage_rooms));
    pref.setSummary(getString(R.string.manage_all_rooms_of_a_connected_bridge));
    
    pref.setOnPreferenceClickListener(clickedPreference -> {
      //check if there is any bridge
      PHHueSDK phHueSDK = PHHueSDK.getInstance();
      List<PHBridge> allBridges = phHueSDK.getAllBridges();
      // Same rule as the lamps entry: no bridge shows a toast, otherwise the first bridge's rooms
      // open.
      if (allBridges.size() == 0) {
        //now notice user
        if (getActivity() != null) {
          getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.no_bridge_connected, Toast.LENGTH_LONG).show());
        }
      }
      //open new view
      else {
        //get first bridge
        PHBridge bridge = allBridges.get(0);
        //replace current fragment with new one
        if (getFragmentManager() != null) {
          getFragmentManager().beginTransaction()
              .replace(android.R.id.content,
                  PrefFragmentManageGroups.newInstance(bridge, GroupType.ROOM)).addToBackStack(null)
              .commit();
        }
      }
      return true;
    });
    return pref;
  }
  
  /**
   * provide button to open light group view of the first connected bridge
   *
   * @return pref
   */
  private Preference initManageLightGroupPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.manage_groups));
    pref.setSummary(getString(R.string.manage_all_groups_of_a_connected_bridge));
    
    pref.setOnPreferenceClickListener(clickedPreference -> {
      //check if there is any bridge
      PHHueSDK phHueSDK = PHHueSDK.getInstance();
      List<PHBridge> allBridges = phHueSDK.getAllBridges();
      // Same rule as the lamps entry, with light groups instead of rooms.
      if (allBridges.size() == 0) {
        //now notice user
        if (getActivity() != null) {
          getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.no_bridge_connected, Toast.LENGTH_LONG).show());
        }
      }
      //open new view
      else {
        //get first bridge
        PHBridge bridge = allBridges.get(0);
        //replace current fragment with new one
        if (getFragmentManager() != null) {
          getFragmentManager().beginTransaction()
              .replace(android.R.id.content,
                  PrefFragmentManageGroups.newInstance(bridge, GroupType.LIGHT_GROUP)).addToBackStack(null)
              .commit();
        }
      }
      return true;
    });
    return pref;
  }
  
  /**
   * load UI to show rate view
   *
   * @return pref
   */
  private Preference initRatePreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.rate_app));
    pref.setSummary(getString(R.string.support_dev_with_feedback));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      startActivity(new Intent(getContext(), RateActivity.class));
      return true;
    });
    return pref;
  }
  
  /**
   * load UI to show intro view
   *
   * @return pref
   */
  private Preference initIntroPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.introduction));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      startActivity(new Intent(getContext(), IntroActivity.class));
      return true;
    });
    return pref;
  }
  
  /**
   * load ads to make app ad free for a while
   *
   * @return pref
   */
  private Preference initGoProByAdPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(R.string.preferences_title_go_pro_by_ads);
    pref.setSummary(getGoProByAdSummary());
    
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      //indicate Ad is loading
      pref.setSummary(R.string.loading);
      // A fresh ad instance is created on every click. The field is overwritten, so the back and
      // home handlers destroy only the latest one.
      rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
      // The listener is set before loadAd so the loaded callback cannot be missed; the ad is shown
      // as soon as it has loaded.
      rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
          rewardedVideoAd.show();
        }
        
        @Override
        public void onRewardedVideoAdOpened() {
        }
        
        @Override
        public void onRewardedVideoStarted() {
        }
        
        @Override
        public void onRewardedVideoAdClosed() {
          //update summary after close Ad
          pref.setSummary(getGoProByAdSummary());
        }
        
        @Override
        public void onRewarded(RewardItem rewardItem) {
          // If the stored date is already past, two days are added to now; otherwise to the stored
          // date. Example: stored date one day ahead gives three days ahead, so another video
          // extends the time instead of resetting it. Calendar.DATE adds calendar days, so across
          // a daylight saving change the result can differ from 48 hours by one hour.
          long proExpirationDate = SharedPreferencesHelper.getStartDateOfProVersion(context);
          //pro version expire 2 days after looking a video
          long now = System.currentTimeMillis();
          if (proExpirationDate < now) {
            proExpirationDate = now;
          }
          Calendar calendar = new GregorianCalendar();
          calendar.setTimeInMillis(proExpirationDate);
          calendar.add(Calendar.DATE, 2); // add 2 days
          
          //set expiration date
          SharedPreferencesHelper.setExpirationDateOfProVersion(context, calendar.getTimeInMillis());
        }
        
        @Override
        public void onRewardedVideoAdLeftApplication() {
        }
        
        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
        }
      });
      //start loading ad
      String appId = getResources().getString(R.string.app_id);
      // Initialization with the app id happens on every click, always before the ad request is
      // sent.
      MobileAds.initialize(getActivity(), appId);
      AdRequest.Builder adbuilder = new AdRequest.Builder();
      rewardedVideoAd.loadAd(getResources().getString(R.string.go_ad_free_video), adbuilder.build());
      return true;
    });
    return pref;
  }
  
  /**
   * load UI to open the pro (paid) version of the app
   *
   * @return pref
   */
  private Preference initGoProPayedPreference() {
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.preferences_title_go_pro_by_money));
    pref.setSummary(getString(R.string.preferences_summary_go_pro_by_money));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      //ask play-store intent to open app
      try {
        // The market scheme opens the store app. If no activity handles it, the same id is opened
        // as an https page in a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "systems.qualadex.huelightpro")));
      } catch (ActivityNotFoundException anfe) {
        //google play app does not exist, open browser
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "systems.qualadex.huelightpro")));
      }
      return true;
    });
    return pref;
  }
  
  /**
   * load dialog about this app
   *
   * @return pref
   */
  private Preference initShowAboutPreference() {
    //this is slightly different from other Preferences, since it opens a dialog
    Preference pref = new Preference(getPreferenceScreen().getContext());
    pref.setTitle(getString(R.string.preferences_title_about));
    pref.setOnPreferenceClickListener(clickedPreference ->
    {
      final PrefFragmentAbout dialog = PrefFragmentAbout.newInstance();
      if (getActivity() != null) {
        dialog.show(getActivity().getFragmentManager(), null);
      }
      return true;
    });
    return pref;
  }
  
  /**
   * get text for go pro by ad preference
   *
   * @return text
   */
  private String getGoProByAdSummary() {
    long expirationDate = SharedPreferencesHelper.getStartDateOfProVersion(getActivity());
    long now = System.currentTimeMillis();
    // A date in the past gives a negative difference, which is clamped to zero below.
    long difference = expirationDate - now;
    if (difference <= 0) {
      difference = 0;
    }
    //calculate hour and days
    final int MILLI_TO_HOUR = 1000 * 60 * 60;
    // 1000 * 60 * 60 * 24 = 86,400,000 fits in an int. The divisions below run in long because
    // difference is long.
    final int MILLI_TO_DAY = MILLI_TO_HOUR * 24;
    // Example: 1.5 days left = 129,600,000 ms gives days 1, rest 43,200,000 and hours 12. Hours
    // are truncated, so 59 minutes shows 0 hours.
    long days = difference / MILLI_TO_DAY; // no rest here
    long rest = difference % MILLI_TO_DAY; // rest
    long hours = rest / MILLI_TO_HOUR; // hours here
    
    String summary;
    //show time left while the rest below a full day is positive
    if (rest > 0) {
      // Days and hours fill the two %s in that order. The unit words are concatenated into the
      // format pattern, so a translation containing % would change the format.
      summary = String.format(
          "%s " + getString(R.string.days) + " " + getString(R.string.and) + " %s "
              + getString(R.string.hours) + " " + getString(R.string.left), days,
          hours);
    } else
    {
      //start ad-text
      summary = getResources().getString(R.string.preferences_summary_go_pro_by_ads);
    }
    return summary;
  }
}
