/*
 * Holds one Store, created together with the holder and never reassigned.
 */
package state;

import collection.Store;

public final class StateHolder {
    public final Store store = new Store();
}
