/*
 * Keeps one active screen chosen by a numeric id. show releases the old screen when the id
 * changes, builds a fresh instance for the new id and hides the shared arrow cursor. update runs
 * the screen and then aims the arrow at BaseScreen.focus. The constructor must run before update,
 * because it creates arrowCursor.
 */
package game.screen;

import app.ui.Scroller;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager
{
	private static int currentId = 0, previousId;

	public static BaseScreen currentScreen;

	private static ShopScreen gameplayScreen;
	private static MapScreen helpScreen;

	public static Scroller arrowCursor;

	private static ShopScreen2 pauseScreen;
	private static OptionsScreen optionsScreen;
	private static ConfirmScreen statsScreen;
	public static GameScreen titleScreen;

	public ScreenManager()
	{
		if (arrowCursor == null)
		{
			arrowCursor = new Scroller("myarrow");
		}

		// -1 makes the first show after construction skip the release.
		previousId = -1;

		arrowCursor.resetPositions(null);
	}

	public static void show(int screenId)
	{
		previousId = currentId;
		currentId = screenId;

		// Showing the same id again builds a new screen without releasing the old one; an id with
		// no case leaves currentScreen unchanged.
		if (screenId != previousId && previousId != -1 && currentScreen != null)
		{
			currentScreen.release();
		}

		if (arrowCursor != null)
		{
			arrowCursor.setVisible(false);
		}

		switch (currentId)
		{
			case 0:
				gameplayScreen = null;
				// Ids 0 and 2 both build a ShopScreen and differ only in the argument passed; ids
				// 1 and 3 do the same with ShopScreen2.
				currentScreen = gameplayScreen = new ShopScreen(0);
				break;

			case 1:
				pauseScreen = null;
				currentScreen = pauseScreen = new ShopScreen2(1);
				break;

			case 2:
				gameplayScreen = null;
				currentScreen = gameplayScreen = new ShopScreen(2);
				break;

			case 3:
				pauseScreen = null;
				currentScreen = pauseScreen = new ShopScreen2(3);
				break;

			case 100:
				titleScreen = null;
				currentScreen = titleScreen = new GameScreen();
				break;

			case 101:
				helpScreen = null;
				currentScreen = helpScreen = new MapScreen();
				break;

			case 105:
				optionsScreen = null;
				currentScreen = optionsScreen = new OptionsScreen();
				break;

			case 106:
				statsScreen = null;
				currentScreen = statsScreen = new ConfirmScreen();
				break;
		}
	}

	public static void clearCurrent()
	{
		if (currentScreen != null)
		{
			currentScreen.release();
			currentScreen = null;
		}
	}

	public static void render(Graphics g)
	{
		// Needs a current screen; after clearCurrent, call show before render or update.
		currentScreen.paint(g);
	}

	public static void update()
	{
		currentScreen.update();
		arrowCursor.setSource(BaseScreen.focus);
	}
}
