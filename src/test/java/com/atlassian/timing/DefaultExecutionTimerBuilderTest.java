/*
 * Checks that timers made by the builder return the callable's result and rethrow its exception
 * unchanged, and that each distinct tag set gets its own timer. Each timer's tags are the caller's
 * tags plus className and methodName. Each test instance gets a fresh SimpleMeterRegistry.
 * timeWithDuration is checked to report a failure inside a Try instead of throwing, and SLI timers
 * to count calls into a second counter split by a withinSLI tag. The helpers look meters up by
 * name and tags and also assert that the tag set is exact.
 */
package com.atlassian.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.vavr.control.Try;

import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class DefaultExecutionTimerBuilderTest {
    /**
     * Simple name of this class, expected as the className tag value.
     */
    private static final String CLASS_NAME = "DefaultExecutionTimerBuilderTest";

    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    private final DefaultExecutionTimerBuilder builder = new DefaultExecutionTimerBuilder(registry);

    @Test
    void timesCallsWithStaticNoAndSuppliedTags() {
        ExecutionTimer timer = builder.build("calls", DefaultExecutionTimerBuilderTest.class);

        assertEquals("a", timer.time(() -> "a", "load", List.of(Tag.of("tenant", "t1"))));
        assertEquals("b", timer.time(() -> "b", "load"));
        assertEquals("c", timer.time(() -> "c", "save", () -> List.of(Tag.of("tenant", "t2"))));

        assertTimer("calls", 1, Tags.of("tenant", "t1", "className", CLASS_NAME, "methodName", "load"));
        assertTimer("calls", 1, Tags.of("className", CLASS_NAME, "methodName", "load"));
        assertTimer("calls", 1, Tags.of("tenant", "t2", "className", CLASS_NAME, "methodName", "save"));
        // The tenant-less load call gets its own timer, so three calls give three timers.
        assertEquals(3, registry.find("calls").meters().size());
    }

    @Test
    void failedCallIsRecordedAndRethrowsTheCallablesOwnException() {
        ExecutionTimer timer = builder.build("calls", DefaultExecutionTimerBuilderTest.class);
        IllegalStateException failure = new IllegalStateException("boom");

        Exception thrown = assertThrows(Exception.class, () -> timer.time(() -> {
            throw failure;
        }, "load"));

        assertSame(failure, thrown);
        assertTimer("calls", 1, Tags.of("className", CLASS_NAME, "methodName", "load"));
    }

    @Test
    void timeWithDurationReturnsDurationAndFailedTryWithoutThrowing() {
        // The cast reaches timeWithDuration on the concrete type.
        DefaultExecutionTimer timer = (DefaultExecutionTimer) builder.build("calls", DefaultExecutionTimerBuilderTest.class);
        IllegalStateException failure = new IllegalStateException("boom");

        Pair<Duration, Try<String>> result = timer.timeWithDuration(() -> {
            throw failure;
        }, "load", () -> List.of(Tag.of("tenant", "t1")));

        // A thrown callable still yields a measured duration, and its exception comes back inside
        // the failed Try.
        assertFalse(result.getLeft().isNegative());
        assertTrue(result.getRight().isFailure());
        assertSame(failure, result.getRight().getCause());
        assertTimer("calls", 1, Tags.of("tenant", "t1", "className", CLASS_NAME, "methodName", "load"));
    }

    @Test
    void sliTimerCountsCallsWithinAndOverTheThresholdIncludingFailures() {
        ExecutionTimer within = builder.buildWithSLI("calls", "calls.sli", Duration.ofHours(1), DefaultExecutionTimerBuilderTest.class);
        // A zero threshold puts every call of this timer over the SLI, the failing one included.
        ExecutionTimer over = builder.buildWithSLI("calls", "calls.sli", Duration.ZERO, DefaultExecutionTimerBuilderTest.class);
        List<Tag> tags = List.of(Tag.of("tenant", "t1"));
        IllegalStateException failure = new IllegalStateException("boom");

        assertEquals(1, within.time(() -> 1, "load", tags));
        assertEquals(2, over.time(() -> 2, "load", tags));
        assertSame(failure, assertThrows(IllegalStateException.class, () -> over.time(() -> {
            throw failure;
        }, "load", tags)));

        // Both SLI timers share the name and tags, so their three calls land on one timer.
        assertTimer("calls", 3, Tags.of("tenant", "t1", "className", CLASS_NAME, "methodName", "load"));
        assertEquals(1, counter(Tags.of("tenant", "t1", "withinSLI", "true")));
        // One call counts as within, from the one-hour timer, and two count as over, from the
        // zero-threshold success and failure.
        assertEquals(2, counter(Tags.of("tenant", "t1", "withinSLI", "false")));
    }

    private void assertTimer(String name, long count, Tags tags) {
        Timer timer = registry.get(name).tags(tags).timer();
        // registry.get matches when the given tags are a subset, so this equality rejects any
        // extra tag on the found meter.
        assertEquals(tags, Tags.of(timer.getId().getTags()));
        assertEquals(count, timer.count());
    }

    private double counter(Tags tags) {
        Counter counter = registry.get("calls.sli").tags(tags).counter();
        assertEquals(tags, Tags.of(counter.getId().getTags()));
        return counter.count();
    }
}
