package norterex;

/**
 * The UI part of a job.
 */
public interface TaskExecutable {

    void show(TaskListener listener);
}
