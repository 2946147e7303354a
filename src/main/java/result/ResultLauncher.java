/*
 * Abstract launcher: subclasses launch an input with options and unregister. The one-argument
 * launch passes null options, so implementations must accept null.
 */
package result;

import options.LaunchOptions;

public abstract class ResultLauncher {
    public abstract void launch(Object input, LaunchOptions options);

    public abstract void unregister();

    public void launch(Object input) {
        launch(input, null);
    }
}
