package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds, as background tasks and requests report there. */
class Await {
    static void until(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds and fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // A short pause lets background threads progress between runs of the looper.
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
