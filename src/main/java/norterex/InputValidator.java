package norterex;

/** Checks one input field. */
public interface InputValidator {
    void validate(InputField field) throws ValidationException;
}
