/*
 * The MIDlet entry point. The first startApp stores itself in GameEngine.midlet and starts the
 * main thread, and later calls resume the game. run starts things up in a set order: resources,
 * settings, canvas, title, saved state and the first screen.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDletIce3 extends MIDlet implements Runnable
{

	/**
	 * Returns the trimmed application property, or def when the property is absent.
	 */
	public final String getConfig(String key, String def)
	{
		String value = getAppProperty(key);
		if (value == null) {
			return def;
		}
		return value.trim();
	}

	protected final void startApp()
	{
		if (GameEngine.midlet == null)
		{
			GameEngine.midlet = this;
			GameEngine.startMainThread();
		}
		else
		{
			GameEngine.resumeGame();
		}
	}

	protected final void pauseApp()
	{
		GameEngine.pauseGame(true);
	}

	protected final void destroyApp(boolean unconditional)
	{
		GameEngine.pauseGame(true);
		GameEngine.saveGameState();
	}

	public final void run()
	{
		GameEngine.loadResourceIndex();
		GameEngine.loadSettings(false);
		GameEngine.createCanvas();
		GameEngine.defaultTitle = getConfig("MIDlet-Name", "");
		GameEngine.loadGameState();
		GameStateManager.start();
		GameEngine.display.setCurrent(GameEngine.canvas);
		GameEngine.resumeGame();
	}
}
