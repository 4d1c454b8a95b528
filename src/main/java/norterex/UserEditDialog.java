package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.syntevo.base.gui.GuiFactory;
import com.syntevo.base.gui.Theme;

/**
 * Form for creating or editing a ReviewUser; the dialog also acts as the validator of its own
 * fields.
 */
final class UserEditDialog extends FormDialog implements InputValidator {

	private LabeledField nameField;
	private LabeledField emailField;
	private LabeledField aliasesField;
	private LabeledField contactField;

	/**
	 * The null check runs only after super has already received the listener.
	 */
	public UserEditDialog(String heading, String dialogTitle, TaskListener fTaskListener) {
		super(dialogTitle, "Enter the user's name and email address (as used for Git), one or more space- or comma-separated aliases and optional contact details.", heading, fTaskListener);
		if (fTaskListener == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
	}

	/**
	 * Validate the given field
	 *
	 * @param field the field
	 * @throws ValidationException if the field is invalid
	 */
	@Override
	public void validate(InputField field) throws ValidationException {
		if (field == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		if (field == nameField || field == emailField) {
			// A change to either name or email requires an email value, and the form is then
			// revalidated.
			if (emailField.getValue() == null) {
				throw new ValidationException();
			}
			revalidate();
		}
		else if (field == aliasesField) {
			if (aliasesField.getValue() == null) {
				throw new ValidationException("Enter at least one alias.");
			}
			// Each alias must be letters, digits or underscores, the same characters findMentions
			// accepts after '@'.
			for (String alias : (List<String>) parseAliases(aliasesField.getText())) {
				if (!UserList.isValidName(alias)) {
					throw new ValidationException("Alias '" + alias + "' contains invalid characters.");
				}
			}
		}
	}

	/**
	 * Check if the given user has the entered email and a matching name
	 *
	 * @param user the user
	 * @throws ValidationException if the user matches
	 */
	protected void checkDuplicate(ReviewUser user) throws ValidationException {
		if (user == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		final String name = nameField.getValue();
		final String email = emailField.getText();
		// Emails match in any case (the database keys users by the lowercased email); the names
		// count as matching when either is null. For example, the same email with a stored null
		// name is reported as a duplicate.
		if (!user.getEmail().equalsIgnoreCase(email) || (name != null && user.getName() != null && !user.getName().equals(name))) {
			return;
		}
		throw new ValidationException("There already exists another alias with the same name/email.");
	}

	/**
	 * focus the name field initially
	 *
	 */
	@Override
	protected void focusInitial() {
		nameField.setFocus();
	}

	/**
	 * Fill the form with the given review user
	 *
	 * @param user the user
	 */
	protected void fillFields(ReviewUser user) {
		if (user == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		nameField.setText(user.getName());
		emailField.setText(user.getEmail());
		// Shown joined with ", "; parseAliases reads the text back.
		aliasesField.setText(AliasesColumn.joinAliases(user));
		contactField.setText(user.getContact());
	}

	/**
	 * Reads the content of the form into the given ReviewUser
	 * 
	 * @param user the user to fill
	 */
	protected void readFields(ReviewUser user, UserSink sink) {
		// A null user is replaced by a fresh one, and the sink receives the user in both cases.
		if (user == null) {
			user = ReviewUser.create();
		}
		user.setName(nameField.getValue());
		user.setEmail(emailField.getText());
		// Replaces the aliases inside the user's own list.
		CollectionUtils.setContents(user.getAliases(), parseAliases(this.aliasesField.getText()));
		user.setContact(this.contactField.getValue());
		sink.accept(user);
	}

	/**
	 * Create the control of the dialog
	 *
	 * @param parent the parent composite
	 * @return the control
	 */
	@Override
	protected Control createControl(Composite parent) {
		if (parent == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		final Composite composite = GuiFactory.createComposite(parent);
		nameField = LabeledField.create("Name", composite);
		emailField = LabeledField.create("Email", composite);
		aliasesField = LabeledField.create("Aliases", composite);
		contactField = LabeledField.create("Contact URI", composite);
		final Binder binder = getValidation();
		// Every field is bound with this dialog as its validator.
		binder.register(nameField, this);
		binder.register(emailField, this);
		binder.register(aliasesField, this);
		binder.register(contactField, this);
		FocusOrder validationGroup = FocusOrder.create();
		nameField.addTo(validationGroup);
		emailField.addTo(validationGroup);
		aliasesField.addTo(validationGroup);
		contactField.addTo(validationGroup);
		validationGroup.apply();
		GridBuilder builder = GridBuilder.create(composite);
		builder.addColumn();
		builder.addGapColumn();
		builder.addFillColumn();
		builder.addGapColumn();
		builder.addColumn();
		builder.add(nameField, builder.row(), 0);
		builder.nextRow();
		builder.add(emailField, builder.row(), 0);
		builder.nextRow();
		builder.add(aliasesField, builder.row(), 0);
		builder.nextRow();
		builder.add(com.syntevo.base.gui.HintLabel.create("Aliases have to be alphanumeric and can be used in comments, like '@bob please check'.", Theme.getInstance().getHintStyle(), 400, composite), builder.row(), 2);
		builder.addLargeGap();
		builder.add(contactField, builder.row(), 0);
		builder.nextRow();
		builder.add(com.syntevo.base.gui.HintLabel.create("Contact URIs are the primary way to contact users through " + Brand.getProductName() + ", e.g. 'mailto:bob@office.com' or 'skype:bob?chat'.", Theme.getInstance().getHintStyle(), 400, composite), builder.row(), 2);
		if (composite == null)
			throw new IllegalStateException(String.format("@NotNull method must not return null"));
		return composite;
	}

	/**
	 * Parses the given aliases string into a list of aliases
	 *
	 * @param s the string
	 * @return the alises
	 */
	private static List parseAliases(String s) {
		if (s == null)
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		final List aliases = new ArrayList<>();
		for (String alias : (List<String>) Tokenizer.split(s, ", ", false)) {
			// Tokens that trim to nothing are dropped.
			final String trimmed = Tokenizer.trimToNull(alias);
			if (trimmed != null) {
				aliases.add(trimmed);
			}
		}
		return aliases;
	}

	@Override
	protected void validateUser(Object user) throws ValidationException {
		checkDuplicate((ReviewUser) user);
	}

	@Override
	protected void readUser(Object user, UserSink sink) {
		readFields((ReviewUser) user, sink);

	}

	@Override
	protected void fillUser(Object user) {
		fillFields((ReviewUser) user);
	}
}
