package cz.seldevia.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NotificationDrawer extends LinearLayout {
    public NotificationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Only views tagged with an Integer are added, at the position given by the tag
    @Override
    public void addView(View view) {
        Object tag = view.getTag();
        if (tag != null && (tag instanceof Integer)) {
            try {
                super.addView(view, ((Integer) tag).intValue());
            } catch (Exception e) {
                super.addView(view);
            }
        }
    }
}
