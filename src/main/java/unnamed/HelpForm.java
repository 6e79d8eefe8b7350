/*
 * Shows help text as a form and hands control back to the game when Back is pressed. The form is
 * its own command listener, and it resumes play through the MIDlet's startApp, which restarts the
 * loop thread.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener
{
	public final ForMikeMIDlet midlet;

	public final Command backCommand;
	
	public StringItem[] items;
	
	public int index;

	public HelpForm(ForMikeMIDlet midlet, String title, String[] tip) {
		
		super(title);
		this.midlet = midlet;

		// Here we define our tips using the StringItem class.
		items = new StringItem[tip.length];
		for (int i = 0; i < tip.length; i++) {
			items[i] = new StringItem("", tip[i]);
		}
		
		index = 0;
		// Only items[0] is appended and index never changes, so tip needs at least one entry and
		// later tips are never shown.
		append(items[index]);

		backCommand = new Command("Back", Command.BACK, 2);
		addCommand(backCommand);
		setCommandListener(this);	
	}

	public final void commandAction(Command command, Displayable displayable) { 

		if (command == backCommand) {
			
			if (midlet.gameCanvas.game.level > 1) {
				midlet.gameCanvas.game.menuIndex = 1;
			}
			
			midlet.startApp();
		}
	}
}
