/*
 * Shows a grid of other users' presentation profiles, fetched from the server with the search
 * filter kept in SessionState. onCreate restores any saved list and builds a default filter from
 * the user's own preference and location when none exists. onResume, a changed filter from
 * FilterActivity, and the swipe gesture all go through onRefresh, which swaps the adapter's array
 * on success. The list and its fetch time survive recreation through the saved-instance bundle, so
 * a recent list is not fetched again.
 */
package com.cybetor.telefiket.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.MingleFilter;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.BetterSwipeRefreshLayout;
import com.cybetor.telefiket.uicomponents.MingleCellView;

import java.util.Arrays;

public class MingleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "MingleFragment";
    /**
     * Request code that marks FilterActivity results in onActivityResult.
     */
    private static final int FILTER_REQUEST = 1;
    private BetterSwipeRefreshLayout mRefreshView;
    private MingleGridAdapter mAdapter;
    /**
     * Wall-clock time of the last successful fetch; it stays 0 until the first success, so the age
     * check in onResume always triggers then.
     */
    private long mLastRefreshTime;

    /**
     * 5 * 60 * 1000 = 300000 ms; a list older than this is fetched again on resume.
     */
    private static final long MAX_AGE_MILLIS = 5 * 60 * 1000; // 5 minutes

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's filter menu item would never be inflated or dispatched
        // to it.
        setHasOptionsMenu(true);

        // The adapter is created here rather than in onCreateView, so restored data survives view
        // re-creation.
        mAdapter = new MingleGridAdapter(getActivity());

        if (savedInstanceState != null) {
            // The restored array may come back as Object[], so copy it into a Profile[].
            Object[] savedPresentations = (Object[])savedInstanceState.getSerializable("presentations");
            if (savedPresentations != null) {
                Profile[] presentations = Arrays.copyOf(savedPresentations, savedPresentations.length, Profile[].class);
                mAdapter.setPresentations(presentations);
            }

            // A missing key yields 0, which makes onResume treat the list as stale.
            mLastRefreshTime = savedInstanceState.getLong("lastRefreshTime", 0);
        }

        // Initialize filter.
        MingleFilter filter = SessionState.getInstance().getMingleFilter();
        // Only the first fragment of a session builds a default filter; later ones reuse the
        // stored one, including user edits.
        if (filter == null) {
            filter = new MingleFilter();

            Profile user = SessionState.getInstance().getUser();
            // Gender.Unknown leaves the filter's gender at its default.
            if (user.getPreference() != Gender.Unknown) {
                filter.setGender(user.getPreference());
            }
            // A location is copied only when the city is set and both coordinates are non-zero;
            // otherwise the filter keeps no location.
            if (user.getCity() != null && user.getLatitude() != 0 && user.getLongitude() != 0) {
                filter.setLocation(user.getCity());
                filter.setLatitude(user.getLatitude());
                filter.setLongitude(user.getLongitude());
            }
            SessionState.getInstance().setMingleFilter(filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRefreshView = (BetterSwipeRefreshLayout)inflater.inflate(R.layout.fragment_mingle, container, false);
        mRefreshView.setOnRefreshListener(this);

        GridView grid = (GridView)mRefreshView.findViewById(R.id.mingle_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);

        return mRefreshView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: if the last fetch was 400000 ms ago, 400000 > 300000, so a new fetch starts; a
        // null list always fetches.
        if (mAdapter.getPresentations() == null || System.currentTimeMillis() - mLastRefreshTime > MAX_AGE_MILLIS) {
            // The spinner is turned on by hand because calling onRefresh directly does not show
            // it.
            mRefreshView.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("presentations", mAdapter.getPresentations());
        outState.putLong("lastRefreshTime", mLastRefreshTime);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.mingle, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_filter:
                onSearchRequested();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public boolean onSearchRequested() {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        // The current filter goes to FilterActivity as a serializable extra under "Filter", and
        // the edited copy comes back under the same key.
        intent.putExtra("Filter", SessionState.getInstance().getMingleFilter());
        startActivityForResult(intent, FILTER_REQUEST);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            MingleFilter oldFilter = SessionState.getInstance().getMingleFilter();
            MingleFilter newFilter = (MingleFilter)data.getSerializableExtra("Filter");
            // Relies on MingleFilter.equals; an unchanged filter causes no new request.
            if (!newFilter.equals(oldFilter)) {
                SessionState.getInstance().setMingleFilter(newFilter);
                mRefreshView.setRefreshing(true);
                onRefresh();
            }
        }
        else {
            // Reached both for other request codes and for a cancelled filter screen.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRefresh() {
        final MingleFilter filter = SessionState.getInstance().getMingleFilter();
        Log.d(TAG, "Filter = " + filter);

        final UserService service = new UserService();
        // The callback runs later; onSuccess records the fetch time only on success, so a failed
        // fetch is retried on the next resume.
        service.getPresentations(getActivity(), filter, new ServiceCallback<Profile[]>() {
            @Override
            public void onSuccess(Profile[] result) {
                mRefreshView.setRefreshing(false);
                mAdapter.setPresentations(result);
                mLastRefreshTime = System.currentTimeMillis();
            }

            @Override
            public void onError(ServerException ex) {
                Log.e(TAG, "Failed to refresh", ex);
                mRefreshView.setRefreshing(false);
                // getActivity returns null once the fragment is detached, and the toast needs a
                // context.
                Context context = getActivity();
                if (context != null) {
                    Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked Profile is sent whole as the "presentation" extra.
        final Profile presentation = (Profile)mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ViewPresentationActivity.class);
        intent.putExtra("presentation", presentation);
        startActivity(intent);
    }

    class MingleGridAdapter extends BaseAdapter {
        private final Context mContext;
        private Profile[] mPresentations;

        MingleGridAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // A null array counts as zero items, so the grid is empty until the first fetch.
            return mPresentations == null ? 0 : mPresentations.length;
        }

        @Override
        public Object getItem(int i) {
            return mPresentations[i];
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; the click handler uses position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MingleCellView cell;
            // Recycled cells are reused and only rebound, so each call must set the cell's
            // presentation.
            if (convertView == null) {
                cell = new MingleCellView(mContext);
            }
            else {
                cell = (MingleCellView)convertView;
            }

            cell.setPresentation(mPresentations[position]);
            return cell;
        }

        public Profile[] getPresentations() {
            return mPresentations;
        }

        public void setPresentations(Profile[] presentations) {
            // The array reference is kept, not copied; notifyDataSetChanged makes the grid redraw
            // with the new items.
            mPresentations = presentations;
            notifyDataSetChanged();
        }
    }
}
