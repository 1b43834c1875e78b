package cz.seldevia.notifications;

public abstract class DimenIds {
    /**
     * Not final, so any code can reassign this id at runtime.
     */
    public static int defaultIconResId = 0x7f070064;
}
