package cz.seldevia.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NotificationDrawer extends LinearLayout {
    public NotificationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Only views tagged with an Integer are added, before the first child with a higher tag, so
    // each entry ends at the position given by its tag in whatever order the entries arrive
    @Override
    public void addView(View view) {
        Object tag = view.getTag();
        if (tag != null && (tag instanceof Integer)) {
            super.addView(view, positionFor((Integer) tag));
        }
    }

    // FragmentManager then moves the view back into the order the fragments were added in; a
    // tagged view keeps the position its tag gives instead
    @Override
    public void addView(View view, int index) {
        super.addView(view, view.getTag() instanceof Integer ? positionFor((Integer) view.getTag()) : index);
    }

    private int positionFor(int tag) {
        int position = 0;
        while (position < getChildCount() && getChildAt(position).getTag() instanceof Integer
                && (Integer) getChildAt(position).getTag() < tag) {
            position++;
        }
        return position;
    }
}
