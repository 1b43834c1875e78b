/*
 * Declares one public, non-final static int field and nothing else.
 */
package cz.seldevia.notifications;

public abstract class DimenIds {
    public static int pictureCornerRadius = 0x7f070064;
}
