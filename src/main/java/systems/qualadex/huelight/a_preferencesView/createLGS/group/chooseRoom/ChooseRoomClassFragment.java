/*
 * Shows the room classes as a tappable grid and hands the picked class back to the fragment that
 * opened this screen. onCreateView builds a RecyclerView whose RoomAdapter holds this fragment,
 * and a tap in the adapter calls roomClassChosen. That method wraps the class in an Intent,
 * delivers it directly to the target fragment's onActivityResult, then pops this fragment off the
 * back stack. The caller must set itself as target fragment before showing this screen, or no
 * result arrives.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.group.chooseRoom;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.philips.lighting.model.PHGroup;

import systems.qualadex.huelight.R;

public class ChooseRoomClassFragment extends Fragment {
    /**
     * Intent extra key under which roomClassChosen stores the chosen PHGroupClass; the receiving
     * fragment reads the class back with this same key.
     */
    public static final String GROUP_CLASS = "GROUP_CLASS";

    public interface RoomSelectedListener {
        void onRoomSelected(PHGroup.PHGroupClass phGroupClass);
    }

    /**
     * The arguments bundle is empty and nothing is read back from it.
     */
    public static ChooseRoomClassFragment newInstance() {
        ChooseRoomClassFragment fragment = new ChooseRoomClassFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.choose_room, container, false);
        // Needed so onOptionsItemSelected receives presses of the Up button.
        setHasOptionsMenu(true);

        RecyclerView recyclerView = layout.findViewById(R.id.recyclerView);

        // Two columns in portrait and three in landscape; any other orientation value keeps the
        // starting value of two.
        int columns = 2;
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            columns = 2;
        }
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            columns = 3;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        recyclerView.setLayoutManager(layoutManager);

        RoomAdapter adapter = new RoomAdapter(this);
        recyclerView.setAdapter(adapter);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
                        R.string.preferences_title_manage_choose_group_image);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by RoomAdapter on a tap. The result goes to the target fragment before the pop, with
     * RESULT_FIRST_USER as the result code and the enum stored as a Serializable extra. Without a
     * target fragment the tap only closes this screen.
     */
    void roomClassChosen(PHGroup.PHGroupClass phGroupClass) {
        Intent intent = new Intent();
        intent.putExtra(GROUP_CLASS, phGroupClass);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_FIRST_USER,
                    intent);
        }
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
