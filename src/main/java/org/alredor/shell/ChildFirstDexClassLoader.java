/*
 * Loads a downloaded module's classes from a dex file. The module's own copy wins for a fixed set
 * of package prefixes, and every other class goes through normal parent-first delegation. Contract
 * types under org.alredor.runtime.api and the updater package stay parent-first, so the shell and
 * the module share one Class for each of them.
 */
package org.alredor.shell;

import dalvik.system.DexClassLoader;

import java.io.File;

final class ChildFirstDexClassLoader extends DexClassLoader {
    ChildFirstDexClassLoader(File path, File optimizedDirectory, ClassLoader parent) {
        // The null third argument gives this loader no native library search path.
        super(path.getAbsolutePath(), optimizedDirectory.getAbsolutePath(), null, parent);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (!isModuleClass(className)) {
            return super.loadClass(className, resolve);
        }
        // Locking the loader makes the findLoadedClass check and the findClass call one step, so
        // two threads cannot both see the name as unloaded and both load it from the dex.
        synchronized (this) {
            Class<?> loadedClass = findLoadedClass(className);
            if (loadedClass == null) {
                try {
                    loadedClass = findClass(className);
                } catch (ClassNotFoundException ignored) {
                    // A module-prefixed name that is absent from the dex, for example an
                    // org.alredor.core class shipped only by the shell, falls back to parent-first
                    // lookup; resolution is handled below.
                    loadedClass = super.loadClass(className, false);
                }
            }
            if (resolve) {
                resolveClass(loadedClass);
            }
            return loadedClass;
        }
    }

    private static boolean isModuleClass(String className) {
        if (className.startsWith("org.alredor.runtime.api.")) {
            return false;
        }
        // Updater classes stay with the shell even though they share the broader
        // org.alredor.android prefix.
        if (className.startsWith("org.alredor.android.updater.")) {
            return false;
        }
        return className.startsWith("org.alredor.module.")
                || className.startsWith("org.alredor.client.")
                || className.startsWith("org.alredor.android.render.")
                || className.startsWith("org.alredor.data.")
                || className.startsWith("org.alredor.interfaces.")
                || className.startsWith("org.alredor.core.");
    }
}
