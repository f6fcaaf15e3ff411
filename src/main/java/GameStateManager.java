/*
 * Runs the game's screens as a state machine keyed by int ids. changeState enters a state and
 * builds what it shows. Each frame, update reads the held keys and picks the next state, and paint
 * draws the current one. back returns to the state a screen was entered from. Menus are built
 * through GameEngine.dispatchUiAction and kept in menu; dispatch supplies their texts per state
 * id. LOADING and PLAY hand each frame to GameScreen, whose updateFrame result names the next
 * state. start must run before update or paint, because it creates the fonts and the logo that
 * they draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The screens of the game and their order: language list, title, menus, pages, level loading,
 * play, pause and exit. Menus and pages are built and drawn by GameEngine's toolkit; levels are
 * loaded, played and drawn by GameScreen.
 */
public final class GameStateManager
{

	/**
	 * This is the state that changeState entered last; update and paint branch on it.
	 */
	public static int currentState;
	/** the in-game screen: 27 while a level loads, 101 while it is played */
	public static int screenId;
	/** [3] is the label of the demo's menu item */
	public static String[] menuTexts = new String[4];
	/** the game logo, drawn at the top of the title and the main menu */
	public static GameEngine logo;
	/** the menu background */
	public static GameEngine menuBackground;
	/** lives are not taken while set */
	public static boolean skipLives;

	/**
	 * These are the state ids; GameScreen.updateFrame returns ids from this set, which play passes
	 * to changeState.
	 */
	private static final int LANGUAGE = 4;
	private static final int TITLE = 14;
	private static final int MAIN_MENU = 18;
	private static final int HELP = 25;
	private static final int ABOUT = 26;
	private static final int LOADING = 27;
	private static final int PAUSE = 29;
	private static final int EXIT = 39;
	private static final int OPTIONS = 41;
	private static final int HIGH_SCORES = 42;
	private static final int DEMO_OVER = 43;
	private static final int ENDED = 46;
	private static final int PLAY = 101;

	/** main menu rows: continue, new game, demo, more games, options, high scores, help, about, exit */
	private static final int[] MAIN_ITEMS = { 570360708, 570360709, 0, 570360710, 570360711, 570360712, 570360713, 570360714, 570360715 };
	/** sound on/off, vibration on/off */
	private static final int[] OPTION_ITEMS = { 570360716, 570360717, 570360718, 570360719 };
	/** resume, options, main menu */
	private static final int[] PAUSE_ITEMS = { 570360720, 570360711, 570360721 };
	/**
	 * These are string ids passed to GameEngine.getString for the pause header, the help page, the
	 * about page and the loading caption.
	 */
	private static final int PAUSED = 570360722;
	private static final int HELP_TEXT = 570360723;
	private static final int ABOUT_TEXT = 570360724;
	private static final int LOADING_TEXT = 570360725;

	/** the menu that the toolkit shows, as dispatchUiAction built it */
	private static Object[] menu;
	/** the state that options returns to */
	private static int optionsReturn;
	/**
	 * This is the level number checked against the demo limit when LOADING is entered; only
	 * setLevel writes it.
	 */
	private static int level;

	/** Creates the fonts and images of the menus, reads the saved progress and shows the first screen. */
	public static void start()
	{
		// Each long holds the glyph strip's image id in its high 32 bits and the metrics data id
		// in its low 32 bits, as FontRenderer's constructor splits them.
		GameEngine.smallFont = new FontRenderer(0x02000162030001FAL);
		GameEngine.largeFont = new FontRenderer(0x02000163030001FBL);
		logo = new GameEngine(GameEngine.loadBytes(33554788));
		// The HUD bar is half the screen wide and 12 pixels high, and the gauge inside it is 4
		// pixels smaller in each dimension.
		GameScreen.hudWidth = GameEngine.halfScreenWidth;
		GameScreen.hudHeight = 12;
		GameScreen.gaugeMaxWidth = GameScreen.hudWidth - 4;
		GameScreen.gaugeHeight = GameScreen.hudHeight - 4;
		// The saved record holds the highest level in byte 0, a big-endian 16-bit pickup mask in
		// bytes 1 and 2, bar units in byte 3 and an unsigned checkpoint score in byte 4. For
		// example, bytes 0x01 and 0xFF give the mask 511. With no record, the fields keep their
		// defaults.
		byte[] saved = GameEngine.readRecord(1, 1);
		if (saved != null)
		{
			GameScreen.highestLevel = saved[0];
			GameEngine.specialPickupMask = (saved[1] & 255) << 8 | saved[2] & 255;
			GameScreen.savedBarUnits = saved[3];
			GameScreen.checkpointScore = saved[4] & 255;
		}
		// A localeIndex of -1 means no language has been chosen yet, so the language list comes
		// first.
		changeState(GameEngine.localeIndex == -1 ? LANGUAGE : TITLE);
	}

