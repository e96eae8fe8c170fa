/*
 * Supplies ViewPager pages from fragments added in order through addFragment, so a fragment's
 * position is its insertion index. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible
 * page is resumed. instantiateItem and destroyItem keep weak references to the live page
 * fragments, keyed by position.
 */
package in.publicposts.www.vrpublicposts.more;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment that the FragmentManager already holds for this
        // position, which is not necessarily the one stored in the list.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * The pager reads getCount only when the adapter is set or notifyDataSetChanged is called, so
     * fragments added later need that call.
     */
    public void addFragment(Fragment f) {
        fragments.add(f);
    }
}
