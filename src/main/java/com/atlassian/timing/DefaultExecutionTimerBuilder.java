/*
 * Creates timers that all report to the MeterRegistry given at construction; buildWithSLI wraps a
 * plain DefaultExecutionTimer in an SLIExecutionTimer so that calls also feed an SLI counter.
 */
package com.atlassian.timing;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

public class DefaultExecutionTimerBuilder implements ExecutionTimerBuilder {

    private final MeterRegistry meterRegistry;

    public DefaultExecutionTimerBuilder(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public ExecutionTimer build(String metricName, Class<?> clazz) {
        // Uses the simple class name as the className tag, so same-named classes in different
        // packages share a tag value.
        return new DefaultExecutionTimer(meterRegistry, metricName, clazz.getSimpleName());
    }

    @Override
    public ExecutionTimer buildWithSLI(
            String metricName, String sliMetricName, Duration sliThreshold,
            Class<?> clazz) {
        return new SLIExecutionTimer(
                new DefaultExecutionTimer(meterRegistry, metricName, clazz.getSimpleName()),
                sliThreshold,
                meterRegistry,
                sliMetricName);
    }
}