	public static void update(int ms)
	{
		// scrollMenu may itself change the state; if it does, this frame's keys are not handled by
		// the new state.
		int state = currentState;
		GameEngine.scrollMenu(ms);
		if (currentState != state) {
			return;
		}
		// The held-key masks are read once here, and each menu state below uses them.
		boolean select = GameEngine.isKeyHeld(16777216);
		boolean back = GameEngine.isKeyHeld(2097152);
		switch (currentState)
		{
			case LANGUAGE:
				if (select)
				{
					GameEngine.setLocale(GameEngine.localeNames[chosen()]);
					changeState(TITLE);
				}
				break;
			case TITLE:
				// Any held key leaves the title screen.
				if (GameEngine.heldKeys != 0) {
					changeState(MAIN_MENU);
				}
				break;
			case MAIN_MENU:
				if (select) {
					chooseMainItem(chosen());
				}
				break;
			case OPTIONS:
				if (select)
				{
					int item = chosen();
					// Item 0 toggles sound and plays or stops a sound to confirm. Any other item
					// toggles vibration, saves the state and vibrates.
					if (item == 0) {
						GameEngine.soundEnabled = !GameEngine.soundEnabled;
						if (GameEngine.soundEnabled) {
							GameEngine.playSound(184549897, false);
						}
						else {
							GameEngine.stopSound();
						}
					}
					else {
						GameEngine.vibrateEnabled = !GameEngine.vibrateEnabled;
						GameEngine.saveGameState();
						GameEngine.vibrate();
					}
					// The menu is rebuilt so that dispatch picks the new on/off labels. The
					// current scroll is carried over and the same item stays selected.
					GameEngine.pendingScroll = GameEngine.scrollOffset;
					showOptions(item);
				}
				else if (back) {
					back();
				}
				break;
			case PAUSE:
				if (select)
				{
					int item = chosen();
					if (item == 0) {
						back();
					}
					else if (item == 1) {
						optionsReturn = PAUSE;
						changeState(OPTIONS);
					}
					else {
						// Quitting to the main menu resets the level before the state changes.
						GameScreen.resetLevel();
						changeState(MAIN_MENU);
						GameEngine.playSound(184549897, false);
					}
				}
				else if (back) {
					back();
				}
				break;
			case HELP:
			case ABOUT:
			case HIGH_SCORES:
				if (back || select) {
					back();
				}
				break;
			case DEMO_OVER:
				if (select)
				{
					GameEngine.platformUrl = GameEngine.demoUrl;
					changeState(EXIT);
				}
				else if (back) {
					back();
				}
				break;
			case LOADING:
				// Until needsRelayout is set again, each frame calls handleAction(100); after
				// that, frames run the level just as PLAY does.
				if (!GameEngine.needsRelayout) {
					GameScreen.handleAction(100);
				}
				else {
					play(ms);
				}
				break;
			case PLAY:
				// toggleCheat runs only on PLAY frames, before the level update.
				GameEngine.toggleCheat();
				play(ms);
				break;
			default:
				break;
		}
	}

	/** Runs a frame of the level and goes where it leads. */
	private static void play(int ms)
	{
		// A result of zero keeps the current state; any other value is a state id.
		int next = GameScreen.updateFrame(ms);
		if (next != 0) {
			changeState(next);
		}
	}

	private static void chooseMainItem(int item)
	{
		switch (item)
		{
			case 0:
				// Continue starts after the highest level reached, so a highest level of 3 starts
				// level 4, with the saved bar units and checkpoint score. New game starts at level
				// 1 with 6 bar units and a score of 0.
				startLevel(GameScreen.highestLevel + 1, GameScreen.savedBarUnits, GameScreen.checkpointScore);
				break;
			case 1:
				startLevel(1, 6, 0);
				break;
			case 2:
				changeState(DEMO_OVER);
				break;
			case 3:
				GameEngine.platformUrl = GameEngine.upsellUrl;
				changeState(EXIT);
				break;
			case 4:
				optionsReturn = MAIN_MENU;
				changeState(OPTIONS);
				break;
			case 5:
				changeState(HIGH_SCORES);
				break;
			case 6:
				changeState(HELP);
				break;
			case 7:
				changeState(ABOUT);
				break;
			// Index 8 and any index above it exit.
			default:
				changeState(EXIT);
				break;
		}
	}

	private static void startLevel(int number, int lives, int score)
	{
		// The level is reset first, then its number, bar units and score are set. The number is
		// also stored for the demo check in changeState.
		GameScreen.resetLevel();
		GameScreen.levelNumber = number;
		GameScreen.savedBarUnits = lives;
		GameScreen.checkpointScore = score;
		setLevel(number);
		changeState(LOADING);
	}

