/*
 * Collects a job's messages in the order they are added and passes them to a listener in one call
 * when shown. The monitor comes from the listener given at construction.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages a job reports; shown once the job is done.
 */
public final class ResponseBody implements TaskExecutable {

    private final TaskListener listener;
    private final List<String> messages = new ArrayList<>();

    public ResponseBody(TaskListener listener) {
        this.listener = listener;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public OperationMonitor getMonitor() {
        return listener.getMonitor();
    }

    @Override
    public void show(TaskListener l) {
        // With no messages, showMessages is never called.
        if (!messages.isEmpty()) {
            l.showMessages(messages);
        }
    }
}
