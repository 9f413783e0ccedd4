/*
 * Shows a checkbox preference whose title wraps over several lines instead of being cut to a
 * single line.
 */
package surah.yaseen.pdf;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A helper class to display preference checkboxes with multi-line titles.
 */

public class CustomCheckboxPreference extends CheckBoxPreference
{

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Declared final so subclasses can't drop the wrapping. The title is found through the
	 * framework id android.R.id.title after the superclass binds it, and the change is skipped if
	 * the layout has no such view.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}
}
