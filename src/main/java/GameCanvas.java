/*
 * A full-screen canvas that hands painting, key presses, key releases and the game loop to
 * GameEngine. Being hidden pauses the game and being shown resumes it, unless
 * GameEngine.ignoreNotify is set; then showing only asks for a full redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	public final void run()
	{
		GameEngine.gameLoop();
	}

	protected final void paint(Graphics g)
	{
		GameEngine.renderFrame(g);
	}

	protected final void keyPressed(int keyCode)
	{
		GameEngine.handleKey(keyCode, true);
	}

	protected final void keyReleased(int keyCode)
	{
		GameEngine.handleKey(keyCode, false);
	}

	protected final void hideNotify()
	{
		if (!GameEngine.ignoreNotify) {
			GameEngine.pauseGame(true);
		}
	}

	protected final void showNotify()
	{
		if (!GameEngine.ignoreNotify) {
			GameEngine.resumeGame();
		}
		else {
			// While notifications are ignored, the game is not resumed, but the whole screen is
			// still repainted.
			GameEngine.fullRedraw = true;
		}
	}

	protected final void sizeChanged(int width, int height)
	{
		GameEngine.setScreenSize(width, height);
		GameEngine.fullRedraw = true;
	}
}
