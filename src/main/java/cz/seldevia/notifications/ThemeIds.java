/*
 * Maps each text-size choice to its theme style id in R.style.
 */
package cz.seldevia.notifications;

public abstract class ThemeIds {
    public static int normalTextSize = R.style.Theme_Notifications_Normal;
    public static int mediumTextSize = R.style.Theme_Notifications_Medium;
    public static int largeTextSize = R.style.Theme_Notifications_Large;
}
