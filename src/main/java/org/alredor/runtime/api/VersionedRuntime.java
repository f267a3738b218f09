package org.alredor.runtime.api;

/** Implemented by the module's entry point so the shell can check which release it came from. */
public interface VersionedRuntime {
    int getRuntimeReleaseId();
}
