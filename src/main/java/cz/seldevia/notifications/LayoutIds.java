/*
 * Exposes layout resource ids as static int fields, so other code can refer to them by these names
 * instead of through R.
 */
package cz.seldevia.notifications;

public abstract class LayoutIds {
    public static int activityHome = R.layout.activity_home;
    public static int activityRemoteInput = R.layout.activity_remote_input;
    public static int action_layout = R.layout.action_layout;
    public static int choiceButton = R.layout.choice_button;
    public static int expandedNotif = R.layout.expanded_notification;
}
