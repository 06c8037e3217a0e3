/*
 * Single-method callback that receives one value of type T.
 */
package flipboard.util;

public interface Callback<T> {
    void invoke(T t);
}
