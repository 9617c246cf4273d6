/*
 * Pages a ViewPager through a fragment list supplied by the caller and kept by reference, so
 * getFragmentList and removeItem both act on that same list. Reporting POSITION_NONE for every
 * page makes notifyDataSetChanged rebuild all pages, which is how a removal takes effect.
 * removeItem itself doesn't notify.
 */
package im.ui.view;

import ak.im.utils.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    String logTag = "TabsAdapter";
    private ArrayList fragments;

    public TabsPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fragments = fragmentList;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    public ArrayList<Fragment> getFragmentList() {
        return this.fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return (Fragment) this.fragments.get(i);
    }

    public void removeItem(int i) {
        if (fragments == null) {
            Log.w(logTag, "tab is null");
            return;
        }

        // A bad index logs a warning and returns without changing the list.
        if (i < 0 || i >= fragments.size()) {
            Log.w(logTag, "index is illegal");
            return;
        }

        fragments.remove(i);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
