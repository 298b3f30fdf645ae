package com.atlassian.timing;

import java.time.Duration;

public interface ExecutionTimerBuilder {
    ExecutionTimer build(String metricName, Class<?> clazz);

    /**
     * sliThreshold is the limit a call's duration must stay under to count as within the SLI.
     */
    ExecutionTimer buildWithSLI(String metricName, String sliMetricName, Duration sliThreshold,
            Class<?> clazz);
}
