/*
 * Copies view ids from R.id into static int fields under the names the views are looked up by.
 * Each field equals its R.id value, so findViewById with either reference finds the same view.
 */
package cz.seldevia.notifications;

public abstract class ViewIds {
    public static int actions = R.id.actions;
    public static int blockButton = R.id.blockButton;
    public static int choicesLayout = R.id.choicesLayout;
    public static int clearAllButton = R.id.clearAllButton;
    public static int clearButton = R.id.clearButton;
    public static int contentLayout = R.id.contentLayout;
    public static int controls = R.id.controls;
    public static int description = R.id.description;
    public static int emptyText = R.id.emptyText;
    public static int emptyView = R.id.emptyView;
    /**
     * fall_back_icon and fallbackLetter are separate ids, as are large_icon and largeIcon; each
     * pair reads from distinct R.id fields.
     */
    public static int fall_back_icon = R.id.fall_back_icon;
    public static int fallbackLetter = R.id.fallbackLetter;
    public static int header = R.id.header;
    public static int headerIcon = R.id.headerIcon;
    public static int icon_view = R.id.icon_view;
    public static int largeIcon = R.id.largeIcon;
    public static int large_icon = R.id.large_icon;
    public static int notificationLayout = R.id.notificationLayout;
    public static int picture = R.id.picture;
    public static int primarySpeakableView = R.id.primarySpeakableView;
    public static int remoteInputTitle = R.id.remoteInputTitle;
    public static int replyInput = R.id.replyInput;
    public static int root = R.id.root;
    public static int root_frame = R.id.root_frame;
    public static int scrollView = R.id.scrollView;
    public static int secondarySpeakableView = R.id.secondarySpeakableView;
    public static int statusView = R.id.statusView;
    public static int tap_panel = R.id.tap_panel;
    /**
     * title_text and text_text are the ids the start example reads from each drawer entry.
     */
    public static int text_text = R.id.text_text;
    public static int time = R.id.time;
    public static int title = R.id.title;
    public static int title_text = R.id.title_text;
    public static int tv_wrap = R.id.tv_wrap;
}
