/*
 * Connects the MIDlet lifecycle to a single game canvas and a language-dependent help screen.
 * startApp makes the canvas current and starts its loop thread. pauseApp, destroyApp and showHelp
 * all stop that loop through stopGame. Help replaces the display with a freshly built HelpForm
 * whose Back command calls startApp again, so leaving help restarts the loop and reloads the
 * current level.
 */
package example.formike;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.HelpForm;

public class ForMikeMIDlet extends MIDlet {
	
	/**
	 * Built during field initialisation, so the canvas and its game exist before startApp and are
	 * reused across every pause and resume.
	 */
	public GameCanvas gameCanvas = new GameCanvas(this, Display.getDisplay(this));
	public HelpForm helpForm;
	
	public final void showHelp() {
		// The loop is stopped first so no repaint thread keeps running while the form covers the
		// canvas.
		gameCanvas.stopGame();
		
		// Values 0, 1 and 2 pick English, French and Spanish text, each as a one-element array;
		// any other value leaves helpForm as the previous call left it.
		switch (gameCanvas.game.language) {
			case 0: helpForm = new HelpForm(this, "Super Bloc Bloc", new String[] {
					"You are stuck in a 24-level maze filled with blocks, and it looks like you'll have to clear your own path to the exit! " +
					"There are two types of maze levels: X Levels, where your goal is to reach the exit (marked with an X, of course), and 0 Levels, where your goal is to cover every diamond-shaped pad to progress. " +
					"You can stand on pads if necessary, but remember, blocks can only be pushed, not pulled, and only one at time. Use keys '2', '4', '6' and '8' on your phone's keypad (or the directional keypad, if available) to move and push the blocks. " +
					"Use '5' to undo your last move, and '#' to restart the level at the cost of one life. " +
					"Your progress will be saved throughout the game allowing you to continue play from wherever you last left off. " +
					"Press the star key, '*', to restart the game."
			});	break;
			case 1: helpForm = new HelpForm(this, "Super Bloc Bloc", new String[] { 
				    "Vous êtes pris dans un labyrinthe aux 24 étages plein de blocs. Il semble que vous devriez dégager votre chemin pour sortir! " +
				    "Il existe 2 types de nivaux : Les nivaux X dont le but est d'arriver à la sortie (indiquée bien-sûr par un X), et les nivaux 0 dont le but est de couvrir tous les blocs en losange pour avancer.  " +
				    "Vous pouvez monter sur les blocs si c'est nécessaire, mais rappelez-vous, vous pouvez seulement pousser les blocs, et non pas tirer.  Vous ne pouvez pousser qu'un bloc à la fois.  " +
				    "Utiliser les touches « 2 », « 4 », « 6 » et « 8 » de votre téléphone (ou le bloc de direction s'il est disponible) pour déplacer et pousser les blocs.  " +
				    "Utiliser « 5 » pour annuler le dernier déplacement et « # » pour recommencer le niveau en sacrifiant une vie. " +
				    "Votre progression sera sauvegardée tout au long de la partie, vous permettant ainsi de reprendre là où vous vous êtiez arrêter. " +
				    "Appuyer sur la touche « * » pour recommencer le jeu."
			});	break;
			case 2: helpForm = new HelpForm(this, "Súper Bloc Bloc", new String[] { 
				    "Te encuentras atrapado en un laberinto de 24 niveles lleno de bloques, ¡y parece ser que vas a tener que crearte tu propio camino hacia la salida! " + 
				    "Hay dos tipos de niveles de laberinto: Los niveles X, donde tu objetivo es alcanzar la salida (por supuesto señalada con una X), y los niveles 0, donde tu objetivo es recorrer todas las plataformas en forma de diamante para seguir avanzando. " + 
				    "Puedes ponerte encima de los bloques, pero recuerda que sólo puedes empujar los bloques, no jalarlos hacia ti, y sólo uno a la vez. " + 
				    "Para mover y empujar los bloques, utiliza las teclas '2', '4', '6' y '8' de tu celular (o el panel direccional si dispones de él). Utiliza la tecla '5' para deshacer el último movimiento, y la tecla '#' para reiniciar el nivel a cambio de una vida. " + 
				    "Se guardará tu progreso a lo largo de la partida y así podrás continuar jugando desde donde lo dejaste la última vez. Oprime la tecla de la estrellita, '*', para reiniciar el juego."
			});	break;
		}
		
		Display.getDisplay(this).setCurrent(helpForm);
	}

    public final void startApp() {
    	
    	// The canvas is made current before its thread starts. This method is also the resume path
    	// taken from the help form.
    	Display.getDisplay(this).setCurrent(gameCanvas);
    	gameCanvas.startGame();
    }
    
    public final void pauseApp() {
    	gameCanvas.stopGame();
    }

    public final void destroyApp(boolean unconditional) {
    	gameCanvas.stopGame();
    }
    
    public final void quit() {
    	// destroyApp is called here because notifyDestroyed does not invoke it, and the loop must
    	// be stopped before the MIDlet ends.
    	destroyApp(false);
    	notifyDestroyed();
    }
}
