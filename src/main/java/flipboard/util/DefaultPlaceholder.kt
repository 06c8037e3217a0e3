/*
 * Declares a Placeholder subclass that adds nothing of its own.
 */
package flipboard.util

class DefaultPlaceholder
    : Placeholder()
