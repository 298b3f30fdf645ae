/*
 * Wraps a DefaultExecutionTimer, which times and records each call. A counter tagged withinSLI is
 * then incremented before the result is returned or the captured exception is rethrown, so failed
 * calls are counted too.
 */
package com.atlassian.timing;

import com.google.common.collect.ImmutableList;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.vavr.control.Try;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class SLIExecutionTimer implements ExecutionTimer{

    private DefaultExecutionTimer defaultExecutionTimer;
    private Duration threshold;
    private MeterRegistry meterRegistry;
    private String sliMetricName;

    public SLIExecutionTimer(DefaultExecutionTimer defaultExecutionTimer,
            Duration threshold, MeterRegistry meterRegistry, String sliMetricName) {
        this.defaultExecutionTimer = defaultExecutionTimer;
        this.threshold = threshold;
        this.meterRegistry = meterRegistry;
        this.sliMetricName = sliMetricName;
    }

    @Override
    public <T> T time(Callable<T> callable, String methodName, List<Tag> staticTags) {
        return time(callable, methodName, () -> staticTags);
    }

    /**
     * withinSLI is "true" only when the duration is strictly below the threshold: with a 200 ms
     * threshold, 150 ms gives "true" and exactly 200 ms gives "false". The counter carries only
     * the supplied tags, not className or methodName.
     */
    private void recordGoodBadEvent(Duration executionTime, List<Tag> staticTags) {
        List<Tag> tags = ImmutableList.<Tag>builder()
                .addAll(staticTags)
                .add(Tag.of("withinSLI", threshold.compareTo(executionTime) > 0 ? "true" : "false"))
                .build();
        meterRegistry.counter(sliMetricName, tags).increment();
    }

    @Override
    public <T> T time(Callable<T> callable, String methodName, Supplier<List<Tag>> dynamicTags) {
        Pair<Duration, Try<T>> resultDurationPair = defaultExecutionTimer.timeWithDuration(callable, methodName, dynamicTags);
        // The supplier runs a second time here, so one that returns different tags per call can
        // tag the counter differently from the timer.
        recordGoodBadEvent(resultDurationPair.getLeft(), dynamicTags.get());
        return resultDurationPair.getRight().get();
    }
}
