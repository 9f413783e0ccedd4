package surah.yaseen.pdf;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On wide screens, raises the span count so each column stays close to the width the desired count
 * would give on the base width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Holds the last value passed to setSpanCount. It serves as the desired count for each
	 * calculation, whose result is applied through the superclass so that this value stays.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int desiredSpanCount)
	{
		super(context, desiredSpanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Calculates the span count for the assigned {@link RecyclerView}
	 * object based on a desired span count.
	 * 
	 * @param desiredSpanCount
	 *            the desired span count
	 * @return the span count whose column width comes closest to the ideal column width
	 */
	protected final int calculateSpanCount(int desiredSpanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
		{
			// No view, so just return default span count
			return desiredSpanCount;
		}
		// Width 0 means the view has not been laid out yet. A one-shot listener recalculates after
		// layout.
		if (recyclerView.getWidth() == 0)
		{
			// recycler view hasn't been laid-out yet, so add listener for when it
			// is
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return desiredSpanCount;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.isWideScreen(context))
		{
			// Set the desired span count based on the dimensions of assigned
			// RecyclerView
			int spanCount = desiredSpanCount;
			int recyclerViewWidth = recyclerView.getWidth();
			// Example: a base width of 1200 with 3 desired spans gives 400. A view 1700 wide tries
			// 3 (566), 4 (425) and 5 (340), and returns 4.
			int optimalColumnWidth = DisplayUtils.getBaseWidth(context) / desiredSpanCount;
			int minDiff = Integer.MAX_VALUE, previousDiff = Integer.MAX_VALUE;
			// Tries at most nine counts, from desired to desired+8, and stops as soon as the
			// difference rises.
			for (int increment = 0; increment < 9; increment++)
			{
				int thisSpanCount = desiredSpanCount + increment;
				int diff = Math.abs((recyclerViewWidth / thisSpanCount) - optimalColumnWidth);
				if (diff < minDiff)
				{
					// New minimal difference, so store as ideal span count assuming this continues
					minDiff = diff;
					spanCount = thisSpanCount;
				} else if (diff > previousDiff)
				{
					// Next difference gone up, so keep this span count and return it
					return spanCount;
				}
				previousDiff = diff;
			}
			return spanCount;
		}
		return desiredSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// Held weakly so the layout manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(calculateSpanCount(spanCount));

	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			/* Only listen for this layout observation once */
			// Before Jelly Bean only the older removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}

	}
}
