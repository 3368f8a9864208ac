/*
 * Shows the user's account settings as a list of editable items and submits changes to the server.
 * loadSettings fills the items from the key-value store and the request queue before the screen is
 * shown. Ok validates nickname, email and password, pushes the wait screen and queues operation 25
 * with eight values. callBack then takes the reply and, on success, copies the edited values into
 * local storage and returns to the home menu. Mood and country are kept locally as list indices,
 * while the server is sent a mood ID from moods.txt and a country code from CountryList.
 */
package app.account;

import app.core.Callback;
import app.core.Log;
import app.core.ResourceReader;
import app.core.Util;
import storage.KeyValueStore;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.ImageCheckItem;
import ui.LabelItem;
import ui.ChoiceItem;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;
import xml.XmlUtils;

/** Implements a form (menu) screen allowing 
 * the user to change the account settings */
public final class SettingsScreen extends SelectionList implements Callback
{	
	/* --- singleton implementation --- */
	private static final SettingsScreen instance = new SettingsScreen();
	protected static final SettingsScreen getInstance() { return instance; }
	private SettingsScreen()
	{
		super(Icons.settingsIcon, "Settings");
		
		/* append the items */
		append(new LabelItem("Nickname"));
		// Field initializers run before this constructor body, so every item appended here already
		// exists.
		append(nicknameField);
		append(avatarItem);
		append(new LabelItem("Mood"));
		append(moodChoice);
		append(new LabelItem("Country"));
		append(countryChoice);
		append(new LabelItem("Phone number"));
		append(phoneField);
		append(new LabelItem("Email address"));
		append(emailField);
		append(new LabelItem("Password"));
		append(passwordField);
		// The notification and auto-login boxes start from the stored flags, and a missing key
		// counts as enabled; loadSettings reads the same keys again each time the screen is
		// filled.
		boolean notify = KeyValueStore.getInstance().getOrDefault("sms_notification_Wauwwee_27", "true").equals("true");
		smsBox.setChecked(notify);
		append(smsBox);
		notify = KeyValueStore.getInstance().getOrDefault("email_notification_Wauwwee_27", "true").equals("true");
		emailNotificationBox.setChecked(notify);
		append(emailNotificationBox);
		boolean isAutoLogin = KeyValueStore.getInstance().getOrDefault
			("autologin_Wauwwee_27", "true").equals("true");
		autoLoginBox.setChecked(isAutoLogin);
		append(autoLoginBox);
    	addCommand(Commands.backCommand);
    	addCommand(Commands.okCommand);
    }
	
	/* --- private data --- */
	
	/** Mood entries: the mood ID, a space, then the mood name */
	private final String [] moods = ResourceReader.readResourceLines("moods.txt");

	/** Fields for the current user */
	private final TextFieldItem nicknameField = new TextFieldItem(Icons.visitsIcon, "Nickname", 
			"", 24, TextField.ANY, this);
	private final IconTextItem avatarItem = new IconTextItem(Icons.avatarEditorIcon, 
			"Edit Avatar");
	private final ChoiceItem moodChoice = new ChoiceItem(Icons.settingsIcon, Icons.moodsSprite, "Mood", this);
	private final ChoiceItem countryChoice = new ChoiceItem(Icons.countryIcon, null, "Select from list", this);
	private final TextFieldItem phoneField = new TextFieldItem(Icons.phoneIcon, "Phone number", 
			"", 32, TextField.PHONENUMBER, this);
	private final TextFieldItem emailField = new TextFieldItem(Icons.emailIcon, "Email address", 
			"", 128, TextField.EMAILADDR, this);
	private final TextFieldItem passwordField = new TextFieldItem(Icons.passwordIcon, "Password", 
			"", 32, TextField.PASSWORD, this);
	private final ImageCheckItem smsBox = new ImageCheckItem(Icons.phoneIcon, "Enable SMS notifications");
	private final ImageCheckItem emailNotificationBox = new ImageCheckItem(Icons.emailIcon, "Enable e-mail notifications");
	private final ImageCheckItem autoLoginBox = new ImageCheckItem(Icons.refreshIcon, "Auto login");
	
	/* --- protected interface --- */

	/** Return the menu index of this mood ID */
	protected int findMoodIndex(String id)
	{
		// The first entry whose line begins with id is taken; when none matches, the miss is
		// logged and index 0 is returned.
		for(int i = 0; i < moods.length; i ++)
		{
			if(moods[i].startsWith(id))
				return i;
		}
		Log.error(this, "mood not found: " + id);
		return 0;
	}

