package app.account;

import app.core.Callback;
import app.core.GameMidlet;
import app.core.Util;
import app.net.HttpClient;
import storage.KeyValueStore;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.ImageCheckItem;
import ui.LabelItem;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.ToggleItem;
import ui.Widget;
import xml.XmlDocument;
import xml.XmlElement;
import xml.XmlUtils;

/**
 * Singleton login form. mode chooses where a successful login leads: 0 default photo, 1 home menu,
 * 2 congratulation dialog then photo upload, 3 messages, 4 favorites, 5 settings, 6 sharing, 7
 * sending the message draft, 8 friends, 9 friend finder, 10 chat.
 */
public final class LoginScreen extends SelectionList implements Callback
{	
	/* --- singleton implementation --- */
	private static final LoginScreen instance = new LoginScreen();
	protected static final LoginScreen getInstance() { return instance; }
	// hide constructor
	private LoginScreen()
	{
		super(null, null);
		
		/* create the items */
		email = KeyValueStore.getInstance().getOrDefault("email_Wauwwee_27", "");
		password = KeyValueStore.getInstance().getOrDefault("password_Wauwwee_27", "");
		emailField = new TextFieldItem(Icons.emailIcon, 
				"Email address", email, 128, TextField.EMAILADDR, this);
		passwordField = new TextFieldItem(Icons.passwordIcon, 
				"Password", password,  32, TextField.PASSWORD, this);
		autoLoginBox = new ImageCheckItem(Icons.refreshIcon, "Auto login");
		loginChoice = new ToggleItem(Icons.countryIcon, "Login", Icons.signupIcon, "Sign up");
		
		/* initialize the item list */
		mode = 0;
		setIconAndTitle(Icons.countryIcon, "Login");
		append(new LabelItem("Email address"));
		append(emailField);
		append(new LabelItem("Password"));
		append(passwordField);
		boolean isAutoLogin = KeyValueStore.getInstance().getOrDefault("autologin_Wauwwee_27", "true").equals("true");
		autoLoginBox.setChecked(isAutoLogin);
		append(autoLoginBox);
		append(loginChoice);
		// With a stored email the login toggle is preselected, so a single Ok starts the login.
		if(email.length() > 0)
			selectItem(loginChoice);
		addCommand(Commands.exitCommand);
		addCommand(Commands.okCommand);
    }
	
	/* --- private data --- */
	
	/** Screen shown by the back command */
	private BaseScreen returnScreen;
    private String email, password;
    private Image logo;
    private String title; 
    /** Selects what happens after a successful login */
    private int mode;
    
	private final TextFieldItem emailField, passwordField;
	private final ImageCheckItem autoLoginBox;
	private final ToggleItem loginChoice;
	
	/* --- protected interface --- */

	protected int getMode() 
		{ return mode; }
	
	/** Set up this LoginScreen
	 * @param modeArg selects the action taken
	 * after a successful login */
	protected void initState(BaseScreen returnArg, int modeArg, Image logoArg, String titleArg)
	{
		/* remember the return screen and mode */
		if(returnArg == this)
			/* never return to this screen itself */
			returnArg = null;
		// A return to this screen itself is mapped to null above. That also selects the exit
		// command instead of back.
		returnScreen = returnArg; 
		mode = modeArg;
		logo = logoArg;
		title = titleArg;
		
		/* set the back key label */
		if(returnArg == null)
			addCommand(Commands.exitCommand);
		else
			addCommand(Commands.backCommand);
		
		/* set up the fields */
		email = KeyValueStore.getInstance().getOrDefault("email_Wauwwee_27", "");
		// Credentials are re-read from the store on every call. Values saved just before, as
		// sign-up does, therefore appear in the fields.
		password = KeyValueStore.getInstance().getOrDefault("password_Wauwwee_27", "");
		emailField.setText(email);
		passwordField.setText(password);
	}

