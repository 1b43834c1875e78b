/*
 * Declares an empty abstract class with no fields or methods.
 */
package cz.seldevia.notifications;

public abstract class NotificationBeta {
}
