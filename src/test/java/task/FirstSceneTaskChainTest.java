/*
 * Checks that FirstSceneTaskChain runs its tasks in the order added, each starting only when the
 * previous one calls runNext, and how tasks added after build behave.
 */
package task;

import static org.junit.Assert.assertEquals;

import gametask.GameTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstSceneTaskChainTest {

    /**
     * JUnit makes a fresh instance for each test method, so each test starts with an empty record.
     */
    private final List<String> ran = new ArrayList<>();

    /**
     * The task records its name, then calls runNext at once, so one runNext on the chain runs all
     * such tasks before returning.
     */
    private GameTask task(String name) {
        return chain -> {
            ran.add(name);
            chain.runNext();
        };
    }

    @Test
    public void tasksRunOneAfterAnotherInTheOrderAdded() {
        FirstSceneTaskChain chain = new FirstSceneTaskChain.Builder()
                .addTask(task("a"))
                .addTask(task("b"))
                .addTask(task("c"))
                .build();

        chain.runNext();

        assertEquals(List.of("a", "b", "c"), ran);
    }

    @Test
    public void aTaskThatNeverCallsBackStopsTheChain() {
        FirstSceneTaskChain chain = new FirstSceneTaskChain.Builder()
                .addTask(task("a"))
                .addTask(unused -> ran.add("stuck"))
                .addTask(task("c"))
                .build();

        chain.runNext();

        assertEquals(List.of("a", "stuck"), ran);
    }

    @Test
    public void addTaskAppendsUntilTheChainHasFinished() {
        FirstSceneTaskChain chain = new FirstSceneTaskChain.Builder().addTask(task("a")).build();
        chain.addTask(task("b"));

        chain.runNext();
        assertEquals(List.of("a", "b"), ran);

        // The chain has already run out of tasks, so this task is never started.
        chain.addTask(task("late"));
        chain.runNext();
        assertEquals(List.of("a", "b"), ran);
    }

    @Test
    public void runNextOnAnEmptyChainDoesNothing() {
        FirstSceneTaskChain chain = new FirstSceneTaskChain.Builder().build();

        // Does nothing, yet a task added afterwards still runs.
        chain.runNext();
        chain.addTask(task("a"));
        chain.runNext();

        assertEquals(List.of("a"), ran);
    }
}
