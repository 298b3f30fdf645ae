/*
 * Builds timers on an in-memory Micrometer registry and runs calls through them with static,
 * absent and supplied tags, plus one failing call whose exception surfaces. It then times two
 * calls against SLI thresholds and prints each meter with its count. One builder over one registry
 * makes every timer, so the final loop sees every meter created before it.
 */
import com.atlassian.timing.DefaultExecutionTimerBuilder;
import com.atlassian.timing.ExecutionTimer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Times a few calls through DefaultExecutionTimerBuilder and prints the meters they made. */
public class TimingExample {
    public static void main(String[] args) {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        DefaultExecutionTimerBuilder builder = new DefaultExecutionTimerBuilder(registry);

        ExecutionTimer timer = builder.build("example.calls", TimingExample.class);
        System.out.println("static tags -> " + timer.time(() -> 6 * 7, "answer", List.of(Tag.of("tenant", "acme"))));
        System.out.println("no tags -> " + timer.time(() -> "hello", "greet"));
        System.out.println("tag supplier -> " + timer.time(() -> 3.14, "pi", () -> List.of(Tag.of("region", "eu"))));
        try {
            // parseInt throws NumberFormatException here, and time passes the callable's own
            // exception on, so the catch below prints it.
            timer.time(() -> Integer.parseInt("not a number"), "parse");
        } catch (Exception e) {
            System.out.println("caught -> " + e);
        }

        ExecutionTimer fast = builder.buildWithSLI("example.sli.calls", "example.sli", Duration.ofSeconds(1), TimingExample.class);
        // Same timer and SLI names as fast, only a smaller threshold, so both feed the same
        // meters, with calls told apart by the withinSLI counter tag.
        ExecutionTimer slow = builder.buildWithSLI("example.sli.calls", "example.sli", Duration.ofMillis(10), TimingExample.class);
        fast.time(() -> "quick", "quick", List.of());
        slow.time(() -> {
            // Sleeping 50 ms against the 10 ms threshold makes this call count as outside the SLI.
            Thread.sleep(50);
            return "slow";
        }, "slow", List.of());

        System.out.println("meters:");
        List<Meter> meters = new ArrayList<>(registry.getMeters());
        meters.sort(Comparator.comparing(meter -> meter.getId().toString()));
        for (Meter meter : meters) {
            // Only timers and SLI counters are registered, so anything not a Timer is cast to
            // Counter and its double count is cut to a whole number.
            String count = meter instanceof Timer t ? "count=" + t.count()
                    : "count=" + (long) ((Counter) meter).count();
            System.out.println("  " + meter.getId().getName() + " " + meter.getId().getTags() + " " + count);
        }
    }
}
