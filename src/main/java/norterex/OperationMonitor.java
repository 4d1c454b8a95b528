package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the progress lines of the running job (one section per job or step); each line is
 * logged and shown as status.
 */
public final class OperationMonitor {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.commands");

    private final TaskListener listener;
    private final List<String> section = new ArrayList<>();

    public OperationMonitor(TaskListener listener) {
        this.listener = listener;
    }

    public synchronized void newSection() {
        section.clear();
    }

    public void log(String line) {
        synchronized (this) {
            section.add(line);
        }
        LOG.info(line);
        listener.setStatus(line);
    }

    public synchronized List<String> getSection() {
        return new ArrayList<>(section);
    }
}
