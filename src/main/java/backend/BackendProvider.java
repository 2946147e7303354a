/*
 * Builds one of three objects from the held Android context, chosen by the kind fixed at
 * construction: a backend environment bundling context, settings and encoder, the app's package
 * name, or an event transport. One class serves all three, so each instance acts as a provider
 * bound to a single product.
 */
package backend;

import android.content.Context;

import config.Settings;

import encoding.Encoder;

import events.EventTransport;

import holder.ContextHolder;

import inject.Provider;

public final class BackendProvider implements Provider {
    public final int kind;
    public final ContextHolder module;

    public BackendProvider(ContextHolder contextHolder, int kind) {
        this.kind = kind;
        this.module = contextHolder;
    }

    @Override
    public final Object get() {
        // Kind 0 builds the environment and 1 returns the package name. Every other value,
        // negatives included, falls through to the event transport.
        switch (this.kind) {
            case 0:
                Context context = (Context) this.module.context;
                Settings settings = new Settings(15);
                Encoder encoder = new Encoder();
                return new BackendEnvironment(context, settings, encoder);
            case 1:
                String packageName = ((Context) this.module.context).getPackageName();
                if (packageName != null) {
                    return packageName;
                }
                throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
            default:
                Context appContext = (Context) this.module.context;
                int schemaVersion = Integer.valueOf(EventTransport.VERSION);
                return new EventTransport(schemaVersion, appContext, "com.google.android.datatransport.events");
        }
    }
}
