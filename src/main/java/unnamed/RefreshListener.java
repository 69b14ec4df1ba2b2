/*
 * Told by a screen or a loader thread that something it shows has changed; the sender tells what.
 */
package unnamed;

public interface RefreshListener {

    void onChanged(Object sender);
}
