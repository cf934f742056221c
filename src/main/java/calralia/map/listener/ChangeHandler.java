/*
 * Callback that ListenerRegistry.fireChanged invokes with a Counter.
 */
package calralia.map.listener;

public interface ChangeHandler {
    void handle(Counter counter);
}
