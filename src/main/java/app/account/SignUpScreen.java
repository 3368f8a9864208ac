package app.account;

import app.core.Callback;
import app.core.Util;
import java.util.Random;
import storage.KeyValueStore;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.LabelItem;
import ui.MessageBox;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;
import xml.XmlUtils;

/** Implements a form (menu) screen allowing 
 * the user to create an account */
public final class SignUpScreen extends SelectionList implements Callback
{	
	/* --- singleton implementation --- */
	private static final SignUpScreen instance = new SignUpScreen();
	protected static final SignUpScreen getInstance() { return instance; }
	private SignUpScreen()
	{
		super(Icons.signupIcon, "Sign up");
		
		/* generate a random nickname with matching email, and a random password */
		nickname = "jc2" + Util.randomRange(1000000, 9999999);
		// With a seven-digit random part the nickname is ten characters, within the 24-character
		// field. The email is derived from it.
		email = nickname + "@picstream.test"; 
		// The unsigned shift clears the sign bit, so the base-36 text has no minus sign. It is at
		// most 13 characters, within the 32-character field.
		password = Long.toString(new Random().nextLong() >>> 1, 36);
		
		/* create and append the items */
		nicknameField = new TextFieldItem(Icons.visitsIcon, 
				"Nickname", nickname, 24, TextField.ANY, this);
		emailField = new TextFieldItem(Icons.emailIcon, 
				"Email address", email, 128, TextField.EMAILADDR, this);
		passwordField = new TextFieldItem(Icons.passwordIcon, 
				"Password", password, 32, TextField.PASSWORD, this);
		append(new LabelItem("Nickname"));
		append(nicknameField);
		append(new LabelItem("Email address"));
		append(emailField);
		append(new LabelItem("Password"));
		append(passwordField);
		
		/* set up the message box to ask for terms agreement */
		termsAgreement = new MessageBox(Icons.signupIcon, "T&C", "",
				this, null);
		
    	addCommand(Commands.backCommand);
    	addCommand(Commands.okCommand);

    	termsAgreement.setLines(Texts.termsLines);
    	termsAgreement.addCommand(Commands.okCommand);
    	termsAgreement.addCommand(Commands.backCommand);
    }
	
	/* --- private data --- */
	
	private String nickname, email, password;
	private final TextFieldItem nicknameField, emailField, passwordField;
	private final MessageBox termsAgreement;
	private BaseScreen returnScreen;
	
	/* --- protected interface --- */
	
	/** Go back into the login menu here when done */
	protected void setReturnScreen(BaseScreen s) { returnScreen = s; }
	
	/* --- private interface --- */

	protected void onCommand(Command command)
	{
		/* the Ok command starts configuring the account */
		if(command == Commands.okCommand)
		{
			/* check that the form filled correctly */
			String nick = nicknameField.getText().trim();
			String error = RequestQueue.getInstance().validateNickname(nick);
			if(error != null)
			{
				String message [] = { "\"" + nick + "\"", error};
				MainCanvas.getInstance().showError(
						"Invalid Nickname", message, this);
				return;
			}
			String mail = emailField.getText().trim();
			error = RequestQueue.getInstance().validateEmail(mail);
			if(error != null)
			{
				String message [] = { mail, error };
				MainCanvas.getInstance().showError(
						"Invalid Email address", message, this);
				return;
			}
			String passw = passwordField.getText().trim();
			error = RequestQueue.getInstance().validatePassword(passw);
			if(error != null)
			{
				MainCanvas.getInstance().showError("Invalid Password", error, this);
				return;
			}
			
			/* send what was checked */
			nicknameField.setText(nick);
			// Trimmed values are written back because operations 0, 1 and 2 read the fields, not
			// these locals.
			emailField.setText(mail);
			passwordField.setText(passw);
			
			/* ask for terms agreement */
			MainCanvas.getInstance().pushScreen(termsAgreement, 1);
		}
		
		/* the Back key cancels and goes back to the return screen */
		else
			MainCanvas.getInstance().pushScreen(returnScreen, 0);
	}
	
	protected void onItemActivated(Widget itemArg)
	{
		/* display the edit box */
		TextFieldItem t = (TextFieldItem) itemArg;
		MainCanvas.getInstance().show(t.getEditor());
	}
	
