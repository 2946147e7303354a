/*
 * Hands out event backends by name, each built on first request from a factory found through a
 * lookup over the context. Every backend gets an adapter that carries the shared environment's
 * context, settings and encoder, plus its own name.
 */
package backend;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

import lookup.BackendFactoryLookup;

public final class BackendRegistry {

    public final BackendFactoryLookup factoryLookup;

    public final BackendEnvironment environment;

    public final HashMap backends;

    public BackendRegistry(Context context, BackendEnvironment environment) {
        BackendFactoryLookup lookup = new BackendFactoryLookup(11, context);
        this.backends = new HashMap<>();
        this.factoryLookup = lookup;
        this.environment = environment;
    }

    // Backends are created once per name and cached
    public final synchronized EventBackend getBackend(String name) {
        if (this.backends.containsKey(name)) {
            return (EventBackend) this.backends.get(name);
        }
        CctBackendFactory factory = this.factoryLookup.findFactory(name);
        // An unknown name returns null and is not cached, so a later call repeats the lookup.
        if (factory == null) {
            return null;
        }
        BackendEnvironment env = this.environment;
        EventBackend backend = factory.create(new AppsAdapter(env.context, env.settings, env.encoder, name));
        this.backends.put(name, backend);
        return backend;
    }
}
