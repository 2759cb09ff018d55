/*
 * Checks BackgroundTask's call order, threads and status. A Task records each step, with whether
 * it ran on the main looper and the status it saw. One test lets the task run to its result, and
 * the other cancels it in onPreExecute.
 */
package app.core.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * Copy-on-write because the background step appends from another thread while the test reads.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();

    private class Task extends BackgroundTask<Void, Void, String> {
        final boolean cancelFirst;

        Task(boolean cancelFirst) {
            this.cancelFirst = cancelFirst;
        }

        @Override
        public void onPreExecute() {
            steps.add("pre main=" + (Looper.myLooper() == Looper.getMainLooper()) + " " + getStatus());
            if (cancelFirst) {
                cancel(false);
            }
        }

        @Override
        public String doInBackground(Void... params) {
            steps.add("background main=" + (Looper.myLooper() == Looper.getMainLooper()));
            return "result";
        }

        @Override
        public void onPostExecute(String result) {
            steps.add("post " + result + " main=" + (Looper.myLooper() == Looper.getMainLooper()) + " " + getStatus());
        }
    }

    @Test
    public void runsPreThenBackgroundThenPostAndFinishesAfterPost() throws Exception {
        Task task = new Task(false);
        assertEquals(BackgroundTask.TaskStatus.PENDING, task.getStatus());
        task.execute();
        // Polls up to 500 times, 10 ms apart, idling the main looper each time so the posted
        // onPostExecute can run.
        for (int i = 0; i < 500 && task.getStatus() != BackgroundTask.TaskStatus.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // RUNNING inside onPostExecute shows that the status turns FINISHED only after that call.
        assertEquals("[pre main=true RUNNING, background main=false, post result main=true RUNNING]", steps.toString());
        assertEquals(BackgroundTask.TaskStatus.FINISHED, task.getStatus());
    }

    @Test
    public void cancelInPreExecuteSkipsTheRest() throws Exception {
        Task task = new Task(true);
        task.execute();
        // The pause gives a background step time to run, if one were started, before the looper is
        // idled.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pre main=true RUNNING]", steps.toString());
        assertEquals(BackgroundTask.TaskStatus.FINISHED, task.getStatus());
    }
}