	/** Enters a state with what it shows. */
	public static void changeState(int state)
	{
		// When feature flag 2 is set, a level above demoGameLimit shows the demo-over page instead
		// of loading. For example, a limit of 2 and level 3 give DEMO_OVER. Setting screenId to
		// DEMO_OVER (43) keeps refresh from acting, because refresh needs an id of at least PLAY.
		if (state == LOADING && GameEngine.featureFlags[2] && level > GameEngine.demoGameLimit) {
			state = screenId = DEMO_OVER;
		}
		currentState = state;
		switch (state)
		{
			case LANGUAGE:
				buildMenu(GameEngine.bitmaskOfWidth(GameEngine.localeNames.length), 0);
				layout(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 432);
				GameEngine.setSoftkeyMode(1);
				break;
			case TITLE:
				menuBackground = new GameEngine(GameEngine.loadResourceBytes(571015887));
				GameEngine.showImagePage(menuBackground);
				GameEngine.setSoftkeyMode(3);
				break;
			case MAIN_MENU:
				if (GameScreen.levelFinished) {
					GameScreen.resetLevel();
				}
				// The background is loaded here only if the title has not loaded it, because paint
				// draws it unconditionally in this state.
				if (menuBackground == null) {
					menuBackground = new GameEngine(GameEngine.loadResourceBytes(571015887));
				}
				// There is one flag per MAIN_ITEMS row, in order. Continue shows only once a level
				// has been reached, and demo and more games depend on feature flags 2 and 0.
				// Because chosen counts hidden rows too, the cases in chooseMainItem match the
				// MAIN_ITEMS positions.
				boolean[] shown = { GameScreen.highestLevel > 0, true, GameEngine.featureFlags[2], GameEngine.featureFlags[0], true, true, true, true, true };
				buildMenu(GameEngine.boolsToBitmask(shown), 1);
				GameEngine.setSoftkeyMode(1);
				break;
			case OPTIONS:
				showOptions(0);
				GameEngine.setSoftkeyMode(3);
				break;
			case PAUSE:
				buildMenu(GameEngine.bitmaskOfWidth(PAUSE_ITEMS.length), 0);
				layout(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 432);
				GameEngine.setSoftkeyMode(3);
				break;
			case HELP:
				showPage(GameEngine.getString(HELP_TEXT));
				break;
			case ABOUT:
				showPage(GameEngine.formatArgs(GameEngine.getString(ABOUT_TEXT), new String[] { GameEngine.versionString }));
				break;
			case HIGH_SCORES:
				GameEngine.showMenu(GameEngine.highScoreNames, GameEngine.highScores);
				// The table covers the middle of the screen: its top is at a sixth of the height
				// and it is two thirds tall. For example, a height of 320 gives a top of 53 and a
				// height of 213.
				GameEngine.setLayout(0, GameEngine.screenHeight / 6, GameEngine.screenWidth, GameEngine.screenHeight * 2 / 3, 0);
				GameEngine.setSoftkeyMode(2);
				break;
			case DEMO_OVER:
				showPage(GameEngine.demoInfoText + "\n" + GameEngine.upgradePrompt);
				GameEngine.setSoftkeyMode(3);
				break;
			case LOADING:
				screenId = LOADING;
				// Clearing needsRelayout makes update call handleAction(100) and paint draw the
				// progress bar.
				GameEngine.needsRelayout = false;
				GameEngine.setSoftkeyMode(0);
				break;
			case PLAY:
				screenId = PLAY;
				GameScreen.handleAction(PLAY);
				GameEngine.softkeyBarHeight = 0;
				break;
			// ENDED is never kept: it resets the level and goes straight on to the main menu,
			// which overwrites currentState.
			case ENDED:
				GameScreen.resetLevel();
				changeState(MAIN_MENU);
				GameEngine.playSound(184549897, false);
				break;
			case EXIT:
				// EXIT only saves here; the more-games and demo-over paths set platformUrl just
				// before they enter it.
				GameEngine.saveGameState();
				break;
			default:
				break;
		}
	}

	/** Leaves a state for the one it was entered from. */
	public static void back()
	{
		// optionsReturn is MAIN_MENU or PAUSE, set before each entry into OPTIONS. Pause returns
		// to play, and every other state returns to the main menu.
		if (currentState == OPTIONS) {
			changeState(optionsReturn);
		}
		else if (currentState == PAUSE) {
			changeState(PLAY);
		}
		else {
			changeState(MAIN_MENU);
		}
	}

	public static void setLevel(int number)
	{
		level = number;
	}

