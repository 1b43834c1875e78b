/*
 * Mirrors string resource ids from R.string into static int fields under camel-case names. Each
 * field is set when the class is first initialised.
 */
package cz.seldevia.notifications;

public abstract class StringIds {
    public static int action = R.string.action;
    public static int blockAppTitle = R.string.block_app_title;
    /**
     * Every field holds an id, not text. Resolve it with Context.getString to get the string for
     * the current locale.
     */
    public static int clearAllConfirmMessage = R.string.clear_all_confirm_message;
    public static int clearAllConfirmTitle = R.string.clear_all_confirm_title;
    public static int dismiss = R.string.dismiss;
    public static int loading = R.string.loading;
    public static int noNotifications = R.string.no_notifications;
    public static int noText = R.string.no_text;
    public static int noTitle = R.string.no_title;
    public static int notification = R.string.notification;
    public static int overlayPermissionConfirm = R.string.overlay_permission_confirm;
    public static int overlayPermissionMessage = R.string.overlay_permission_message;
    public static int overlayPermissionTitle = R.string.overlay_permission_title;
    public static int passwordPrompt = R.string.password_prompt;
    public static int primaryViewDescription = R.string.primary_view_description;
    public static int secondaryViewDescription = R.string.secondary_view_description;
}
