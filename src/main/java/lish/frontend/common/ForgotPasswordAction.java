/*
 * Resets a forgotten password from a one-field email form: on save, a backend transaction finds
 * active users whose login equals the address, mails a new twelve-character password to that
 * address and stores its hash and salt in each user's newPassword columns. Validation rejects
 * blank or malformed addresses before save runs. On a CREATED result the editor shows a success
 * message and the login view; on any other result it shows an error.
 */
package lish.frontend.common;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import lish.backend.common.CreateUserTransaction;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MailUtil;
import lish.model.admin.Settings;
import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.security.model.Password;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class ForgotPasswordAction extends Editor.SimpleEditor<Settings> {

	/**
	 * The email entered in the form is used as the login to look up.
	 */
	public static record ForgotPasswordTransaction(String login) implements Transaction<CreateUserTransaction.CreateUserResult> {
		@Override
		public CreateUserTransaction.CreateUserResult execute() {
			// Only the id column is selected, and only each match's id is used below; at most 1000
			// rows are read.
			List<User> userIds = sqlRepository().find(User.class, "SELECT id FROM " + $(User.class) + " where " + $(User.$.login) + " = ? AND " + $(User.$.active) + " = true", 1000, new Object[] { login });
			
			// random delay so the response time does not reveal whether the login exists
			try {
				Thread.sleep(new Random().nextInt(1200));
			} catch (InterruptedException e) {
			}
			
			// An unknown or inactive login skips this block and still returns CREATED, so the
			// caller cannot tell whether the address exists.
			if (!userIds.isEmpty()) {
				Password password = new Password();
				char[] generatedPassword = Password.generatePassword(12);
				password.setPassword(generatedPassword);
				String query ="UPDATE " + $(User.class) + " SET " + $(User.$.newPassword.hash) + " = ?, " + $(User.$.newPassword.salt) + " = ? WHERE id = ?";
				// The mail is sent before any update, so a mail failure leaves every row unchanged
				// and returns MAIL_FAILED.
				if (!MailUtil.instance.sendInitialPassword(this.login /* To */, this.login, generatedPassword)) {
					return CreateUserTransaction.CreateUserResult.MAIL_FAILED;
				}
				// Every matching user receives the same hash and salt.
				for(User userId : userIds) {
					sqlRepository().execute(query, new Serializable[] { password.hash, password.salt, userId.id });
				}
			}
			
			return CreateUserTransaction.CreateUserResult.CREATED;
		}
	}
	
    public ForgotPasswordAction() {
    }

    @Override
    protected Form<Settings> createForm() {
    	Form<Settings> form = new Form<>(true /* editable */, 2, 75);
    	
    	form.line(Resources.getString("ForgotPasswordAction.text"));
    	
    	StringFormElement email = new StringFormElement(Settings.$.email, 1);
        LisheaneFrontend.setPlaceHolder(email.getComponent(), Resources.getString("TenantCreatorEditModel.email.placeholder"));
        form.line(Form.notEmpty(email));
    	
        return form; 
    }

    @Override
    public String getTitle() {
    	return Resources.getString("ForgotPasswordAction.title");
    }
    
    
    @Override
    protected Settings createObject() {
        Settings settings = new Settings();
        settings.name = "Change Password";
        return settings;
    }

    @Override
    protected void validate(Settings object, List<ValidationMessage> validationMessages) {
		// A blank address gets only the empty message, so the format check never adds a second
		// message for it.
		if (StringUtils.isBlank(object.email)) {
			validationMessages.add(Validation.createEmptyValidationMessage(Settings.$.email));
		} else if (!EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Settings.$.email));
		}
    }

    @Override
    protected Settings save(Settings object) {
    	// Any result other than CREATED, including MAIL_FAILED, takes the error branch.
    	CreateUserTransaction.CreateUserResult result = Backend.execute(new ForgotPasswordTransaction(object.email));
    	
        if (result == CreateUserTransaction.CreateUserResult.CREATED) {
        	Frontend.showMessage(Resources.getString("ForgotPasswordAction.success"));
        	Backend.getInstance().getAuthentication().showLogin();
        } else {
        	Frontend.showError(Resources.getString("ForgotPasswordAction.fail"));
        }
        
        return object;
    }

}
