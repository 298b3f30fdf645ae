package com.atlassian.timing;

import com.google.common.collect.ImmutableList;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.vavr.control.Try;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution timer that emits a {@link io.micrometer.core.instrument.Timer} metric around callables. The callables
 * can be supplied with additional tags, to make the timer easily filterable.
 */
public class DefaultExecutionTimer implements ExecutionTimer {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultExecutionTimer.class);

    private final MeterRegistry meterRegistry;
    private final String metricName;
    private final String className;

    public DefaultExecutionTimer(MeterRegistry meterRegistry, String metricName, String className) {
        this.meterRegistry = meterRegistry;
        this.metricName = metricName;
        this.className = className;
    }

    /**
     * Runs the given callable and emits a timer metric with given additional tags.
     * @param callable callable to time
     * @param methodName method name added as a tag
     * @param dynamicTags supplier of tags to be added to the default tags
     * @param <T> result type for the callable
     * @return the result of the callable
     */
    @Override
    public <T> T time(Callable<T> callable, String methodName, Supplier<List<Tag>> dynamicTags) {
        // Try.get() rethrows a captured failure, so callers see the callable's exception only
        // after the timer has already been recorded.
        return timeWithDuration(callable, methodName, dynamicTags).getRight().get();
    }

    @Override
    public <T> T time(Callable<T> callable, String methodName, List<Tag> staticTags) {
        return time(callable, methodName, () -> staticTags);
    }

    /**
     * Records the timer and logs any failure, but returns the Try without throwing, so callers
     * that need the duration can decide how to handle errors.
     */
    public <T> Pair<Duration, Try<T>> timeWithDuration(Callable<T> callable, String methodName, Supplier<List<Tag>> dynamicTags) {
        // The callable runs before the tags are built, so a slow or failing tag supplier is never
        // part of the measured duration.
        final Pair<Duration, Try<T>> timePair = measure(callable);
        final List<Tag> tags = getTags(methodName, dynamicTags);
        LOG.debug("Timer invoked for {} with tags {}", metricName, tags);
        // Failed calls are recorded under the same metric and tags as successful ones.
        meterRegistry.timer(metricName, tags).record(timePair.getLeft());
        timePair.getRight().onFailure(cause -> LOG.error("Exception when executing a service call with timer.", cause));
        return timePair;
    }

    /**
     * Calls the callable and measures the duration and result.
     * The callable is wrapped as a Serializable Vavr CheckedFunction0, so exceptions are captured in the result.
     *
     * @param callable function to run
     * @param <T> result type of the callable
     * @return execution time and result
     */
    protected <T> Pair<Duration, Try<T>> measure(final Callable<T> callable) {
        final Instant start = Instant.now();
        // Exceptions thrown by the callable become a failed Try instead of escaping, so the end
        // time below is always taken.
        final Try<T> result = Try.of(callable::call);
        final Instant end = Instant.now();
        return Pair.of(Duration.between(start, end), result);
    }

    protected List<Tag> getTags(String methodName, Supplier<List<Tag>> additionalTags) {
      // Dynamic tags come first and className and methodName last. A null list from the supplier
      // makes the builder throw.
      return ImmutableList.<Tag>builder()
          .addAll(additionalTags.get())
          .add(Tag.of("className", className))
          .add(Tag.of("methodName", methodName))
          .build();
    }
}