	/** Brings the in-game screen back up to date. */
	public static void refresh()
	{
		// Only PLAY passes this test; LOADING (27) and DEMO_OVER (43) are below it.
		if (screenId >= PLAY) {
			GameScreen.handleAction(screenId);
		}
	}

	/** The toolkit's content callback: (0, 0) the menu's items, (0, 1) its header and footer. */
	public static Object dispatch(int sender, int what, Object[] context)
	{
		// context[0] is the state id that buildMenu passed as an Integer.
		int key = ((Integer)context[0]).intValue();
		if (what == 1) {
			// Only the pause menu has a header: the paused text, with no footer.
			return key == PAUSE ? new String[] { GameEngine.getString(PAUSED), null } : null;
		}
		if (key == LANGUAGE) {
			return GameEngine.localeValues;
		}
		// The options menu has two items, each picking its on or off label from the current flag.
		// For example, sound on and vibration off give OPTION_ITEMS[0] and OPTION_ITEMS[3].
		int[] ids = key == MAIN_MENU ? MAIN_ITEMS : key == PAUSE ? PAUSE_ITEMS : new int[] { OPTION_ITEMS[GameEngine.soundEnabled ? 0 : 1], OPTION_ITEMS[GameEngine.vibrateEnabled ? 2 : 3] };
		String[] items = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// A zero id marks the demo row, whose label is menuTexts[3].
			items[i] = ids[i] == 0 ? menuTexts[3] : GameEngine.getString(ids[i]);
		}
		return items;
	}

	public static void paint(Graphics g)
	{
		if (currentState == MAIN_MENU)
		{
			menuBackground.draw(g, 0, 0);
			logo.drawFrame(g, GameEngine.halfScreenWidth, 0, Graphics.TOP | Graphics.HCENTER, 0);
		}
		else if ((currentState == LOADING) && !GameEngine.needsRelayout)
		{
			// The loading screen fills with colour 0 and draws the caption 4 pixels above a bar
			// two thirds of the screen wide, filled to stepIndex percent. For example, a width of
			// 240 gives a 160-pixel bar at x 40, and stepIndex 50 fills 80 pixels. This branch
			// returns early, so no menu is drawn.
			GameEngine.fillScreen(g, 0);
			int barWidth = GameEngine.screenWidth * 2 / 3;
			int barX = (GameEngine.screenWidth - barWidth) / 2;
			int barY = GameEngine.halfScreenHeight;
			GameEngine.smallFont.drawText(g, GameEngine.getString(LOADING_TEXT).toCharArray(), GameEngine.halfScreenWidth, barY - 4, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(16776960);
			g.drawRect(barX, barY, barWidth, 6);
			g.fillRect(barX, barY, barWidth * GameScreen.stepIndex / 100, 6);
			return;
		}
		else if ((currentState == LOADING) || (currentState == PLAY))
		{
			GameScreen.paint(g);
		}
		// Every other state ends here, drawing through the toolkit with the kept menu.
		GameEngine.dispatchUiAction(0, 2, new Object[] { g }, menu);
	}

	private static void buildMenu(int mask, int selected)
	{
		// The int array carries the shown-item mask in [1] and the selected index in [3]; chosen
		// later reads menu[1][3] as the cursor index.
		menu = GameEngine.dispatchUiAction(0, 0, new Object[] { new Integer(currentState), new int[] { 0, mask, 0, selected }, null }, null);
	}

	private static void layout(int x, int y, int flags)
	{
		GameEngine.dispatchUiAction(0, 1, new Object[] { new int[] { x, y, 0, 0, flags } }, menu);
	}

	/** The item under the cursor, as its index among all the menu's items. */
	private static int chosen()
	{
		// This toolkit call runs before the index is read, so the value read comes after it.
		GameEngine.dispatchUiAction(0, 3, null, menu);
		return ((int[])menu[1])[3];
	}

	private static void showOptions(int selected)
	{
		// The options menu always has two rows, sound and vibration.
		buildMenu(GameEngine.bitmaskOfWidth(2), selected);
		layout(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 432);
	}

	/** A full-screen text page, scrolled with up and down and closed with the right soft key. */
	private static void showPage(String text)
	{
		GameEngine.showMessage(text);
		// Pages have 4-pixel side margins, a top at a twelfth of the height, and a height of five
		// sixths of the screen minus the soft-key bar. For example, a height of 320 with a
		// 20-pixel bar gives a top of 26 and a height of 246.
		GameEngine.setLayout(4, GameEngine.screenHeight / 12, GameEngine.screenWidth - 8, GameEngine.screenHeight * 5 / 6 - GameEngine.softkeyBarHeight, 0);
		GameEngine.setSoftkeyMode(2);
	}
}
