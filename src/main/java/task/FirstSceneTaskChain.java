/*
 * Runs GameTask objects one at a time, in the order they were added. Each task receives the chain
 * and must call runNext to start the next one, so a task that never calls back stops the chain. A
 * cursor moves forward before each task runs. Once the cursor passes the end, the list is cleared
 * and dropped, and after that addTask and runNext do nothing.
 */
package task;

import com.common.common.utils.Logger;

import gametask.GameTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 首屏任务队列，按加入顺序逐个执行任务，每个任务执行完后通过 runNext 触发下一个任务
 */
public class FirstSceneTaskChain implements GameTask.TaskChain {

    private String tag = "GameTask-FirstSceneChain";

    private int index = 0;

    private List<GameTask> tasks;

    private void finishAll() {
        Logger.LogD(tag, "所有任务执行完毕");
        tasks.clear();
        tasks = null;
    }

    public FirstSceneTaskChain(List<GameTask> tasks) {
        this.tasks = tasks;
    }

    /**
     * 向队列中追加一个任务
     */
    public void addTask(GameTask task) {
        if (tasks != null) {
            tasks.add(task);
        }
    }

    /**
     * 执行下一个任务
     */
    @Override
    public void runNext() {
        if (tasks == null) {
            return;
        }
        if (tasks.isEmpty()) {
            return;
        }
        // Calling runNext with an empty list returns early, so finishAll is reached only after at
        // least one task was handed out.
        if (index < tasks.size()) {
            GameTask task = tasks.get(index);
            // The index is advanced before execute, so a task that calls runNext from inside
            // execute gets the next task instead of running itself again.
            index += 1;
            task.execute(this);
        } else {
            // 所有任务已经执行完毕，清空队列
            finishAll();
        }
    }

    public static class Builder {
        private List<GameTask> tasks = new ArrayList<>();

        /**
         * 创建当前 FirstSceneTaskChain 对象
         */
        public FirstSceneTaskChain build() {
            return new FirstSceneTaskChain(tasks);
        }

        /**
         * 向队列中追加一个任务
         */
        public Builder addTask(GameTask task) {
            tasks.add(task);
            return this;
        }
    }
}
