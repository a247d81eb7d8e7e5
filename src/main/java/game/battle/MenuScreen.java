/*
 * Runs the title menu as a Layer: six entries are highlighted by a selector image, and a
 * confirmation panel can cover them. Before update or paint, init must run, because it builds the
 * selector, the panel, the text box and the touch rectangles. While the panel is visible, update
 * handles only panel input. Otherwise it moves the highlight with wraparound over 0..5 and acts on
 * the chosen entry, either by switching Game state or by opening the panel in a given mode. The
 * chosen entry and both images are static, so they carry over to any later instance.
 */
package game.battle;

import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import app.audio.Sound;
import app.data.stats.PlayerStats;
import app.data.text.Strings;

import game.Game;
import game.GameUtils;
import game.Viewport;
import game.i.ButtonSequence;
import game.save.SaveData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Layer
{
	/**
	 * Loaded at most once, in init, and shared by every instance; paint draws it at the origin
	 * first, so everything else lands on top.
	 */
	public static Image background;

	/**
	 * Read only when logo is still null, so changing it after the first successful load has no
	 * effect.
	 */
	public static String logoPath = "";

	private static Image logo;

	private ImageBox selector;

	/**
	 * Static and kept in 0..5; init restores the selector frame from it, so a rebuilt menu reopens
	 * on the last entry.
	 */
	private static int selectedIndex = 0;

	private ImageBox panel;

	private TextItem textBox;

	/**
	 * Panel mode: 0 shows a notice and just closes, 1 clears Game.running, 2 starts a new game, 3
	 * continues. Set before setVisible(true) so the right text is chosen.
	 */
	private byte state = 0;

	/**
	 * All five rectangles are copied from UiResources in init; the first three sit in the menu's
	 * resource group (11) and the last two in the panel's (16).
	 */
	private Rect upKey, downKey;
	private Rect okKey, cancelKey;
	private Rect softKey;

	/**
	 * Panel and text box always change visibility together; when showing, state picks the text,
	 * and a state outside 0..3 keeps whatever text was set before.
	 */
	private void setVisible(boolean visible)
	{
		panel.visible = visible;
		textBox.visible = visible;

		if (visible)
		{
			switch (state)
			{
				case 0:
					textBox.setText(Strings.texts[73]);
					break;

				case 1:
					textBox.setText(Strings.texts[70]);
					break;

				case 2:
					textBox.setText(Strings.texts[72]);
					break;

				case 3:
					textBox.setText(Strings.texts[75]);
					break;
			}
		}
	}

	/**
	 * The panel branch ends with a return, so no menu navigation or confirm happens while a panel
	 * is open.
	 */
	public void update()
	{
		if (panel.visible)
		{
			if (ButtonSequence.isNewPress(262144))
			{
				// Touching the cancel rectangle hides both widgets directly and leaves state as it
				// is.
				if (cancelKey.containsPoint(Engine.pointer))
				{
					panel.visible = false;
					textBox.visible = false;
				}
				else if (softKey.containsPoint(Engine.pointer))
				{
					switch (state)
					{
						case 0:
							setVisible(false);
							break;

						case 1:
							Game.running = false;
							Game.refresh();
							break;

						case 2:
							SaveData.load();
							Game.menuMode = 0;
							Game.setState(3);
							resetGameState();
							break;

						case 3:
							// menuMode is set before SaveData.load so the loaded game and the next
							// state see mode 1.
							Game.menuMode = 1;
							SaveData.load();
							Game.setState(3);
							break;
					}
				}
			}

			// A press of 16384 acts on the panel's current mode without any pointer test.
			if (ButtonSequence.isNewPress(16384))
			{
				switch (state)
				{
					case 0:
						setVisible(false);
						break;

					case 1:
						Game.running = false;
						Game.refresh();
						break;

					case 2:
						Game.menuMode = 0;
						Game.setState(3);
						resetGameState();
						break;

					case 3:
						Game.menuMode = 1;
						SaveData.load();
						Game.setState(3);
						break;
				}
			}

			if (ButtonSequence.isNewPress(8192))
			{
				panel.visible = false;
				textBox.visible = false;
			}

			return;
		}

		// Pointer presses test up, down and ok in that order; up and down return early, so the key
		// checks below are skipped on that frame. Example: selectedIndex 0, touch up, -1 wraps to
		// 5.
		if (ButtonSequence.isNewPress(262144))
		{
			if (upKey.containsPoint(Engine.pointer))
			{
				if (--selectedIndex < 0)
				{
					selectedIndex = 5;
				}

				selector.setFrame(selectedIndex);
				return;
			}
			else if (downKey.containsPoint(Engine.pointer))
			{
				if (++selectedIndex > 5)
				{
					selectedIndex = 0;
				}

				selector.setFrame(selectedIndex);
				return;
			}
			else if (okKey.containsPoint(Engine.pointer))
			{
				// Entry 0 asks for confirmation only when a save exists and otherwise starts at
				// once; entries 2 to 4 switch straight to states 9, 10 and 22; entry 5 opens the
				// panel in mode 1.
				switch (selectedIndex)
				{
					case 0:
						if (SaveData.hasSave())
						{
							state = 2;
							setVisible(true);
						}
						else
						{
							Game.menuMode = 0;
							Game.setState(3);
							resetGameState();
						}

						break;

					case 1:
						// Without a save, entry 1 shows the notice panel (state 0) instead of
						// continuing.
						if (SaveData.hasSave())
						{
							state = 3;
							setVisible(true);
						}
						else
						{
							state = 0;
							setVisible(true);
						}

						break;

					case 2:
						Game.setState(9);
						break;

					case 3:
						Game.setState(10);
						break;

					case 4:
						Game.setState(22);
						break;

					case 5:
						state = 1;
						setVisible(true);
						break;
				}
			}
		}

		// Presses of 4 and 8 step the highlight back and forward with the same 0..5 wraparound as
		// the touch rectangles.
		if (ButtonSequence.isNewPress(4))
		{
			if (--selectedIndex < 0)
			{
				selectedIndex = 5;
			}

			selector.setFrame(selectedIndex);
		}

		if (ButtonSequence.isNewPress(8))
		{
			if (++selectedIndex > 5)
			{
				selectedIndex = 0;
			}

			selector.setFrame(selectedIndex);
		}

		// Mirrors the ok-rectangle switch, so the keypad and touch reach the same states and panel
		// modes.
		if (ButtonSequence.isNewPress(16384))
		{
			switch (selectedIndex)
			{
				case 0:
					if (SaveData.hasSave())
					{
						state = 2;
						setVisible(true);
					}
					else
					{
						Game.menuMode = 0;
						Game.setState(3);
						resetGameState();
					}

					break;

				case 1:
					if (SaveData.hasSave())
					{
						state = 3;
						setVisible(true);
					}
					else
					{
						state = 0;
						setVisible(true);
					}

					break;

				case 2:
					Game.setState(9);
					break;

				case 3:
					Game.setState(10);
					break;

				case 4:
					Game.setState(22);
					break;

				case 5:
					state = 1;
					setVisible(true);
					break;
			}
		}
	}

	/**
	 * Only the selector is cleared; the cached images stay loaded for the next init.
	 */
	public void dispose()
	{
		selector.clear();
	}

	public void init()
	{
		if (background == null)
		{
			background = GameUtils.loadImage("fengm");
		}

		if (logo == null)
		{
			logo = GameUtils.loadImage(logoPath);
		}

		// The frame comes from the static selectedIndex rather than 0, so re-entry keeps the
		// previous highlight.
		selector = new ImageBox(11, 1);
		selector.setFrame(selectedIndex);

		panel = new ImageBox(16, 1);
		panel.visible = false;

		textBox = new TextItem(16, 2);
		textBox.visible = false;
		textBox.font = Game.font;
		textBox.setColor(0xFFD872);

		upKey = new Rect(UiResources.getRect(11, 2));
		downKey = new Rect(UiResources.getRect(11, 3));

		okKey = new Rect(UiResources.getRect(11, 4));
		cancelKey = new Rect(UiResources.getRect(16, 4));
		softKey = new Rect(UiResources.getRect(16, 3));

		// Track 1 is stopped before track 0 starts, so only one of the two plays on this screen.
		if (Sound.enabled)
		{
			Sound.stop(1);
			Sound.play(0, -1);
		}
	}

	public void paint(Graphics g)
	{
		g.drawImage(background, 0, 0, 0);

		if (logo != null)
		{
			// Anchor 17 is HCENTER|TOP in MIDP Graphics, so the logo is centred on x=120 with its
			// top edge at y=40.
			g.drawImage(logo, 120, 40, 17);
		}

		// The panel and text are painted after the selector, so an open panel covers the menu.
		selector.paint(g);
		panel.paint(g);
		textBox.paint(g);
	}

	/**
	 * Returns the game-wide state to a fresh start before state 3 is entered with menuMode 0.
	 */
	private static void resetGameState()
	{
		Game.gameMode = 0;
		GameScreen.pieceCount = 0;
		BattleScreen.resource = 0;
		Game.started = false;
		Game.loaded = false;

		// The check is on inventory alone; once inventory exists, the other six collections are
		// cleared as well.
		if (Game.inventory != null)
		{
			Game.inventory.clear();
			Game.unlocks.clear();
			Game.farmSeeds.clear();
			Game.farmItems.clear();
			Game.farmProduce.clear();
			Game.youngAnimals.clear();
			Game.grownAnimals.clear();
		}

		Game.selectedSlot = 0;
		Game.lastSlot = -1;
		Game.turnCount = 0;
		Game.lastTurn = -1;

		for (int i = 0; i < PlayerStats.attack.length; ++i)
		{
			PlayerStats.attack[i] = 0;
		}

		for (int i = 0; i < PlayerStats.toggles.length; ++i)
		{
			PlayerStats.toggles[i] = 0;
		}

		for (int i = 0; i < PlayerStats.hidden.length; ++i)
		{
			PlayerStats.hidden[i] = 0;
		}

		for (int i = 0; i < PlayerStats.personality.length; ++i)
		{
			PlayerStats.personality[i] = 0;
		}

		// Set after the zeroing loops so the loop does not overwrite it; attack must hold at least
		// eight entries.
		PlayerStats.attack[7] = -1;

		// The battle screen is released and the game screen reset before the viewport goes back to
		// the origin.
		BattleScreen.release();
		GameScreen.reset();

		Viewport.offsetX = 0;
		Viewport.offsetY = 0;
	}
}
