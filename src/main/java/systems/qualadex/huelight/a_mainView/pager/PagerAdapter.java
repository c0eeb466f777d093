/*
 * Supplies the three pages of the main pager. FragmentPagerAdapter calls getItem only for a
 * position whose fragment the fragment manager does not already hold. Each case label is a page
 * class's own PAGE_NUMBER constant, so the positions stay in step with those classes.
 */
package systems.qualadex.huelight.a_mainView.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import systems.qualadex.huelight.a_mainView.pages.groupPage.GroupPageFragment;
import systems.qualadex.huelight.a_mainView.pages.lightPage.LightPageFragment;
import systems.qualadex.huelight.a_mainView.pages.roomPage.RoomPageFragment;

/**
 * The pages of the pager. Each position is the PAGE_NUMBER of its page: lights, rooms, light
 * groups.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    /**
     * This must equal the number of distinct PAGE_NUMBER cases in getItem, or the pager shows too
     * few pages or repeats one.
     */
    private static final int PAGE_COUNT = 3;

    public PagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case LightPageFragment.PAGE_NUMBER:
                return LightPageFragment.newInstance();
            case RoomPageFragment.PAGE_NUMBER:
                return RoomPageFragment.newInstance();
            case GroupPageFragment.PAGE_NUMBER:
            // A position that matches neither the light nor the room number yields a group page.
            default:
                return GroupPageFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
