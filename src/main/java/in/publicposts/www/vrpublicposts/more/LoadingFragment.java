/*
 * Dialog fragment whose content is just the f_loading layout. It holds no state, so callers only
 * show and dismiss it.
 */
package in.publicposts.www.vrpublicposts.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import in.publicposts.www.vrpublicposts.R;

public class LoadingFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_loading,container,false);
    }
}
