/*
 * Runs the in-game options screen: four rows, with a confirmation panel for erasing the save. init
 * builds grid 0 and registers touch regions in Game.hitMap under group 10 for the option rows,
 * group 11 for one extra rectangle and group 13 for a four-column tab bar. Game.gameMode picks the
 * tab widget, the return state (17 or 19) and the music track (0 or 1). update routes input to the
 * panel when it is visible and otherwise to touch, then to keys. A confirmed erase wipes the save,
 * resets both battle screens and switches to state 2.
 */
package game.screen;

import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import app.audio.Sound;
import app.data.text.Strings;

import game.Game;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.battle.StageScreen;
import game.i.ButtonSequence;
import game.save.SaveData;

import javax.microedition.lcdui.Graphics;

public final class OptionsScreen extends BaseScreen
{
	private ImageBox optionCursor, soundIndicator;

	private ImageBox panel;

	private TextItem title;

	/**
	 * Public and static, kept in 0..3; init resets it to 0, and paint copies it into the cursor
	 * frame on every frame.
	 */
	public static int selectedOption = 0;

	private Rect eraseKey, cancelKey;

	/**
	 * Calls init at once, so each new instance is ready for update and paint.
	 */
	public OptionsScreen()
	{
		init();
	}

	public void init()
	{
		selectedOption = 0;
		// The engine's item list is emptied before super.init, so items from the previous screen
		// do not remain.
		Engine.getInstance().items.removeAllElements();
		super.init();
		grids = new ItemGrid[2];
		grids[0] = new ItemGrid(0, 0, 0, 8);
		grids[0].addExtra(new ImageBox(5, 1));
		optionCursor = (ImageBox) grids[0].addExtra(new ImageBox(5, 2));
		optionCursor.setMode(1);
		optionCursor.setFrame(0);
		soundIndicator = (ImageBox) grids[0].addExtra(new ImageBox(5, 4));
		soundIndicator.setMode(1);
		// The cursor's bounds become the group-10 region, and update divides them into four rows.
		Game.hitMap.register(optionCursor.bounds, (short) 10);

		if (Sound.enabled)
		{
			soundIndicator.setFrame(1);
		}
		else
		{
			soundIndicator.setFrame(0);
		}

		grids[0].buildSlots();
		panel = new ImageBox(16, 1);
		panel.visible = false;
		title = new TextItem(16, 2);
		title.visible = false;
		title.font = Game.font;
		title.setColor(0xFFD872);
		title.setText(Strings.texts[71]);
		// Touching this rectangle (group 11) leaves for state 17 or 19, the same as row 0.
		Game.hitMap.register(new Rect(UiResources.getRect(5, 3)), (short) 11);

		// The region follows gameMode, so BattleScreen.menuPanel or GameScreen.sideMenu must
		// already exist when init runs.
		if (Game.gameMode == 0)
		{
			Game.hitMap.register(BattleScreen.menuPanel.getBounds(), (short) 13);
		}
		else
		{
			Game.hitMap.register(GameScreen.sideMenu.getBounds(), (short) 13);
		}

		eraseKey = new Rect(UiResources.getRect(16, 3));
		cancelKey = new Rect(UiResources.getRect(16, 4));
	}

	private void setPanelVisible(boolean visible)
	{
		panel.visible = visible;
		title.visible = visible;
	}

	public void paint(Graphics g)
	{
		// Updating the frame here means any change to the public selectedOption shows up without
		// calling update.
		optionCursor.setFrame(selectedOption);
		super.paint(g);
		panel.paint(g);
		title.paint(g);
	}

