/*
 * A unit of work run by a task chain. The task is handed the chain and calls runNext on it when it
 * is done, which starts the next task.
 */
package gametask;

public interface GameTask {
    void execute(TaskChain chain);

    interface TaskChain {
        void runNext();
    }
}
