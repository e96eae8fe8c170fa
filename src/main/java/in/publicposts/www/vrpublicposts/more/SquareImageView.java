/*
 * Image view that measures itself normally and then forces its height to match its measured width,
 * so it is always square and sized by its width constraints.
 */
package in.publicposts.www.vrpublicposts.more;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends androidx.appcompat.widget.AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Any height coming from the layout is overridden here by the width.
        setMeasuredDimension(width, width);
    }
}
