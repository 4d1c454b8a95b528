package norterex;

/** Asks whether a branch that is behind its tracked branch may be fast-forwarded. */
public interface FastForwardHandler {
    boolean confirmFastForward(Branch b, Branch tracked);
}
