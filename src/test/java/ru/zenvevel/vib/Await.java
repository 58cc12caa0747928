package ru.zenvevel.vib;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
/** Runs the main looper until a condition holds: the sensor stand-in answers on its own thread. */
public class Await {
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // the looper's clock follows the real one, so frames and delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