	protected int randomMood() { return Util.randomInt(moods.length); }
	protected String getMoodId(int menuIndex)
	{
		// Out-of-range indexes fall back to the first entry. The ID is the text before the first
		// space, so an entry "7 Happy" gives "7".
		if(menuIndex < 0 || menuIndex >= moods.length)
			menuIndex = 0;
		String mood = moods[menuIndex];
		return mood.substring(0, mood.indexOf(' '));
	}
	protected String getMoodName(int menuIndex)
	{
		if(menuIndex < 0 || menuIndex >= moods.length)
			menuIndex = 0;
		String mood = moods[menuIndex];
		// The name is everything after the first space, so "7 Happy" gives "Happy".
		return mood.substring(mood.indexOf(' ') + 1);
	}
	
	/** Load screen data */
	protected void loadSettings(boolean selectMood)
	{
		/* set up the country list */
		countryChoice.setItemsFromDelimited(CountryList.getInstance().getCountries(), ' ');
		// The stored country value is a list index, written by callBack and by the login reply,
		// and not a server country code; 149 is the default index when none is stored.
		int countryCode = Integer.parseInt(KeyValueStore.getInstance().getOrDefault
			("country_code_Wauwwee_27", Integer.toString(149)));
		countryChoice.select(countryCode);
		
		moodChoice.setItemsWithSprite(moods, ' ', Icons.moodsSprite);
		// Likewise the stored mood value is a menu index and not a mood ID, so it is selected
		// directly.
		int moodId = Integer.parseInt(KeyValueStore.getInstance().getOrDefault("mood_ID_Wauwwee_27", "0"));
		moodChoice.select(moodId);
		
		/* set up the text fields */
		nicknameField.setText(RequestQueue.getInstance().getSenderName());
		phoneField.setText(KeyValueStore.getInstance().getOrDefault("phone_number_Wauwwee_27", ""));
		emailField.setText(RequestQueue.getInstance().getUserEmail());
		passwordField.setText(KeyValueStore.getInstance().getOrDefault("password_Wauwwee_27", ""));

		/* set up the notification boxes */
		boolean notify = KeyValueStore.getInstance().getOrDefault("sms_notification_Wauwwee_27", "true").equals("true");
		smsBox.setChecked(notify);
		notify = KeyValueStore.getInstance().getOrDefault("email_notification_Wauwwee_27", "true").equals("true");
		emailNotificationBox.setChecked(notify);
		boolean isAutoLogin = KeyValueStore.getInstance().getOrDefault
			("autologin_Wauwwee_27", "true").equals("true");
		autoLoginBox.setChecked(isAutoLogin);
		
		// The selection resets to the first item on each load; selectMood moves it to the mood
		// choice instead.
		selectFirst();
		if(selectMood)
			selectItem(moodChoice);
	}
	
	/* --- private interface --- */
	
	protected void onItemActivated(Widget itemArg)
	{
		/* select mood and country */
		if(itemArg == moodChoice)
			MainCanvas.getInstance().pushScreen(moodChoice.getList(), 1);
		else if(itemArg == countryChoice)
			MainCanvas.getInstance().pushScreen(countryChoice.getList(), 1);
		else if(itemArg instanceof ImageCheckItem)
			((ImageCheckItem) itemArg).toggle();
		else if(itemArg == avatarItem)
		{
			// Only the login reply stores "M" or "F". Any other value, including the "?" default
			// written at sign-up, sends the user to GenderScreen before the avatar editor.
			String gender = KeyValueStore.getInstance().getOrDefault("gender_Wauwwee_27", "?");
			if(gender.equals("M") || gender.equals("F"))
				AvatarEditor.getInstance().requestAvatar(gender);
			else
			{
				GenderScreen gen = new GenderScreen();
				MainCanvas.getInstance().pushScreen(gen, 1);
			}
		}
		
		/* show field edit box */
		else
		{
			// Every other activated item is treated as a text field and opens its editor.
			TextFieldItem t = (TextFieldItem) itemArg;
			MainCanvas.getInstance().show(t.getEditor());
		}
	}
	