	/** Implements the Callback interface */
	public void callBack(Object caller, Object param) 
	{
		/* did the user agree with the terms? */
		if(caller == termsAgreement)
		{
			if(param == Commands.okCommand)
			{
		    	/* display a waiting message until the server replies */
		    	WaitScreen.getInstance().show(
		    			this, getIcon(), getTitle());
		    	MainCanvas.getInstance().pushScreen(
		    			WaitScreen.getInstance(), 1);
				// Sign-up runs as a chain: operation 0 checks the nickname, 1 checks the email and
				// 2 creates the account. Each step is queued only after the previous reply.
				RequestQueue.getInstance().enqueue(0, nicknameField.getText(), this, true);
			}
			else
			{
				/* do _not_ sign up */
				MainCanvas.getInstance().pushScreen(this, 0);
			}
		}
		
		/* did we receive a reply from the server? */
		else if(caller == RequestQueue.getInstance())
		{
			/* pick up network error */
			if(param == null)
			{
				HomeMenu.getInstance().showNetworkError
					(this);
				return;
			}

			String s = (String) param;
			int operation = RequestQueue.getInstance().getOperation();
			
			/* nickname check */
			if(operation == 0)
			{
				// The result sits between the first '">' and the following '</'. No match is a
				// network error, and anything but "true" means the nickname is taken.
				String result = XmlUtils.getInstance().substringBetween(s, 
						"\">", "</");
				boolean isAvailable = false;
				if(result == null)
				{
					/* flag network error */
					MainCanvas.getInstance().showError(
							"Network error!", s, this);
					return;
				}
				if(result.equals("true"))
					isAvailable = true;
				
				if(isAvailable)
				{
					RequestQueue.getInstance().enqueue(1, emailField.getText(), this, true);
					return;
				}
				else
				{
					String message [] = { nicknameField.getText(), "The nickname is already taken" };
					MainCanvas.getInstance().showError(
							"Invalid Nickname", message, this);
					return;
				}
			}
			/* email check */
			else if(operation == 1)
			{
				String result = XmlUtils.getInstance().substringBetween(s, 
						"\">", "</");
				boolean isAvailable = false;
				if(result == null)
				{
					/* flag network error */
					MainCanvas.getInstance().showError(
							"Network error!", s, this);
					return;
				}
				if(result.equals("true"))
					isAvailable = true;
				
				if(isAvailable)
				{
					String [] values =
					{
							nicknameField.getText(), emailField.getText(), passwordField.getText()
					};
					RequestQueue.getInstance().enqueue(2, values, this, true);
					return;
				}
				else
				{
					String message [] = { emailField.getText(), "The email address should be unique in the database" };
					MainCanvas.getInstance().showError(
							"Invalid Email address", message, this);
					return;
				}
			}
			/* account creation */
			else if(operation == 2)
			{
				// Any text between the markers is accepted as the new account ID; it is not used
				// further.
				String id = XmlUtils.getInstance().substringBetween(s, 
						"\">", "</");
				if(id == null)
				{
					/* flag network error */
					MainCanvas.getInstance().showError(
							"Network error!", s, this);
					return;
				}
				
				/* go to the login screen and initiate a login */
				KeyValueStore.getInstance().put("gender_Wauwwee_27", "?");
				// Gender "?" makes the avatar editor ask for it first. The credentials must be
				// stored before initState reloads the login fields from the store, so that
				// tryLogin sends the new account's values.
				KeyValueStore.getInstance().put("email_Wauwwee_27", emailField.getText());
				KeyValueStore.getInstance().put("password_Wauwwee_27", passwordField.getText());
				KeyValueStore.getInstance().save();
				LoginScreen.getInstance().initState(returnScreen, 2, getIcon(), getTitle());
				// Mode 2 makes the successful login show the congratulation dialog, which leads to
				// photo upload.
				LoginScreen.getInstance().tryLogin(-1, getIcon(), getTitle());
			}
		}
		
		/* did the user cancel the request? */
		else if(caller instanceof MessageBox)
			MainCanvas.getInstance().pushScreen(this, 0);
	}
 }
