import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{

	private Image image;
	private int sizeFlags;

	public static final boolean[] featureFlags = new boolean[3];

	public static GameCanvas canvas;

	public static GameMIDletIce3 midlet;

	private static int idleThreshold = 0;

	public static Thread[] threads = new Thread[4];

	private static boolean repaintPending = true;
	private static boolean paused = true;
	private static boolean frameSkipped = false;

	public static Display display;
	public static int screenHeight;
	public static int screenWidth;
	public static int halfScreenHeight;
	public static int halfScreenWidth;

	private static boolean useDoubleBuffer;
	private static Image backBuffer = null;

	public static String platformUrl = null;
	private static long lastFrameStart;
	private static long frameDuration;
	private static long totalTime;
	public static int gameSpeed = 0;
	private static Thread gameThread;
	private static Thread loopThread;

	public static String demoUrl;
	private static String demoText;
	public static String upgradePrompt;
	public static String demoInfoText;
	private static String playExpPrompt;
	private static String timeExpPrompt;

	public static int demoTimeLimitValue;
	public static int demoProgress;

	public static int savedDemoProgress;
	public static int demoTimeLimit;
	public static int unusedFlagJ;
	public static int demoGameLimit;
	public static boolean unusedFlagA;
	public static boolean unusedFlagB;

	public static String defaultTitle;

	public static String wapType;

	public static String upsellUrl;
	public static boolean cheatsEnabled;
	public static boolean ignoreNotify = true;
	private static int frameVariance;

	public static String versionString;

	public static boolean fullRedraw = true;
	public static int tileWidth;
	public static int bottomMargin;

	private static long currentTimeMs = 0L;
	private static long lastTimeMs = 0L;

	private static long frameDeltaMs = 0L;

	public static boolean soundEnabled;
	public static boolean vibrateEnabled;

	private static Player musicPlayer;

	private static boolean[] timerActive;
	private static int[] timerCounts;
	private static int[] timerReloads;

	private static Stack clipStack;

	public static final Random random;

	public static boolean pendingDialog;

	public static boolean pendingMenu;
	public static int reservedN;

	public static int reservedO;

	public static int playerTargetX;

	public static int playerTargetY;

	public static int playerStepTime;
	public static boolean suppressHud;

	public static boolean effectActive;

	public static boolean shakeActive;
	public static int shakeOffset;
	public static int shakeTimer;

	public static int levelType;

	public static int levelGoal;

	public static long[] cooldownTimers;

	private static int cooldownLimit;

	public static int mashCount;

	public static int cameraTargetX;

	public static int cameraTargetY;

	public static int[] moveTargetsX;

	public static int[] moveTargetsY;

	public static int[] moveSteps;

	public static int moveCount;

	private static PathNode pathNode;

	public static int specialPickupMask;

	public static boolean godMode;

	public static int cheatStage;

	private static int sortComparisons;
	private static int swapCount;

	public static int heldKeys;
	private static int queuedKeys;

	public static int pressedKeys;
	private static boolean leftBlocked;
	private static boolean rightBlocked;
	private static boolean upBlocked;
	private static boolean downBlocked;
	private static boolean diagonalsBlocked;

	public static int leftSoftKeyCode;
	private static int rightKeyCode;
	private static int backKeyCode;
	public static boolean softkeysReversed;
	private static Command leftCommand;
	private static Command rightCommand;
	private static char[] leftLabel;
	private static char[] rightLabel;
	public static GameEngine softkeyIcons;
	private static int leftSoftIndex;
	private static int rightSoftIndex;
	private static int leftPriority;
	private static int rightPriority;

	private static final char[] emptyChars;
	private static final char[] spaceChars;

	public static int softkeyBarHeight;

	private static int[] powersOfTwo;
	private static int[] flagPairs;

	private static int streamLength;
	private static boolean localeTestMode;
	public static boolean noCache;
	private static int loadIndex;
	private static boolean loadLock;
	private static int currentResourceId;
	private static int resourceOffset;

	private static int[] resourceIds;
	private static int[] resourceOffsets;
	private static DataInputStream resourceStream;
	private static byte[] cachedBytes;

	private static byte[] readBuffer;
	public static Hashtable stringCache;
	public static String[] localeNames;
	public static String[] localeValues;
	public static int[] localeIds;
	private static int[] resourceTable;
	public static int localeIndex;
	private static short[] tileRowSizes;
	private static GameEngine[] tileSprites;
	private static byte[] tileTypes;
	private static byte[] tileFlagsA;
	private static short[] tileIndex;
	static int[] boxColors;
	private static short[] tileX;
	private static short[] tileY;
	private static byte[] tileTypeSmall;
	private static boolean[] tileLoaded;
	private static short[] tileRowCounts;
	static byte[][] tileGroupLists;
	static short[][][] framePartIds;
	static int[][][] framePartOffsets;
	private static short[] tileGroupSizes;
	private static short[][] tileGroupCounts;
	static short[][][] tileGroupFrames;
	static int[][][] tileGroupDelays;
	private static byte[] tileLayerCounts;
	private static boolean[][] tileLayerActive;
	private static byte[][][] tileLayerData;

	private static String playerName;
	public static int[] highScores;
	public static String[] highScoreNames;
	private static int highScoreSeed;

	private static int lineSpacing;
	private static int menuMargin;
	private static int menuHeight;
	public static FontRenderer smallFont;
	public static FontRenderer largeFont;
	private static GameEngine imageOverlay;

	private static Object[] menuItems;
	private static int[] menuIndices;
	private static int[] menuScores;
	private static int menuScrollLimit;
	private static int menuMode;

	public static int animationTick;

	private static char[] headerTitle;
	private static char[] footerTitle;
	private static char[] messageLine1;
	private static char[] messageLine2;
	private static char[] messageLine3;
	private static char[] messageLine4;

	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxFlags;

	public static boolean needsRelayout;

	private static int[] alignPair;

	private static int menuCursor;
	private static char[][] textLines;
	private static int visibleLines;

	public static int scrollRange;
	public static int scrollOffset;
	public static int pendingScroll;
	public static boolean drawAllowed;
	public static Actor2 cursorSprite;

	private static int cursorWidth;
	private static int cursorHeight;
	private static int cursorStep;
	private static int cursorMaxAnim;
	private static int cursorSpeed;

	public static int overlayCount;
	public static GameEngine[] overlays;
	public static boolean multiPage;

	private static GameEngine arrowUp;
	private static GameEngine arrowDown;
	private static int flashCounter;
	private static int flickerCounter;

	public final int getWidth()
	{
		return this.sizeFlags & 0xFFF;
	}

	public final int getHeight()
	{
		return (this.sizeFlags & 0xFFF000) >>> 12;
	}

	private void setSize(int width, int height)
	{
		sizeFlags = width | height << 12;
	}

	private void setFlag(int flag)
	{
		sizeFlags |= 1 << flag + 24;
	}

	private boolean hasExtraFlags()
	{
		if ((sizeFlags & 0xFF000000) != 0) {
			return true;
		}
		return false;
	}

	protected GameEngine()
	{

	}

	protected GameEngine(byte[] data)
	{
		loadImage(data, 0);
	}

	protected GameEngine(byte[] data, int flags)
	{
		for (int i = 3; i >= 0; i--)
		{
			if ((5 & 1 << i) != 0) {
				loadImage(data, i);
			}
		}
	}

	protected GameEngine(GameEngine source, int flag, int width, int height)
	{
		setSize(width, height);
		setFlag(0);
		int[] pixels = new int[width * height];
		source.image.getRGB(pixels, 0, getWidth(), 0, 0, width, height);
		this.image = Image.createRGBImage(pixels, width, height, true);
	}

	private void loadImage(byte[] data, int flag)
	{
		if (this.image == null)
		{
			this.image = Image.createImage(data, 0, data.length);
			setSize(this.image.getWidth(), this.image.getHeight());
		}
		setFlag(flag);
	}

	public final void draw(Graphics graphics, int x, int y)
	{
		drawFrame(graphics, x, y, 20, 0);
	}

	public final void drawWithAnchor(Graphics graphics, int x, int y, int transform)
	{
		drawFrame(graphics, x, y, 20, transform);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int anchor, int transform)
	{
		if (transform != 0) {
			graphics.drawRegion(this.image, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
		}
		else {
			graphics.drawImage(this.image, x, y, anchor);
		}
	}

	public final void drawRegion(Graphics graphics, int srcX, int width, int height, int destX, int destY)
	{
		graphics.drawRegion(this.image, srcX, 0, width, height, 0, destX, destY, 20);
	}

	private static boolean isBitSet(byte[] data, int index)
	{
		if ((data[4 + index / 8] & 1 << index % 8) != 0) {
			return true;
		}
		return false;
	}

	private static int readU16(byte[] data)
	{
		return 0xFFFF & (short)((data[2] << 8 & 0xFF00 | data[3] & 0xFF));
	}

	public static GameCanvas createCanvas()
	{
		canvas = new GameCanvas();
		display = Display.getDisplay(midlet);
		frameVariance = Integer.parseInt(midlet.getConfig("Glu-Canvas-Variance", "0"));
		setScreenSize(canvas.getWidth(), canvas.getHeight());
		return canvas;
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	public static void loadSettings(boolean supportsHiRes)
	{
		versionString = midlet.getConfig("MIDlet-Version", "0.0.0");

		leftSoftKeyCode = Integer.parseInt(midlet.getConfig("Glu-Left-Key-Code", String.valueOf(-21)));
		rightKeyCode = Integer.parseInt(midlet.getConfig("Glu-Right-Key-Code", String.valueOf(-22)));
		backKeyCode = Integer.parseInt(midlet.getConfig("Glu-Back-Key-Code", String.valueOf(255)));
		softkeysReversed = parseBool(midlet.getConfig("Glu-Softkey-Reverse", null));
		if (softkeysReversed)
		{
			leftPriority = 2;
			rightPriority = 1;
		}
		else
		{
			leftPriority = 1;
			rightPriority = 2;
		}
		softkeyIcons = new GameEngine(loadBytes(33555038));
		leftCommand = new Command("+", 1, leftPriority);
		rightCommand = new Command("-", 1, rightPriority);

		featureFlags[2] = parseBool(midlet.getConfig("Glu-Demo-Enabled", null));
		String demos;
		if (featureFlags[2])
		{
			getString(570360564);
			demoUrl = null;
			if ((demoUrl = midlet.getConfig("Glu-Demo-URL", demoUrl)) == null) {
				featureFlags[2] = false;

			}
			else if ("".equals(demoUrl.trim())) {
				featureFlags[2] = false;

			}
			demoText = getString(570360158);
			demoText = midlet.getConfig("Glu-Demo-Text", demoText);
			GameStateManager.menuTexts[3] = getString(570360333);
			GameStateManager.menuTexts[3] = midlet.getConfig("Glu-Demo-Menu", GameStateManager.menuTexts[3]);
			demoTimeLimitValue = 0;
			demoTimeLimit = Integer.parseInt(midlet.getConfig("Glu-Demo-Time-Limit", "0"));
			demoGameLimit = Integer.parseInt(midlet.getConfig("Glu-Demo-Game-Limit", "0"));
			if ((demoGameLimit <= 0) && (demoTimeLimit == 0) && (demoTimeLimitValue == 0)) {
				demoGameLimit = 1;
			}
			demos = getString(570360451);
			String infoText;
			int firstTilde = (infoText = midlet.getConfig("Glu-Demo-Info-Text", demos)).indexOf(126) + 1;
			int timeEnd = infoText.indexOf(126, firstTilde);

			demoInfoText = infoText.substring(0, firstTilde - 1);
			if (demoGameLimit != 0) {
				demoInfoText = new StringBuffer().append(demoInfoText).append(infoText.substring(firstTilde, timeEnd)).toString();
			}
			if (demoTimeLimit != 0) {
				demoInfoText = new StringBuffer().append(demoInfoText).append(infoText.substring(timeEnd + 1)).toString();
			}
			playExpPrompt = getString(570360612);
			playExpPrompt = midlet.getConfig("Glu-Demo-Play-Exp", playExpPrompt);
			timeExpPrompt = getString(570360512);
			timeExpPrompt = midlet.getConfig("Glu-Demo-Time-Exp-Prompt", timeExpPrompt);
			upgradePrompt = getString(570360557);
			upgradePrompt = midlet.getConfig("Glu-Demo-Upgrade-Prompt", upgradePrompt);
		}
		ignoreNotify = parseBool(midlet.getConfig("Glu-Ignore-Notify", null));
		wapType = midlet.getConfig("Glu-Wap-Type", "0");

		featureFlags[0] = parseBool(midlet.getConfig("Glu-Upsell-Enabled", null));
		if (featureFlags[0]) {
			upsellUrl = midlet.getConfig("Glu-Upsell-URL", null);
		}
		if (upsellUrl == null) {
			featureFlags[0] = false;
		}
		else if ("".equals(upsellUrl.trim())) {
			featureFlags[0] = false;
		}
		useDoubleBuffer = parseBool(midlet.getConfig("Glu-Use-Double-Buffer", null));
		cheatsEnabled = parseBool(midlet.getConfig("Glu-Cheats-Enable", null));
		localeTestMode = parseBool(midlet.getConfig("Glu-Test-Localisation", null));
		idleThreshold = Integer.parseInt(midlet.getConfig("Glu-Idle-Threshold", "0"));
		setLocale(midlet.getConfig("Glu-Locale", null));
	}

	public static void loadGameState()
	{
		boolean loaded = false;
		if (recordExists(0)) {
			try
			{
				byte[] data = readRecord(0, 1);
				DataInputStream input;
				vibrateEnabled = (input = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
				readHeader(input);
				loaded = true;
			}
			catch (IOException ioe)
			{
				deleteRecord(0);
			}
		}
		if (!(loaded))
		{
			vibrateEnabled = false;
			playerName = defaultTitle;
			resetHighScores();
		}
		if (featureFlags[2])
		{
			if (recordExists(2)) {
				demoProgress = readRecord(2, 1)[0];

			}
			else {
				demoProgress = demoTimeLimitValue;

			}
			savedDemoProgress = demoProgress;
		}
	}

	public static void saveGameState()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeBoolean(vibrateEnabled);
			if (!(featureFlags[2])) {
				writeHeader(dos);
			}
			// pad the record to a fixed size
			int maxSize = 512 - baos.size();
			while (maxSize-- > 0) {
				baos.write(0);
			}
			baos.close();
			writeRecord(0, 1, baos.toByteArray());
			return;
		}
		catch (IOException ioe)
		{
		}
	}

	public static void setScreenSize(int width, int height)
	{
		height += frameVariance;
		if (useDoubleBuffer && ((backBuffer == null) || (height > screenHeight) || (width > screenWidth)))
		{
			backBuffer = null;
			backBuffer = Image.createImage(width, height);
		}
		screenWidth = width;
		halfScreenWidth = width >>> 1;
		screenHeight = height;
		halfScreenHeight = height >>> 1;
		tileWidth = (screenWidth >> 5);
		bottomMargin = (screenHeight / 3);
	}

	public static void gameLoop()
	{
		Thread current = Thread.currentThread();
		synchronized (canvas)
		{
			while (loopThread != null)
			{
				if (gameThread != current) {
					return;
				}
				long pollInterval = 50L;
				try
				{
					Thread.sleep(pollInterval);
				}
				catch (InterruptedException e) {
				}
			}
			loopThread = current;
		}
		do
		{
			frameSkipped = false;
			currentTimeMs = System.currentTimeMillis();
			if (lastTimeMs == 0L) {
				lastTimeMs = currentTimeMs;
			}
			frameDeltaMs = currentTimeMs - lastTimeMs;
			lastTimeMs = currentTimeMs;
			long t0;
			long tick;
			while ((tick = (t0 = System.currentTimeMillis()) - lastFrameStart) < 10L) {
			}
			lastFrameStart = t0;
			if ((idleThreshold > 0) && (frameDeltaMs > idleThreshold))
			{
				if (GameStateManager.currentState != 27) {
					pauseGame(false);
				}
			}
			if (tick > 1000L) {
				tick = frameDuration;
			}
			frameDuration = tick;
			if (paused)
			{
				long yieldDuration = 50L;
				try
				{
					Thread.sleep(yieldDuration);
				}
				catch (InterruptedException e)
				{
				}
			}
			else
			{
				synchronized (midlet)
				{
					heldKeys = queuedKeys;
					queuedKeys = 0;
					GameStateManager.update((int)tick);
				}
				if (GameStateManager.currentState == 39)
				{
					gameThread = null;
					if (platformUrl != null) {
						try
						{
							midlet.platformRequest(platformUrl);
							midlet.notifyDestroyed();
						}
						catch (Exception e)
						{
						}
					}
					midlet.notifyDestroyed();
				}
			}
			if (!(paused))
			{
				repaintPending = true;
				canvas.repaint();
				canvas.serviceRepaints();
			}
			long sleepTime = 100L;
			if (gameSpeed == 0) {
				sleepTime = Math.max(0L - tick, 60L);
			}
			totalTime += tick;
			if (sleepTime > 0L) {
				try
				{
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		while (gameThread == loopThread);
		loopThread = null;
	}

	public static void renderFrame(Graphics graphics)
	{
		if (!(repaintPending)) {
			return;
		}
		try
		{
			Graphics g;

			if ((useDoubleBuffer) && (backBuffer != null)) {
				g = backBuffer.getGraphics();
			}
			else {
				g = graphics;
			}
			if (fullRedraw)
			{
				resetClip(g);
				fillScreen(g, 0);
				fullRedraw = false;
			}
			synchronized (midlet)
			{
				GameStateManager.paint(g);
				if ((!GameScreen.replayActive) && (!GameScreen.menuActive) && (GameStateManager.currentState != 14) && (softkeyBarHeight > 0))
				{
					resetClip(g);
					int iconStep = softkeyIcons.getWidth() / 3;
					int index;
					if ((index = softkeysReversed ? rightSoftIndex : leftSoftIndex) != -1) {
						softkeyIcons.drawRegion(g, iconStep * index, iconStep, softkeyBarHeight, 0, screenHeight - softkeyBarHeight);
					}
					int rightIndex;
					if ((rightIndex = softkeysReversed ? leftSoftIndex : rightSoftIndex) != -1) {
						softkeyIcons.drawRegion(g, iconStep * rightIndex, iconStep, softkeyBarHeight, screenWidth - iconStep, screenHeight - softkeyBarHeight);
					}
				}
			}
			if (frameSkipped)
			{
				resetClip(g);
				fillScreen(g, 0);
			} else if ((useDoubleBuffer) && (backBuffer != null)) {
				graphics.drawImage(backBuffer, 0, 0, 0);
			}
			repaintPending = false;
		}
		catch (Exception e)
		{
			gameThread = null;
		}
	}

	protected static void pauseGame(boolean fullPause)
	{
		GameScreen.redrawNeeded = true;
		if (!(paused))
		{
			if (fullPause)
			{
				gameThread = null;
				paused = true;
				loadLock = true;
			}
			GameScreen.menuRequested = true;
			pressedKeys = 0;
			fullRedraw = true;
			drawAllowed = true;
			stopSound();
		}
		frameSkipped = true;
	}

	protected static void resumeGame()
	{
		drawAllowed = true;
		GameScreen.redrawNeeded = true;
		if (paused)
		{
			paused = false;
			loadLock = false;
			lastFrameStart = System.currentTimeMillis();
			frameDuration = 1000L;
			(gameThread = new Thread(canvas)).start();
			if ((GameStateManager.currentState == 18) || (GameStateManager.currentState == 14)) {
				playSound(184549897, false);
			}
		}
	}

	public static void startMainThread()
	{
		threads[0] = new Thread(midlet);
		threads[0].start();
	}

	private static Player createPlayer(int soundId)
	{
		Player player = null;
		String mimeType;
		int type;
		if ((type = soundId & 0x1F000000) == 184549376) {
			mimeType = "audio/midi";
		}
		else if (type == 167772160) {
			mimeType = "audio/mpeg";
		}
		else {
			mimeType = "audio/x-wav";
		}
		try
		{
			player = Manager.createPlayer(openResourceStream(soundId), mimeType);
		}
		catch (Exception e)
		{
		}
		return player;
	}

	public static void playSound(int soundId, boolean loop)
	{
		if ((!(soundEnabled)) || (soundId == 0)) {
			return;
		}
		stopSound();
		musicPlayer = createPlayer(soundId);
		try
		{
			musicPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	public static void stopSound()
	{
		Player p;
		if ((p = musicPlayer) == null) {
			return;
		}
		try
		{
			p.stop();
			p.deallocate();
		}
		catch (Exception e)
		{
		}
		p.close();
		musicPlayer = null;
	}

	public static void vibrate()
	{
		if (!(vibrateEnabled)) {
			return;
		}
		display.vibrate(800);
	}

	private static byte[] readBytes(DataInputStream in, int size) throws IOException
	{
		byte[] buf = new byte[size];
		in.readFully(buf);
		return buf;
	}

	private static short writeShort(byte[] b, int pos, short value)
	{
		b[pos] = (byte)(value >> 8);
		b[(pos + 1)] = (byte)value;
		return value;
	}

	public static byte[] loadResourceBytes(int id)
	{
		if ((id & 0x1F000000) == 100663296) {
			int num = id & 0x7FFF;
			if ((id & 0xFF0000) == 0)
			{
				int pid = resourceTable[num];
				int iid = resourceTable[(num + 2)];
				byte[] pbuf = loadResourceBytes(pid);
				byte[] ibuf;
				if ((ibuf = loadBytes(iid)) == null) {
					return pbuf;
				}
				byte[] ndata = new byte[pbuf.length];
				System.arraycopy(pbuf, 0, ndata, 0, pbuf.length);
				System.arraycopy(ibuf, 0, ndata, 41, ibuf.length);
				return ndata;
			}
		}
		return loadBytes(id);
	}

	public static int binarySearch(int[] array, int key, int min, int max)
	{
		if (max < 0) {
			max = array.length - 1;
		}
		int low = 0;
		while (low <= max)
		{
			int mid;
			int value;
			if ((key < (value = array[(mid = low + max >> 1)])))
			{
				max = mid - 1;
			}
			else
			{
				if (key <= value) {
					return mid;
				}
				low = mid + 1;
			}
		}
		return -1;
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	private static String recordStoreName(int index)
	{
		return new StringBuffer().append(String.valueOf("iceage3")).append("_").append(String.valueOf(index)).toString();
	}

	public static void deleteRecord(int index)
	{
		try
		{
			RecordStore.deleteRecordStore(recordStoreName(index));
		}
		catch (Exception e)
		{
		}
	}

	private static boolean recordExists(int index)
	{
		RecordStore rs = null;
		int numRecords = 0;
		try
		{
			numRecords = (rs = RecordStore.openRecordStore(recordStoreName(index), false)).getNumRecords();
		}
		catch (Exception e)
		{
		}
		closeStore(rs);
		if (numRecords != 0) {
			return true;
		}
		return false;
	}

	public static byte[] readRecord(int index, int id)
	{
		RecordStore rs = null;
		byte[] data = null;
		try
		{
			data = (rs = RecordStore.openRecordStore(recordStoreName(index), false)).getRecord(1);
		}
		catch (Exception e)
		{
		}
		closeStore(rs);
		return data;
	}

	public static boolean writeRecord(int index, int id, byte[] data)
	{
		boolean success = false;
		RecordStore rs = null;
		String storeName = recordStoreName(index);
		try
		{
			try
			{
				try
				{
					rs = RecordStore.openRecordStore(storeName, false);
				}
				catch (Exception e)
				{
					closeStore((RecordStore)null);
					rs = RecordStore.openRecordStore(storeName, true);
				}
				rs.setRecord(1, data, 0, data.length);
				success = true;
			}
			catch (InvalidRecordIDException e)
			{
				rs.addRecord(data, 0, data.length);

				success = true;
			}
		}
		catch (Exception e)
		{
		}
		closeStore(rs);
		return success;
	}

	private static void closeStore(RecordStore rs)
	{
		if (rs != null) {
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static String formatArgs(String template, String[] args)
	{
		for (int i = 0; i < args.length; i++) {
			String key = new StringBuffer().append("%").append(i).append("s").toString();
			template = replaceAll(template, key, args[i]);
			template = replaceAll(template, "%U", args[i]);
		}
		return replaceAll(template, "%s", "s");
	}

	public static String replaceAll(String source, String search, String replacement)
	{
		if (replacement == null) {
			replacement = "";
		}
		int idx;
		while ((idx = source.indexOf(search)) != -1) {
			source = new StringBuffer().append(source.substring(0, idx)).append(replacement).append(source.substring(idx + search.length())).toString();
		}
		return source;
	}

	private static boolean parseBool(String s)
	{
		if ((s != null) && (("true".equals(s.toLowerCase())) || ("1".equals(s))))
		{
			return true;
		}
		return false;
	}

	public static void setTimer(int index, int value)
	{
		timerReloads[index] = 0;
		timerCounts[index] = value;
		timerActive[index] = true;
	}

	public static void resetTimers()
	{
		setTimer(1, 250);
		timerReloads[1] = 250;
	}

	public static boolean tickTimer(int index, int frame)
	{
		boolean result = false;
		if (timerActive[index])
		{
			timerCounts[index] -= frame;
			if (timerCounts[index] <= 0)
			{
				if (timerReloads[index] > 0) {
					timerCounts[index] += timerReloads[index];
				}
				else {
					timerActive[index] = false;
				}
				result = true;
			}
		}
		return result;
	}

	public static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void pushClip(Graphics g)
	{
		clipStack.push(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}

	public static void popClip(Graphics g)
	{
		int[] clip = (int[])clipStack.pop();
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	public static void resetClip(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static int[] findPath(int fromX, int fromY, int toX, int toY, boolean avoidHazards)
	{
		if ((fromX == toX) && (fromY == toY))
		{
			return new int[] { fromX, fromY };
		}
		try
		{
			pathNode = new PathNode(null, fromX, fromY, 0, 0);
			Hashtable table;
			(table = new Hashtable()).put(new Short((short)(fromX * GameScreen.mapColumns + fromY)), pathNode);
			Vector queue = new Vector();
			for (int step = 0; step < 100; step++)
			{
				if (pathNode == null) {
					return null;
				}
				pathNode.state = 2;
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++)
					{
						int x = pathNode.tileX + dx;
						int y = pathNode.tileY + dy;
						if ((x == toX) && (y == toY)) {
							return buildPath(fromX, fromY, x, y);
						}
						PathNode neighbor;
						if ((x >= 0) && (x < GameScreen.mapRows) && (y >= 0) && (y < GameScreen.mapColumns))
						{
							if (((neighbor = (PathNode)table.get(new Short((short)(x * GameScreen.mapColumns + y)))) == null) || (neighbor.state != 2))
							{
								if (GameScreen.isWalkable(true, y, x)) {
									if (!(avoidHazards) || ((!GameScreen.isWaterTile(y, x)) && (!GameScreen.isSpikeTile(y, x))))
									{
										// diagonal steps cost about sqrt(2) times a straight step
										int cost;
										if ((Math.abs(dx) + Math.abs(dy) == 2)) {
											cost = pathNode.cost + 361;

										}
										else {
											cost = pathNode.cost + 256;
										}
										int priority = cost + ((Math.abs(x - toX) + Math.abs(y - toY) << 8));
										if ((neighbor == null) || (neighbor.state != 1))
										{
											PathNode created = new PathNode(pathNode, x, y, cost, priority);
											table.put(new Short((short)(x * GameScreen.mapColumns + y)), created);
											int i = 0;
											for (int j = 0; j < queue.size(); j++)
											{
												PathNode node = (PathNode)queue.elementAt(j);
												if (created.priority < node.priority)
												{
													queue.insertElementAt(created, j);
													i = 1;
													break;
												}
											}
											if (i == 0) {
												queue.addElement(created);
											}
										}
										else if (cost < neighbor.cost)
										{
											neighbor.parent = pathNode;
											neighbor.cost = cost;
											neighbor.priority = priority;
										}
									}
								}
							}
						}
					}
				}
				if (queue.size() == 0) {
					pathNode = null;
				}
				else {
					pathNode = (PathNode)queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}
		}
		catch (Exception e) {
		}
		pathNode = null;
		return null;
	}

	private static int[] buildPath(int fromX, int fromY, int toX, int toY)
	{
		Vector path = new Vector();
		path.addElement(new int[] { toX, toY });
		while ((pathNode != null) && ((pathNode.tileX != fromX) || (pathNode.tileY != fromY)))
		{
			path.addElement(new int[] { pathNode.tileX, pathNode.tileY });
			pathNode = pathNode.parent;
		}
		pathNode = null;
		int[] points = new int[path.size() << 1];
		int i = path.size() - 1;
		int j = 0;
		while (i >= 0)
		{
			int[] coord = (int[])path.elementAt(i);
			points[j] = ((short)coord[0]);
			points[(j + 1)] = ((short)coord[1]);
			i--;
			j += 2;
		}
		return points;
	}

	private static String getConfigField(String s, int index)
	{
		try
		{
			String substr = new String(s.substring(1, s.length()).trim());

			String substr2 = new StringBuffer().append(substr).append(",").toString();
			String delimiter = ",";

			int start;
			if ((start = indexOfNth(substr2, index, delimiter)) == -1) {
				return null;
			}

			int end = indexOfNthEnd(substr2, index, delimiter);

			return new String(substr2.substring(start, end));
		}
		catch (Exception e) {
		}
		return null;
	}

	public static boolean getConfigBool(String s, int index)
	{
		try
		{
			if (!(getConfigField(s, index).equals("T"))) {
				return false;

			}
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	public static int getConfigInt(String s, int index)
	{
		try
		{
			int result = parseIntSafe(getConfigField(s, index));
			return result;
		}
		catch (Exception e) {
		}
		return -1;
	}

	public static int getConfigIntAfterTilde(String s)
	{
		try
		{
			return parseIntSafe(getConfigField(s.substring(s.indexOf(126)), 1));
		}
		catch (Exception e) {
		}
		return -1;
	}

	public static int getConfigIntAfterHash(String s)
	{
		try
		{
			return parseIntSafe(getConfigField(s.substring(s.indexOf(35)), 1));
		}
		catch (Exception e) {
		}
		return -1;
	}

	public static int getConfigIntField(String s, int index)
	{
		try
		{
			return parseIntSafe(getConfigField(s, index).substring(1));
		}
		catch (Exception e) {
		}
		return -1;
	}

	private static int indexOfNth(String s, int index, String substr)
	{
		if (index == 1) {
			return 0;
		}
		int start = 0;
		int counter = 1;
		do
		{
			int pos = s.indexOf(substr, start);
			counter++;
			if (pos == -1) {
				return -1;
			}
			start = pos + substr.length();
		}
		while (counter != index);
		return start;
	}

	private static int indexOfNthEnd(String s, int index, String substr)
	{
		int i = 0;
		int start = 0;
		for (;;)
		{
			int pos;
			if ((pos = s.indexOf(substr, start)) == -1) {
				return s.length();
			}
			if ((++i == index)) {
				return pos;
			}
			start = pos + substr.length();
		}
	}

	private static int parseIntSafe(String s)
	{
		try
		{
			int value = Integer.valueOf(s).intValue();
			return value;
		}
		catch (Exception e) {
		}
		return -1;
	}

	public static boolean canFire(boolean b1, boolean b2, boolean b3, boolean b4)
	{
		if (b3)
		{
			if (cooldownTimers[0] < cooldownLimit) {
				return true;
			}
			cooldownTimers[0] = 0L;
		}
		else if (b2)
		{
			if (cooldownTimers[1] < cooldownLimit) {
				return true;
			}
			cooldownTimers[1] = 0L;
		}
		else if (b4)
		{
			if (cooldownTimers[2] < cooldownLimit) {
				return true;
			}
			cooldownTimers[2] = 0L;
		}
		else if (b1)
		{
			if (cooldownTimers[3] < cooldownLimit) {
				return true;
			}
			cooldownTimers[3] = 0L;
		}
		return false;
	}

	public static void resetInputFlags()
	{
		leftBlocked = false;
		rightBlocked = false;
		upBlocked = false;
		downBlocked = false;
		diagonalsBlocked = false;
	}

	public static void setInputFlag(int flag)
	{
		if (flag == 1) {
			leftBlocked = true;
		}
		else if (flag == 2) {
			rightBlocked = true;
		}
		else if (flag == 3) {
			upBlocked = true;
		}
		else if (flag == 4) {
			downBlocked = true;
		}
		else if (flag == 0) {
			diagonalsBlocked = true;
		}
	}

	public static void toggleCheat()
	{
		if ((cheatStage != 4) || (!isKeyHeld(1024))) {
			return;
		}
		godMode = !godMode;
	}

	public static int getPressedKey()
	{
		if ((!leftBlocked) && (hasInputFlag(64))) {
			return 3;
		}
		if ((!rightBlocked) && (hasInputFlag(32))) {
			return 1;
		}
		if ((!upBlocked) && (hasInputFlag(256))) {
			return 0;
		}
		if ((!downBlocked) && (hasInputFlag(128))) {
			return 2;
		}
		if ((!diagonalsBlocked) && (hasInputFlag(524288))) {
			return 4;
		}
		if ((!diagonalsBlocked) && (hasInputFlag(131072))) {
			return 5;
		}
		if ((!diagonalsBlocked) && (hasInputFlag(8192))) {
			return 6;
		}
		if ((!diagonalsBlocked) && (hasInputFlag(2048))) {
			return 7;
		}
		return -1;
	}

	public static int getHeldKey()
	{
		if (isKeyHeld(64)) {
			return 3;
		}
		if (isKeyHeld(32)) {
			return 1;
		}
		if (isKeyHeld(256)) {
			return 0;
		}
		if (isKeyHeld(128)) {
			return 2;
		}
		return -1;
	}

	public static boolean hasAnyAction()
	{
		if ((pressedKeys & 0xA29E0) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isFireHeld()
	{
		if ((!isKeyHeld(16)) && (!isKeyHeld(32768))) {
			return false;
		}
		return true;
	}

	public static boolean isFireKeyPressed()
	{
		if ((!hasInputFlag(16)) && (!hasInputFlag(32768))) {
			return false;
		}
		return true;
	}

	public static boolean isOutside(Actor actor)
	{
		if ((actor.x < actor.rangeX) || (actor.x > actor.rangeX + actor.rangeWidth) || (actor.y < actor.rangeY) || (actor.y > actor.rangeY + actor.rangeHeight)) {
			return true;
		}
		return false;
	}

	public static boolean isBlockedArea(int direction, int left, int top, int width, int height)
	{
		int right = left + width;
		int bottom = top + height;
		if ((direction != 0) && (direction != 2))
		{
			if ((direction == 3) || (direction == 1)) {
				for (int py = top; py < bottom; py += 16) {
					if ((!GameScreen.isWalkable(false, left, py)) || (!GameScreen.isWalkable(false, right, py))) {
						return true;
					}
				}
				if ((!GameScreen.isWalkable(false, left, bottom)) || (!GameScreen.isWalkable(false, right, bottom))) {
					return true;
				}
			}
		} else {
			for (int px = left; px < right; px += 16) {
				if ((!GameScreen.isWalkable(false, px, top)) || (!GameScreen.isWalkable(false, px, bottom))) {
					return true;
				}
			}
			if ((!GameScreen.isWalkable(false, right, top)) || (!GameScreen.isWalkable(false, right, bottom))) {
				return true;
			}
		}
		return false;
	}

	public static boolean canMoveSprite(Actor2 actor)
	{
		if (godMode) {
			return true;
		}
		int worldWidth = GameScreen.mapColumns << 4;
		int worldHeight = GameScreen.mapRows << 4;
		if (actor.direction == 0)
		{
			if (actor.hitTest(0, -16, worldWidth, 16) > 0) {
				return false;
			}
		}
		else if (actor.direction == 2)
		{
			if (actor.hitTest(0, worldHeight, worldWidth, 16) > 0) {
				return false;
			}
		}
		else if (actor.direction == 3)
		{
			if (actor.hitTest(-16, 0, 16, worldHeight) > 0) {
				return false;
			}
		}
		else if (actor.direction == 1) {
			if (actor.hitTest(worldWidth, 0, 16, worldHeight) > 0) {
				return false;
			}
		}
		int hitW = actor.boxWidth;
		int hitH = actor.boxHeight;
		if ((actor.kind == 7) &&
			(GameScreen.isWaterTile(actor.x / 16, actor.y / 16)))
		{
			hitW <<= 1;
			hitH = hitH * 3 / 2;
		}
		if (isBlockedArea(actor.direction, -(hitW >> 1) + actor.x, -(hitH >> 1) + actor.y, hitW, hitH))
		{
			if (GameScreen.playerWalker != null)
			{
				GameScreen.playerWalker.velocityX = 0;
				GameScreen.playerWalker.velocityY = 0;
			}
			else
			{
				GameScreen.playerVehicle.velocityX = 0;
				GameScreen.playerVehicle.velocityY = 0;
			}
			return false;
		}
		int i;
		if (GameScreen.sideScrollActive) {
			return true;
		}
		for (i = 0; i < GameScreen.sceneObjects.length; i++) {
			if (GameScreen.sceneObjects[i] == null) {
				break;
			}
			if ((((GameScreen.sceneObjects[i].kind == 21) &&
				(GameScreen.sceneObjects[i].animIndex != 2)) || ((GameScreen.sceneObjects[i].kind == 22) &&
				(GameScreen.sceneObjects[i].animIndex != 2))) &&
				(GameScreen.sceneObjects[i].hitTest(actor.x + actor.hitOffsetX, actor.y + actor.hitOffsetY, actor.hitWidth, actor.hitHeight) > 0)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isAtEdge(Actor2 actor)
	{
		if (actor.x - GameScreen.cameraX == GameScreen.viewWidth >> 1) {
			return true;
		}
		return false;
	}

	public static boolean canMoveActor(Actor actor, Actor other, int direction)
	{
		int mapW = GameScreen.mapColumns << 4;
		int mapH = GameScreen.mapRows << 4;
		if (direction == 0)
		{
			if (actor.hitTest(0, -16, mapW, 16) > 0) {
				return false;
			}
		}
		else if (direction == 2)
		{
			if (actor.hitTest(0, mapH, mapW, 16) > 0) {
				return false;
			}
		}
		else if (direction == 3)
		{
			if (actor.hitTest(-16, 0, 16, mapH) > 0) {
				return false;
			}
		}
		else if (direction == 1) {
			if (actor.hitTest(mapW, 0, 16, mapH) > 0) {
				return false;
			}
		}
		if ((actor.kind == 18) && (
			(!GameScreen.isWaterTile(actor.x / 16, actor.y / 16))))
		{
			return false;
		}
		if ((!GameScreen.isWalkable(false, actor.x, actor.y)) || (GameScreen.isSpikeTile(actor.x / 16, actor.y / 16))) {
			return false;
		}
		if ((actor.kind == 5) && (actor.engaged) && (actor.overlaps(other.x + other.hitOffsetX, other.y + other.hitOffsetY, other.hitWidth, other.hitHeight)))
		{
			return false;
		}
		if (isOutsideZone(actor)) {
			return false;
		}
		return true;
	}

	public static boolean isOutsideZone(Actor actor)
	{
		if ((actor.zoneWidth > 0) && ((actor.x < actor.zoneX) || (actor.x > actor.zoneX + actor.zoneWidth) || (actor.y < actor.zoneY) || (actor.y > actor.zoneY + actor.zoneHeight)))
		{
			if (actor.kind == 4)
			{
				actor.setAnimation(0, true, 2);
				actor.state = 7;
				actor.path = null;
				actor.engaged = false;
			}
			return true;
		}
		return false;
	}

	public static final void sortActorsByY(int[] order, int last)
	{
		quickSortByY(order, 0, last, true);
	}

	private static final void quickSortByY(int[] order, int low, int high, boolean ascending)
	{
		if (low < high)
		{
			int pivotIndex = low;
			Actor2 pivot = GameScreen.activeActors[order[pivotIndex]];
			int pivotY = pivot.y;
			for (int k = low + 1; k <= high; k++)
			{
				sortComparisons++;
				Actor2 current = GameScreen.activeActors[order[k]];
				if (ascending) {
					if (current.y < pivotY)
					{
						pivotIndex++;
						swap(order, pivotIndex, k);
					}
				}
				else if (current.y > pivotY)
				{
					pivotIndex++;
					swap(order, pivotIndex, k);
				}
			}
			swap(order, low, pivotIndex);
			quickSortByY(order, low, pivotIndex - 1, ascending);
			quickSortByY(order, pivotIndex + 1, high, ascending);
		}
	}

	private static final void swap(int[] array, int first, int second)
	{
		int tmp = array[first];
		array[first] = array[second];
		array[second] = tmp;
		swapCount++;
	}

	public static Actor spawnRandomActor()
	{
		int index = Math.abs(random.nextInt() % GameScreen.specialTileCount);
		int x = (GameScreen.specialTiles[index][1] << 4) + 8;
		int y = (GameScreen.specialTiles[index][0] << 4) + 8;
		Actor actor;
		(actor = new Actor(13)).setAnimation(2, true, 0);
		actor.setPosition(x, y);
		return actor;
	}

	public static void clearScreen(Graphics g, int w, int h)
	{
		g.setColor(0);
		g.fillRect(0, 0, w, h);
	}

	public static void handleKey(int keyCode, boolean pressed)
	{
		int key = mapKeyCode(keyCode);
		if (pressed)
		{
			int dir = 1;
			int alt = -1;
			if (softkeysReversed)
			{
				dir = -1;
				alt = 1;
			}
			boolean isSoftKey = true;
			if ((keyCode != leftSoftKeyCode) && (keyCode != -leftSoftKeyCode))
			{
				if ((keyCode != rightKeyCode) && (keyCode != -rightKeyCode)) {
					isSoftKey = false;
				}
				else {
					dir = alt;
				}
			}
			if (isSoftKey)
			{
				Command command = leftCommand;
				char[] label = leftLabel;
				if (dir == -1)
				{
					command = rightCommand;
					label = rightLabel;
				}
				if (label != emptyChars) {
					processSoftKey(command);
				}
				return;
			}
			if (keyCode == backKeyCode) {
				addPendingKey(10485760);
				return;
			}
			if ((key != 4194304) && (key != 2097152)) {
				pressedKeys |= key;
			}
			addPendingKey(key);
			return;
		}
		pressedKeys = 0;
	}

	private static int mapKeyCode(int keyCode)
	{
		switch (keyCode)
		{
			case 48:
				return 1048576;
			case 49:
				return 524288;
			case 50:
				return 262400;
			case 51:
				return 131072;
			case 52:
				return 65600;
			case 53:
				return 16810000;
			case 54:
				return 16416;
			case 55:
				return 8192;
			case 56:
				return 4224;
			case 57:
				return 2048;
			case 35:
				return 1024;
			case 42:
				return 512;
		}
		int act = 0;
		try
		{
			act = canvas.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (act)
		{
			case 1:
				return 256;
			case 6:
				return 128;
			case 5:
				return 32;
			case 2:
				return 64;
			case 8:
				return 16777232;
			case 12:
				return 1;
			case 9:
				return 8;
			case 10:
				return 4;
			case 11:
				return 2;
		}
		return 33554432;
	}

	private static boolean hasInputFlag(int flag)
	{
		if ((pressedKeys & flag) == flag) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int flag)
	{
		if ((heldKeys & flag) == flag) {
			return true;
		}
		return false;
	}

	private static void addPendingKey(int key)
	{
		queuedKeys |= key;
	}

	public static void clearPressedKeys()
	{
		pressedKeys = 0;
	}

	public static void processSoftKey(Command command)
	{
		if (command != null)
		{
			int priority;
			if ((priority = command.getPriority()) == leftPriority) {
				addPendingKey(20971520);
			}
			else if (priority == rightPriority) {
				addPendingKey(10485760);
			}
		}
	}

	public static void updateSoftkeyLabels(int priority)
	{
		switch (priority & 0x5)
		{
			case 1:
				if (localeIndex != 1) {
					leftLabel = "OK".toCharArray();
				}
				else {
					leftLabel = "S\u00c3?".toCharArray();
				}
				if (menuMode == 4) {
					leftLabel = spaceChars;
				}
				leftSoftIndex = 0;
				break;
			case 4:
				leftLabel = getString(570360620).toCharArray();
				leftSoftIndex = 0;
				break;
			default:
				leftLabel = emptyChars;
				leftSoftIndex = -1;
		}
		switch (priority & 0xA)
		{
			case 2:
				rightLabel = getString(570360320).toCharArray();
				if (menuMode == 4) {
					rightLabel = spaceChars;
				}
				rightSoftIndex = 1;
				break;
			case 8:
				rightLabel = getString(570360320).toCharArray();
				rightSoftIndex = 2;
				break;
			default:
				rightLabel = emptyChars;
				rightSoftIndex = -1;
		}
		if (GameStateManager.currentState <= 100) {
			softkeyBarHeight = softkeyIcons.getHeight();
		}
	}

	public static void setSoftkeyMode(int mode)
	{
		updateSoftkeyLabels(mode);
	}

	public static void tickTimers()
	{
		for (int i = 0; i < cooldownTimers.length; i++) {
			cooldownTimers[i] += frameDeltaMs;
		}
	}

	public static int boolsToBitmask(boolean[] flags)
	{
		int len = flags.length;
		int result = 0;
		for (int i = 0; i < len; i++)
		{
			int power = powersOfTwo[i];
			if (flags[i]) {
				result |= power;
			}
		}
		return result;
	}

	public static int bitmaskOfWidth(int range)
	{
		int i = range;
		int result = 1;
		for (int j = 0; j < i; j++) {
			result <<= 1;
		}
		return result - 1;
	}

	public static Object[] dispatchUiAction(int sender, int action, Object[] data, Object[] context)
	{
		switch (action)
		{
			case 0:
			{
				int size = 2 + flagPairs[0];
				Object[] copy = new Object[size];
				System.arraycopy(data, 0, copy, 0, 2);
				copy[5] = data[2];
				int[] flags = (int[])copy[1];
				String[] items = (String[])GameStateManager.dispatch(0, 0, copy);
				String[] texts = (String[])GameStateManager.dispatch(0, 1, copy);
				copy[3] = items;
				copy[4] = texts;
				int mask = flags[1];
				String title = texts == null ? null : texts[0];
				String footer = texts == null ? null : texts[1];
				setScreenMode(1);
				// keep only the entries whose bit is set in the mask
				int limit = Math.min(items.length, 32);
				int count = 0;
				for (int i = 0; i < limit; i++)
				{
					int bit = powersOfTwo[i];
					if ((mask & bit) == bit) {
						count++;
					}
				}
				Object[] shownItems = new Object[count];
				int[] shownIndices = new int[count];
				int n = 0;
				for (int i = 0; i < limit; i++)
				{
					int bit = powersOfTwo[i];
					if ((mask & bit) == bit)
					{
						shownItems[n] = items[i];
						shownIndices[n++] = i;
					}
				}
				menuItems = shownItems;
				menuIndices = shownIndices;
				menuCursor = 0;
				setTextLines(title, footer);
				layoutContent();
				int idx = 0;
				while ((idx < menuIndices.length) && (flags[3] != menuIndices[idx])) {
					idx++;
				}
				if (pendingScroll != -1) {
					scrollOffset = pendingScroll;
					pendingScroll = -1;
				}
				updateMenuPaging();
				moveCursor(idx);
				context = copy;
				break;
			}
			case 1:
			{
				context[2] = data[0];
				int[] layout = (int[])context[2];
				setLayout(layout[0], layout[1], layout[2], layout[3], layout[4]);
				break;
			}
			case 2:
			{
				Graphics g = (Graphics)data[0];
				if (!(needsRelayout)) {
					break;
				}
				if (!(drawAllowed))
				{
					long pause = 85L;
					try
					{
						Thread.sleep(pause);
					}
					catch (InterruptedException e) {
					}
					break;
				}
				int x1 = boxX;
				int y1 = boxY;
				int bW = boxWidth;
				int bH = boxHeight;
				if ((menuMode == 2) && (GameStateManager.currentState > 100)) {
					y1 += (screenHeight >> 2);
				}
				int headerY = y1;
				int footerY = y1;
				int lineHeight = smallFont.getLineHeight() + 2;
				int dw = bW;
				int extraH = 0;
				if (footerTitle != null)
				{
					footerY -= lineHeight;
					dw = Math.max(dw, smallFont.textWidth(footerTitle));
					extraH = lineHeight;
				}
				if (headerTitle != null)
				{
					headerY = footerY - lineHeight;
					dw = Math.max(dw, smallFont.textWidth(headerTitle));
					extraH += lineHeight;
				}
				int sides = dw - bW;
				g.setClip(x1 - sides / 2, headerY, bW + sides, bH + extraH);
				switch (menuMode)
				{
					case 1:
					{
						if (GameStateManager.currentState == 18)
						{
							int top = menuMargin;
							int areaWidth = screenWidth;
							int areaHeight = screenHeight;
							int left = 0;
							flickerCounter += 1;
							g.setClip(0, 0, screenWidth, screenHeight);
							if (textLines != null)
							{
								if (scrollRange > 1) {
									arrowUp.draw(g, screenWidth / 2 - arrowUp.getWidth() / 2, top - arrowUp.getHeight());
									arrowDown.draw(g, screenWidth / 2 - arrowDown.getWidth() / 2, top + (smallFont.getLineHeight() + lineSpacing) * visibleLines);
								}
								else {
									left += 2;
								}
								int rowY = top + 2;
								for (int r = scrollOffset; r < scrollOffset + visibleLines; r++)
								{
									int m = 20;
									int j = 0;
									int curX = left + 2;
									char[] chars = textLines[0];
									char[] starts = textLines[1];
									char[] lengths = textLines[2];
									// leading control characters set alignment and position
									while (true)
									{
										char control = chars[starts[r] + j];
										if (control == '\u000b')
										{
											m = 17;
											curX = left + areaWidth / 2 - 2 * (areaWidth % 2);
										}
										else if (control == '\f')
										{
											m = 24;
											curX += boxWidth - 4 - 4;
										}
										else if (control != '\u0003') {
											break;
										}
										j++;
									}
									int flashRow = 0;
									if ((featureFlags[0]) && (featureFlags[2]) && (GameScreen.highestLevel == 0)) {
										flashRow = 2;
									}
									else if ((featureFlags[0]) && (featureFlags[2]) && (GameScreen.highestLevel > 0)) {
										flashRow = 3;
									}
									else if ((featureFlags[0]) && (GameScreen.highestLevel == 0)) {
										flashRow = 1;
									}
									else if ((featureFlags[0]) && (GameScreen.highestLevel > 0)) {
										flashRow = 2;
									}
									if (menuCursor != r)
									{
										cursorSprite.drawWithAnchor(g, curX - cursorWidth / 2, rowY + smallFont.getLineHeight() / 2 - cursorHeight / 2, 0);
										if ((featureFlags[0]) && (r == flashRow) && (flickerCounter > 5))
										{
											if (flickerCounter >= 10) {
												flickerCounter = 0;
											}
										}
										else
										{
											smallFont.drawChars(g, chars, starts[r] + j, lengths[r] - j, curX, rowY, left, top, areaWidth, areaHeight, m);
										}
									}
									else
									{
										cursorSprite.draw(g, curX - cursorWidth / 2 - cursorStep, rowY + smallFont.getLineHeight() / 2 - cursorHeight / 2);
										smallFont.drawChars(g, chars, starts[r] + j, lengths[r] - j, curX - cursorStep, rowY, left, top, areaWidth, areaHeight, m);
									}
									rowY += smallFont.getLineHeight() + lineSpacing;
								}
							}
							break;
						}
						if (GameStateManager.currentState == 41)
						{
							g.setClip(0, 0, screenWidth, screenHeight);
							clearScreen(g, screenWidth, screenHeight);
							drawCursor(g, x1, y1);
							drawTextBlock(g, x1, y1, bW, bH);
							break;
						}
						if ((GameStateManager.currentState != 27) && (GameStateManager.currentState != 45))
						{
							fillScreen(g, 0);
							if (headerTitle != null) {
								smallFont.drawText(g, headerTitle, halfScreenWidth, headerY, 17);
							}
							if (footerTitle != null) {
								smallFont.drawText(g, footerTitle, halfScreenWidth, footerY, 17);
							}
							drawCursor(g, x1, y1);
							drawTextBlock(g, x1, y1, bW, bH);
						}
						break;
					}
					case 2:
					case 5:
					{
						int startY = y1 + bH;
						if ((GameScreen.effectActor != null) && (GameScreen.dialogVisible) && (!(GameScreen.replayActive)) && (softkeyIcons != null)) {
							bH += GameScreen.effectActor.frameSize(12, 1);
						}
						if ((overlayCount > 0) && (bH < overlays[(overlayCount - 1)].getHeight()))
						{
							g.setClip(0, y1, screenWidth, overlays[(overlayCount - 1)].getHeight());
							if (GameScreen.effectActor != null) {
								startY = y1 + overlays[(overlayCount - 1)].getHeight() - GameScreen.effectActor.frameSize(12, 1);
							}
						}
						else
						{
							g.setClip(0, y1, screenWidth, bH);
						}
						if ((GameStateManager.currentState == 26) || (GameStateManager.currentState == 25) || (GameStateManager.currentState == 42) || (GameStateManager.currentState == 43) || (suppressHud))
						{
							g.setClip(0, 0, screenWidth, screenHeight);
						}
						clearScreen(g, screenWidth, screenHeight);
						drawTextBlock(g, x1, y1, bW, bH);

						if ((GameScreen.effectActor != null) && (GameStateManager.currentState >= 100) && (GameScreen.dialogVisible) && (!(GameScreen.replayActive)))
						{
							if (GameScreen.effectActor.animIndex != 12) {
								GameScreen.effectActor.setAnimation(12, true);
							}
							GameScreen.effectActor.draw(g, screenWidth - GameScreen.effectActor.frameSize(12, 1), startY - 25 + GameScreen.effectActor.frameSize(12, 1) / 2 - 2);
						}

						if ((GameScreen.replayActive) && (softkeyIcons != null)) {
							g.setClip(0, 0, screenWidth, screenHeight);
							int iconStep = softkeyIcons.getWidth() / 3;
							softkeyIcons.drawRegion(g, 0, iconStep, softkeyIcons.getHeight(), 0, screenHeight - softkeyIcons.getHeight());
						}
						break;
					}
					case 3:
					{
						g.setColor(0);
						g.fillRect(x1, y1, bW - 1, bH - 1);
						g.setColor(15906560);
						g.drawRect(x1, y1, bW - 1, bH - 1);

						int progress = flashCounter + 55;
						flashCounter = progress;
						int fillW = progress;
						if (progress > 100) {
							fillW = 100;
						}
						g.fillRect(x1 + 2, y1 + 2, (bW - 4) * fillW / 100, bH - 4);
						drawAllowed = true;
						break;
					}
					case 4:
					{
						g.setClip(0, 0, screenWidth, screenHeight);

						if ((GameStateManager.logo != null) && (imageOverlay != null))
						{
							if (GameStateManager.logo.getHeight() < imageOverlay.getHeight() >> 1) {
								imageOverlay.draw(g, 0, 0);
								GameStateManager.logo.drawFrame(g, halfScreenWidth, 0, 17, 0);
							}
							else {
								GameStateManager.logo.draw(g, 0, 0);
								imageOverlay.draw(g, 0, 0);
							}
						}
						else if (imageOverlay != null)
						{
							clearScreen(g, screenWidth, screenHeight);
							imageOverlay.drawFrame(g, halfScreenWidth, halfScreenHeight, 3, 0);
						}
						g.setClip(0, screenHeight * 3 / 4, screenWidth, bH);
						if (animationTick % 1000 < 500)
						{
							clearScreen(g, screenWidth, screenHeight);
							drawTextBlock(g, x1, screenHeight * 3 / 4, bW, bH);
						}

						if (featureFlags[2]) {
							smallFont.drawTextBox(g, getString(570360564), screenWidth >> 1, screenHeight * 3 / 4 - 5, screenHeight, screenHeight);
						}
						break;
					}
					case 7:
					{
						g.setClip(0, 0, screenWidth, screenHeight);
						if (messageLine1 != null) {
							smallFont.drawText(g, messageLine1, halfScreenWidth, halfScreenHeight >> 1, 17);
						}
						if ((animationTick % 1000 < 500) && (messageLine2 != null)) {
							largeFont.drawText(g, messageLine2, halfScreenWidth, halfScreenHeight / 2 * 3, 17);
						}
						if (softkeyIcons != null)
						{
							int iconStep = softkeyIcons.getWidth() / 3;
							if (softkeysReversed)
							{
								softkeyIcons.drawRegion(g, iconStep, iconStep, softkeyIcons.getHeight(), 0, screenHeight - softkeyIcons.getHeight());
								softkeyIcons.drawRegion(g, 0, iconStep, softkeyIcons.getHeight(), screenWidth - iconStep, screenHeight - softkeyIcons.getHeight());
								break;
							}
							softkeyIcons.drawRegion(g, 0, iconStep, softkeyIcons.getHeight(), 0, screenHeight - softkeyIcons.getHeight());
							softkeyIcons.drawRegion(g, iconStep, iconStep, softkeyIcons.getHeight(), screenWidth - iconStep, screenHeight - softkeyIcons.getHeight());
							break;
						}
						if (messageLine3 != null) {
							smallFont.drawText(g, messageLine3, 0, screenHeight, 36);
						}
						if (messageLine4 != null) {
							smallFont.drawText(g, messageLine4, screenWidth, screenHeight, 40);
						}
						break;
					}
					case 8:
					{
						drawTextBlock(g, x1, y1, bW, bH);
						if (messageLine1 != null) {
							smallFont.drawText(g, messageLine1, halfScreenWidth, halfScreenHeight >> 2, 17);
						}
						if ((animationTick % 1000 < 500) && (messageLine2 != null)) {
							largeFont.drawText(g, messageLine2, halfScreenWidth, 10 + (screenHeight / 5 << 2), 17);
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			case 3:
				((int[])context[1])[3] = menuIndices[menuCursor % menuIndices.length];
				break;
			default:
				break;
		}
		return context;
	}

	public static void loadResourceIndex()
	{
		try
		{
			DataInputStream in;
			resourceTable = new int[(in = openResourceStream(539951442)).readInt()];
			for (int i = 0; i < resourceTable.length; i++) {
				resourceTable[i] = in.readInt();
			}
			int limit;
			localeNames = new String[(limit = in.readUnsignedByte())];
			localeValues = new String[limit];
			localeIds = new int[limit];
			for (int i = 0; i < limit; i++)
			{
				localeNames[i] = in.readUTF();
				localeValues[i] = in.readUTF();
				localeIds[i] = in.readInt();
			}
			in.close();
		}
		catch (IOException e) {
		}
	}

	public static void setLocale(String locale)
	{
		localeIndex = 0;
		if (!("multi".equals(locale)))
		{
			for (int i = 0; i < localeNames.length; i++) {
				if (localeNames[i].equals(locale))
				{
					localeIndex = i;
					break;
				}
			}
		}
		else {
			localeIndex = -1;
		}
		stringCache.clear();
	}

	public static byte[] loadBytes(int id)
	{
		if ((id & 0x1F000000) == 100663296) {
			id = resourceTable[(id & 0x7FFF)];
		}
		byte[] data = null;
		Integer key = new Integer(id);
		Object cached;
		if (((cached = stringCache.get(key)) instanceof byte[])) {
			data = (byte[])cached;
		}
		DataInputStream in;
		if ((data != null) || ((in = openResourceStream(id)) == null))
		{
			if (noCache) {
				stringCache.remove(key);
			}
			return data;
		}
		try
		{
			if (cachedBytes != null)
			{
				data = cachedBytes;
				in.close();
			}
			else if (streamLength >= 0)
			{
				data = readBytes(in, streamLength);
			}
			else
			{
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int len = 0;
				while ((len = in.read(readBuffer)) != -1) {
					bo.write(readBuffer, 0, len);
				}
				data = bo.toByteArray();
				bo.close();
				in.close();
			}
			if (data != null) {
				stringCache.put(key, data);
			}
		}
		catch (IOException e) {
		}
		if (noCache) {
			stringCache.remove(key);
		}
		return data;
	}

	public static DataInputStream openResourceStream(int id)
	{
		if ((id & 0x1F000000) == 100663296) {
			id = resourceTable[(id & 0x7FFF)];
		}
		streamLength = -1;
		cachedBytes = null;
		try
		{
			Integer key = new Integer(id);
			byte[] cached = null;
			if ((id & 0x1F000000) != 16777216) {
				cached = (byte[])stringCache.get(key);
			}
			if (noCache) {
				stringCache.remove(key);
			}
			if (cached != null)
			{
				streamLength = cached.length;
				return new DataInputStream(new ByteArrayInputStream(cached));
			}
			int half;
			if ((id & 0x20000000) != 0) {
				// packed resource inside an archive
				int rid = id >>> 16 & 0xFF;
				int roff = id & 0x7FFF;
				if (rid == 255) {
					rid = localeIds[localeIndex] & 0x7FFF;
				}
				if (rid != currentResourceId) {
					loadResourceTable(rid);
				}
				int idx;
				for (idx = 0; (idx < resourceIds.length) && ((resourceIds[idx] & 0x7FFF) != roff); idx++) {
				}
				int size = resourceOffsets[idx];
				int nsize = resourceOffsets[(idx + 1)] - size;
				if (size < resourceOffset) {
					loadResourceTable(rid);
				}
				if ((half = size - resourceOffset) > 0) {
					resourceStream.skip(half);
				}
				if (nsize == 0) {
					cachedBytes = new byte[1];
				}
				else {
					cachedBytes = readBytes(resourceStream, nsize);
				}
				DataInputStream ret = new DataInputStream(new ByteArrayInputStream(cachedBytes));

				resourceOffset += half + nsize;
				return ret;
			}
			String resName;
			InputStream res;
			if ((res = (resName = new StringBuffer().append("/").append(Integer.toHexString(id & 0x7FFF)).toString()).getClass().getResourceAsStream(resName)) == null) {
				return null;
			}
			return new DataInputStream(res);
		}
		catch (IOException e) {
		}
		return null;
	}

	private static void loadResourceTable(int archiveId)
	{
		try
		{
			if (resourceStream != null) {
				resourceStream.close();
			}
			int header = (resourceStream = openResourceStream(currentResourceId = archiveId & 0x7FFF)).readUnsignedShort();
			boolean hasIds = (header & 0x8000) != 0;
			boolean wideOffsets = (header & 0x4000) != 0;
			int count = resourceStream.readUnsignedShort();
			resourceIds = new int[count];
			resourceOffsets = new int[count + 1];
			resourceOffset = (4 + (count << 1) + 4);
			if (wideOffsets) {
				resourceOffset += (count << 1);
			}
			int baseId = 0;
			if (hasIds)
			{
				baseId = resourceStream.readUnsignedShort();
				resourceOffset += 2;
			}
			for (int i = 0; i < count; i++)
			{
				if (hasIds)
				{
					resourceIds[i] = (baseId + i);
				}
				else
				{
					resourceIds[i] = resourceStream.readUnsignedShort();
					resourceOffset += 2;
				}
				resourceIds[i] |= currentResourceId << 16 | 0x20000000;

				resourceOffsets[i] = (wideOffsets ? resourceStream.readInt() : resourceStream.readUnsignedShort());
			}
			resourceOffsets[count] = resourceStream.readInt();
		}
		catch (IOException e) {
		}
	}

	public static String getString(int id)
	{
		if ((localeTestMode) && ((id & 0x20000000) != 0) && ((id >> 16 & 0xFF) == 255)) {
			return String.valueOf(id);
		}
		if ((id == 0) || (id == 32767)) {
			return null;
		}
		try
		{
			Integer key = new Integer(id);
			Object cached;
			if (((cached = stringCache.get(key)) instanceof String)) {
				return (String)cached;
			}
			byte[] data;
			if ((data = (byte[])cached) == null) {
				data = loadBytes(id);
			}
			String str;
			if ((data.length == 1) && (data[0] == 0)) {
				str = "";
			}
			else {
				str = new String(data, "UTF-8");
			}
			if (noCache) {
				stringCache.remove(key);
			}
			else
			{
				stringCache.put(key, str);
			}
			return str;
		}
		catch (Exception e) {
		}
		return null;
	}

	public static int[] getIntArray(int resId)
	{
		if ((resId & 0x1F000000) == 83886080) {
			try
			{
				DataInputStream in = openResourceStream(resId);
				DataInputStream cname = in;
				int[] array = new int[in.readShort()];
				for (int i = 0; i < array.length; i++) {
					array[i] = cname.readInt();
				}
				int[] elem = array;
				in.close();
				return elem;
			}
			catch (Exception e) {
			}
		}
		if ((resId & 0x1F000000) == 134217728)
		{
			loadResourceTable(resId);
			return resourceIds;
		}
		return new int[] { resId };
	}

	public static byte[][] loadBlockData(int[] ids)
	{
		byte[][] blocks = new byte[ids.length][];
		loadIndex = 0;
		while (loadIndex < ids.length)
		{
			while ((loadLock))
			{
				long pause = 100L;
				try
				{
					Thread.sleep(pause);
				}
				catch (InterruptedException e) {
				}
			}
			blocks[loadIndex] = loadBytes(ids[loadIndex]);
			if (loadIndex % 5 == 0) {
				Thread.yield();
			}
			loadIndex += 1;
		}
		return blocks;
	}

	public static void removeCacheEntry(int id)
	{
		stringCache.remove(new Integer(id));
	}

	public static void loadTileGroup(int groupId, int layer)
	{
		int j = groupId;
		if (groupId >= 0) {
			try
			{
				if (!(tileLoaded[j]))
				{
					tileLoaded[j] = true;
					DataInputStream in = openResourceStream(j + 50332476);
					removeCacheEntry(j + 50332476);
					short k = in.readShort();
					tileRowCounts[j] = k;
					tileGroupLists[j] = new byte[k];
					framePartIds[j] = new short[k][];
					framePartOffsets[j] = new int[k][];
					for (int i = 0; i < k; i++)
					{
						byte p = in.readByte();
						tileGroupLists[j][i] = p;
						framePartIds[j][i] = new short[p];
						framePartOffsets[j][i] = new int[p];
						for (int x = 0; x < p; x++)
						{
							framePartIds[j][i][x] = in.readShort();
							framePartOffsets[j][i][x] = (in.readShort() << 16 | 0xFFFF & in.readShort());
						}
					}
					short c = in.readShort();
					tileGroupSizes[j] = c;
					tileGroupCounts[j] = new short[c];
					tileGroupFrames[j] = new short[c][];
					tileGroupDelays[j] = new int[c][];
					for (int i = 0; i < c; i++)
					{
						byte c1 = in.readByte();
						tileGroupCounts[j][i] = ((short)c1);
						tileGroupFrames[j][i] = new short[c1];
						tileGroupDelays[j][i] = new int[c1];
						for (int l = 0; l < c1; l++)
						{
							tileGroupFrames[j][i][l] = in.readShort();
							tileGroupDelays[j][i][l] = (10 * in.readShort());
						}
					}
					byte layerCount = in.readByte();
					tileLayerCounts[j] = layerCount;
					tileLayerActive[j] = new boolean[layerCount];
					tileLayerData[j] = new byte[layerCount][];
					for (int i = 0; i < layerCount; i++)
					{
						byte[][] layers = tileLayerData[j];
						// bit mask of the sprites used by this layer, preceded by its bit count
						int bitCount = in.readUnsignedShort();
						byte[] mask = new byte[bitCount + 4];
						writeShort(mask, 0, (short)bitCount);
						in.readFully(mask, 2, 2 + (bitCount + 7) / 8);
						layers[i] = mask;
					}
					in.close();
				}
			}
			catch (Exception e) {
			}
		}
		j = groupId;
		if (groupId < 0) {
			return;
		}
		if (!(tileLayerActive[j][0]))
		{
			tileLayerActive[j][0] = true;
			byte[] buf = new byte[72];
			writeShort(buf, 0, (short)540);
			byte[] layerBuf = buf;
			int[] uids = null;
			for (int pass = 0; pass < 2; pass++)
			{
				for (int t = 0; t < 928; t++)
				{
					if (isBitSet(tileLayerData[j][0], t))
					{
						short layerId = tileIndex[t];
						GameEngine sp = getTileSprite(t, true);
						byte type = tileTypes[t];
						if ((sp.sizeFlags & 1 << type + 24) == 0) {
							if (pass == 0)
							{
								if (sp.image == null)
								{
									// first pass collects the sprites that still need image data
									int flag = 0;
									int idx = 4 + layerId / 8;
									byte b = layerBuf[idx];
									if (!(isBitSet(layerBuf, layerId))) {
										layerBuf[idx] = ((byte)(b | 1 << layerId % 8));
										flag = 1;
									}
									writeShort(layerBuf, 2, (short)(readU16(layerBuf) + flag));
								}
								else
								{
									sp.loadImage((byte[])null, type);
								}
							}
							else {
								sp.loadImage(loadBytes(encodeTileId(layerId)), type);
							}
						}
					}
				}
				if (pass == 0)
				{
					uids = new int[readU16(layerBuf)];
					int ii = 0;
					for (int li = 0; li < 540; li++)
					{
						if (isBitSet(layerBuf, li)) {
							uids[(ii++)] = encodeTileId(li);
						}
					}
					loadBlockData(uids);
				}
				else
				{
					int[] ii = uids;
					for (int count = 0; count < ii.length; count++)
					{
						if ((ii[count] & 0x40000000) == 0) {
							removeCacheEntry(ii[count]);
						}
					}
				}
			}
		}
	}

	public static void unloadTileGroup(int groupId, int layerId)
	{
		if (!(tileLoaded[groupId])) {
			return;
		}
		int changed = 0;
		if (tileLayerActive[groupId][layerId])
		{
			changed = 1;
			tileLayerActive[groupId][layerId] = false;
			for (int tile = 0; tile < 928; tile++)
			{
				GameEngine sp;
				if ((sp = getTileSprite(tile, false)) != null)
				{
					// the sprite stays while any other active layer still uses it
					int used = 0;
					int gid = 0;
					while ((gid < 42) && (used == 0))
					{
						if (tileLoaded[gid])
						{
							int lid = 0;
							while (lid < tileLayerCounts[gid])
							{
								if ((tileLayerActive[gid][lid]) && (isBitSet(tileLayerData[gid][lid], tile)))
								{
									used = 1;
									break;
								}
								lid++;
							}
						}
						gid++;
					}
					if (used == 0)
					{
						byte t = tileTypes[tile];
						sp.sizeFlags &= ~(1 << t + 24);
						if (!(sp.hasExtraFlags()))
							sp.image = null;
						if (!(sp.hasExtraFlags()))
							setTileSprite(tile, null);
					}
				}
			}
		}
		if (changed != 0)
		{
			int i = 0;
			boolean active = false;
			while (i < tileLayerCounts[groupId])
			{
				if (tileLayerActive[groupId][i])
				{
					active = true;
					break;
				}
				i++;
			}
			if (!(active))
				freeTileGroup(groupId);
		}
	}

	public static void unloadAllTiles()
	{
		for (int i = 0; i < 928; i++)
			setTileSprite(i, null);
		for (int i = 0; i < 42; i++)
			freeTileGroup(i);
	}

	public static int getTileFlags(int gid)
	{
		if (isMapTile(gid)) {
			return tileFlagsA[gid];
		}
		return tileTypeSmall[(gid - 928)];
	}

	static int getTileSize(int gid)
	{
		int w;
		int h;
		if (isMapTile(gid))
		{
			GameEngine sp = getTileSprite(gid, false);
			// bit 2 of the type swaps width and height
			if ((tileTypes[gid] & 0x4) == 0)
			{
				w = sp.getWidth();
				h = sp.getHeight();
			}
			else
			{
				w = sp.getHeight();
				h = sp.getWidth();
			}
		}
		else
		{
			gid -= 928;
			w = tileX[gid];
			h = tileY[gid];
		}

		return w << 16 | h;
	}

	static boolean isMapTile(int gid)
	{
		if (gid < 928) {
			return true;
		}
		return false;
	}

	static boolean isSpecialTile(int gid)
	{
		if ((gid >= 928) && (boxColors[gid - 928] == -1)) {
			return true;
		}
		return false;
	}

	private static void freeTileGroup(int groupId)
	{
		if (!(tileLoaded[groupId])) {
			return;
		}
		tileLoaded[groupId] = false;
		tileGroupLists[groupId] = null;
		framePartIds[groupId] = null;
		framePartOffsets[groupId] = null;
		tileGroupCounts[groupId] = null;
		tileGroupFrames[groupId] = null;
		tileGroupDelays[groupId] = null;
		tileLayerActive[groupId] = null;
		tileLayerData[groupId] = null;
	}

	private static void setTileSprite(int gid, GameEngine sprite)
	{
		tileSprites[tileIndex[gid]] = sprite;
	}

	static GameEngine getTileSprite(int gid, boolean create)
	{
		GameEngine sp;
		if ((((sp = tileSprites[tileIndex[gid]]) == null) && (create)))
			setTileSprite(gid, sp = new GameEngine());
		return sp;
	}

	static byte getTileType(int gid)
	{
		return tileTypes[gid];
	}

	private static int encodeTileId(int gid)
	{
		int i = 0;
		while (gid >= tileRowSizes[i])
		{
			gid -= tileRowSizes[i];
			i++;
		}
		return 571409254 + (i << 16) + gid;
	}

	private static void readHeader(DataInputStream in) throws IOException
	{
		highScoreSeed = in.readInt();
		for (int i = 0; i < 5; i++)
		{
			highScoreNames[i] = in.readUTF();
			highScores[i] = in.readInt();
		}
	}

	private static void writeHeader(DataOutputStream out) throws IOException
	{
		out.writeInt(highScoreSeed);
		for (int i = 0; i < 5; i++)
		{
			out.writeUTF(highScoreNames[i]);
			out.writeInt(highScores[i]);
		}
	}

	public static void resetHighScores()
	{
		for (int i = 0; i < 5; i++)
		{
			highScores[i] = ((5 - i) * 10);
			highScoreNames[i] = new StringBuffer().append(playerName).append(" ").append(i + 1).toString();
		}
	}

	public static int hashFlags(int value, int bits)
	{
		return bits ^ (value & 0x4 | value << (bits >> 2) & 0x2 | value >> (bits >> 2) & 0x1);
	}

	public static void setScreenMode(int mode)
	{
		menuMode = mode;
		needsRelayout = false;
		boxX = 0;
		boxY = 0;
		boxWidth = screenWidth;
		boxHeight = screenHeight;
		boxFlags = 0;
		imageOverlay = null;
		menuItems = null;
		textLines = null;
		setTextLines(null, null);
		if (mode == 1)
		{
			if (tileLoaded == null)
			{
				try
				{
					DataInputStream in = openResourceStream(50332475);
					removeCacheEntry(50332475);
					tileRowSizes = new short[32];
					for (int i = 0; i < 32; i++)
					{
						tileRowSizes[i] = in.readShort();
					}
					tileSprites = new GameEngine[540];
					tileIndex = new short[928];
					tileTypes = new byte[928];
					tileFlagsA = new byte[928];
					for (int i = 0; i < 928; i++)
					{
						tileIndex[i] = in.readShort();
						tileTypes[i] = in.readByte();
						tileFlagsA[i] = in.readByte();
					}
					boxColors = new int[34];
					tileX = new short[34];
					tileY = new short[34];
					tileTypeSmall = new byte[34];
					for (int i = 0; i < 34; i++)
					{
						boxColors[i] = in.readInt();
						tileX[i] = in.readShort();
						tileY[i] = in.readShort();
						tileTypeSmall[i] = in.readByte();
					}
					tileLoaded = new boolean[42];
					tileRowCounts = new short[42];
					tileGroupLists = new byte[42][];
					framePartIds = new short[42][][];
					framePartOffsets = new int[42][][];
					tileGroupSizes = new short[42];
					tileGroupCounts = new short[42][];
					tileGroupFrames = new short[42][][];
					tileGroupDelays = new int[42][][];
					tileLayerCounts = new byte[42];
					tileLayerActive = new boolean[42][];
					tileLayerData = new byte[42][][];
					in.close();
				}
				catch (Exception e) {
				}
			}
			loadTileGroup(19, 0);
			(cursorSprite = new Actor2(19)).setSprite(19, 0);
			cursorSprite.setAnimation(2, true, 0);
			cursorSprite.showOnTop = true;
			cursorWidth = 115;
			cursorHeight = cursorSprite.frameSize(0, 0);
			cursorMaxAnim = (screenWidth >> 4);
			if (overlays[0] == null)
				overlays[0] = new GameEngine(loadBytes(33554904));
			if (overlays[1] == null)
				overlays[1] = new GameEngine(loadBytes(33554917));
			if (overlays[2] == null)
				overlays[2] = new GameEngine(loadBytes(33554977));
			if (overlays[3] == null)
				overlays[3] = new GameEngine(loadBytes(33554866));
			if (arrowUp == null)
				arrowUp = new GameEngine(loadBytes(33555238));
			if (arrowDown == null)
				arrowDown = new GameEngine(loadBytes(33554815));
			stringCache.clear();
			lineSpacing = (screenHeight > 160 ? screenHeight / 20 : 8);
			menuMargin = (screenHeight / 10);
			menuHeight = (screenHeight - (menuMargin << 1));
			if ((GameStateManager.logo != null) && (GameStateManager.logo.getHeight() < screenHeight >> 1))
			{
				menuMargin = (GameStateManager.logo.getHeight() + screenHeight / 20 + 2);
				menuHeight = (screenHeight - GameStateManager.logo.getHeight() - screenHeight / 10);
			}
		}
	}

	private static void setTextLines(String title1, String title2)
	{
		headerTitle = null;
		footerTitle = null;
		if (title1 != null) {
			headerTitle = title1.toCharArray();
		}
		if (title2 != null) {
			footerTitle = title2.toCharArray();
		}
	}

	public static void showQuestion(String text1, String text2, String text3, String text4)
	{
		messageLine1 = null;
		messageLine2 = null;
		messageLine3 = null;
		messageLine4 = null;
		if (text1 != null) {
			messageLine1 = text1.toCharArray();
		}
		if (text2 != null) {
			messageLine2 = text2.toCharArray();
		}
		if (text3 != null) {
			messageLine3 = text3.toCharArray();
		}
		if (text4 != null) {
			messageLine4 = text4.toCharArray();
		}
		menuMode = 7;
	}

	public static void showText(String text1, String text2)
	{
		messageLine1 = null;
		messageLine2 = null;
		if (text1 != null) {
			messageLine1 = text1.toCharArray();
		}
		if (text2 != null) {
			messageLine2 = text2.toCharArray();
		}
		menuMode = 8;
	}

	public static void showMessage(String message)
	{
		setScreenMode(2);
		menuItems = new String[] { message };
		setTextLines(null, null);
		layoutContent();
	}

	public static void showBigMessage(String message)
	{
		setScreenMode(2);
		menuItems = new String[] { message };
		layoutMultiPage();
		needsRelayout = true;
	}

	public static void showTextPage(String text)
	{
		setScreenMode(3);
		menuScrollLimit = 0;
		setTextLines(text, null);
		layoutContent();
	}

	public static void showImagePage(GameEngine img)
	{
		setScreenMode(4);
		imageOverlay = img;
		menuScrollLimit = Integer.MAX_VALUE;
		layoutContent();
	}

	public static void showMenu(String[] items, int[] values)
	{
		setScreenMode(5);
		menuItems = items;
		menuScores = values;
		setTextLines(null, null);
		layoutContent();
	}

	private static void layoutContent()
	{
		String text = null;
		switch (menuMode)
		{
			case 1:
			{
				StringBuffer builder = new StringBuffer(500);
				for (int i = 0; i < menuItems.length; i++)
				{
					builder.append('\013').append(menuItems[i]).append('\n');
				}
				text = builder.toString();
				break;
			}
			case 2:
				text = (String)menuItems[0];
				break;
			case 3:
				updateLayout(boxWidth, boxHeight);
				break;
			case 4:
				text = getString(570360189);
				break;
			case 5:
				text = buildMenuText();
				break;
			default:
				break;
		}
		if (text != null) {
			layoutText(text);
		}
		needsRelayout = true;
	}

	private static void layoutMultiPage()
	{
		String largeText = (String)menuItems[0];
		if (largeText != null)
		{
			multiPage = true;
			if (largeText != null)
			{
				textLines = largeFont.wrap(largeText, boxWidth - 4 - 4);

				visibleLines = Math.min(textLines[1].length, availableHeight(largeFont) / largeFont.getLineHeight());

				scrollRange = (textLines[1].length - visibleLines + 1);
				scrollOffset = 0;
				int width = 0;
				int widthMask = 64;
				if ((boxFlags & widthMask) != 0)
				{
					for (int i = 0; i < textLines[3].length; i++) {
						width = Math.max(textLines[3][i], width);
					}
				}
				else {
					width = boxWidth;
				}
				updateLayout(width + 4 + 4, visibleLines * largeFont.getLineHeight() + 4);
			}
		}
		needsRelayout = true;
	}

	private static String buildMenuText()
	{
		int shortcutGap = smallFont.textWidth(' ');

		StringBuffer buffer = new StringBuffer(500);

		String[] shortcuts = new String[menuScores.length];
		int maxShortcutWidth = 0;
		for (int i = 0; i < menuScores.length; i++)
		{
			shortcuts[i] = String.valueOf(i + 1);
			maxShortcutWidth = Math.max(maxShortcutWidth, smallFont.textWidth(shortcuts[i]));
		}
		int maxLen = maxShortcutWidth + smallFont.textWidth(". ");
		for (int k = 0; k < menuScores.length; k++)
		{
			String s;
			int difWidth = boxWidth - 4 - 4 - 1 - maxLen - smallFont.textWidth((String)menuItems[k]) - smallFont.textWidth(s = String.valueOf(menuScores[k]));

			// '\002' is a one-pixel filler used to right-align the numbers
			for (int j = maxShortcutWidth - smallFont.textWidth(shortcuts[k]); --j >= 0;) {
				buffer.append('\002');
			}
			buffer.append(shortcuts[k]).append(". ").append(menuItems[k]);
			for (int spaces = difWidth / shortcutGap; --spaces >= 0;) {
				buffer.append(' ');
			}
			difWidth -= difWidth / shortcutGap * shortcutGap;
			while (--difWidth >= 0) {
				buffer.append('\002');
			}
			buffer.append(s).append('\n');
		}
		return buffer.toString();
	}

	public static void updateMenuPaging()
	{
		visibleLines = Math.min(textLines[1].length, menuHeight / (smallFont.getLineHeight() + lineSpacing));
		scrollRange = (textLines[1].length - visibleLines + 1);
	}

	private static void layoutText(String text)
	{
		multiPage = false;
		if (text != null)
		{

			textLines = smallFont.wrap(text, boxWidth - 4 - 4);
			visibleLines = Math.min(textLines[1].length, availableHeight(smallFont) / smallFont.getLineHeight());

			scrollRange = (textLines[1].length - visibleLines + 1);
			scrollOffset = 0;
			int width = 0;
			if ((boxFlags & 0x40) != 0)
			{
				for (int i = 0; i < textLines[3].length; i++) {
					width = Math.max(textLines[3][i], width);
				}
			}
			else {
				width = boxWidth;
			}
			updateLayout(width + 4 + 4, visibleLines * smallFont.getLineHeight() + 4);
		}
	}

	private static void moveCursor(int newCursor)
	{
		if ((GameStateManager.currentState == 18) && (cursorSprite.animIndex == 3)) {
			return;
		}
		cursorStep = 0;
		if (menuMode == 1)
		{
			menuCursor = ((newCursor + menuItems.length) % menuItems.length);
			if (menuCursor < scrollOffset)
			{
				scrollOffset = menuCursor;
			}
			else if (menuCursor >= scrollOffset + visibleLines)
				scrollOffset = (menuCursor - visibleLines + 1);
		}
	}

	public static void scrollMenu(int delta)
	{
		if (!(needsRelayout)) {
			return;
		}
		boolean up = isKeyHeld(256);
		boolean down = isKeyHeld(128);
		animationTick += delta;

		switch (menuMode)
		{
			case 1:
				if ((GameStateManager.currentState == 18) || (GameStateManager.currentState == 27))
				{
					cursorSprite.update(delta);
					if (cursorStep < cursorMaxAnim) {
						cursorStep += cursorSpeed;
					}
					if (cheatsEnabled)
					{
						if (isKeyHeld(524288))
						{
							cheatStage = 1;
						}
						else if ((isKeyHeld(131072)) && (cheatStage == 1)) {
							cheatStage = 2;
						}
						else if ((isKeyHeld(8192)) && (cheatStage == 2)) {
							cheatStage = 3;
						}
						else if ((isKeyHeld(2048)) && (cheatStage == 3))
						{
							GameScreen.highestLevel = 8;
							cheatStage = 4;
							GameStateManager.changeState(18);
						}
					}
				}
				if (up) {
					moveCursor(menuCursor - 1);
					return;
				}
				if (down) {
					moveCursor(menuCursor + 1);
					return;
				}
				break;
			case 2:
			case 5:
			case 8:
				if (up) {
					scrollOffset = Math.max(0, scrollOffset - 1);
				}
				else if (down) {
					scrollOffset = Math.min(scrollOffset + 1, scrollRange - 1);
				}
				if ((GameStateManager.currentState >= 100) && (GameScreen.dialogVisible) && (!(GameScreen.replayActive))) {
					GameScreen.effectActor.advance(delta);
				}
				if ((GameStateManager.currentState == 43) && (isKeyHeld(4194304))) {
					GameStateManager.back();
					return;
				}
				break;
			case 4:
				if (!timerActive[0]) {
					setTimer(0, menuScrollLimit);
				}
				break;
			default:
				break;
		}
	}

	private static void drawCursor(Graphics g, int x, int y)
	{
		g.setColor(15906560);
		if (scrollRange <= 1) {
			x += 2;
		}
		int i = menuCursor - scrollOffset;
		if ((GameStateManager.currentState == 4) || (GameStateManager.currentState == 5))
		{
			g.fillRect(x + 2, y + 2 + i * smallFont.getLineHeight(), boxWidth - 4 - 4 + 4, smallFont.getLineHeight());

			return;
		}
		g.fillRect(x + 2, y + 2 + i * smallFont.getLineHeight(), boxWidth - 4 - 4, smallFont.getLineHeight());
	}

	private static void drawTextBlock(Graphics g, int x, int y, int w, int h)
	{
		if (textLines == null) {
			return;
		}
		g.setColor(16777215);
		if (scrollRange > 1)
		{
			if (GameStateManager.currentState == 27) {
				if (GameScreen.levelLoaded)
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					if (scrollOffset > 0) {
						arrowUp.draw(g, screenWidth / 2 - arrowUp.getWidth() / 2, bottomMargin - 2 - arrowUp.getHeight());
					}
					if (scrollOffset < scrollRange - 1)
						arrowDown.draw(g, screenWidth / 2 - arrowDown.getWidth() / 2, screenHeight - bottomMargin + 2);
				}
			}
			else if ((GameStateManager.currentState != 26) && (GameStateManager.currentState != 25) && (!suppressHud))
			{
				g.setClip(0, 0, screenWidth, screenHeight);
				arrowUp.draw(g, screenWidth / 2 - arrowUp.getWidth() / 2, y - 2 - arrowUp.getHeight());

				arrowDown.draw(g, screenWidth / 2 - arrowDown.getWidth() / 2, screenHeight - (arrowDown.getHeight() + 4));
			}
			else {
				g.setClip(0, 0, screenWidth, screenHeight);
				if (scrollOffset > 0) {
					arrowUp.draw(g, screenWidth / 2 - arrowUp.getWidth() / 2, screenHeight / 12 - 2 - arrowUp.getHeight());
				}
				if (scrollOffset < scrollRange - 1)
					arrowDown.draw(g, screenWidth / 2 - arrowDown.getWidth() / 2, screenHeight - screenHeight / 12 + 2);
			}
		}
		else
		{
			x += 2;
		}
		int rowY = y + 2;
		for (int r = scrollOffset; r < scrollOffset + visibleLines; r++)
		{
			int m = 20;
			int c = 0;
			int curX = x + 2;
			char[] chars = textLines[0];
			char[] starts = textLines[1];
			char[] lengths = textLines[2];
			// leading control characters set alignment and position
			while (true)
			{
				char control = chars[starts[r] + c];
				if (control == '\u000b')
				{
					m = 17;
					curX = x + w / 2 - 2 * (w % 2);
				}
				else if (control == '\f')
				{
					m = 24;
					curX += boxWidth - 4 - 4;
				}
				else if (control != '\u0003') {
					break;
				}
				c++;
			}
			if (multiPage)
			{
				if (GameStateManager.currentState == 26) {
					m = 17;
					curX = x + w / 2 - 2 * (w % 2);
				}
				largeFont.drawChars(g, chars, starts[r] + c, lengths[r] - c, curX, rowY, x, y, w, h, m);

				g.setClip(0, 0, screenWidth, screenHeight);
				if (overlayCount > 0) {
					overlays[(overlayCount - 1)].draw(g, 2, y);
				}
				rowY += largeFont.getLineHeight();
			}
			else
			{
				smallFont.drawChars(g, chars, starts[r] + c, lengths[r] - c, curX, rowY, x, y, w, h, m);

				rowY += smallFont.getLineHeight();
			}
		}
	}

	private static int availableHeight(FontRenderer font)
	{
		int result = boxHeight - 4;

		int required = font.getLineHeight() + 2;
		if (headerTitle != null) {
			result -= required;
		}
		if (footerTitle != null) {
			result -= required;
		}
		return result;
	}

	public static void setLayout(int x, int y, int w, int h, int flags)
	{
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		boxFlags = flags;
		computeAlignment(boxX, boxWidth, screenWidth, (boxFlags & 0x10) != 0, (boxFlags & 0x2) != 0, (boxFlags & 0x100) != 0, (boxFlags & 0x40) != 0);

		boxX = alignPair[0];
		boxWidth = alignPair[1];
		computeAlignment(boxY, boxHeight, screenHeight, (boxFlags & 0x20) != 0, (boxFlags & 0x8) != 0, (boxFlags & 0x200) != 0, (boxFlags & 0x80) != 0);

		boxY = alignPair[0];
		boxHeight = alignPair[1];
		if (multiPage)
		{
			layoutMultiPage();
			return;
		}
		layoutContent();
	}

	private static void updateLayout(int contentWidth, int contentHeight)
	{
		computeAlignmentSimple(boxX, boxWidth, contentWidth, (boxFlags & 0x10) != 0, (boxFlags & 0x2) != 0, (boxFlags & 0x40) != 0);

		boxX = alignPair[0];
		boxWidth = alignPair[1];
		computeAlignmentSimple(boxY, boxHeight, contentHeight, (boxFlags & 0x20) != 0, (boxFlags & 0x8) != 0, (boxFlags & 0x80) != 0);

		boxY = alignPair[0];
		boxHeight = alignPair[1];
		boxFlags = 0;
	}

	private static void computeAlignment(int pos, int size, int total, boolean center, boolean end, boolean fill, boolean fit)
	{
		if ((fill) || (fit)) {
			if (center) {
				size = total;

			}
			else if (end) {
				size = pos;

			}
			else {
				size = total - pos;
			}
		}

		if (center) {
			pos -= (size / 2);

		}
		else if (end) {
			pos -= size;
		}
		alignPair[0] = pos;
		alignPair[1] = size;
	}

	private static void computeAlignmentSimple(int pos, int size, int content, boolean center, boolean end, boolean shrink)
	{
		if (shrink) {
			if (center) {
				pos += (size - content) / 2;

			}
			else if (end) {
				pos = size - content;
			}
			size = content;
		}
		alignPair[0] = pos;
		alignPair[1] = size;
	}

	static
	{
		Font.getFont(0, 0, 8);
		new StringBuffer();
		new Hashtable();
		System.currentTimeMillis();
		soundEnabled = true;
		vibrateEnabled = true;
		musicPlayer = null;
		int[] steps = { 0, 1, 2, 3, 3, 3, 2, 1, 0 };
		new Random(System.currentTimeMillis());
		timerActive = new boolean[5];
		timerCounts = new int[5];
		timerReloads = new int[5];
		clipStack = new Stack();
		random = new Random();
		new Vector();
		cooldownTimers = new long[4];
		cooldownLimit = 300;
		mashCount = 0;
		sortComparisons = 0;
		swapCount = 0;
		emptyChars = new char[0];
		spaceChars = new char[] { ' ' };
		softkeyBarHeight = 0;
		powersOfTwo = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE };
		flagPairs = new int[] { 4, 0 };
		readBuffer = new byte[128];
		stringCache = new Hashtable();
		highScores = new int[5];
		highScoreNames = new String[5];
		highScoreSeed = 0;
		new Integer(0);
		new Hashtable();
		new Vector(0, 1);
		alignPair = new int[2];
		scrollOffset = 0;
		pendingScroll = -1;
		drawAllowed = true;
		cursorSpeed = 3;
		overlays = new GameEngine[4];
		flashCounter = 0;
		flickerCounter = 0;
	}
}