	protected void onCommand(Command command)
	{
		/* the Ok command submits the settings */
		if(command == Commands.okCommand)
		{
			// Checks run in the order nickname, email, password. The first failure shows its error
			// with the quoted value and returns before anything is stored or sent.
			String nickname = nicknameField.getText().trim();
			String error = RequestQueue.getInstance().validateNickname(nickname);
			if(error != null)
			{
				String message [] = { "\"" + nickname + "\"", error };
				MainCanvas.getInstance().showError(
						"Invalid Nickname", message, this);
				return;
			}
			
			/* get the country code and phone number */
			String countryCode = CountryList.getInstance().getCountryCode(countryChoice.getSelectedIndex());
			String phoneNumber = phoneField.getText().trim();
			
			String s = emailField.getText().trim();
			error = RequestQueue.getInstance().validateEmail(s);
			if(error != null)
			{
				String message [] = { "\"" + s + "\"", error };
				MainCanvas.getInstance().showError(
						"Invalid Email address", message, this);
				return;
			}
			String email = s;
			
			String password = passwordField.getText().trim();
			error = RequestQueue.getInstance().validatePassword(password);
			if(error != null)
			{
				String message [] = { "\"" + password + "\"", error };
				MainCanvas.getInstance().showError(
						"Invalid Password", message, this);
				return;
			}

	    	/* display a waiting message until the server replies */
	    	WaitScreen.getInstance().show(
	    			this, Icons.settingsIcon, "Settings");
	    	// The wait screen is pushed before the request is queued, so the reply arrives while
	    	// it is showing.
	    	MainCanvas.getInstance().pushScreen(
	    			WaitScreen.getInstance(), 1);

			/* process notification settings */
			String enableSMS = null;
			// A checked box is sent as "checked" and an unchecked one as null.
			if(smsBox.getChecked())
				enableSMS = "checked";
			String enableEmail = null;
			if(emailNotificationBox.getChecked())
				enableEmail = "checked";
			
			/* process mood settings */
			String moodId = getMoodId(moodChoice.getSelectedIndex());

			// Auto-login is kept only on the device: it is saved here, before the server replies,
			// and is not part of the request.
			KeyValueStore.getInstance().put("autologin_Wauwwee_27", "" + autoLoginBox.getChecked());
			KeyValueStore.getInstance().save();

			/* update user account settings */
			String [] settings =
			{
				nickname, countryCode, phoneNumber, email, password, enableSMS, enableEmail, moodId
			};
			// Operation 25 takes its values in this order: nickname, country code, phone, email,
			// password, SMS flag, email flag, mood ID.
			RequestQueue.getInstance().enqueue(25, settings, this, true);
		}
		
		/* the Back key cancels and returns to the menu */
		else if(command == Commands.backCommand)
			MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
	}
	
    /** Implements the Callback interface */
    public void callBack(Object caller, Object param)
    {
		/* return to this screen if an error box was pressed */
		if(caller == MainCanvas.getInstance().getErrorBox())
		{
			// Closing any error box returns here, so the user can correct the form and submit
			// again.
			MainCanvas.getInstance().pushScreen(this, 0);
			return;
		}
		
		String s = (String) param;
		
		/* pick up network error */
		if(s == null || s.startsWith("<") == false)
		{
			// A missing reply, or one that does not start with markup, is reported as a network
			// error and nothing is stored.
			HomeMenu.getInstance().showNetworkError(this);
			return;
		}
		
		/* check if this was a server error */
		int pos = s.indexOf("<font color='red'>");
		// A red font tag marks a server-side error. The text between it and the closing tag is
		// shown and the local values stay unchanged.
		if(pos >= 0)
		{
			String text = XmlUtils.getInstance().substringBetween(s, "<font color='red'>", "</font>");
			MainCanvas.getInstance().showError(null, text, this);
			return;
		}
		
		/* update the local copies of changed user account fields */
		RequestQueue.getInstance().setSenderName(nicknameField.getText().trim());
		// Local copies are updated only after an accepted reply. Mood and country are stored as
		// list indices, the form that loadSettings and the login reply read back.
		int moodIndex = moodChoice.getSelectedIndex();
		KeyValueStore.getInstance().put("mood_ID_Wauwwee_27", Integer.toString(moodIndex));
		PhotoScreen.getInstance().setMenuIndex(moodIndex);
		KeyValueStore.getInstance().put("phone_number_Wauwwee_27", phoneField.getText().trim());
		KeyValueStore.getInstance().put("country_code_Wauwwee_27", Integer.toString(countryChoice.getSelectedIndex()));
		s = emailField.getText().trim();
		RequestQueue.getInstance().setUserEmail(s);
		KeyValueStore.getInstance().put("email_Wauwwee_27", s);
		s = passwordField.getText().trim();
		KeyValueStore.getInstance().put("password_Wauwwee_27", s);
		KeyValueStore.getInstance().put("sms_notification_Wauwwee_27", "" + smsBox.getChecked());
		KeyValueStore.getInstance().put("email_notification_Wauwwee_27", "" + emailNotificationBox.getChecked());
		// One save after all the puts writes the changed values together.
		KeyValueStore.getInstance().save();
		
		/* return to the main screen */
		HomeMenu.getInstance().buildMenu(0);
		// The home menu is rebuilt after the sender name update above, then pushed as the next
		// screen.
		MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 1);
    }
 }