	public void update()
	{
		// While the panel is open, only panel input is read and the option rows are ignored.
		if (panel.visible)
		{
			if (ButtonSequence.isNewPress(262144))
			{
				if (eraseKey.containsPoint(Engine.pointer))
				{
					// eraseKey is the panel's left key (16,3): it confirms erasing the save;
					// cancelKey only closes the panel. Both erase paths reset gameMode to 0.
					SaveData.erase();
					BattleScreen.release();
					GameScreen.reset();
					Game.setState(2);
					Game.gameMode = 0;
				}
				else if (cancelKey.containsPoint(Engine.pointer))
				{
					setPanelVisible(false);
				}
			}
			else
			{
				// A press of 20480 confirms the erase just like eraseKey, and 8192 closes the
				// panel like cancelKey.
				if (ButtonSequence.isNewPress(20480))
				{
					SaveData.erase();
					BattleScreen.release();
					GameScreen.reset();
					Game.setState(2);
					Game.gameMode = 0;
				}

				if (ButtonSequence.isNewPress(8192))
				{
					setPanelVisible(false);
				}
			}
		}
		else
		{
			if (ButtonSequence.isNewPress(262144))
			{
				// findAt returns the registered rectangle under the pointer, or null, and its
				// groupId picks the branch.
				Rect touchedRect = Game.hitMap.findAt(Engine.pointer.x,
				        Engine.pointer.y);

				if (touchedRect != null
				        && touchedRect.groupId == 11)
				{
					if (Game.gameMode == 0)
					{
						Game.setState(17);
					}
					else
					{
						Game.setState(19);
					}

					return;
				}
				else if (touchedRect != null
				        && touchedRect.groupId == 13)
				{
					if (ButtonSequence.isNewPress(262144))
					{
						// The tab bar is split into four equal columns
						int index = (Engine.pointer.x - touchedRect
						        .getX())
						        / (touchedRect.getWidth() / 4);

						// Example: width 240 gives columns of 60, so a touch 130 px in gives 2 and
						// state 23. Column 3 returns with no change; an index outside 0..3 falls
						// to default and still reaches select.
						switch (index)
						{
							case 0:
								if (Game.gameMode == 0)
								{
									Game.setState(13);
								}
								else
								{
									Game.setState(20);
								}

								break;

							case 1:
								if (Game.gameMode == 0)
								{
									Game.setState(18);
								}
								else
								{
									Game.setState(21);
								}

								break;

							case 2:
								Game.setState(23);
								break;

							case 3:
								return;

							default:
								break;
						}

						// The tab shown in the matching menu is index+1, and then the stage is
						// prerendered before returning.
						if (Game.gameMode == 0)
						{
							BattleScreen.menuPanel.select(index + 1);
						}
						else
						{
							GameScreen.sideMenu.select(index + 1);
						}

						StageScreen.prerender();
						return;
					}
				}
				else if (touchedRect != null
				        && touchedRect.groupId == 10)
				{
					// The option list is split into four equal rows
					int selectedIndex = (Engine.pointer.y - touchedRect
					        .getY())
					        / (touchedRect.getHeight() / 4);

					// Example: height 80 gives rows of 20, so a touch 45 px down lands on row 2;
					// the clamp keeps any result inside 0..3.
					if (selectedIndex < 0)
					{
						selectedIndex = 0;
					}

					if (selectedIndex > 3)
					{
						selectedIndex = 3;
					}

					// A first tap on a new row only moves the cursor; a second tap on the same row
					// carries out its action.
					if (selectedOption != selectedIndex)
					{
						selectedOption = selectedIndex;
						optionCursor.setFrame(selectedIndex);
						return;
					}
					else
					{
						switch (selectedIndex)
						{
							case 0:
								if (Game.gameMode == 0)
								{
									Game.setState(17);
								}
								else
								{
									Game.setState(19);
								}

								return;

							case 1:
								// The track follows gameMode, track 0 when it is 0 and track 1
								// otherwise, and the indicator uses frame 1 for on and frame 0 for
								// off.
								Sound.enabled = !Sound.enabled;

								if (Sound.enabled)
								{
									if (Game.gameMode == 0)
									{
										Sound.play(0, -1);
									}
									else
									{
										Sound.play(1, -1);
									}

									soundIndicator.setFrame(1);
								}
								else
								{
									if (Game.gameMode == 0)
									{
										Sound.stop(0);
									}
									else
									{
										Sound.stop(1);
									}

									soundIndicator.setFrame(0);
								}
								break;

							case 2:
								Game.setState(24);
								break;

							case 3:
								setPanelVisible(true);
								break;
						}
					}
				}
			}

			// Row 0 here ends in break, not return, so the remaining key checks still run on this
			// frame.
			if (ButtonSequence.isNewPress(20480))
			{
				switch (selectedOption)
				{
					case 0:
						if (Game.gameMode == 0)
						{
							Game.setState(17);
						}
						else
						{
							Game.setState(19);
						}

						break;

					case 1:
						Sound.enabled = !Sound.enabled;

						if (Sound.enabled)
						{
							if (Game.gameMode == 0)
							{
								Sound.play(0, -1);
							}
							else
							{
								Sound.play(1, -1);
							}

							soundIndicator.setFrame(1);
						}
						else
						{
							if (Game.gameMode == 0)
							{
								Sound.stop(0);
							}
							else
							{
								Sound.stop(1);
							}

							soundIndicator.setFrame(0);
						}
						break;

					case 2:
						Game.setState(24);
						break;

					case 3:
						setPanelVisible(true);
						break;
				}
			}

			// Left or right on the sound row flips the flag and the icon, and starts or stops the
			// scene's track as confirm does.
			if (ButtonSequence.isNewPress(4)
			        && selectedOption == 1)
			{
				Sound.enabled = !Sound.enabled;

				if (Sound.enabled)
				{
					Sound.play(Game.gameMode == 0 ? 0 : 1, -1);
					soundIndicator.setFrame(1);
				}
				else
				{
					Sound.stop(Game.gameMode == 0 ? 0 : 1);
					soundIndicator.setFrame(0);
				}
			}

			if (ButtonSequence.isNewPress(8)
			        && selectedOption == 1)
			{
				Sound.enabled = !Sound.enabled;

				if (Sound.enabled)
				{
					Sound.play(Game.gameMode == 0 ? 0 : 1, -1);
					soundIndicator.setFrame(1);
				}
				else
				{
					Sound.stop(Game.gameMode == 0 ? 0 : 1);
					soundIndicator.setFrame(0);
				}
			}

			// Presses of 1 and 2 move the cursor with wraparound over the four rows, 0..3.
			if (ButtonSequence.isNewPress(1))
			{
				if (--selectedOption < 0)
				{
					selectedOption = 3;
				}

				optionCursor.setFrame(selectedOption);
			}

			if (ButtonSequence.isNewPress(2))
			{
				if (++selectedOption >= 4)
				{
					selectedOption = 0;
				}

				optionCursor.setFrame(selectedOption);
			}

			// Either of these presses leaves by the same route as row 0.
			if (ButtonSequence.isNewPress(8192)
			        || ButtonSequence.isNewPress(512))
			{
				if (Game.gameMode == 0)
				{
					Game.setState(17);
				}
				else
				{
					Game.setState(19);
				}
			}
		}
	}

	public void release()
	{
		super.release();
	}
}
