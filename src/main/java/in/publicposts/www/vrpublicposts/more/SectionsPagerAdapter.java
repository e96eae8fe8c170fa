package in.publicposts.www.vrpublicposts.more;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter backed by a list of fragments, where the position is the index into that list.
 */
public class SectionsPagerAdapter extends n {

    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * These are weak references, so pages that have been torn down are not kept alive here. Each
     * entry is removed when its page is destroyed.
     */
    private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

    public SectionsPagerAdapter(i_2 fm) {
        super(fm, 1);
    }

    @Override
    public Fragment s(int position) {
        return fragments.get(position);
    }

    @Override
    public Object h(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.h(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragmentRefs.remove(position);
        super.a(container, position, object);
    }

    @Override
    public int d() {
        return fragments.size();
    }

    /**
     * Fragments must be added before the pager reads the count, or they won't appear.
     */
    public void addFragment(Fragment f) {
        fragments.add(f);
    }
}