    /** Log in automatically when auto-login is enabled,
	 * else show the login menu */
	protected void showLogin(BaseScreen returnArg, int modeArg, Image logoArg, String titleArg)
	{
		/* set up this screen */
		initState(this, modeArg, logoArg, titleArg);
		
		/* do autologin if applicable */
		boolean isAutoLogin = KeyValueStore.getInstance().getOrDefault
			("autologin_Wauwwee_27", "true").equals("true");
		// tryLogin returns false when either field is empty, and the login menu is shown instead.
		// Auto-login counts as on while no setting is stored.
		if(RequestQueue.getInstance().hasStoredEmail() && isAutoLogin && tryLogin(1, logoArg, titleArg))
			return;
		
		/* show the login menu */
		LoginMenu.getInstance().show(returnArg, logoArg, titleArg);
		MainCanvas.getInstance().pushScreen(LoginMenu.getInstance(), 1);
	}
	
	/* --- private interface --- */

	protected void onCommand(Command command)
	{
		/* the Ok command presses the selected item */
		if(command == Commands.okCommand)
			activateSelected();
		
		/* the Back key exits to the return screen */
		else if(command == Commands.backCommand)
			MainCanvas.getInstance().pushScreen(returnScreen, 0);
		
		/* the Exit key exits the MIDlet */
		else
			GameMidlet.getInstance().exit();
	}
	
	protected void onItemActivated(Widget itemArg)
	{
		/* toggle between login and signup */
		if(itemArg instanceof ToggleItem)
		{
			if(loginChoice.getValue() == "Login")
			{
				/* if success login, store the login email and auto login settings */
				if(tryLogin(1, logo, title))
				{
					// tryLogin returns true as soon as the request is queued, before any reply. So
					// this stores the email and auto-login choice even if the server later denies
					// the login.
					KeyValueStore.getInstance().put("email_Wauwwee_27", emailField.getText());
					KeyValueStore.getInstance().put("autologin_Wauwwee_27", "" + autoLoginBox.getChecked());
					KeyValueStore.getInstance().save();
				}
			}
			else
			{
				SignUpScreen.getInstance().setReturnScreen(this);
				MainCanvas.getInstance().pushScreen(SignUpScreen.getInstance(), 1);
			}
		}
		/* notify change in autologin configuration */
		else if(itemArg == autoLoginBox)
		{
			autoLoginBox.toggle();
			// This only puts the value. It reaches storage with the next save, such as the one
			// after a successful login reply.
			KeyValueStore.getInstance().put("autologin_Wauwwee_27", "" + autoLoginBox.getChecked());
		}
		/* show the edit box */
		else
		{
			TextFieldItem t = (TextFieldItem) itemArg;
			MainCanvas.getInstance().show(t.getEditor());
		}
	}
	
