/*
 * Hosts a ViewPager of child fragments and restores the current page across re-creation through
 * the saved state bundle. It records in preferences whether this view creation is a fresh start,
 * and copies each user page selection into the static CURRENT_PAGE_NUMBER for other code to read.
 */
package systems.qualadex.huelight.a_mainView.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;

public class PagerFragment extends Fragment {

    /**
     * Static, so it holds one value for the whole process, and only the page change listener
     * writes it.
     */
    public static int CURRENT_PAGE_NUMBER = 0;

    private static final String CURRENT_PAGE = "current_page";
    private static final int DEFAULT_PAGE_NUMBER = 0;

    private ViewPager viewPager;
    private PagerAdapter mPagerAdapter;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            PagerFragment.CURRENT_PAGE_NUMBER = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = (ViewPager) inflater.inflate(R.layout.pager_view, container, false);

        // A null saved state means a first creation rather than a restore; after a rotation, for
        // example, the flag is stored as false.
        boolean isStartUp = savedInstanceState == null;
        SharedPreferencesHelper.setIsPagerStartUp(getContext(), isStartUp);

        int pageNumber = DEFAULT_PAGE_NUMBER;
        if (savedInstanceState != null) {
            pageNumber = savedInstanceState.getInt(CURRENT_PAGE);
        }

        initPagerView(pageNumber);
        return viewPager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE, viewPager.getCurrentItem());
    }

    private void initPagerView(int pageNumber) {
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mPagerAdapter);
        // The listener is attached after setCurrentItem, so the restored page does not pass
        // through onPageSelected.
        viewPager.setCurrentItem(pageNumber);
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }
}
