/*
 * Static relay from the module to the Sink the shell installed. markHealthy and markFailed read
 * the volatile field once into a local, so a concurrent install cannot swap it between the null
 * check and the call. Both do nothing until install has run.
 */
package org.alredor.runtime.api;

import android.content.Context;

/** The module reports its startup health here; the shell installs the sink that acts on it. */
public final class ModuleRuntimeStatus {
    public interface Sink {
        void markHealthy(Context context, int releaseId);

        void markFailed(Context context, int releaseId, String phase, Throwable failure);
    }

    private static volatile Sink sink;

    private ModuleRuntimeStatus() {}

    public static void install(Sink installed) {
        sink = installed;
    }

    public static void markHealthy(Context context, int releaseId) {
        Sink current = sink;
        if (current != null) current.markHealthy(context, releaseId);
    }

    public static void markFailed(Context context, int releaseId, String phase, Throwable failure) {
        Sink current = sink;
        if (current != null) current.markFailed(context, releaseId, phase, failure);
    }
}
