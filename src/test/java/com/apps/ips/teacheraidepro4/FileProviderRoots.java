package com.apps.ips.teacheraidepro4;

import androidx.core.content.FileProvider;

import java.util.Map;

/** FileProvider keeps the first test's files folders in a static cache; each test has its own. */
final class FileProviderRoots {
    private FileProviderRoots() {
    }

    static void forget() {
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