    /** Implements the Callback interface */
    public void callBack(Object caller, Object param)
    {
    	/* did we receive a login reply */
    	if(caller == RequestQueue.getInstance())
    	{
    		/* pick up network error */
			if(param == null)
			{
				HomeMenu.getInstance().showNetworkError(this);
				return;
			}
			
			String text = (String) param;
			
			/* a reply that is not markup counts as a network error */
			if(text.startsWith("<") == false)
			{
				HomeMenu.getInstance().showNetworkError(this);
				return;
			}
			
			/* parse login reply document */
			XmlDocument doc = new XmlDocument();
			// A reply that starts with '<' but fails to parse counts as a communication error, not
			// a network error.
			if(doc.parseString(text, HttpClient.getInstance().getUrl()) == false)
			{
				MainCanvas.getInstance().showError(
						"Error!", "Communication error!", this);
				return;
			}
			XmlElement root = doc.getRoot();
			
			/* login refused: show the reason, one sentence per line */
			if(root.getName().equals("Denied"))
			{
				String s = Util.replace(Util.replaceAll(root.getText(), "\u00e2\u20ac\u2122", "'"), ".", ".\n");
				MainCanvas.getInstance().showError(
						"Login failed!", s, this);
				return;
			}
			
			/* process and extract login reply */
			else if(root.getName().equals("RegisteredUsers"))
			{
		    	/* store the updated email address and password */
				KeyValueStore.getInstance().put("email_Wauwwee_27", emailField.getText());
				// Credentials are saved first, so they persist even when the Serial check below
				// stops the processing.
				KeyValueStore.getInstance().put("password_Wauwwee_27", passwordField.getText());
				KeyValueStore.getInstance().save();

		    	/* extract serial number */
				XmlElement regUsers = (XmlElement) root.getChildren().elementAt(0);
				// Only the first child of the root is read; every value below comes from it.
				String s = null;
				s = XmlUtils.getInstance().getValue(regUsers, "Serial");
				// Without a serial the raw reply is shown, and none of the values below are stored
				// or applied.
				if(s == null)
				{
					MainCanvas.getInstance().showError(
							"Network error!", text, this);
					return;
				}
				RequestQueue.getInstance().setLogin(s);
				
				/* extract viewer ID */
				s = XmlUtils.getInstance().getValue(regUsers, "ID");
				RequestQueue.getInstance().setViewerId(s);
				
				/* extract encrypted serial */
				s = XmlUtils.getInstance().getValue(regUsers, "EncryptedSerial");
				RequestQueue.getInstance().setPhone(s);
				
				/* extract nickname */
				s = XmlUtils.getInstance().getValue(regUsers, "Nickname");
				RequestQueue.getInstance().setSenderName(s);
				HomeMenu.getInstance().buildMenu(0);
				
				/* extract gender */
				s = XmlUtils.getInstance().getValue(regUsers, "Gender");
				if(s != null && (s.equals("M") || s.equals("F")))
					KeyValueStore.getInstance().put("gender_Wauwwee_27", s);
				
				/* extract widget ID */
				s = XmlUtils.getInstance().getValueByPath(regUsers, new String [] { "Widget",  "ID" });
				RequestQueue.getInstance().setWidgetId(s);
				
				/* extract photo caption */
				s = XmlUtils.getInstance().getValueByPath(regUsers, new String [] { "Widget",  "Description" });
				CaptionForm.getInstance().setCaption(s);
				PhotoScreen.getInstance().setCaption(s);
					
				/* extract mood ID */
				s = XmlUtils.getInstance().getValue(regUsers, "MoodID");
				// Without a MoodID from the server, the stored menu index is turned back into an
				// ID, so both paths end in findMoodIndex. The store keeps the menu index, not the
				// ID, under the mood key.
				if(s == null)
				{
					int n = Integer.parseInt
						( KeyValueStore.getInstance().getOrDefault("mood_ID_Wauwwee_27", "0"));
					s = SettingsScreen.getInstance().getMoodId(n);
				}
				
				int mood = SettingsScreen.getInstance().findMoodIndex(s);
				KeyValueStore.getInstance().put("mood_ID_Wauwwee_27", Integer.toString(mood));
				PhotoScreen.getInstance().setMenuIndex(mood);
				
				/* extract country ID */
				s = XmlUtils.getInstance().getValue(regUsers, "CountryID");
				// The country works the same way. A missing CountryID falls back to the stored
				// value, and the store ends up holding the index from findCountryIndex.
				if(s == null)
				{
					String defaultCode = KeyValueStore.getInstance().getOrDefault("country_code_Wauwwee_27", Integer.toString(149));
					s = CountryList.getInstance().getCountryCode(Integer.parseInt(KeyValueStore.getInstance().getOrDefault("country_code_Wauwwee_27", defaultCode)));
				}
				
				int countryIndex = CountryList.getInstance().findCountryIndex(s);
				KeyValueStore.getInstance().put("country_code_Wauwwee_27", Integer.toString(countryIndex));
				
				/* extract notification settings */
				s = XmlUtils.getInstance().getValue(regUsers, "NotificationEmail");
				if(s == null)
					s = KeyValueStore.getInstance().getOrDefault("email_notification_Wauwwee_27", "true");
				// Only "true" or "false" is stored. Any other server value, for example "1", is
				// stored as "false".
				KeyValueStore.getInstance().put("email_notification_Wauwwee_27", "" + s.equals("true"));
				s = XmlUtils.getInstance().getValue(regUsers, "NotificationSms");
				if(s == null)
					s = KeyValueStore.getInstance().getOrDefault("sms_notification_Wauwwee_27", "true");
				KeyValueStore.getInstance().put("sms_notification_Wauwwee_27", "" + s.equals("true"));
				
				/* check if the user has unread messages */
				s = XmlUtils.getInstance().getValueByPath(regUsers, new String [] { "Widget",  "NewMessages" });
				// A blank, non-numeric or non-positive count leaves the badge unchanged. This code
				// only ever turns the badge on.
				if(s != null && s.trim().length() > 0)
				{
					int m = 0;
					try 
					{ 
						m = Integer.parseInt(s.trim());
					}
					catch (NumberFormatException e)
					{
						// ignored
					}
					if(m > 0)
						HomeMenu.getInstance().setMessageBadge(true);
				}
				
				/* store the latest client version and installer URL */
				s = XmlUtils.getInstance().getValueByPath(regUsers, new String [] { "Client",  "Version" });
				KeyValueStore.getInstance().put("version_Wauwwee_27", s);
				s = XmlUtils.getInstance().getValueByPath(regUsers, new String [] { "Client",  "InstallerURL" });
				KeyValueStore.getInstance().put("url_Wauwwee_27", s);

				/* queue a follow-up request for the home menu */
				RequestQueue.getInstance().enqueue(50, null, HomeMenu.getInstance(), true);
				
				/* show the default photo */
				if(mode == 0)
				{
					PhotoScreen.getInstance().showDefaultPhoto();
				}
				
				/* go to the home menu */
				else if(mode == 1)
				{
					MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 1);
				}
				
				/* was this a login to upload a photo */
				else if(mode == 2)
				{
					MainCanvas.getInstance().showDialog(
							 Icons.uploadIcon,
							 "Congratulation!",
							 Texts.congratsOptions, this, Commands.okCommand);
					// Later successful logins go to the home menu instead of repeating this
					// dialog.
					mode = 1;
				}
				
				/* open the messages */
				else if(mode == 3)
					HomeMenu.getInstance().openMessages();
				
				/* open the friends */
				else if(mode == 8)
					HomeMenu.getInstance().openFriends(46);
				
				else if(mode == 9)
					HomeMenu.getInstance().openFriendFinder();
				
				/* open the favorites */
				else if(mode == 4)
					HomeMenu.getInstance().openFavorites();
				
				/* open the settings menu */
				else if(mode == 5)
					HomeMenu.getInstance().openSettings();
				
				/* open sharing */
				else if(mode == 6)
					HomeMenu.getInstance().openShare();
				
				/* send the message draft */
				else if(mode == 7)
					MessagesForm.getInstance().sendMessage();
				
				/* open the chat */
				else if(mode == 10)
					HomeMenu.getInstance().openChat();
				
				/* enable error reporting */
				ErrorReporter.getInstance().setEnabled(true);
				
				/* store the new values in the database */
				KeyValueStore.getInstance().save();
			}
			
			/* any other reply is unexpected */
			else
			{
				MainCanvas.getInstance().showError(
						"Error!", "Communication error!", this);
			}
    	}
    	
