package app.account;

import app.core.Callback;
import app.core.Util;
import javax.microedition.lcdui.Command;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.MessageBox;
import ui.SpriteList;
import xml.XmlDocument;
import xml.XmlElement;
import xml.XmlUtils;

/** This class implements the friend finder
 * screen. It communicates with ContactSource
 * to retrieve a set of contact names to match
 * with on the server */
public final class FriendFinderScreen extends SpriteList implements Callback
{	
	/* --- singleton implementation --- */
	private static final FriendFinderScreen instance = new FriendFinderScreen();
	/**
	 * Singleton list screen. Its rows are built from the contacts array in the same order, so a
	 * row index is also an index into contacts.
	 */
	protected static final FriendFinderScreen getInstance() { return instance; }
	// hide constructor
	private FriendFinderScreen()
	{
		super(Icons.findIcon, "Friend finder");
		addCommand(Commands.backCommand);
		addCommand(Commands.okCommand);
	}
	
	/* --- private data --- */
	
	/** The contact entries, each of the form
	 * name | phone | email
	 */
	private String [] contacts;
	private String selectedContact;
	
	/* --- private interface --- */
	
	protected void onCommand(Command command)
	{
		/* add currently selected item */
		if(command == Commands.okCommand)
			onConfirm();
		else
			/* return to the home screen */
			MainCanvas.getInstance().pushScreen
				(HomeMenu.getInstance(), 0);
	}
	
	/** Add the selected contact if any */
	protected void onConfirm()
	{
		// The selected row index is used directly as the contacts index. contacts is set only by
		// the ContactPicker reply, so that reply must arrive before any confirm.
		int index = getSelectedIndex();

		if(index < 0)
			// ignored
			return;
		
		// Rows at or beyond the number of contact entries are ignored.
		if(index < contacts.length)
		{
			// extract the contact name, phone number and email
			String [] fields = Util.split(contacts[index], " | ");
			
			// Missing trailing fields stay empty. An entry that splits into two fields sets the
			// name and mobile and leaves the email empty.
			String name = "";
			if(fields.length > 0)
				name = fields[0];
			String mobile = "";
			if(fields.length > 1)
				mobile = fields[1];
			String email = "";
			if(fields.length > 2)
				email = fields[2];
			
			// The email is the preferred lookup key and the mobile number is the fallback. With
			// neither, the confirm does nothing. The chosen value is kept for a later invitation
			// request.
			selectedContact = email;
			
			if(selectedContact == null || selectedContact.length() < 1)
			{
				selectedContact = mobile;
				if(selectedContact == null || selectedContact.length() < 1)
					return;
			}
			
	    	/* display a waiting message until the server replies */
	    	WaitScreen.getInstance().show(
	    			this, Icons.avatarUnknownIcon, name);
	    	MainCanvas.getInstance().pushScreen(
	    			WaitScreen.getInstance(), 1);
			// The wait screen title set above holds the contact name, which callBack reads back
			// for the reply screens. So show must run before the request is queued.
			RequestQueue.getInstance().enqueue(
				55, selectedContact, 
				this, true);
		}
	}

	/**
	 * Returns the split fields of the first entry whose name equals the argument exactly, or null
	 * when none does.
	 */
	protected String [] findContactEntry(String name)
	{
		for(int i = 0; i < contacts.length; i ++)
		{
			// extract the contact name
			String [] fields = Util.split(contacts[i], " | ");
			if(name.equals(fields[0]))
				return fields;
		}
		return null;
	}
	
    /** Implements the Callback interface */
    public void callBack(Object caller, Object param)
    {
		/* did we receive a contact list from the ContactSource? */
		if(caller == ContactPicker.getInstance())
		{
			/* store request result and display the contact list */
			contacts = (String[]) param;
			// The list is rebuilt from scratch so that rows stay aligned with the new contacts
			// array.
			clearItems();
			for(int i = 0; i < contacts.length; i ++)
			{
				String [] fields = Util.split(contacts[i], " | ");
				String name = fields[0];
				append(new IconTextItem(Icons.avatarUnknownIcon, name));
			}
			MainCanvas.getInstance().pushScreen(this, 1);
		}
		
		/* did we receive a reply from the server? */
		else if(caller == RequestQueue.getInstance())
		{
			int operation = RequestQueue.getInstance().getOperation();
			
			// Operation 55 is the lookup. A non-blank user ID leads to operation 56. Anything
			// else, including a reply that fails to parse, leads to the invitation prompt.
			if(operation == 55)
			{
				String response = (String) param;
				String id = null;
				XmlDocument doc = new XmlDocument();
				if(doc.parseString(response, "IsContactFriendOrIsRegistered") == true)
				{
					XmlElement root = doc.getRoot();
					String path[] = { "response", "user" };
					id = XmlUtils.getInstance().getValueByPath(root, path);
				}

				/* contact found on server */
				if(id != null && id.trim().length() > 0)
				{
					/* add friend */
			    	WaitScreen.getInstance().touch();
					String [] values = { id, "10", "0" };
					RequestQueue.getInstance().enqueue(56, values, this, true);
				}
				
				/* contact not found on server */
				else
				{
					String title = WaitScreen.getInstance().getTitle();
					String message = title + "\nis not registered\non Picstream yet.\nDo you want to send\na free invitation?"; 
					MessageBox inviteBox = new MessageBox(Icons.avatarUnknownIcon, 
						title, message, this, Commands.backCommand, Commands.okCommand);
					MainCanvas.getInstance().pushScreen(inviteBox, 1);
				}
			}
			
			else if(operation == 56)
			{
				String title = WaitScreen.getInstance().getTitle();
				BrowseScreen.getInstance().showResults(Icons.avatarUnknownIcon, 
					title, param, this);
			}
			
			else if(operation == 54)
				MainCanvas.getInstance().pushScreen(this, 1);
		}
		
		/* did the user confirm the invitation prompt? */
		else if(caller instanceof MessageBox)
		{
			// Only the Ok command sends operation 54, with the email or mobile chosen in
			// onConfirm. Its reply reopens this list.
			if(param == Commands.okCommand)
			{
				/* submit the selected contact */
		    	WaitScreen.getInstance().show(
		    			this, Icons.addFriendIcon, "Add friend");
		    	MainCanvas.getInstance().pushScreen(
		    			WaitScreen.getInstance(), 1);
				RequestQueue.getInstance().enqueue(
					54, selectedContact, this, true);
			}
			else
			{
				/* do _not_ add the friend */
				MainCanvas.getInstance().pushScreen(this, 0);
			}
		}
    }
 }
