package com.galsario.remote.login3;

/**
 * A login task moves through TaskState and reports each change to TaskListener.
 */
public interface LoginTask {

    interface TaskListener {
        /**
         * @param currentState current state of LoginTask
         * @param taskResult   result code of the task
         * @param err          message explain if there is problem
         * @param custId       code shown after the error message, may be null
         */
        void onStateChanged(TaskState currentState, int taskResult, String err, Integer custId);
    }

    enum TaskState {
        ST_UNINIT,
        ST_STARTING,
        ST_STARTED,
        ST_FAILED,
        ST_STOPPING,
        ST_STOPPED
    }

    void stop();

    void login(ResetPwArgument arguments);
}
