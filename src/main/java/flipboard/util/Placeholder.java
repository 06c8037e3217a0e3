package flipboard.util;

/**
 * Base of the placeholders shown where content is not ready.
 */
public class Placeholder {
}
