/*
 * Exposes the FilterHostActivity that an owner uses as its registry.
 */
package result;

public interface RegistryOwner {
    FilterHostActivity getRegistry();
}
