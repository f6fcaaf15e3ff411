/* Placeholder so that the build compiles while the real class is written; replaced by the GameStateManager issue. */
import javax.microedition.lcdui.Graphics;
public final class GameStateManager {
	public static int currentState; public static int screenId; public static String[] menuTexts = new String[4];
	public static GameEngine backdrop; public static GameEngine overlayScreen; public static boolean skipLives;
	public static void update(int ms){} public static void paint(Graphics g){} public static void changeState(int s){}
	public static void back(){} public static void setLevel(int n){} public static void setScreen(int s){} public static void refresh(){}
	public static Object dispatch(int a,int b,Object[] c){return null;} public static void start(){}
}
