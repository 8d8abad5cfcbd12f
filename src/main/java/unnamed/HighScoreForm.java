package unnamed;

import branotec.BranoTec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
* Allows entry of a name of up to 20 characters for a new high score.
*/
public final class HighScoreForm extends Form implements CommandListener {

   private TextField nameField = new TextField(Messages.getMessage("name"), "", 20, TextField.ANY );
   private Command okCommand;
   /**
   * Default constructor, creates the form with the name field and an Ok command.
   */
	public HighScoreForm()
	{
		super(Messages.getMessage("newHighScore"));
		append(nameField);
		okCommand = new Command("Ok", Command.OK, 1);
		addCommand(okCommand);		
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand) {
			// The score is stored before it is reset below, so this order must stay.
			BranoTec.addScore (nameField.getString(), BranoTec.getScore());
			// The level scene and score return to starting values so the next run begins fresh.
			BranoTec.setLevelScene(20);
			BranoTec.setScore(0);
			BranoTec.showScene(2);
			// Shows the screen manager before starting it, so the restarted game is the current
			// display.
			Display.getDisplay(BranoTec.getInstance()).setCurrent(BranoTec.getScreenManager());
			BranoTec.getScreenManager().start();			
		 	}
	}

}
