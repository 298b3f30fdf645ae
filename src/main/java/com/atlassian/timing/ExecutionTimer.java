package com.atlassian.timing;

import io.micrometer.core.instrument.Tag;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Execution Timer abstraction to emit micrometer {@link io.micrometer.core.instrument.Timer} metrics for a given
 * callable.
 */
public interface ExecutionTimer {
    <T> T time(Callable<T> callable, String methodName, List<Tag> staticTags);

    // Times the callable without any additional tags
    default <T> T time(Callable<T> callable, String methodName) {
        // Delegates to the static-tag overload, so an implementation gets an empty tag list here,
        // never null.
        return time(callable, methodName, Collections.emptyList());
    }

    <T> T time(Callable<T> callable, String methodName, Supplier<List<Tag>> dynamicTags);
}