    	/* handle results of congratulation message prompt */
    	else if(caller == MainCanvas.getInstance().getErrorBox())
    	{
    		// Only the congratulation dialog from mode 2 leads to the photo browser. Any other
    		// error box returns to this screen.
    		if(MainCanvas.getInstance().getErrorBox().getTitle() == "Congratulation!")
    		{
    			/* show the file browser to select a picture */
    			PhotoBrowser browser = new PhotoBrowser("Upload photo", null, this);
    			MainCanvas.getInstance().pushScreen(browser, 1);
    		}
    		else
    		{
    			/* return to this screen */
    			MainCanvas.getInstance().pushScreen(this, 0);
    		}
    	}
    }
    
    /**
     * Queues login request 16 with the untrimmed field texts and shows the wait screen. Returns
     * true once the request is queued, or false without any request when either field is empty.
     * The reply goes to callBack on this singleton.
     */
    protected boolean tryLogin(int returnScreen, Image logo, String title)
    {
        /* check that the form filled correctly */
		String loginName = emailField.getText();
		String password = passwordField.getText();
		
		if(loginName.toLowerCase().equals("x"))
		{
			// ignored
		}

		/* display a waiting message until the server replies */
    	if(loginName.length() >= 1 && password.length() >= 1)
    	{
        	WaitScreen.getInstance().show(
        			getInstance(), logo, title);
        	MainCanvas.getInstance().pushScreen(
        			WaitScreen.getInstance(), returnScreen);
    		String [] array = { loginName, password };
    		RequestQueue.getInstance().enqueue(16, array, getInstance(), true);
    		return true;
    	} 
    	return false;
    }
    
    /* activate the login toggle when it is the selected item */
    protected final void handleKeys()
    {
		super.handleKeys();
		if(leftHeld || rightHeld)
		{
			if(getSelectedItem() == loginChoice)
				loginChoice.toggle();
		}
    }
 }
