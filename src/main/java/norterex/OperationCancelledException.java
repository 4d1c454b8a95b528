/*
 * An operation exception with the fixed message "Operation cancelled." and no details.
 */
package norterex;

public class OperationCancelledException extends OperationException {

    public OperationCancelledException() {
        super("Operation cancelled.", null);
    }
}
