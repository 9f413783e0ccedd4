/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window; the three
 * constructors only pass their arguments on to RecyclerView.
 */
package surah.yaseen.pdf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with removeAndRecycleExistingViews set to true recycles the
        // current item views, so a detached list no longer holds its adapter.
        swapAdapter(null, true);
    }
}
