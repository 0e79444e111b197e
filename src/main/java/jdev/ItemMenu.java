/*
 * Runs the hero's menu screens: attributes, bag and equipment, the skill tree, the quest log,
 * simple list menus, the main menu grid, a purchase menu, and the shop with buying, selling and
 * crafting. enterState prepares layout and data for a screen code. handleKey switches first on the
 * key group and then on that code, moving cursors or applying actions, and paint draws the screen
 * given by its state argument. They share the cursor fields, the popup level in stage, the static
 * mode and subMenu, and the entries table, which loadEntries rebuilds after item changes, so row
 * indexes into it go stale after each reload. Equipment changes keep hero stats in step by
 * removing an item's stats before its slot changes and adding the new item's stats after.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no item data of its own: everything it shows or changes lives in game.hero, game.world and
 * the renderer's tables, and is edited in place.
 */
public final class ItemMenu
{
	private Game game;
	private Renderer painter;
	/**
	 * Screen index passed to every getLayout call. handleKey derives it from the screen code (6→0,
	 * 7→1, 8→2, 9→3, 10→6, 11→7, 14→8, 16→10), and closeMenu and the shop back-outs set it to -1.
	 * It is static, so every instance shares it.
	 */
	protected static byte mode = -1;
	/**
	 * Selected equipped slot (0..5) on the bag screen, selected shortcut slot (0..3) in the skill
	 * popup, and position among the active quests in the quest log.
	 */
	private short slot = 0;
	/**
	 * Main selection, whose meaning follows the screen: bag or shop grid cell, skill node id,
	 * first quest line shown, main-menu entry 0..4, or choice in a purchase sub-panel.
	 */
	private short cursor = 0;
	/**
	 * Socket index in the socket popup, quantity minus one in the shop quantity pickers, and
	 * column in the two-column main-menu grid.
	 */
	private short subCursor = 0;
	/**
	 * Row in option popups, list screens and the attribute list, and position in the stone and gem
	 * lists.
	 */
	private short listIndex = 0;
	/**
	 * Number of cells or rows the current screen navigates. In the quest log it holds the grid row
	 * index of the quest being shown instead.
	 */
	private short itemCount = 0;
	/**
	 * Static sub-screen. Bag: 0 equipped slots, 1 bag grid. Shop: 0 buy/sell root, 1 craft root, 2
	 * buy, 3 sell, 4 craft. Quest log: the targeted quest row, or -1 while browsing.
	 */
	private static byte subMenu = 0;
	/**
	 * Popup depth inside a screen, 0 meaning none. On the bag screen: 1 options, 2 details, 3
	 * sockets, 4 soul, 5 stone list, 6 gem list. The shop uses 1 and 2 for the buy and sell
	 * quantity pickers.
	 */
	private byte stage = 0;
	// entry rows: id, level, count, type, soul, three sockets
	private byte [][] entries;
	/**
	 * [0] grid columns, [1] rows visible at once, [2] pixel spacing between rows or cells.
	 */
	private byte [] layout;
	/**
	 * Quest text after wrapping to panelWidth; null when no active quest is shown, and paint then
	 * prints texts[98].
	 */
	private String [] wrappedLines;
	/**
	 * Quest lines before wrapping, with the progress counter appended to the third line.
	 */
	private String [] helpLines;
	/**
	 * Number of grid rows whose state is 1 or 2, the quests the log can page through.
	 */
	private byte questCount;
	/**
	 * Number of text lines that fit in the quest panel.
	 */
	private short linesPerPage;
	/**
	 * Wrap width for quest text, in pixels.
	 */
	private short panelWidth;
	/**
	 * Availability of option codes 0..7, one byte each. flagEntryOptions and flagItemOptions only
	 * set bytes and never clear them, so clearFlags must run before the next popup is built, or
	 * options from the last item carry over.
	 */
	private byte [] flags;
	/**
	 * Option codes of the open popup in ascending order. listIndex picks one, and labels[code] is
	 * its caption.
	 */
	private byte [] options;
	/**
	 * Captions by option code: equip, add point, use, shortcut, soul refining, inlay, description,
	 * discard.
	 */
	private String [] labels = {"装备", "加点", "使用", "快捷", "炼魂", "镶嵌", "说明", "丢弃"};
	/**
	 * First line shown in a detail popup, or first row shown in the stone and gem lists.
	 */
	private int scrollOffset;
	/**
	 * Last wrapped detail text. The key handler reads it to bound scrolling by what paint last
	 * drew.
	 */
	private String [] detailLines = {""};
	/**
	 * Ticker offset in pixels for scrolling descriptions. Each paint adds 4 while stage is 0, and
	 * it resets once the text has fully passed.
	 */
	private short textScroll = 0;
	private static int frameCounter = 0;
	/**
	 * Made, committed and dropped again after each successful purchase; it holds nothing between
	 * calls.
	 */
	private Popup popup;
	/**
	 * Upper bound of the quantity picker: 99 minus current stock when buying, current stock when
	 * selling.
	 */
	private byte maxAmount;

	/**
	 * Reads game.renderer, so the renderer must exist before this menu is built. entries and
	 * options stay null until a screen or popup fills them.
	 */
	public ItemMenu(Game game)
	{
		this.game = game;
		painter = game.renderer;
		// The cursor fields all start at 0. subMenu is static, so this also resets it for any
		// other instance.
		cursor = listIndex = subCursor = slot = 0;
		subMenu = 0;
		itemCount = 0;
		layout = new byte[3];
		wrappedLines = helpLines = null;
		questCount = 0;
		linesPerPage = 0;
		stage = 0;
		panelWidth = 0;
		flags = new byte[10];
	}

	/**
	 * Called with a screen code before the screen is used. Codes 6 and 14 need no setup, and codes
	 * not listed change nothing.
	 */
	final void enterState(int state)
	{
		switch (state)
		{
			case 6:
				return;

			case 7:
				// Bag screen: 7 columns, 3 rows visible, 20 pixels apart. The grid has bagSize
				// cells, so cells past the last loaded entry are drawn empty.
				layout[2] = 20;
				layout[1] = 3;
				layout[0] = 7;
				loadEntries(2);
				itemCount = game.hero.bagSize;
				return;

			case 8:
				// The skill tree opens on node 12.
				cursor = 12;
				return;

			case 9:
			{
				cursor = slot = questCount = 0;
				wrappedLines = null;
				// Fitting lines are the inner panel height (layout point 2 down to point 3, less 8
				// pixels of margin) over the line height. For example, a 120 pixel span with 14
				// pixel lines gives 112/14 = 8 lines.
				linesPerPage = (short) ((measureSpan(mode, 2, mode, 3, true) - 8) / painter.lineHeight);
				short [] context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				// Wrap width is the screen width minus the left margin twice (the panel is
				// centred), minus 10 more pixels.
				panelWidth = (short) (Renderer.width - (context[0] << 1) - 10);
				for (int i = 0; i < game.grid.length; ++i)
				{
					if (game.grid[i][0] == 1 || game.grid[i][0] == 2)
						++questCount;
				}
				// targetIndex -1 means the log was opened for browsing. It then shows the first
				// active quest, or returns with wrappedLines null when there is none. Otherwise
				// subMenu keeps the targeted row, so confirm can accept it.
				if ((subMenu = game.targetIndex) == -1)
				{
					int i = 0;
					while (true)
					{
						if (i >= game.grid.length)
							return;
						if (game.grid[i][0] == 1 || game.grid[i][0] == 2)
							break;
						++i;
					}
					// itemCount carries the quest's grid row here, not a count.
					itemCount = (short) i;
					wrapDescription(itemCount, panelWidth);
					break;
				}
				linesPerPage = (short) ((measureSpan(mode, 2, mode, 3, true) - 8) / painter.lineHeight);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				panelWidth = (short) (Renderer.width - (context[0] << 1) - 10);
				wrapDescription(subMenu, panelWidth);
				return;
			}

			case 10:
			{
				// Row spacing is the usable height shared among the rows, but at least 26 pixels,
				// and the visible row count follows from that spacing, capped at the row count.
				// For example, 80 pixels gives 80/4 = 20, raised to 26, so 80/26 = 3 of the 4 rows
				// show.
				int menuHeight = measureSpan(mode, 2, mode, 3, true) - 8;
				itemCount = 4;
				layout[2] = (byte) (menuHeight / itemCount);
				if (layout[2] < 26) layout[2] = 26;
				layout[1] = (byte) (menuHeight / layout[2]);
				if (layout[1] > itemCount)
				{
					layout[1] = (byte) itemCount;
					return;
				}
				break;
			}

			case 11:
			{
				int menuHeight = measureSpan(mode, 2, mode, 3, true) - 8;
				// Same sizing as the previous case for six rows: 200 pixels gives spacing 33 and
				// 200/33 = 6 rows, so the whole list shows.
				itemCount = 6;
				layout[2] = (byte) (menuHeight / itemCount);
				if (layout[2] < 26) layout[2] = 26;
				layout[1] = (byte) (menuHeight / layout[2]);
				if (layout[1] > itemCount)
				{
					layout[1] = (byte) itemCount;
					return;
				}
				break;
			}

			case 14:
				return;

			case 16:
				// Shop grid: 7 columns, 2 rows visible. subMenu comes from game.shopMode, so the
				// shop opens on the buy/sell root (0) or the craft root (1).
				layout[2] = 20;
				layout[1] = 2;
				layout[0] = 7;
				itemCount = game.hero.bagSize;
				subMenu = game.shopMode;
				cursor = 0;
				break;

			default:
				break;
		}
	}

	/**
	 * Switches on the key group, then on the screen code in actionCode. At the end it derives mode
	 * from that code and sets the dirty bit. Branches that close a menu or leave a shop page
	 * return early and leave mode at -1.
	 */
	final void handleKey(int keyCode, int actionCode)
	{
		switch (keyCode)
		{
			// -7 backs out: it closes the innermost popup, or leaves the screen when no popup is
			// open.
			case -7:
				switch (actionCode)
				{
					case 6:
						// Leaving a screen goes to screen 14, the main-menu grid that opens
						// screens 6 to 10. It drops pending messages and raises exitRequested.
						game.setScreen(0, 14, true);
						game.messages.removeAllElements();
						game.messages.trimToSize();
						game.exitRequested = true;
						break;

					case 7:
						// Stages 5 and 6 step back to the socket (3) or soul (4) popup they came
						// from. The other popups return to stage 0, and stage 0 leaves the screen.
						switch (stage)
						{
							case 0:
								cursor = 0;
								slot = 0;
								game.setScreen(0, 14, true);
								game.messages.removeAllElements();
								game.messages.trimToSize();
								game.exitRequested = true;
								break;
							case 1:
								listIndex = 0;
								// The option popup set flags, so they are cleared before another
								// popup is built.
								clearFlags();
								stage = 0;
								break;
							case 2:
								stage = 0;
								break;
							case 3:
								subCursor = 0;
								stage = 0;
								break;
							case 4:
								stage = 0;
								break;
							case 5:
								listIndex = 0;
								stage = 3;
								break;
							case 6:
								listIndex = 0;
								stage = 4;
								break;
							default:
								break;
						}
						break;

					case 8:
						switch (stage)
						{
							case 0:
								textScroll = 0;
								cursor = 0;
								game.setScreen(0, 14, true);
								game.messages.removeAllElements();
								game.messages.trimToSize();
								game.exitRequested = true;
								break;
							case 1:
								slot = 0;
								stage = 0;
								break;
							case 2:
								stage = 0;
								break;
							case 3:
								listIndex = 0;
								clearFlags();
								stage = 0;
								break;
							default:
								break;
						}
						break;

					case 9:
						// A quest opened by target (subMenu not -1) ignores back. Confirm is the
						// only key that leaves it, and confirm accepts it.
						if (subMenu == -1)
						{
							cursor = 0;
							game.targetIndex = -1;
							game.setScreen(0, 14, true);
							game.messages.removeAllElements();
							game.messages.trimToSize();
							game.exitRequested = true;
						}
						break;

					case 10:
						game.setScreen(0, 14, true);
						game.messages.removeAllElements();
						game.messages.trimToSize();
						game.exitRequested = true;
						break;

					case 11:
						if (stage == 0)
						{
							game.setScreen(0, 14, true);
							game.messages.removeAllElements();
							game.messages.trimToSize();
							game.exitRequested = true;
							break;
						}
						cursor = 0;
						stage = 0;
						break;

					case 14:
						// The main menu clears exitRequested and returns to the screen recorded in
						// painter.screenId.
						game.exitRequested = false;
						closeMenu();
						return;

					case 16:
						// Stages 1 and 2 are the buy and sell quantity pickers. Backing out
						// cancels the choice and resets the quantity to one.
						if (stage == 1)
						{
							stage = 0;
							subCursor = 0;
							break;
						}
						if (stage == 2)
						{
							stage = 0;
							subCursor = 0;
							break;
						}
						// At stage 0, either root (0 or 1) closes the shop, buy and sell (2, 3)
						// return to root 0, and craft (4) returns to root 1. Returning sets mode
						// to -1 and skips the trailing mode update.
						switch (subMenu)
						{
							case 0:
							case 1:
								closeMenu();
								return;
							case 2:
							case 3:
								textScroll = 0;
								subMenu = 0;
								cursor = 0;
								mode = -1;
								game.dirty |= 1;
								painter.refresh();
								return;
							case 4:
								textScroll = 0;
								subMenu = 1;
								cursor = 0;
								mode = -1;
								game.dirty |= 1;
								painter.refresh();
								return;
							default:
								break;
						}
						break;

					default:
						break;
				}
				painter.refresh();
				break;

			// -6, -5 and 53 confirm the current selection.
			case -6:
			case -5:
			case 53:
				switch (actionCode)
				{
					case 6:
						// Spends one attribute point on strength stats[7], agility stats[8] or
						// stamina stats[9], chosen by listIndex, each capped at 255. Stamina also
						// adds 3 to stats[5], the maximum life shown after the slash on the life
						// line.
						if (game.hero.attributePoints > 0)
						{
							switch (listIndex)
							{
								case 0:
									if (game.hero.stats[7] < 255)
									{
										game.hero.stats[7]++;
										game.hero.attributePoints--;
									}
									break;
								case 1:
									if (game.hero.stats[8] < 255)
									{
										game.hero.stats[8]++;
										game.hero.attributePoints--;
									}
									break;
								case 2:
									if (game.hero.stats[9] < 255)
									{
										game.hero.stats[9]++;
										game.hero.attributePoints--;
										game.hero.stats[5] += 3;
									}
									break;
								default:
									break;
							}
						}
						break;

					case 7:
						if (stage == 0)
						{
							// An equipped slot counts as filled when vars[14 + slot] > 0, since it
							// holds item id + 1. A bag cell needs a loaded entry. Empty cells open
							// nothing.
							if (subMenu == 0 && game.hero.vars[14 + slot] > 0)
							{
								flagEntryOptions(slot);
								stage = 1;
							}
							if (subMenu == 1 && entries != null && cursor < entries.length)
							{
								flagEntryOptions(cursor);
								stage = 1;
							}
							break;
						}
						if (stage == 1)
						{
							// Dispatches on the option code under listIndex, not on the row
							// number, because options lists only the codes available for this
							// item.
							switch (options[listIndex])
							{
								case 0:
								{
									// Shows texts[102] with the item name. Types below 3 go into
									// slot 0, and every other type goes into slot type - 2.
									String [] itemName = {""};
									Renderer.lookup(game.renderer.itemData, entries[cursor][0], 0, 0, itemName, false);
									Alerts.forGame(game).show(game.texts[102] + itemName[0], null, 2);
									// The old item's stats come off before it leaves the slot, and
									// the new item's go on once it is in. wearItem mode 1 only
									// appends to hero.items and does not reload entries, so
									// entries[cursor] still names the chosen row when mode 0 runs.
									if (entries[cursor][3] < 3)
									{
										applyStats(game.hero.itemSlots[0][0] - 1, entries[cursor][3], -1);
										wearItem(game.hero.itemSlots[0], 1, 0);
										wearItem(entries[cursor], 0, 0);
										applyStats(game.hero.itemSlots[0][0] - 1, game.hero.itemSlots[0][3], 1);
									}
									else
									{
										// For example, type 4 goes into slot 2: slot 2's current
										// item returns to the bag, then the chosen item takes its
										// place.
										applyStats(game.hero.itemSlots[entries[cursor][3] - 2][0] - 1, entries[cursor][3], -1);
										wearItem(game.hero.itemSlots[entries[cursor][3] - 2], 1, entries[cursor][3] - 2);
										// entries are reloaded by equipping, so the chosen row is copied first
										byte [] chosen = new byte[4];
										chosen[0] = entries[cursor][0];
										chosen[1] = entries[cursor][1];
										chosen[2] = entries[cursor][2];
										chosen[3] = entries[cursor][3];
										wearItem(entries[cursor], 0, entries[cursor][3] - 2);
										// Uses the copied id and type, because wearItem reloaded
										// entries and entries[cursor] may now be another row.
										applyStats(chosen[0], chosen[3], 1);
									}
									stage = 0;
									listIndex = 0;
									clearFlags();
									break;
								}

								case 2:
									// Consumes one unit. entries is reloaded only afterwards, so
									// entries[cursor][2] still holds the count before the use.
									// When that was 1, any shortcut in equipSlots[4] or [5]
									// pointing at this id is cleared.
									game.hero.useHeal(entries[cursor][0]);
									stockItem(entries[cursor][0], entries[cursor][3], -1, entries[cursor][1]);
									if (entries[cursor][2] <= 1)
									{
										if (entries[cursor][0] == game.hero.equipSlots[4]) game.hero.equipSlots[4] = -1;
										if (entries[cursor][0] == game.hero.equipSlots[5]) game.hero.equipSlots[5] = -1;
									}
									loadEntries(2);
									stage = 0;
									listIndex = 0;
									clearFlags();
									break;

								case 3:
									// Ids below 3 go into shortcut slot 4, all others into slot 5.
									if (entries[cursor][0] < 3)
										game.hero.equipSlots[4] = entries[cursor][0];
									else
										game.hero.equipSlots[5] = entries[cursor][0];
									stage = 0;
									listIndex = 0;
									clearFlags();
									break;

								case 4:
									// Soul refining opens the soul popup (stage 4), and inlay
									// opens the socket popup (stage 3).
									stage = 4;
									listIndex = 0;
									clearFlags();
									break;

								case 5:
									stage = 3;
									listIndex = 0;
									clearFlags();
									break;

								case 6:
									// Description opens the detail popup at its first line.
									scrollOffset = 0;
									stage = 2;
									listIndex = 0;
									clearFlags();
									break;

								case 7:
									// Discard asks for confirmation with texts[91]. It passes the
									// negative full count, so a stack empties at once, while
									// stockItem removes equipment one matching row at a time. It
									// then clears shortcuts to the id and reloads.
									if (Alerts.forGame(game).confirm(game.texts[91], 0))
									{
										stockItem(entries[cursor][0], entries[cursor][3], -entries[cursor][2], entries[cursor][1]);
										if (entries[cursor][0] == game.hero.equipSlots[4]) game.hero.equipSlots[4] = -1;
										if (entries[cursor][0] == game.hero.equipSlots[5]) game.hero.equipSlots[5] = -1;
										loadEntries(2);
										stage = 0;
										listIndex = 0;
										clearFlags();
									}
									break;

								default:
									break;
							}
							break;
						}
						if (stage == 3)
						{
							// Collects type-10 entries into stoneList rows of [id, count, entries
							// row]. The row index stays valid until the pick, because entries is
							// not reloaded in between. Stage 5 opens even with no stones and then
							// shows a no-materials message.
							scrollOffset = 0;
							game.hero.stoneCount = countStones();
							if (game.hero.stoneCount > 0)
							{
								game.hero.stoneList = new byte[game.hero.stoneCount][3];
								byte index = 0;
								for (int i = 0; i < entries.length; ++i)
								{
									if (entries[i][3] == 10)
									{
										game.hero.stoneList[index][0] = entries[i][0];
										game.hero.stoneList[index][1] = entries[i][2];
										game.hero.stoneList[index][2] = (byte) i;
										++index;
									}
								}
							}
							stage = 5;
							break;
						}
						if (stage == 4)
						{
							// Same as the stone list, but for type-11 entries feeding the soul
							// popup.
							scrollOffset = 0;
							game.hero.gemCount = countGems();
							if (game.hero.gemCount > 0)
							{
								game.hero.gemList = new byte[game.hero.gemCount][3];
								byte index = 0;
								for (int i = 0; i < entries.length; ++i)
								{
									if (entries[i][3] == 11)
									{
										game.hero.gemList[index][0] = entries[i][0];
										game.hero.gemList[index][1] = entries[i][2];
										game.hero.gemList[index][2] = (byte) i;
										++index;
									}
								}
							}
							stage = 6;
							break;
						}
						if (stage == 5)
						{
							if (game.hero.stoneCount > 0)
							{
								// Puts the chosen stone into socket subCursor. The socket stores
								// column 2 of the stone's itemData row, the stone id offset by
								// slotLimit, and the view then returns to the socket popup.
								setSlotItem(cursor, Renderer.lookup(painter.itemData, game.hero.stoneList[listIndex][0] + game.hero.slotLimit, 2, 0, null, false));
								listIndex = 0;
								stage = 3;
							}
							break;
						}
						if (stage == 6 && game.hero.gemCount > 0)
						{
							// Sets the soul from column 2 of the chosen entry's itemData row, then
							// returns to the soul popup.
							setEnhance(cursor, Renderer.lookup(painter.itemData, game.hero.gemList[listIndex][0] + game.hero.slotLimit, 2, 0, null, false));
							listIndex = 0;
							stage = 4;
						}
						break;

					case 8:
						if (stage == 0)
						{
							// Builds the skill's option list and opens it as stage 3.
							flagItemOptions(cursor);
							stage = 3;
							break;
						}
						if (stage == 1)
						{
							// Puts the skill in shortcut slot `slot` and clears it from the other
							// three, so afterwards it sits in at most one of slots 0..3.
							game.hero.equipSlots[slot] = (byte) cursor;
							for (int n = 0; n < 4; ++n)
							{
								if (n != slot && cursor == game.hero.equipSlots[n]) game.hero.equipSlots[n] = -1;
							}
							break;
						}
						if (stage == 3)
						{
							switch (options[listIndex])
							{
								case 1:
								{
									// Column 10 holds two prerequisites as
									// skill/level%skill/level, where skill -1 means none, and both
									// must hold. For example, 3/2%-1/0 needs skill 3 at level 2 or
									// more. The skill must also be below its maximum (column 9)
									// and a skill point must be free. On success, columns 1 and 8
									// are re-read into skillTable[cursor][3] and [5].
									boolean conditionRequired = true;
									String [] entryInfo = {""};
									Renderer.lookup(painter.attrData, cursor, 10, 0, entryInfo, false);
									byte maxLevel = (byte) Renderer.lookup(game.renderer.attrData, cursor, 9, 0, null, false);
									String [] requirements = Renderer.split(entryInfo[0], '%');
									String [] firstRequirement = Renderer.split(requirements[0], '/');
									String [] secondRequirement = Renderer.split(requirements[1], '/');
									if (Integer.parseInt(firstRequirement[0]) != -1
											&& game.hero.skillTable[Integer.parseInt(firstRequirement[0])][1] < Integer.parseInt(firstRequirement[1]))
									{
										conditionRequired = false;
									}
									if (Integer.parseInt(secondRequirement[0]) != -1
											&& game.hero.skillTable[Integer.parseInt(secondRequirement[0])][1] < Integer.parseInt(secondRequirement[1]))
									{
										conditionRequired = false;
									}
									if (conditionRequired)
									{
										if (game.hero.skillTable[cursor][1] < maxLevel)
										{
											if (game.hero.skillPoints >= 1)
											{
												game.hero.skillTable[cursor][1]++;
												game.hero.skillPoints--;
												game.hero.skillTable[cursor][3] = (byte) Renderer.lookup(game.renderer.attrData, cursor, 1, 0, null, false);
												game.hero.skillTable[cursor][5] = (byte) Renderer.lookup(game.renderer.attrData, cursor, 8, 0, null, false);
											}
											else
											{
												Alerts.forGame(game).show(game.texts[93] + "1", null, 2);
											}
										}
										else
										{
											Alerts.forGame(game).show(game.texts[94], null, 2);
										}
									}
									else
									{
										Alerts.forGame(game).show("未达到加点要求", null, 2);
									}
									// The popup closes whatever the outcome.
									stage = 0;
									clearFlags();
									break;
								}

								case 3:
									// A skill can only be put on a shortcut once learned (level
									// above 0); otherwise texts[96] is shown.
									if (game.hero.skillTable[cursor][1] > 0)
									{
										listIndex = 0;
										stage = 1;
									}
									else
									{
										Alerts.forGame(game).show(game.texts[96], null, 2);
									}
									clearFlags();
									break;

								case 6:
									scrollOffset = 0;
									listIndex = 0;
									stage = 2;
									clearFlags();
									break;

								default:
									break;
							}
						}
						break;

					case 9:
						if (subMenu != -1)
						{
							// Accepting sets the quest's grid state to 1, clears the target and
							// closes the log.
							game.grid[subMenu][0] = 1;
							game.targetIndex = -1;
							closeMenu();
							return;
						}
						break;

					case 10:
						painter.refresh();
						// Screen 10 hands the choice to painter.selectOption and closes the menu
						// when it returns true.
						if (painter.selectOption(listIndex, 0))
						{
							closeMenu();
							return;
						}
						break;

					case 11:
						if (stage == 0)
						{
							// Rows 0..2 open sub-panels 1..3. Row 3 is a level-up offer, row 4 a
							// one-time offer tracked in flags[3], and row 5 grows the bag by 14
							// cells, two rows of the 7-column grid.
							switch (listIndex)
							{
								case 0:
									stage = 1;
									break;
								case 1:
									stage = 2;
									break;
								case 2:
									stage = 3;
									break;
								case 3:
									// Allowed below level 99 and while payCounts[7] < 2. Success
									// grants 2 * (flags[2] + 1) rounds, each adding the experience
									// still missing from the current bar, so the first success
									// gives 2 rounds and the next 4.
									if (game.hero.vars[5] < 99 && painter.payCounts[7] < 2 && game.purchase(7, 2, 7))
									{
										painter.payCounts[7] = 0;
										for (int i = 0; i < 2 * (painter.flags[2] + 1); ++i)
										{
											game.hero.addExp(game.hero.expBar[1] - game.hero.expBar[0], true);
										}
										painter.flags[2]++;
										popup = new Popup(game);
										popup.commit();
										popup = null;
										break;
									}
									if (game.hero.vars[5] == 99)
									{
										Alerts.forGame(game).show("等级已经最高", null, 2);
									}
									break;
								case 4:
									if (painter.flags[3] == 0 && painter.payCounts[10] < 2 && game.purchase(15, 2, 10))
									{
										painter.flags[3] = 1;
										popup = new Popup(game);
										popup.commit();
										popup = null;
										break;
									}
									if (painter.flags[3] == 1)
									{
										Alerts.forGame(game).show("已经购买", null, 2);
									}
									break;
								case 5:
									if (game.purchase(4, 1, -1))
									{
										game.hero.bagSize += 14;
									}
									break;
								default:
									break;
							}
							break;
						}
						if (stage == 1)
						{
							// Cursor 0 sets flags[0] to 2 and cursor 1 sets it to 1, the latter
							// only while flags[0] is 0. Either non-zero value makes the energy
							// line show a cap of 200 instead of 100.
							if (cursor == 0)
							{
								if (painter.flags[0] != 2 && painter.payCounts[2] < 2 && game.purchase(0, 2, 2))
								{
									painter.flags[0] = 2;
									popup = new Popup(game);
									popup.commit();
									popup = null;
									break;
								}
								if (painter.flags[0] == 2)
								{
									Alerts.forGame(game).show("已经购买超级能量", null, 2);
								}
								break;
							}
							if (painter.flags[0] < 1 && game.purchase(1, 1, -1))
							{
								painter.flags[0] = 1;
								popup = new Popup(game);
								popup.commit();
								popup = null;
								// a full bag leaves the item on the map next to the hero
								if (!game.hero.grantItem(99, 6, 10, true))
								{
									// The drop row is [99, x, y, 6, 10], matching the grantItem
									// arguments. The position is the hero's tile plus the world
									// origin, converted by mapPosition.
									short [] drop = new short[5];
									short [] position = new short[2];
									int tileX = (short) game.hero.vars[0] + game.world.origin[0][0];
									int tileY = (short) game.hero.vars[1] + game.world.origin[0][1];
									drop[0] = 99;
									drop[3] = 6;
									drop[4] = 10;
									game.mapPosition(tileX, tileY, position);
									drop[1] = position[0];
									drop[2] = position[1];
									game.world.drops.addElement(drop);
								}
								break;
							}
							if (painter.flags[0] == 1)
							{
								Alerts.forGame(game).show("已经购买2倍能量槽", null, 2);
								break;
							}
							if (painter.flags[0] == 2)
							{
								Alerts.forGame(game).show("已经购买超级能量", null, 2);
							}
							break;
						}
						if (stage == 2)
						{
							// Cursor 0 sets the experience flag flags[1] to 4, and cursor 1 sets
							// it to 1 but only while it is 0. The messages report which level is
							// already active.
							if (cursor == 0)
							{
								if (painter.flags[1] != 4 && painter.payCounts[0] < 2 && game.purchase(2, 2, 0))
								{
									painter.flags[1] = 4;
									popup = new Popup(game);
									popup.commit();
									popup = null;
									break;
								}
								if (painter.flags[1] == 4)
								{
									Alerts.forGame(game).show("目前经验倍数已为5倍", null, 2);
								}
								break;
							}
							if (painter.flags[1] < 1 && game.purchase(3, 1, -1))
							{
								painter.flags[1] = 1;
								popup = new Popup(game);
								popup.commit();
								popup = null;
								break;
							}
							if (painter.flags[1] == 1)
							{
								Alerts.forGame(game).show("为您所想！5倍经验就在楼上！打怪练级的不二选择！", null, 2);
								break;
							}
							if (painter.flags[1] == 4)
							{
								Alerts.forGame(game).show("目前经验倍数已为5倍", null, 2);
							}
							break;
						}
						if (stage == 3)
						{
							// Adds 30000 or 10000 gold, capped at 999999.
							if (cursor == 0)
							{
								if (painter.payCounts[1] < 2 && game.purchase(8, 2, 1))
								{
									painter.payCounts[1] = 0;
									popup = new Popup(game);
									popup.commit();
									popup = null;
									game.hero.gold += 30000;
									if (game.hero.gold > 999999) game.hero.gold = 999999;
								}
								break;
							}
							if (game.purchase(9, 1, -1))
							{
								game.hero.gold += 10000;
								if (game.hero.gold > 999999) game.hero.gold = 999999;
							}
						}
						break;

					case 14:
						// Opens screen cursor + 6, so main-menu entries 0..4 open screens 6..10.
						game.setScreen(0, cursor + 6, true);
						game.messages.removeAllElements();
						game.messages.trimToSize();
						game.exitRequested = true;
						break;

					case 16:
						switch (subMenu)
						{
							case 0:
								switch (cursor)
								{
									case 0:
										// Buy lists this shop's stock, one cell per entry. Sell
										// shows the bag with bagSize cells, some empty.
										subMenu = 2;
										cursor = 0;
										loadEntries(1);
										itemCount = (short) entries.length;
										break;
									case 1:
										subMenu = 3;
										cursor = 0;
										loadEntries(2);
										itemCount = game.hero.bagSize;
										break;
									case 2:
										closeMenu();
										return;
									default:
										break;
								}
								break;

							case 1:
								switch (cursor)
								{
									case 0:
										// Craft lists the recipes the hero can use. entries is
										// null when there are none, so the count becomes 0.
										subMenu = 4;
										cursor = 0;
										loadEntries(3);
										itemCount = (short) (entries == null ? 0 : entries.length);
										break;
									case 1:
										closeMenu();
										return;
									default:
										break;
								}
								break;

							case 2:
								if (stage == 0)
								{
									short cost;
									// A price of exactly 1 is not bought here. paint shows such a
									// price with the 元 suffix.
									if ((cost = getPrice(entries[cursor], 0)) != 1)
									{
										if (entries[cursor][3] <= 7)
										{
											// alertFlags[1] is raised the first time gold falls
											// short and is never lowered here.
											if (game.hero.gold < cost && painter.alertFlags[1] == 0)
											{
												painter.alertFlags[1] = 1;
											}
											if (game.hero.gold >= cost)
											{
												if (buyItem(entries[cursor], 1))
												{
													game.hero.gold -= cost;
													// Marking an equipment id as owned is what makes its
													// recipes appear in loadEntries(3).
													if (entries[cursor][3] < 8 && entries[cursor][0] < game.hero.ownedFlags.length)
													{
														game.hero.ownedFlags[entries[cursor][0]] = 1;
													}
													Alerts.forGame(game).show("成功购买" + getLabel(cursor, 0) + "X1", null, 2);
												}
											}
											else
											{
												Alerts.forGame(game).show(game.texts[85], null, 2);
											}
										}
										else
										{
											// Stackables have a cap of 99 held, so the picker
											// allows up to 99 minus the current stock. For
											// example, holding 97 allows 2. At 0 the purchase is
											// refused.
											maxAmount = (byte) (99 - getStock(entries[cursor][0]));
											if (maxAmount == 0)
											{
												Alerts.forGame(game).show(game.texts[40] + ",不能购买", null, 2);
											}
											else
											{
												stage = 1;
											}
										}
									}
									break;
								}
								if (stage == 1)
								{
									// Buys subCursor + 1 units: price 50 with subCursor 2 costs
									// 150. Success or lack of gold closes the picker. If buyItem
									// refuses, stage stays as buyItem left it.
									short cost = getPrice(entries[cursor], 0);
									if (game.hero.gold < cost * (subCursor + 1) && painter.alertFlags[1] == 0)
									{
										painter.alertFlags[1] = 1;
									}
									if (game.hero.gold >= cost * (subCursor + 1))
									{
										if (buyItem(entries[cursor], subCursor + 1))
										{
											game.hero.gold -= cost * (subCursor + 1);
											Alerts.forGame(game).show("成功购买" + getLabel(cursor, 0) + "X" + (subCursor + 1), null, 2);
											stage = 0;
											subCursor = 0;
										}
									}
									else
									{
										Alerts.forGame(game).show(game.texts[85], null, 2);
										stage = 0;
										subCursor = 0;
									}
								}
								break;

							case 3:
								if (stage == 0)
								{
									if (entries != null && cursor < entries.length)
									{
										// Equipment sells one piece for a quarter of the price,
										// rounded down: 150 gives 37. Gold is capped at 999999,
										// and the bag is reloaded because the row is gone.
										if (entries[cursor][3] <= 7)
										{
											short cost = getPrice(entries[cursor], 0);
											game.hero.gold += cost / 4;
											if (game.hero.gold > 999999) game.hero.gold = 999999;
											stockItem(entries[cursor][0], entries[cursor][3], -1, entries[cursor][1]);
											Alerts.forGame(game).show(game.texts[86] + (cost / 4), null, 2);
											loadEntries(2);
											textScroll = 0;
										}
										else
										{
											// Stackables open the sell picker with the held count
											// as the limit.
											maxAmount = getStock(entries[cursor][0]);
											stage = 2;
										}
									}
									break;
								}
								if (stage == 2)
								{
									// The quarter is taken before multiplying, so price 150 for 3
									// units gives 37 * 3 = 111, the same figure the picker shows.
									short cost = getPrice(entries[cursor], 0);
									game.hero.gold += cost / 4 * (subCursor + 1);
									if (game.hero.gold > 999999) game.hero.gold = 999999;
									stockItem(entries[cursor][0], entries[cursor][3], -(subCursor + 1), entries[cursor][1]);
									Alerts.forGame(game).show(game.texts[86] + (cost / 4 * (subCursor + 1)), null, 2);
									loadEntries(2);
									textScroll = 0;
									stage = 0;
									subCursor = 0;
								}
								break;

							case 4:
								if (entries != null && cursor < entries.length)
								{
									short cost = getPrice(entries[cursor], 0);
									byte [][] recipe = getRecipe(entries[cursor][0], entries[cursor][1]);
									// Needs half the price in gold, the base item from recipe row
									// 0, and both materials in their quantities. Material ids are
									// socketData rows offset by slotBase.
									if (game.hero.gold >= cost / 2 && game.countItem(recipe[0][0], true, true) >= recipe[0][1]
											&& game.countItem(recipe[1][0] + game.hero.slotBase, false, true) >= recipe[1][1]
											&& game.countItem(recipe[2][0] + game.hero.slotBase, false, true) >= recipe[2][1])
									{
										applyRecipe(recipe, cost);
									}
									else
									{
										// texts[85] reports missing gold and takes priority;
										// texts[87] reports missing parts.
										if (game.hero.gold < cost / 2)
											Alerts.forGame(game).show(game.texts[85], null, 2);
										else
											Alerts.forGame(game).show(game.texts[87], null, 2);
									}
								}
								break;

							default:
								break;
						}
						break;

					default:
						break;
				}
				painter.refresh();
				break;

			// Direction keys. moveCursor treats -1/50 and -2/56 as row moves and -3/52 and -4/54
			// as column moves. Each branch steps the selection of the current screen and popup.
			case -4:
			case -3:
			case -2:
			case -1:
			case 50:
			case 52:
			case 54:
			case 56:
				switch (actionCode)
				{
					case 6:
						listIndex = (byte) Renderer.step(listIndex, 3, keyCode, 2);
						break;

					case 7:
						if (stage == 0)
						{
							switch (subMenu)
							{
								case 0:
									// Down from the bottom row of equipped slots (slot 4 or 5)
									// enters the bag grid at cell 0.
									if (slot >= 4 && (keyCode == -2 || keyCode == 56))
									{
										subMenu = 1;
										slot = 0;
										cursor = 0;
										break;
									}
									// The equipped slots form a grid of 3 rows and 2 columns, last
									// index 5.
									slot = (short) moveCursor(slot, 3, 2, 5, keyCode);
									break;

								case 1:
								{
									// Up from the bag's top row returns to equipped slot 4.
									if (cursor < layout[0] && (keyCode == -1 || keyCode == 50))
									{
										subMenu = 0;
										slot = 4;
										cursor = 0;
										break;
									}
									// Row count is itemCount over columns, rounded up. 28 cells in
									// 7 columns give 4 + 6/7 = 4, and 30 cells give 4 + 8/7 = 5.
									int rows = itemCount / layout[0] + (itemCount % layout[0] + (layout[0] - 1)) / layout[0];
									cursor = (short) moveCursor(cursor, rows, layout[0], itemCount - 1, keyCode);
									break;
								}

								default:
									break;
							}
							break;
						}
						if (stage == 1)
						{
							listIndex = (byte) Renderer.step(listIndex, options.length, keyCode, 2);
							break;
						}
						if (stage == 2)
						{
							// 110/lineHeight lines fit, and scrolling allows length - visible + 1
							// start positions. For example, 12 lines of 14 pixels fit 7 and allow
							// starts 0..5.
							int visibleLines = 110 / painter.lineHeight;
							if (detailLines.length > visibleLines)
							{
								scrollOffset = Renderer.step(scrollOffset, detailLines.length - visibleLines + 1, keyCode, 2);
							}
							break;
						}
						if (stage == 3)
						{
							// Moves among the item's sockets. An equipped slot's id is vars[14 +
							// slot] - 1, because the slot stores id + 1.
							byte sockets = getSocketCount(subMenu == 1 ? entries[cursor][0] : game.hero.vars[14 + slot] - 1);
							subCursor = (byte) Renderer.step(subCursor, sockets, keyCode, 1);
							break;
						}
						if (stage == 5)
						{
							if (game.hero.stoneCount > 0)
							{
								// Four rows show. Once listIndex passes 2, the offset keeps the
								// selection on the last row: listIndex 5 gives offset 2 and shows
								// rows 2..5.
								listIndex = (byte) Renderer.step(listIndex, game.hero.stoneCount, keyCode, 2);
								if (listIndex > 2) scrollOffset = listIndex - 3;
							}
							break;
						}
						if (stage == 6 && game.hero.gemCount > 0)
						{
							listIndex = (byte) Renderer.step(listIndex, game.hero.gemCount, keyCode, 2);
							if (listIndex > 2) scrollOffset = listIndex - 3;
						}
						break;

					case 8:
						if (stage == 0)
						{
							// Moving to another skill restarts the description ticker. A node with
							// an empty column 6 does not move.
							textScroll = 0;
							String [] itemInfo = {""};
							Renderer.lookup(painter.attrData, cursor, 6, 0, itemInfo, false);
							if (!itemInfo[0].equals(""))
							{
								// neighbour skills in the tree: down, right, up, left
								String [] links = Renderer.split(itemInfo[0], '/');
								if (keyCode == -2 || keyCode == 56)
									cursor = (short) Integer.parseInt(links[0]);
								else if (keyCode == -4 || keyCode == 54)
									cursor = (short) Integer.parseInt(links[1]);
								else if (keyCode == -1 || keyCode == 50)
									cursor = (short) Integer.parseInt(links[2]);
								else
									cursor = (short) Integer.parseInt(links[3]);
							}
							break;
						}
						if (stage == 1)
						{
							slot = (byte) Renderer.step(slot, 4, keyCode, 1);
							break;
						}
						if (stage == 2)
						{
							// Rewraps the description to count its lines, then bounds the scroll
							// by the 116/lineHeight lines that fit.
							String [] itemInfo = {""};
							Renderer.lookup(painter.attrData, cursor, 7, 0, itemInfo, false);
							String [] descLines = painter.wrap(getSkillName(cursor) + "：\n" + itemInfo[0], 102, false, 0, true);
							int visibleLines = 116 / painter.lineHeight;
							if (descLines.length > visibleLines)
							{
								scrollOffset = Renderer.step(scrollOffset, descLines.length - visibleLines + 1, keyCode, 2);
							}
							break;
						}
						if (stage == 3)
						{
							listIndex = (byte) Renderer.step(listIndex, options.length, keyCode, 2);
						}
						break;

					case 9:
						if (subMenu == -1)
						{
							// Left or right changes quest and resets the line scroll. The new
							// quest is the slot-th grid row with state 1 or 2, found by a linear
							// scan, and it is rewrapped.
							if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54)
								cursor = 0;
							slot = (byte) Renderer.step(slot, questCount, keyCode, 1);
							byte index = 0;
							for (int i = 0; i < game.grid.length; ++i)
							{
								if (game.grid[i][0] == 1 || game.grid[i][0] == 2)
								{
									if (index == slot)
									{
										itemCount = (short) i;
										wrapDescription(itemCount, panelWidth);
										break;
									}
									++index;
								}
							}
						}
						// The line scroll stays between 0 and the number of lines that do not fit
						// on one page.
						if (wrappedLines != null)
							cursor = (byte) Renderer.step(cursor, wrappedLines.length - linesPerPage + 1, keyCode, 2);
						break;

					case 10:
						// The four-row list of screen 10.
						listIndex = (byte) Renderer.step(listIndex, 4, keyCode, 6);
						break;

					case 11:
						if (stage == 0)
						{
							// The six-row purchase list at stage 0; inside a sub-panel the cursor
							// picks one of two choices.
							listIndex = (byte) Renderer.step(listIndex, 6, keyCode, 6);
							break;
						}
						cursor = (byte) Renderer.step(cursor, 2, keyCode, 6);
						break;

					case 14:
						// The main menu is two columns and three rows, with the index taken as 2 *
						// row + column. Row 2, column 1 would give 5, but only entries 0..4 exist,
						// so it becomes 4 with column 0.
						subCursor = (byte) Renderer.step(subCursor, 2, keyCode, 5);
						listIndex = (byte) Renderer.step(listIndex, 3, keyCode, 6);
						cursor = (byte) (2 * listIndex + subCursor);
						if (cursor > 4)
						{
							cursor = 4;
							subCursor = 0;
						}
						break;

					case 16:
						switch (subMenu)
						{
							case 0:
								// The buy/sell root has three entries and the craft root two.
								cursor = (byte) Renderer.step(cursor, 3, keyCode, 2);
								break;
							case 1:
								cursor = (byte) Renderer.step(cursor, 2, keyCode, 2);
								break;
							case 2:
							case 3:
							case 4:
								if (stage == 0)
								{
									textScroll = 0;
									// The shop grids use the same rounded-up row count as the bag
									// grid.
									int rows = itemCount / layout[0] + (itemCount % layout[0] + (layout[0] - 1)) / layout[0];
									cursor = (short) moveCursor(cursor, rows, layout[0], itemCount - 1, keyCode);
									break;
								}
								if (stage == 1)
								{
									// Quantity index runs 0..maxAmount - 1 and is shown plus one.
									subCursor = (byte) Renderer.step(subCursor, maxAmount, keyCode, 1);
									break;
								}
								if (stage == 2)
								{
									subCursor = (byte) Renderer.step(subCursor, maxAmount, keyCode, 1);
								}
								break;
							default:
								break;
						}
						break;

					default:
						break;
				}
				painter.refresh();
				break;

			case 48:
				switch (actionCode)
				{
					case 8:
						painter.refresh();
						break;
					default:
						break;
				}
				painter.refresh();
				break;

			default:
				break;
		}
		// Screen codes 10 and 11 map to layout screens 6 and 7, and the other codes map to code -
		// 6.
		if (actionCode != 10 && actionCode != 11)
			mode = (byte) (actionCode - 6);
		else
			mode = (byte) (actionCode - 4);
		game.dirty |= 1;
	}

	/**
	 * Draws the screen given by state. Positions come from numbered layout points of screen mode,
	 * each returned as [x, y]. States other than 0..3, 6..8 and 10 draw nothing, and each drawn
	 * state clears game.dirty.
	 */
	final void paint(Graphics graphics, int state)
	{
		short [] context;
		short [] box;
		short x, y;
		int selX = -1;
		int selY = -1;

		switch (state)
		{
			case 0:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				// Panels are centred: their width is the screen width less the left x twice, and
				// pairs of layout points give the top and bottom edges.
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), context[1] - y, 13687019, 16, 16, 0, 5, 3);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 4);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 5);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), context[1] - y, 13687019, 16, 16, 0, 5, 3);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 6);
				Renderer.drawLabel("等级", context[0] + 5, context[1], graphics, 5912108, 13669736, 20);
				drawText(graphics, context[0] + 42, context[1] + 5, game.hero.vars[5] + "");

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 8);
				Renderer.drawLabel("生命", context[0] + 5, context[1], graphics, 5912108, 13669736, 20);
				// Current life is clamped to maximum life while drawing, and the clamp writes back
				// into hero.stats.
				if (game.hero.stats[3] > game.hero.stats[5])
					game.hero.stats[3] = game.hero.stats[5];
				drawText(graphics, context[0] + 42, context[1] + 5, game.hero.stats[3] + "/" + game.hero.stats[5]);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 9);
				Renderer.drawLabel("能量", context[0] + 5, context[1], graphics, 5912108, 13669736, 20);
				// The energy cap reads 100 until an energy purchase sets renderer flags[0], then
				// 200.
				if (game.renderer.flags[0] == 0)
					drawText(graphics, context[0] + 37, context[1] + 5, game.hero.stats[20] + "/100");
				else
					drawText(graphics, context[0] + 37, context[1] + 5, game.hero.stats[20] + "/200");

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 10);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 11);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("力量", x + 5, y + 1, graphics, 5912108, 13669736, 20);
				drawText(graphics, x + 37, y + 5, Math.min(game.hero.stats[7], 255) + "");
				// A plus marker appears beside a stat while points are free and the stat is below
				// 255.
				if (game.hero.attributePoints > 0 && game.hero.stats[7] < 255)
					painter.drawImage(graphics, painter.icons, x + 55 + 6, y + 5, 6, 12, null);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 12);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 13);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("敏捷", x + 5, y + 1, graphics, 5912108, 13669736, 20);
				drawText(graphics, x + 37, y + 5, Math.min(game.hero.stats[8], 255) + "");
				if (game.hero.attributePoints > 0 && game.hero.stats[8] < 255)
					painter.drawImage(graphics, painter.icons, x + 55 + 6, y + 5, 6, 12, null);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 14);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 15);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("体力", x + 5, y + 1, graphics, 5912108, 13669736, 20);
				drawText(graphics, x + 37, y + 5, Math.min(game.hero.stats[9], 255) + "");
				if (game.hero.attributePoints > 0 && game.hero.stats[9] < 255)
					painter.drawImage(graphics, painter.icons, x + 55 + 6, y + 5, 6, 12, null);
				Renderer.drawLabel("属性点：", x + 5, context[1], graphics, 5912108, 13669736, 20);
				drawText(graphics, x + 57, context[1] + 5, game.hero.attributePoints + "");

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 16);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 17);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("攻击", x + 5, y + 1, graphics, 5912108, 13669736, 20);
				// Shown attack is the stats[21] base plus half the strength, rounded down: 20 with
				// strength 15 gives 27.
				drawText(graphics, x + 37, y + 5, (game.hero.stats[21] + game.hero.stats[7] / 2) + "");

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 18);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 19);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("防御", x + 5, y + 1, graphics, 5912108, 13669736, 20);
				// Shown defense is stats[12] plus half the agility plus the stamina: 10 + 9/2 + 6
				// = 20.
				drawText(graphics, x + 37, y + 5, (game.hero.stats[12] + game.hero.stats[8] / 2 + game.hero.stats[9]) + "");

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 20);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 21);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("暴击", x + 5, y + 1, graphics, 5912108, 13669736, 20);
				// The soul adds critical chance only when it is a positive multiple of 3: soul 6
				// gives (6/3 + 1) * 5 = 15, and soul 4 gives nothing. The rest is bonusPct,
				// agility/20 and bonusSlots[0].
				int extraRate = 0;
				if (game.hero.itemSlots[0][4] % 3 == 0 && game.hero.itemSlots[0][4] > 0)
					extraRate = (game.hero.itemSlots[0][4] / 3 + 1) * 5;
				drawText(graphics, x + 37, y + 5, (game.hero.bonusPct + game.hero.stats[8] / 20 + game.hero.bonusSlots[0] + extraRate) + "%");

				// Layout points 11, 13 and 15 are the lower-right corners of the strength, agility
				// and stamina boxes, reached by (listIndex << 1) + 11. The offset dv cycles
				// through 1..3 pixels with the frame counter to animate the marker.
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, (listIndex << 1) + 11);
				selX = context[0] - 12;
				selY = context[1] - 12;
				if (selX != -1 && selY != -1)
				{
					int dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
				}

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
				drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				break;
			}

			case 1:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), context[1] - y, 13687019, 16, 16, 0, 5, 3);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 6);
				short statsX = context[0];
				short statsY = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 7);
				painter.drawPanel(graphics, statsX, statsY, box[0] - statsX, box[1] - statsY, 13687019, 16, 16, 0, 5, 2);
				painter.drawImage(graphics, painter.icons, box[0] + 23, statsY, 6, 16, null);
				if (game.hero.stats[3] > game.hero.stats[5])
					game.hero.stats[3] = game.hero.stats[5];
				// The bag screen repeats the maximum life, attack, defense and critical figures,
				// using the same formulas as the attribute screen.
				game.renderer.drawText(graphics, box[0] + 35, statsY + 2, game.hero.stats[5] + "", false, null, 6, 5);
				painter.drawImage(graphics, painter.icons, box[0] + 22, statsY + 15, 6, 17, null);
				game.renderer.drawText(graphics, box[0] + 35, statsY + 16, (game.hero.stats[21] + game.hero.stats[7] / 2) + "", false, null, 6, 5);
				painter.drawImage(graphics, painter.icons, box[0] + 22, statsY + 30, 6, 18, null);
				game.renderer.drawText(graphics, box[0] + 35, statsY + 31, (game.hero.stats[12] + game.hero.stats[8] / 2 + game.hero.stats[9]) + "", false, null, 6, 5);
				painter.drawImage(graphics, painter.icons, box[0] + 22, statsY + 45, 6, 19, null);
				int extraRate = 0;
				if (game.hero.itemSlots[0][4] % 3 == 0 && game.hero.itemSlots[0][4] > 0)
					extraRate = (game.hero.itemSlots[0][4] / 3 + 1) * 5;
				game.renderer.drawText(graphics, box[0] + 35, statsY + 46, (game.hero.bonusPct + game.hero.stats[8] / 20 + game.hero.bonusSlots[0] + extraRate) + "%", false, null, 6, 5);
				painter.drawImage(graphics, game.hero.portraits[0], box[0] - (box[0] - statsX) / 2 + 4, box[1] - 16, game.frames[0] / 2, -1, game.tint);
				// The six equipped slots sit at layout points 8..13, and a filled slot shows its
				// icon. Slot 0 holding a type-1 item uses icon 0 instead of 1.
				for (int i = 0; i < 6; ++i)
				{
					context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, i + 8);
					painter.drawImage(graphics, painter.cursor, context[0], context[1], 4, 4, null);
					if (i == slot)
					{
						selX = context[0];
						selY = context[1];
					}
					if (game.hero.vars[i + 14] > 0)
					{
						if (i == 0 && game.hero.itemSlots[0][3] == 1)
							painter.drawImage(graphics, painter.icons, context[0] - 7, context[1] - 7, 9, i, null);
						else
							painter.drawImage(graphics, painter.icons, context[0] - 7, context[1] - 7, 9, i + 1, null);
					}
				}
				// The blinking frame marks the equipped slot while subMenu is 0 and the bag cell
				// while it is 1.
				if (selX != -1 && selY != -1 && subMenu == 0)
				{
					int dv = game.frames[0] / 4 % 2;
					painter.drawImage(graphics, painter.cursor, selX, selY, dv + 11, -1, null);
				}

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 14);
				painter.drawImage(graphics, painter.icons, context[0], context[1], 9, 20, null);
				game.renderer.drawText(graphics, context[0] + 18, context[1] + 2, game.hero.gold + "", false, null, 6, 6);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 4);
				x = context[0];
				y = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 5);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), box[1] - y, 13687019, 16, 16, 0, 5, 3);

				byte space = layout[2];
				byte cols = layout[0];
				// Padding centres the grid in its panel, assuming 16 pixel cells spaced `space`
				// apart. Rows past layout[1] are paged, not scrolled.
				int padX = (box[0] - x - space * (cols - 1) - 16) / 2;
				int padY = (box[1] - y - space * (layout[1] - 1) - 16) / 2;
				int totalRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
				int visibleRows = totalRows;
				if (totalRows > layout[1]) visibleRows = layout[1];
				// The first cell shown is the start of the cursor's page. With 7 columns and 3
				// rows a page holds 21 cells, so cursor 23 shows cells 21..41.
				int firstIndex = cursor / (visibleRows * cols) * (visibleRows * cols);
				int top = y + padY - 12;
				int k = 0;
				for (int j = 0; j < visibleRows; ++j)
				{
					for (int i = 0; i < cols; ++i)
					{
						k = j * cols + i + firstIndex;
						int drawX = x + i * space + padX;
						// Cells past itemCount are not drawn. Cells past entries.length are drawn
						// as empty frames.
						if (k >= itemCount) break;
						painter.drawImage(graphics, painter.cursor, drawX + 8, top + 8, 4, 4, null);
						if (entries != null && k < entries.length)
						{
							painter.drawImage(graphics, painter.icons, drawX + 1, top + 1, 9, entries[k][3] - 1, null);
							// Counts of 10 or more start 5 pixels further left to fit two digits.
							if (entries[k][2] > 9)
								game.renderer.drawText(graphics, drawX + 6, top + 7, entries[k][2] + "", false, null, 6, 5);
							else
								game.renderer.drawText(graphics, drawX + 11, top + 7, entries[k][2] + "", false, null, 6, 5);
						}
						if (k == cursor)
						{
							selX = drawX + 8;
							selY = top + 8;
						}
					}
					if (k >= itemCount) break;
					top += space;
				}
				if (selX != -1 && selY != -1 && subMenu == 1)
				{
					int dv = game.frames[0] / 4 % 2;
					painter.drawImage(graphics, painter.cursor, selX, selY, dv + 11, -1, null);
				}
				// The up arrow shows on any page after the first. The down arrow shows before the
				// last page, which starts at (itemCount - 1) / pageSize * pageSize.
				if (cursor >= visibleRows * cols)
					painter.drawImage(graphics, painter.cursor, box[0] - 11, y + 13, 4, 2, null);
				if (cursor < (itemCount - 1) / (visibleRows * cols) * (visibleRows * cols))
					painter.drawImage(graphics, painter.cursor, box[0] - 11, y + 54, 4, 3, null);

				String entryName = getEntryName(subMenu == 1 ? cursor : slot);
				int quality = 0;
				// The name colour comes from quality, itemData column 15. Stackables read the row
				// at id + slotLimit, types 13 and up keep quality 0, and qualities outside 0..6
				// keep the current colour.
				if (subMenu == 0)
				{
					if (game.hero.vars[14 + slot] > 0)
						quality = Renderer.lookup(painter.itemData, game.hero.vars[14 + slot] - 1, 15, 0, null, false);
				}
				else if (subMenu == 1 && entries != null && cursor < entries.length && entries[cursor][3] < 13)
				{
					quality = Renderer.lookup(painter.itemData, entries[cursor][3] < 8 ? entries[cursor][0] : entries[cursor][0] + game.hero.slotLimit, 15, 0, null, false);
				}
				switch (quality)
				{
					case 0:
					case 1:
						graphics.setColor(7829367);
						break;
					case 2:
						graphics.setColor(444697);
						break;
					case 3:
						graphics.setColor(1312457);
						break;
					case 4:
						graphics.setColor(12648664);
						break;
					case 5:
						graphics.setColor(16339479);
						break;
					case 6:
						graphics.setColor(16711680);
						break;
					default:
						break;
				}
				graphics.drawString(entryName, Renderer.width / 2, box[1] - 25, 17);

				if (stage == 1)
				{
					// The popup is 24 pixels per option plus one spare row, so five options give
					// 144 pixels.
					short height = (short) (24 * (options.length + 1));
					painter.drawPanel(graphics, Renderer.width / 2 - 36 - 5, Renderer.height / 2 - height / 2, 82, height, 13687019, 16, 16, 0, 5, 3);
					drawArrows(graphics, Renderer.width / 2 - 36, Renderer.height / 2 + height / 2, 3);
					for (int i = 0; i < options.length; ++i)
					{
						Renderer.drawLabel(labels[options[i]], Renderer.width / 2, Renderer.height / 2 - height / 2 + 5 + i * 24, graphics, 5912108, 13669736, 17);
						if (i == listIndex)
						{
							int dv = game.frames[0] / 2 % 3 + 1;
							painter.drawImage(graphics, painter.icons, Renderer.width / 2 + 6 + dv, Renderer.height / 2 - height / 2 + 5 + i * 24 + dv + 10, 5, 2, null);
						}
					}
				}

				if (stage == 2)
				{
					painter.drawPanel(graphics, Renderer.width / 2 - 56 - 5, Renderer.height / 2 - 60, 122, 120, 13687019, 16, 16, 0, 5, 3);
					String extra = "";
					// Slot 0, and bag weapons of type 1 or 2, add a soul line. Items with sockets
					// add one line per socket, and the text is wrapped to 102 pixels.
					if (subMenu == 0 && slot == 0 || subMenu == 1 && (entries[cursor][3] == 1 || entries[cursor][3] == 2))
					{
						String [] soulName = {""};
						// Soul n is named by itemData row n + slotLimit + 23, and gem n by row n +
						// slotLimit + 5. A value of 0 prints 无.
						if ((subMenu == 0 ? game.hero.itemSlots[0][4] : entries[cursor][4]) > 0)
							Renderer.lookup(painter.itemData, (subMenu == 0 ? game.hero.itemSlots[0][4] : entries[cursor][4]) + game.hero.slotLimit + 24 - 1, 13, 0, soulName, false);
						else
							soulName[0] = "无";
						extra += "\n炼魂：" + soulName[0];
					}
					byte sockets;
					if ((sockets = getSocketCount(subMenu == 1 ? entries[cursor][0] : game.hero.vars[14 + slot] - 1)) > 0 && subMenu == 0
							|| sockets > 0 && subMenu == 1 && entries[cursor][3] < 8)
					{
						for (int i = 0; i < sockets; ++i)
						{
							String [] gemName = {""};
							if ((subMenu == 0 ? game.hero.itemSlots[slot][i + 5] : entries[cursor][i + 5]) > 0)
								Renderer.lookup(painter.itemData, (subMenu == 0 ? game.hero.itemSlots[slot][i + 5] : entries[cursor][i + 5]) + game.hero.slotLimit + 6 - 1, 13, 0, gemName, false);
							else
								gemName[0] = "无";
							extra += "\n孔" + (i + 1) + "：" + gemName[0];
						}
					}
					detailLines = painter.wrap(getEntryName(subMenu == 1 ? cursor : slot) + "：\n" + getEntryDesc(subMenu == 1 ? cursor : slot) + extra, 102, false, 0, true);
					Alerts.forGame(game).draw(graphics, Renderer.width / 2 - 56 + 5, Renderer.height / 2 - 60 + 5, 122, 115, detailLines, scrollOffset, null, 5912108, 13669736, false);
					int visibleLines = 110 / painter.lineHeight;
					// The scroll arrows show when lines are hidden above or below the
					// 110/lineHeight that fit.
					if (scrollOffset > 0)
						painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 10, Renderer.height / 2 + 60 - 15, 4, 2, null);
					if (scrollOffset + visibleLines < detailLines.length)
						painter.drawImage(graphics, painter.cursor, Renderer.width / 2 + 2, Renderer.height / 2 + 60 - 15, 4, 3, null);
					drawArrows(graphics, Renderer.width / 2 - 56, Renderer.height / 2 + 60, 2);
				}

				if (stage == 3)
				{
					byte sockets = getSocketCount(subMenu == 1 ? entries[cursor][0] : game.hero.vars[14 + slot] - 1);
					painter.drawPanel(graphics, Renderer.width / 2 - 42 - 5, Renderer.height / 2 - 36, 94, 72, 13687019, 16, 16, 0, 5, 3);
					// The sockets are centred in the popup: three at 14, 42 and 70 pixels in, two
					// at 28 and 56, one at 42. Filled sockets show a gem icon, and the label shows
					// the gem in the selected socket.
					short socketY = (short) (Renderer.height / 2 - 36 + 8 + 10);
					for (int i = 0; i < sockets; ++i)
					{
						short socketX;
						if (sockets == 3)
							socketX = (short) (Renderer.width / 2 - 42 + 14 + i * 28);
						else if (sockets == 2)
							socketX = (short) (Renderer.width / 2 - 42 + 28 + i * 28);
						else
							socketX = (short) (Renderer.width / 2 - 42 + 42);
						painter.drawImage(graphics, painter.icons, socketX, socketY, 8, 17, null);
						if ((subMenu == 0 ? game.hero.itemSlots[slot][i + 5] : entries[cursor][i + 5]) > 0)
						{
							painter.drawImage(graphics, painter.icons, socketX - 6, socketY - 8, 9, 9, null);
						}
						if ((subMenu == 0 ? game.hero.itemSlots[slot][5 + subCursor] : entries[cursor][5 + subCursor]) > 0)
						{
							String [] gemName = {""};
							Renderer.lookup(painter.itemData, (subMenu == 0 ? game.hero.itemSlots[slot][5 + subCursor] : entries[cursor][5 + subCursor]) + game.hero.slotLimit + 6 - 1, 13, 0, gemName, false);
							Renderer.drawLabel(gemName[0], Renderer.width / 2, socketY + 15, graphics, 5912108, 13669736, 17);
						}
						else
						{
							Renderer.drawLabel("无", Renderer.width / 2, socketY + 15, graphics, 5912108, 13669736, 17);
						}
						if (i == subCursor)
						{
							int dv = game.frames[0] / 2 % 3 + 1;
							painter.drawImage(graphics, painter.icons, socketX + dv, socketY + dv, 5, 2, null);
						}
					}
					drawArrows(graphics, Renderer.width / 2 - 42, Renderer.height / 2 + 36, 3);
				}

				if (stage == 4)
				{
					painter.drawPanel(graphics, Renderer.width / 2 - 42 - 5, Renderer.height / 2 - 36, 94, 72, 13687019, 16, 16, 0, 5, 3);
					// The soul popup has one centred socket showing the current soul's icon and
					// name.
					short socketX = (short) (Renderer.width / 2 - 42 + 42);
					short socketY = (short) (Renderer.height / 2 - 36 + 8 + 10);
					painter.drawImage(graphics, painter.icons, socketX, socketY, 8, 17, null);
					if ((subMenu == 0 ? game.hero.itemSlots[0][4] : entries[cursor][4]) > 0)
					{
						painter.drawImage(graphics, painter.icons, socketX - 6, socketY - 8, 9, 10, null);
						String [] soulName = {""};
						Renderer.lookup(painter.itemData, (subMenu == 0 ? game.hero.itemSlots[0][4] : entries[cursor][4]) + game.hero.slotLimit + 24 - 1, 13, 0, soulName, false);
						Renderer.drawLabel(soulName[0], Renderer.width / 2, socketY + 15, graphics, 5912108, 13669736, 17);
					}
					else
					{
						Renderer.drawLabel("无", Renderer.width / 2, socketY + 15, graphics, 5912108, 13669736, 17);
					}
					int dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.icons, socketX + dv, socketY + dv, 5, 2, null);
					drawArrows(graphics, Renderer.width / 2 - 42, Renderer.height / 2 + 36, 3);
				}

				if (stage == 5)
				{
					// Up to four rows of 24 pixels, each with the name and count, starting at
					// scrollOffset. The selected row's description is shown near the bottom.
					painter.drawPanel(graphics, Renderer.width / 2 - 64 - 5, Renderer.height / 2 - 72, 138, 144, 13687019, 16, 16, 0, 5, 3);
					if (game.hero.stoneCount != 0)
					{
						for (int i = 0; i < game.hero.stoneCount; ++i)
						{
							if (i <= 3)
							{
								short drawX = (short) (Renderer.width / 2);
								short drawY = (short) (Renderer.height / 2 - 72 + 8 + i * 24);
								String [] itemInfo = {""};
								Renderer.lookup(painter.itemData, game.hero.stoneList[i + scrollOffset][0] + game.hero.slotLimit, 0, 0, itemInfo, false);
								Renderer.drawLabel(itemInfo[0] + "   " + game.hero.stoneList[i + scrollOffset][1], drawX, drawY, graphics, 5912108, 13669736, 17);
								if (i + scrollOffset == listIndex)
								{
									String [] itemDesc = {""};
									Renderer.lookup(painter.itemData, game.hero.stoneList[i + scrollOffset][0] + game.hero.slotLimit, 13, 0, itemDesc, false);
									Renderer.drawLabel(itemDesc[0], Renderer.width / 2, Renderer.height / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
									int dv = game.frames[0] / 2 % 3 + 1;
									painter.drawImage(graphics, painter.icons, Renderer.width / 2 - 5 + dv, drawY + 10 + dv, 5, 2, null);
								}
							}
						}
						// The arrows only appear when the list is longer than four rows.
						if (game.hero.stoneCount > 4)
						{
							if (listIndex > 0)
								painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 10, Renderer.height / 2 + 72 - 15, 4, 2, null);
							if (scrollOffset + listIndex < game.hero.stoneCount)
								painter.drawImage(graphics, painter.cursor, Renderer.width / 2 + 2, Renderer.height / 2 + 72 - 15, 4, 3, null);
						}
						drawArrows(graphics, Renderer.width / 2 - 64, Renderer.height / 2 + 72, 3);
					}
					else
					{
						Renderer.drawLabel("没有材料", Renderer.width / 2, Renderer.height / 2 - painter.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
						drawArrows(graphics, Renderer.width / 2 - 64, Renderer.height / 2 + 72, 2);
					}
				}

				if (stage == 6)
				{
					painter.drawPanel(graphics, Renderer.width / 2 - 64 - 5, Renderer.height / 2 - 72, 138, 144, 13687019, 16, 16, 0, 5, 3);
					if (game.hero.gemCount != 0)
					{
						for (int i = 0; i < game.hero.gemCount; ++i)
						{
							if (i <= 3)
							{
								short drawX = (short) (Renderer.width / 2);
								short drawY = (short) (Renderer.height / 2 - 72 + 8 + i * 24);
								String [] itemInfo = {""};
								Renderer.lookup(painter.itemData, game.hero.gemList[i + scrollOffset][0] + game.hero.slotLimit, 0, 0, itemInfo, false);
								Renderer.drawLabel(itemInfo[0] + "   " + game.hero.gemList[i + scrollOffset][1], drawX, drawY, graphics, 5912108, 13669736, 17);
								if (i + scrollOffset == listIndex)
								{
									String [] itemDesc = {""};
									Renderer.lookup(painter.itemData, game.hero.gemList[i + scrollOffset][0] + game.hero.slotLimit, 13, 0, itemDesc, false);
									Renderer.drawLabel(itemDesc[0], Renderer.width / 2, Renderer.height / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
									int dv = game.frames[0] / 2 % 3 + 1;
									painter.drawImage(graphics, painter.icons, Renderer.width / 2 - 5 + dv, drawY + 10 + dv, 5, 2, null);
								}
							}
						}
						if (game.hero.gemCount > 4)
						{
							if (listIndex > 0)
								painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 10, Renderer.height / 2 + 72 - 15, 4, 2, null);
							if (scrollOffset + listIndex < game.hero.gemCount)
								painter.drawImage(graphics, painter.cursor, Renderer.width / 2 + 2, Renderer.height / 2 + 72 - 15, 4, 3, null);
						}
						drawArrows(graphics, Renderer.width / 2 - 64, Renderer.height / 2 + 72, 3);
					}
					else
					{
						Renderer.drawLabel("没有材料", Renderer.width / 2, Renderer.height / 2 - painter.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
						drawArrows(graphics, Renderer.width / 2 - 64, Renderer.height / 2 + 72, 2);
					}
				}

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
				drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				break;
			}

			case 2:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				short right = box[0];
				short bottom = box[1];
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), bottom - y, 13687019, 16, 16, 0, 5, 3);
				// Nodes and links are clipped to the inner panel.
				graphics.setClip(x + 4, y + 4, right - x - 7, bottom - y - 8);
				String [] info = {""};
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, cursor + 6);
				selX = context[0] - 39;
				// When the cursor is on node 14, 7, 3 or 10, both the tree and the marker are
				// drawn 20 pixels higher.
				if (cursor != 14 && cursor != 7 && cursor != 3 && cursor != 10)
					selY = context[1] - 73 + 15;
				else
					selY = context[1] - 73 - 5;
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 18);
				short offX = (short) (context[0] - Renderer.width / 2 + 39);
				short offY;
				if (cursor != 14 && cursor != 7 && cursor != 3 && cursor != 10)
					offY = (short) (context[1] - Renderer.height / 2 + 73);
				else
					offY = (short) (context[1] - Renderer.height / 2 + 73 + 20);

				// links between skill tree nodes
				for (int i = 0; i < 17; ++i)
				{
					short [] node = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, i + 6);
					// Column 5 lists up to two linked nodes as a/b, with b = 0 meaning no second
					// link. The split overwrites info, which the next lookup refills.
					Renderer.lookup(painter.attrData, i, 5, 0, info, false);
					if (!info[0].equals(""))
					{
						graphics.setColor(0);
						info = Renderer.split(info[0], '/');
						short [] target = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, Integer.parseInt(info[0]) + 6);
						graphics.drawLine(node[0] - offX, node[1] - offY, target[0] - offX, target[1] - offY);
						if (Integer.parseInt(info[1]) != 0)
						{
							short [] secondTarget = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, Integer.parseInt(info[1]) + 6);
							graphics.drawLine(node[0] - offX, node[1] - offY, secondTarget[0] - offX, secondTarget[1] - offY);
						}
					}
				}
				for (int i = 0; i < 17; ++i)
				{
					short [] node = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, i + 6);
					short [] clip = {(short) (x + 4), (short) (y + 4), (short) (right - 3), (short) (bottom - 4)};
					// Each node shows a frame, its icon and the hero's level in that skill,
					// clipped to the panel.
					painter.drawImage(graphics, painter.icons, node[0] - offX, node[1] - offY, 8, 17, clip);
					painter.drawImage(graphics, painter.icons, node[0] - offX, node[1] - offY, 8, i, clip);
					drawClippedText(graphics, node[0] - offX - 8, node[1] - offY - 8, game.hero.skillTable[i][1] + "", clip);
				}
				// The label 天赋 shows the free skill points.
				Renderer.drawLabel("天赋:", Renderer.width / 2 + 15, bottom - painter.font.getHeight() - 2, graphics, 5912108, 13669736, 20);
				game.renderer.drawText(graphics, Renderer.width / 2 + 15 + painter.font.stringWidth("天赋:"), bottom - painter.font.getHeight() - 2 + 5, game.hero.skillPoints + "", false, null, 6, 5);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 23);
				short bx = context[0];
				short by = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 24);
				painter.drawPanel(graphics, bx, by, box[0] - bx, box[1] - by, 13687019, 16, 16, 0, 5, 2);
				graphics.setClip(bx + 2, by, box[0] - bx - 4, box[1] - by);
				String skillDesc = "";
				skillDesc += getSkillName(cursor) + "：";
				Renderer.lookup(painter.attrData, cursor, 11, 0, info, false);
				skillDesc += info[0];
				short lineWidth = (short) painter.font.stringWidth(skillDesc);
				// The description starts at the panel's right edge and moves left by textScroll
				// pixels.
				Renderer.drawLabel(skillDesc, box[0] - textScroll, by + 2, graphics, 5912108, 13669736, 20);
				if (selX != -1 && selY != -1)
				{
					int dv = 1;
					if (stage == 0) dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
				}
				// the description scrolls as a ticker while no popup is open
				if (stage == 0)
				{
					textScroll += 4;
					// The ticker resets after the text has crossed the whole panel, its width plus
					// the panel width.
					if (textScroll > lineWidth + box[0] - bx) textScroll = 0;
				}
				// The clip is reset before the popups, which may extend past the panel.
				graphics.setClip(0, 0, Renderer.width, Renderer.height);

				if (stage == 1)
				{
					// The shortcut popup shows four slots with the assigned skill icons, named
					// texts[55]..texts[58].
					painter.drawPanel(graphics, Renderer.width / 2 - 56 - 5, Renderer.height / 2 - 36, 122, 72, 13687019, 16, 16, 0, 5, 3);
					for (int i = 0; i < 4; ++i)
					{
						short slotX = (short) (Renderer.width / 2 - 56 + 14 + i * 28);
						short slotY = (short) (Renderer.height / 2 - 36 + 8 + 10);
						painter.drawImage(graphics, painter.icons, slotX, slotY, 8, 17, null);
						if (game.hero.equipSlots[i] != -1)
							game.renderer.drawImage(graphics, game.renderer.icons, slotX, slotY, 8, game.hero.equipSlots[i], null);
						Renderer.drawLabel(game.texts[i + 55], slotX - painter.font.stringWidth(game.texts[i + 55]) / 2, slotY + 15, graphics, 5912108, 13669736, 20);
						if (i == slot)
						{
							int dv = game.frames[0] / 2 % 3 + 1;
							painter.drawImage(graphics, painter.icons, slotX + dv, slotY + dv, 5, 2, null);
						}
					}
					drawArrows(graphics, Renderer.width / 2 - 56, Renderer.height / 2 + 36, 3);
				}

				if (stage == 2)
				{
					painter.drawPanel(graphics, Renderer.width / 2 - 56 - 5, Renderer.height / 2 - 60, 122, 120, 13687019, 16, 16, 0, 5, 3);
					Renderer.lookup(painter.attrData, cursor, 7, 0, info, false);
					String [] descLines = painter.wrap(getSkillName(cursor) + "：\n" + info[0], 102, false, 0, true);
					Alerts.forGame(game).draw(graphics, Renderer.width / 2 - 56 + 5, Renderer.height / 2 - 60 + 4, 122, 116, descLines, scrollOffset, null, 5912108, 13669736, false);
					int visibleLines = 112 / painter.lineHeight;
					if (scrollOffset > 0)
						painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 10, Renderer.height / 2 + 60 - 15, 4, 2, null);
					if (scrollOffset + visibleLines < descLines.length)
						painter.drawImage(graphics, painter.cursor, Renderer.width / 2 + 2, Renderer.height / 2 + 60 - 15, 4, 3, null);
					drawArrows(graphics, Renderer.width / 2 - 56, Renderer.height / 2 + 60, 2);
				}

				if (stage == 3)
				{
					short height = (short) (24 * (options.length + 1));
					painter.drawPanel(graphics, Renderer.width / 2 - 36 - 5, Renderer.height / 2 - height / 2, 82, height, 13687019, 16, 16, 0, 5, 3);
					drawArrows(graphics, Renderer.width / 2 - 36, Renderer.height / 2 + height / 2, 3);
					for (int i = 0; i < options.length; ++i)
					{
						Renderer.drawLabel(labels[options[i]], Renderer.width / 2, Renderer.height / 2 - height / 2 + 5 + i * 24, graphics, 5912108, 13669736, 17);
						if (i == listIndex)
						{
							int dv = game.frames[0] / 2 % 3 + 1;
							painter.drawImage(graphics, painter.icons, Renderer.width / 2 + 6 + dv, Renderer.height / 2 - height / 2 + 5 + i * 24 + dv + 10, 5, 2, null);
						}
					}
				}

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
				drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				break;
			}

			case 3:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), box[1] - y, 13687019, 16, 16, 0, 5, 3);
				byte lineHeight = painter.lineHeight;
				short pageLines = linesPerPage;
				// Shows linesPerPage lines starting at line cursor.
				int textY = y + 4;
				if (wrappedLines != null)
				{
					int k;
					for (int i = 0; i < pageLines && (k = i + cursor) < wrappedLines.length; ++i)
					{
						Renderer.drawLabel(wrappedLines[k], x + 5, textY, graphics, 5912108, 13669736, 20);
						textY += lineHeight;
					}
				}
				else
				{
					Renderer.drawLabel(game.texts[98], Renderer.width / 2 - painter.font.stringWidth(game.texts[98]) / 2, textY + (box[1] - y) / 2 - painter.font.getHeight() / 2, graphics, 5912108, 13669736, 20);
				}
				// Arrows mark lines hidden above or below the page.
				if (cursor > 0)
					painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 4, y - 7, 4, 2, null);
				if (wrappedLines != null && cursor + pageLines < wrappedLines.length)
					painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 4, box[1], 4, 3, null);
				// Browsing shows left and right markers for changing quests, and a different
				// drawArrows mask than a targeted quest.
				if (subMenu == -1)
				{
					int dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.cursor, x + 5 - dv, (box[1] + y) / 2, 4, 0, null);
					painter.drawImage(graphics, painter.cursor, Renderer.width - x - 5 + dv, (box[1] + y) / 2, 4, 1, null);
					context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
					drawArrows(graphics, Renderer.width - context[0], context[1], 2);
				}
				else
				{
					context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
					drawArrows(graphics, Renderer.width - context[0], context[1], 1);
				}
				// Clears dirty and returns early, the same effect as the shared end.
				game.dirty = 0;
				return;
			}

			case 6:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), box[1] - y, 13687019, 16, 16, 0, 5, 3);
				byte visibleRows = layout[1];
				int first;
				// The first row shown keeps the selection on the last visible row: 4 rows with
				// listIndex 5 give first 2 and rows 2..5. The modulo keeps every index inside the
				// list.
				if ((first = listIndex - visibleRows + 1) < 0) first = 0;
				int rowY = y + 8;
				byte space = layout[2];
				for (int i = 0; i < visibleRows; ++i)
				{
					int index = (i + first) % itemCount;
					painter.drawPanel(graphics, Renderer.width / 2 - 70, rowY, 140, 24, 13687019, 16, 16, 0, 5, 2);
					// Row captions are the newline-separated parts of painter.lines[1].
					String label = Renderer.split(painter.lines[1], '\n')[index];
					Renderer.drawLabel(label, Renderer.width / 2 - painter.font.stringWidth(label) / 2, rowY + 3, graphics, 5912108, 13669736, 20);
					if (index == listIndex)
					{
						selX = Renderer.width / 2 + 30 + 10;
						selY = rowY + 10 + 2;
					}
					rowY += space;
				}
				if (selX != -1 && selY != -1)
				{
					int dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
				}
				if (first > 0)
					painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 4, y, 1, 6, null);
				if (listIndex + visibleRows < itemCount)
					painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 4, box[1], 1, 5, null);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
				drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				break;
			}

			case 7:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), box[1] - y, 13687019, 16, 16, 0, 5, 3);
				byte visibleRows = layout[1];
				int first;
				if ((first = listIndex - visibleRows + 1) < 0) first = 0;
				int rowY = y + 8;
				byte space = layout[2];
				for (int i = 0; i < visibleRows; ++i)
				{
					int index = (i + first) % itemCount;
					painter.drawPanel(graphics, Renderer.width / 2 - 70, rowY, 140, 24, 13687019, 16, 16, 0, 5, 2);
					String label = Renderer.split(painter.lines[2], '\n')[index];
					Renderer.drawLabel(label, Renderer.width / 2 - painter.font.stringWidth(label) / 2, rowY + 3, graphics, 5912108, 13669736, 20);
					if (index == listIndex)
					{
						selX = Renderer.width / 2 + 30 + 10;
						selY = rowY + 10 + 2;
					}
					rowY += space;
				}
				if (selX != -1 && selY != -1)
				{
					int dv = game.frames[0] / 2 % 3 + 1;
					// The list marker stops moving while a sub-panel is open.
					if (stage != 0) dv = 0;
					painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
				}
				if (stage > 0)
				{
					painter.drawPanel(graphics, Renderer.width / 2 - 70 - 5, Renderer.height / 2 - 48, 150, 96, 13687019, 16, 16, 0, 5, 3);
					for (int i = 0; i < 2; ++i)
					{
						painter.drawPanel(graphics, Renderer.width / 2 - 70, Renderer.height / 2 - 48 + i * 30 + 15, 140, 24, 13687019, 16, 16, 0, 5, 2);
						// Sub-panel choices come from painter.lines[33], [34] or [35] for stages
						// 1, 2 and 3.
						String label = Renderer.split(painter.lines[33 + stage - 1], '\n')[i];
						Renderer.drawLabel(label, Renderer.width / 2 - painter.font.stringWidth(label) / 2, Renderer.height / 2 - 48 + i * 30 + 15 + 3, graphics, 5912108, 13669736, 20);
						if (i == cursor)
						{
							selX = Renderer.width / 2 + 30 + 10;
							selY = Renderer.height / 2 - 48 + i * 30 + 15 + 10 + 2;
						}
					}
					if (selX != -1 && selY != -1)
					{
						int dv = game.frames[0] / 2 % 3 + 1;
						painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
					}
					drawArrows(graphics, Renderer.width / 2 - 70, Renderer.height / 2 + 48, 3);
				}
				if (first > 0)
					painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 4, y, 1, 6, null);
				if (listIndex + visibleRows < itemCount)
					painter.drawImage(graphics, painter.cursor, Renderer.width / 2 - 4, box[1], 1, 5, null);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
				drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				break;
			}

			case 8:
			{
				drawFrame(graphics, mode, 0);
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
				painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), context[1] - y, 13687019, 16, 16, 0, 5, 3);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 4);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 5);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				// Five boxes in order: attributes, items, skills, quests, system.
				Renderer.drawLabel("属性", (x + context[0]) / 2, y + 3, graphics, 5912108, 13669736, 17);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 6);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 7);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("物品", (x + context[0]) / 2, y + 3, graphics, 5912108, 13669736, 17);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 8);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 9);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("技能", (x + context[0]) / 2, y + 3, graphics, 5912108, 13669736, 17);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 10);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 11);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("任务", (x + context[0]) / 2, y + 3, graphics, 5912108, 13669736, 17);

				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 12);
				x = context[0];
				y = context[1];
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 13);
				painter.drawPanel(graphics, x, y, context[0] - x, context[1] - y, 13687019, 16, 16, 0, 5, 2);
				Renderer.drawLabel("系统", (x + context[0]) / 2, y + 3, graphics, 5912108, 13669736, 17);

				// Layout points 5, 7, 9, 11 and 13 are the lower-right corners of the five boxes,
				// reached by (cursor << 1) + 5.
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, (cursor << 1) + 5);
				selX = context[0] - 20;
				selY = context[1] - 15;
				if (selX != -1 && selY != -1)
				{
					int dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
				}
				context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
				drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				break;
			}

			case 10:
			{
				byte space = layout[2];
				byte cols = layout[0];
				switch (subMenu)
				{
					case 0:
					case 1:
					{
						// The buy/sell root shows texts[3]..texts[5], and the craft root texts[6]
						// and texts[7]. Rows are 27 pixels apart.
						int menuEntryCount = 3;
						int textBase = 0;
						if (subMenu == 1)
						{
							menuEntryCount = 2;
							textBase = 3;
						}
						short panelLeft = (short) ((Renderer.width - 106) / 2);
						short panelTop = (short) ((Renderer.height - menuEntryCount * 27 - 12) / 2);
						painter.drawPanel(graphics, panelLeft, panelTop, Renderer.width - (panelLeft << 1), Renderer.height - (panelTop << 1) + 20, 13687019, 16, 16, 0, 5, 3);
						for (int i = 0; i < menuEntryCount; ++i)
						{
							painter.drawImage(graphics, painter.layoutData, Renderer.width / 2, panelTop + 8 + i * 27, 7, -1, null);
							Renderer.drawLabel(game.texts[i + 3 + textBase], Renderer.width / 2 - painter.font.stringWidth(game.texts[i + 3 + textBase]) / 2, panelTop + 8 + i * 27 + 3, graphics, 5912108, 13669736, 20);
							if (i == cursor)
							{
								selX = Renderer.width / 2 + 8;
								selY = panelTop + 8 + i * 27 + 10;
							}
						}
						drawArrows(graphics, panelLeft + 5, Renderer.height - panelTop + 20, 3);
						break;
					}

					case 2:
					case 3:
					case 4:
					{
						drawFrame(graphics, mode, 0);
						context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 2);
						x = context[0];
						y = context[1];
						box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 3);
						painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), box[1] - y, 13687019, 16, 16, 0, 5, 3);
						// Same paging as the bag grid, but placed 10 pixels higher, with held
						// counts shown only on the sell page.
						int totalRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
						int padX = (box[0] - x - space * (cols - 1) - 16) / 2;
						int padY = (box[1] - y - space * (layout[1] - 1) - 16) / 2 - 10;
						int visibleRows = totalRows;
						if (totalRows > layout[1]) visibleRows = layout[1];
						int firstIndex = cursor / (visibleRows * cols) * (visibleRows * cols);
						int top = y + padY;
						int k = 0;
						for (int j = 0; j < visibleRows; ++j)
						{
							for (int i = 0; i < cols; ++i)
							{
								k = j * cols + i + firstIndex;
								int drawX = x + i * space + padX;
								if (k >= itemCount) break;
								painter.drawImage(graphics, painter.cursor, drawX + 8, top + 8, 4, 4, null);
								if (entries != null && k < entries.length)
								{
									painter.drawImage(graphics, painter.icons, drawX + 1, top + 1, 9, entries[k][3] - 1, null);
									if (subMenu == 3)
									{
										if (entries[k][2] > 9)
											game.renderer.drawText(graphics, drawX + 6, top + 7, entries[k][2] + "", false, null, 6, 5);
										else
											game.renderer.drawText(graphics, drawX + 11, top + 7, entries[k][2] + "", false, null, 6, 5);
									}
								}
								if (k == cursor)
								{
									selX = drawX + 8;
									selY = top + 8;
								}
							}
							if (k >= itemCount) break;
							top += space;
						}
						if (cursor >= visibleRows * cols)
							painter.drawImage(graphics, painter.cursor, box[0] - 11, y + 13, 4, 2, null);
						if (cursor < (itemCount - 1) / (visibleRows * cols) * (visibleRows * cols))
							painter.drawImage(graphics, painter.cursor, box[0] - 11, y + 34, 4, 3, null);

						if (subMenu == 2 || subMenu == 3 || subMenu == 4)
						{
							if (entries != null && cursor < entries.length)
							{
								String entryLabel = getLabel(cursor, 0);
								int quality = 0;
								if (entries[cursor][3] < 13)
								{
									// Same quality colouring as the bag screen. The gold total is
									// drawn on every trade page.
									quality = Renderer.lookup(painter.itemData, entries[cursor][3] < 8 ? entries[cursor][0] : entries[cursor][0] + game.hero.slotLimit, 15, 0, null, false);
								}
								switch (quality)
								{
									case 0:
									case 1:
										graphics.setColor(7829367);
										break;
									case 2:
										graphics.setColor(444697);
										break;
									case 3:
										graphics.setColor(1312457);
										break;
									case 4:
										graphics.setColor(12648664);
										break;
									case 5:
										graphics.setColor(16339479);
										break;
									case 6:
										graphics.setColor(16711680);
										break;
									default:
										break;
								}
								graphics.drawString(entryLabel, Renderer.width / 2 - (box[0] - x) / 2 + 5, box[1] - 25, 20);
							}
							painter.drawImage(graphics, painter.icons, Renderer.width / 2 + 22, box[1] - 22, 9, 20, null);
							game.renderer.drawText(graphics, Renderer.width / 2 + 20 + 17, box[1] - 22 + 2, game.hero.gold + "", false, null, 6, 6);
						}

						context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 4);
						short bx = context[0];
						short by = context[1];
						box = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 5);
						painter.drawPanel(graphics, bx, by, Renderer.width - (bx << 1), box[1] - by, 13687019, 16, 16, 0, 5, 3);

						if (subMenu == 2 || subMenu == 3)
						{
							if (entries != null && cursor < entries.length)
							{
								graphics.setColor(0);
								// The sell page shows a quarter of the price. A price of 1 is
								// shown with the 元 suffix.
								int price = getPrice(entries[cursor], 0);
								if (subMenu == 3)
								{
									price /= 4;
								}
								String priceText;
								if (price != 1)
									priceText = "价格：" + price + "\n";
								else
									priceText = "价格：" + price + "元\n";
								String extra = "";
								if (entries[cursor][3] == 1 || entries[cursor][3] == 2)
								{
									String [] soulName = {""};
									if (entries[cursor][4] > 0)
										Renderer.lookup(painter.itemData, entries[cursor][4] + game.hero.slotLimit + 24 - 1, 13, 0, soulName, false);
									else
										soulName[0] = "无";
									extra += "\n炼魂：" + soulName[0];
								}
								byte sockets;
								if (entries[cursor][3] < 8 && (sockets = getSocketCount(entries[cursor][0])) > 0)
								{
									for (int i = 0; i < sockets; ++i)
									{
										String [] gemName = {""};
										if (entries[cursor][i + 5] > 0)
											Renderer.lookup(painter.itemData, entries[cursor][i + 5] + game.hero.slotLimit + 6 - 1, 13, 0, gemName, false);
										else
											gemName[0] = "无";
										extra += "\n孔" + (i + 1) + "：" + gemName[0];
									}
								}
								// Wrapped to the detail panel width less 10 pixels.
								detailLines = painter.wrap(priceText + getEntryDetail(cursor) + extra, box[0] - bx - 10, false, 0, true);
								graphics.setClip(Renderer.width / 2 - (box[0] - bx) / 2 + 5, by + 5, box[0] - bx - 10, box[1] - by - 10);
								int lineCount = box[1] - by - painter.lineHeight / painter.lineHeight;
								int textY = by + painter.lineHeight + 5;
								for (int i = 0; i < lineCount; ++i)
								{
									if (i >= detailLines.length) break;
									// The text starts below the panel and rises by textScroll,
									// clipped to the panel.
									Renderer.drawLabel(detailLines[i], Renderer.width / 2 - (box[0] - bx) / 2 + 5 + 1, box[1] - by - painter.lineHeight - 10 + textY - textScroll, graphics, 5912108, 13669736, 20);
									textY += painter.lineHeight;
								}
							}
							if (stage == 0)
							{
								textScroll += 4;
								// The rise resets once all lines and the panel height have passed.
								if (textScroll > detailLines.length * painter.lineHeight + box[1] - by - 10) textScroll = 0;
							}
							if (selX != -1 && selY != -1)
							{
								int dv = game.frames[0] / 4 % 2;
								painter.drawImage(graphics, painter.cursor, selX, selY, dv + 11, -1, null);
							}
						}

						if (subMenu == 4)
						{
							if (entries != null && cursor < entries.length)
							{
								graphics.setColor(0);
								short cost = getPrice(entries[cursor], 0);
								int fee = cost / 2;
								String feeText = "合成费用：" + fee;
								// The recipe panel has three part rows, each with name, icon and
								// held/needed count. The base part's icon comes from itemData
								// column 1 and the materials' from socketData column 2. The fee
								// row and the crafted item's details follow.
								byte [][] recipe = getRecipe(entries[cursor][0], entries[cursor][1]);
								int textLeft = Renderer.width / 2 - (box[0] - bx) / 2 + 5;
								int baseY = box[1] - by - painter.lineHeight - 10;
								short [] clip = {(short) (Renderer.width / 2 - (box[0] - bx) / 2 + 5), (short) (by + 5), (short) (Renderer.width / 2 + (box[0] - bx) / 2 - 5), (short) (box[1] - 5)};

								String partName = getLabel(recipe[0][0], 1);
								int textY = by + painter.lineHeight + 5;
								graphics.setClip(textLeft, by + 5, box[0] - bx - 10, box[1] - by - 10);
								Renderer.drawLabel(partName, textLeft + 1, baseY + textY - textScroll, graphics, 5912108, 13669736, 20);
								painter.drawImage(graphics, painter.cursor, bx + painter.font.stringWidth(partName) + 18, baseY + textY - textScroll + 8, 4, 4, clip);
								int partIcon = Renderer.lookup(painter.itemData, recipe[0][0], 1, 0, null, false);
								painter.drawImage(graphics, painter.icons, bx + painter.font.stringWidth(partName) + 18 - 7, baseY + textY - textScroll + 8 - 7, 9, partIcon - 1, clip);
								String partCount = game.countItem(recipe[0][0], true, true) + "/" + recipe[0][1];
								game.renderer.drawText(graphics, bx + painter.font.stringWidth(partName) + 18 - 7 + 20, baseY + textY - textScroll + 8 - 5, partCount, false, clip, 6, 5);

								textY += painter.lineHeight;
								partName = getLabel(recipe[1][0], 2);
								graphics.setClip(textLeft, by + 5, box[0] - bx - 10, box[1] - by - 10);
								Renderer.drawLabel(partName, textLeft + 1, baseY + textY - textScroll, graphics, 5912108, 13669736, 20);
								painter.drawImage(graphics, painter.cursor, bx + painter.font.stringWidth(partName) + 18, baseY + textY - textScroll + 8, 4, 4, clip);
								partIcon = Renderer.lookup(painter.socketData, recipe[1][0], 2, 0, null, false);
								painter.drawImage(graphics, painter.icons, bx + painter.font.stringWidth(partName) + 18 - 7, baseY + textY - textScroll + 8 - 7, 9, partIcon - 1, clip);
								partCount = game.countItem(recipe[1][0] + game.hero.slotBase, false, true) + "/" + recipe[1][1];
								game.renderer.drawText(graphics, bx + painter.font.stringWidth(partName) + 18 - 7 + 20, baseY + textY - textScroll + 8 - 5, partCount, false, clip, 6, 5);

								textY += painter.lineHeight;
								partName = getLabel(recipe[2][0], 2);
								graphics.setClip(textLeft, by + 5, box[0] - bx - 10, box[1] - by - 10);
								Renderer.drawLabel(partName, textLeft + 1, baseY + textY - textScroll, graphics, 5912108, 13669736, 20);
								painter.drawImage(graphics, painter.cursor, bx + painter.font.stringWidth(partName) + 18, baseY + textY - textScroll + 8, 4, 4, clip);
								partIcon = Renderer.lookup(painter.socketData, recipe[2][0], 2, 0, null, false);
								painter.drawImage(graphics, painter.icons, bx + painter.font.stringWidth(partName) + 18 - 7, baseY + textY - textScroll + 8 - 7, 9, partIcon - 1, clip);
								partCount = game.countItem(recipe[2][0] + game.hero.slotBase, false, true) + "/" + recipe[2][1];
								game.renderer.drawText(graphics, bx + painter.font.stringWidth(partName) + 18 - 7 + 20, baseY + textY - textScroll + 8 - 5, partCount, false, clip, 6, 5);

								textY += painter.lineHeight;
								graphics.setClip(textLeft, by + 5, box[0] - bx - 10, box[1] - by - 10);
								Renderer.drawLabel(feeText, textLeft + 1, baseY + textY - textScroll, graphics, 5912108, 13669736, 20);
								textY += painter.lineHeight;

								String extra = "";
								if (entries[cursor][3] == 1 || entries[cursor][3] == 2)
								{
									String [] soulName = {""};
									if (entries[cursor][4] > 0)
										Renderer.lookup(painter.itemData, entries[cursor][4] + game.hero.slotLimit + 24 - 1, 13, 0, soulName, false);
									else
										soulName[0] = "无";
									extra += "\n炼魂：" + soulName[0];
								}
								byte sockets;
								if (entries[cursor][3] < 8 && (sockets = getSocketCount(entries[cursor][0])) > 0)
								{
									for (int i = 0; i < sockets; ++i)
									{
										String [] gemName = {""};
										if (entries[cursor][i + 5] > 0)
											Renderer.lookup(painter.itemData, entries[cursor][i + 5] + game.hero.slotLimit + 6 - 1, 13, 0, gemName, false);
										else
											gemName[0] = "无";
										extra += "\n孔" + (i + 1) + "：" + gemName[0];
									}
								}
								detailLines = painter.wrap(getEntryDetail(cursor) + extra, box[0] - bx - 10, false, 0, true);
								int lineCount = box[1] - by - painter.lineHeight / painter.lineHeight;
								graphics.setClip(textLeft, by + 5, box[0] - bx - 10, box[1] - by - 10);
								for (int i = 0; i < lineCount; ++i)
								{
									if (i >= detailLines.length) break;
									Renderer.drawLabel(detailLines[i], textLeft + 1, baseY + textY - textScroll, graphics, 5912108, 13669736, 20);
									textY += painter.lineHeight;
								}
							}
							if (stage == 0)
							{
								textScroll += 4;
								// Four extra lines allow for the three part rows and the fee row.
								if (textScroll > (detailLines.length + 4) * painter.lineHeight + box[1] - by - 10) textScroll = 0;
							}
							if (selX != -1 && selY != -1)
							{
								int dv = game.frames[0] / 4 % 2;
								painter.drawImage(graphics, painter.cursor, selX, selY, dv + 11, -1, null);
							}
						}

						if (stage == 1)
						{
							painter.drawPanel(graphics, Renderer.width / 2 - 56 - 5, Renderer.height / 2 - 60, 122, 120, 13687019, 16, 16, 0, 5, 3);
							int iconX = Renderer.width / 2 - 56 + 25;
							int iconY = Renderer.height / 2 - 60 + 28;
							// The buy picker shows the item, the quantity between arrows, the
							// total price cost * quantity, and the gold held.
							painter.drawImage(graphics, painter.cursor, iconX, iconY, 4, 4, null);
							painter.drawImage(graphics, painter.icons, iconX - 7, iconY - 7, 9, entries[cursor][3] - 1, null);
							painter.drawImage(graphics, painter.icons, iconX + 15, iconY - 5, 6, 13, null);
							int dv = game.frames[0] / 2 % 3 + 1;
							painter.drawImage(graphics, painter.cursor, iconX + 41 - dv, iconY, 4, 0, null);
							painter.drawImage(graphics, painter.cursor, iconX + 51 + dv, iconY, 4, 1, null);
							if (subCursor + 1 > 9)
								game.renderer.drawText(graphics, iconX + 41, iconY - 5, (subCursor + 1) + "", false, null, 6, 5);
							else
								game.renderer.drawText(graphics, iconX + 44, iconY - 5, (subCursor + 1) + "", false, null, 6, 5);
							Renderer.drawLabel("价格：", iconX - 7, iconY + 15, graphics, 5912108, 13669736, 20);
							short cost = getPrice(entries[cursor], 0);
							game.renderer.drawText(graphics, iconX + painter.font.stringWidth("价格：") - 7, iconY + 20, (cost * (subCursor + 1)) + "", false, null, 6, 6);
							Renderer.drawLabel("现金：", iconX - 7, iconY + 40, graphics, 5912108, 13669736, 20);
							game.renderer.drawText(graphics, iconX + painter.font.stringWidth("现金：") - 7, iconY + 45, game.hero.gold + "", false, null, 6, 6);
							drawArrows(graphics, Renderer.width / 2 - 56, Renderer.height / 2 + 60, 3);
						}

						if (stage == 2)
						{
							painter.drawPanel(graphics, Renderer.width / 2 - 56 - 5, Renderer.height / 2 - 60, 122, 120, 13687019, 16, 16, 0, 5, 3);
							int iconX = Renderer.width / 2 - 56 + 25;
							int iconY = Renderer.height / 2 - 60 + 28;
							painter.drawImage(graphics, painter.cursor, iconX, iconY, 4, 4, null);
							painter.drawImage(graphics, painter.icons, iconX - 7, iconY - 7, 9, entries[cursor][3] - 1, null);
							painter.drawImage(graphics, painter.icons, iconX + 15, iconY - 5, 6, 13, null);
							int dv = game.frames[0] / 2 % 3 + 1;
							painter.drawImage(graphics, painter.cursor, iconX + 41 - dv, iconY, 4, 0, null);
							painter.drawImage(graphics, painter.cursor, iconX + 51 + dv, iconY, 4, 1, null);
							if (subCursor + 1 > 9)
								game.renderer.drawText(graphics, iconX + 41, iconY - 5, (subCursor + 1) + "", false, null, 6, 5);
							else
								game.renderer.drawText(graphics, iconX + 44, iconY - 5, (subCursor + 1) + "", false, null, 6, 5);
							Renderer.drawLabel("价格：", iconX - 7, iconY + 15, graphics, 5912108, 13669736, 20);
							short cost = getPrice(entries[cursor], 0);
							// The sell picker shows the quarter price times the quantity, rounded
							// as in the sale itself.
							game.renderer.drawText(graphics, iconX + painter.font.stringWidth("价格：") - 7, iconY + 20, (cost / 4 * (subCursor + 1)) + "", false, null, 6, 6);
							Renderer.drawLabel("现金：", iconX - 7, iconY + 40, graphics, 5912108, 13669736, 20);
							game.renderer.drawText(graphics, iconX + painter.font.stringWidth("现金：") - 7, iconY + 45, game.hero.gold + "", false, null, 6, 6);
							drawArrows(graphics, Renderer.width / 2 - 56, Renderer.height / 2 + 60, 3);
						}
						break;
					}

					default:
						break;
				}
				// The root panels use the bouncing marker; the grid pages use the blinking frame
				// drawn above.
				if (selX != -1 && selY != -1 && subMenu < 2)
				{
					int dv = game.frames[0] / 2 % 3 + 1;
					painter.drawImage(graphics, painter.icons, selX + dv, selY + dv, 5, 2, null);
				}
				if (subMenu >= 2)
				{
					context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, mode, 1);
					drawArrows(graphics, Renderer.width - context[0], context[1], 3);
				}
				break;
			}

			default:
				return;
		}
		game.dirty = 0;
	}

	private void drawFrame(Graphics graphics, int screenIndex, int listIndex)
	{
		// The outer frame spans layout points 0 and 1 of the given screen and is centred
		// horizontally.
		short [] context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, screenIndex, 0);
		short x, y;
		x = context[0];
		y = context[1];
		context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, screenIndex, 1);
		painter.drawPanel(graphics, x, y, Renderer.width - (x << 1), context[1] - y, 5514019, 16, 16, 0, 7, 1);
	}

	private void drawArrows(Graphics graphics, int x, int y, int arrows)
	{
		// Bit 0x01 draws an icon near x, and bit 0x02 draws one mirrored at screen width minus x;
		// 3 draws both.
		if ((arrows & 0x01) != 0)
		{
			painter.drawImage(graphics, painter.icons, x + 3 + 6, y - 14 - 5 + 8, 5, 0, null);
		}
		if ((arrows & 0x02) != 0)
		{
			painter.drawImage(graphics, painter.icons, Renderer.width - x - 14 - 2, y - 14 - 5, 5, 1, null);
		}
	}

	static void drawPair(Graphics graphics, String left, String right, int x, int y, int color)
	{
		// The clip is reset first so earlier clipping cannot hide the text. Anchors 36 and 40 are
		// the MIDP BOTTOM|LEFT and BOTTOM|RIGHT, so the strings hug opposite edges at the same
		// distance x.
		graphics.setColor(color);
		graphics.setClip(0, 0, Renderer.width, Renderer.height);
		if (left != null)
		{
			graphics.drawString(left, x, y - 2, 36);
		}
		if (right != null)
		{
			graphics.drawString(right, Renderer.width - x, y - 2, 40);
		}
	}

	private short measureSpan(int topScreen, int topItem, int bottomScreen, int bottomItem, boolean clamp)
	{
		// Returns the vertical distance from layout point 2 of topScreen to layout point 3 of
		// bottomScreen.
		short [] context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, topScreen, 2);
		short y = context[1];
		context = painter.getLayout(null, painter.layoutData, Renderer.width / 2, Renderer.height / 2, bottomScreen, 3);
		return (short) (context[1] - y);
	}

	private static int moveCursor(int index, int rows, int cols, int last, int keyCode)
	{
		// The index is split into row and column over cols columns.
		int col = index % cols;
		int row = index / cols;
		switch (keyCode)
		{
			case -4:
			case -3:
			case 52:
			case 54:
				// On the last row only the occupied columns are reachable: last 29 with 7 columns
				// leaves 29 % 7 + 1 = 2 columns.
				if (row + 1 < rows)
				{
					col = Renderer.step(col, cols, keyCode, 5);
					break;
				}
				col = Renderer.step(col, last % cols + 1, keyCode, 5);
				break;

			case -2:
			case -1:
			case 50:
			case 56:
				row = Renderer.step(row, rows, keyCode, 2);
				break;

			// Keys 49 and 51 act as left and right.
			case 49:
			case 51:
			{
				int mappedKey;
				if (keyCode == 49)
					mappedKey = -3;
				else
					mappedKey = -4;
				if (row + 1 < rows)
				{
					col = Renderer.step(col, cols, mappedKey, 5);
					break;
				}
				col = Renderer.step(col, last % cols + 1, mappedKey, 5);
				break;
			}

			default:
				break;
		}
		// A move that lands past the last cell snaps to the last cell.
		if (row * cols + col > last) return last;
		return row * cols + col;
	}

	private void closeMenu()
	{
		// Returns to painter.screenId, sets mode to -1 and drops queued messages before redrawing.
		game.setScreen(0, painter.screenId, true);
		mode = -1;
		game.messages.removeAllElements();
		painter.refresh();
	}

	private void loadEntries(int mode)
	{
		int limit = 0;
		// entries is rebuilt from scratch in two passes: count, then allocate and fill. Mode 1
		// loads shop stock, mode 2 the bag, and any other value the recipes.
		entries = null;
		if (mode == 1)
		{
			for (int i = 0; i <= game.renderer.itemData.size() / 2 - 2; ++i)
			{
				int shopMask = Renderer.lookup(painter.itemData, i, 12, 0, null, false);
				// Bit targetCode of column 12 says whether this shop sells row i. For example,
				// mask 5 (binary 101) lists the row for targetCode 0 or 2.
				if ((shopMask >> game.targetCode & 1) == 1)
				{
					++limit;
				}
			}
			if (limit > 0)
			{
				entries = new byte[limit][8];
				int index = 0;
				for (int i = 0; i <= game.renderer.itemData.size() / 2 - 2; ++i)
				{
					int shopMask = Renderer.lookup(painter.itemData, i, 12, 0, null, false);
					if ((shopMask >> game.targetCode & 1) == 1)
					{
						int type = Renderer.lookup(painter.itemData, i, 1, 0, null, false);
						// Rows at or past slotLimit are stackables, stored relative to slotLimit
						// with column 1 repeating the id. Equipment rows keep their id with level
						// 0.
						if (i >= game.hero.slotLimit)
						{
							entries[index][0] = (byte) (i - game.hero.slotLimit);
							entries[index][1] = entries[index][0];
						}
						else
						{
							entries[index][0] = (byte) i;
							entries[index][1] = 0;
						}
						entries[index][2] = 1;
						entries[index][3] = (byte) type;
						entries[index][4] = 0;
						entries[index][5] = 0;
						entries[index][6] = 0;
						entries[index][7] = 0;
						++index;
					}
				}
				return;
			}
			return;
		}
		if (mode == 2)
		{
			for (int i = 0; i < game.hero.itemCounts.length; ++i)
			{
				if (game.hero.itemCounts[i][2] > 0)
					++limit;
			}
			int total;
			// The table holds every hero.items row plus each stack with a positive count.
			// Individual items come first, in hero.items order.
			if ((total = limit + game.hero.items.size()) > 0)
			{
				entries = new byte[total][8];
				int index = 0;
				for (int i = 0; i < game.hero.items.size(); ++i)
				{
					byte [] item = (byte []) game.hero.items.elementAt(i);
					if (item[2] > 0)
					{
						entries[index][0] = item[0];
						entries[index][1] = item[1];
						entries[index][2] = item[2];
						entries[index][3] = item[3];
						entries[index][4] = item[4];
						entries[index][5] = item[5];
						entries[index][6] = item[6];
						entries[index][7] = item[7];
						++index;
					}
				}
				for (int i = 0; i < game.hero.itemCounts.length; ++i)
				{
					if (game.hero.itemCounts[i][2] > 0)
					{
						entries[index][0] = (byte) i;
						// Stacks below type 13 repeat their index in column 1. Types 13 and up
						// store the socketData column 1 value offset by slotBase.
						if (game.hero.itemCounts[i][3] < 13)
							entries[index][1] = (byte) i;
						else
							entries[index][1] = (byte) (Renderer.lookup(painter.socketData, i - game.hero.slotBase, 1, 0, null, false) + game.hero.slotBase);
						entries[index][2] = game.hero.itemCounts[i][2];
						entries[index][3] = game.hero.itemCounts[i][3];
						entries[index][4] = 0;
						entries[index][5] = 0;
						entries[index][6] = 0;
						entries[index][7] = 0;
						++index;
					}
				}
				return;
			}
			return;
		}
		for (int i = 0; i < game.hero.ownedFlags.length; ++i)
		{
			byte target;
			// Recipe i is listed when column 0 of its row names a base item (not -1) and the hero
			// has owned either item i or that base.
			if ((target = (byte) Renderer.lookup(painter.recipeTable, i, 0, 0, null, false)) != -1
					&& (game.hero.ownedFlags[i] == 1 || game.hero.ownedFlags[target] == 1))
				++limit;
		}
		if (limit > 0)
		{
			entries = new byte[limit][8];
			int index = 0;
			for (int i = 0; i < game.hero.ownedFlags.length; ++i)
			{
				byte target;
				if ((target = (byte) Renderer.lookup(painter.recipeTable, i, 0, 0, null, false)) != -1
						&& (game.hero.ownedFlags[i] == 1 || game.hero.ownedFlags[target] == 1))
				{
					entries[index][0] = (byte) i;
					// highest level of the base item owned, in the bag or equipped
					byte recipeLevel = 0;
					for (int j = 0; j < game.hero.items.size(); ++j)
					{
						byte [] item = (byte []) game.hero.items.elementAt(j);
						if (target == item[0] && item[1] > recipeLevel)
						{
							recipeLevel = item[1];
						}
					}
					for (int j = 0; j < 6; ++j)
					{
						if (target == game.hero.itemSlots[j][0] - 1 && game.hero.itemSlots[j][1] > recipeLevel)
						{
							recipeLevel = game.hero.itemSlots[j][1];
						}
					}
					entries[index][1] = recipeLevel;
					entries[index][2] = 1;
					entries[index][3] = (byte) Renderer.lookup(painter.itemData, i, 1, 0, null, false);
					entries[index][4] = 0;
					entries[index][5] = 0;
					entries[index][6] = 0;
					entries[index][7] = 0;
					++index;
				}
			}
		}
	}

	private short getPrice(byte [] item, int unused)
	{
		short cost;
		// Types above 12 are priced from socketData column 3, types 8..12 from itemData column 11
		// at id + slotLimit, and equipment from column 11 at its id.
		if (item[3] > 12)
			cost = (short) Renderer.lookup(game.renderer.socketData, item[0] - game.hero.slotBase, 3, 0, null, false);
		else if (item[3] > 7)
			cost = (short) Renderer.lookup(game.renderer.itemData, item[0] + game.hero.slotLimit, 11, 0, null, false);
		else
			cost = (short) Renderer.lookup(game.renderer.itemData, item[0], 11, 0, null, false);
		return cost;
	}

	private void stockItem(int id, int costType, int amount, int level)
	{
		// Equipment removes the first hero.items row matching id and level, whatever amount says,
		// and does nothing if none matches.
		if (costType <= 7)
		{
			for (int i = 0; i < game.hero.items.size(); ++i)
			{
				byte [] item = (byte []) game.hero.items.elementAt(i);
				if (item[0] == id && item[1] == level)
				{
					game.world.adjustStock(id, costType, -1, false);
					game.hero.items.removeElementAt(i);
					return;
				}
			}
			return;
		}
		// Stack changes add amount to the held count and clamp it at 0. A removal from an empty
		// stack is ignored before the world stock is touched.
		if (amount < 0 && game.hero.itemCounts[id][2] <= 0) return;
		game.world.adjustStock(id, costType, amount, false);
		game.hero.itemCounts[id][2] += amount;
		if (game.hero.itemCounts[id][2] <= 0)
		{
			game.hero.itemCounts[id][2] = 0;
			return;
		}
	}

	/**
	 * Adds (sign 1) or removes (sign -1) an item's stats, so callers pair -1 before a slot changes
	 * with 1 after. Ids below 0, such as an empty slot read as 0 - 1, change nothing.
	 */
	private void applyStats(int id, int type, int sign)
	{
		if (id < 0) return;
		int setBonus = 0;
		// Types 3..6 give defense (column 7) and attributes. When the set is complete, the bonus
		// masks of all four worn pieces in vars[15..18] are applied, not just this one's.
		if (type > 2 && type < 7)
		{
			// the full armour set grants the extra bonuses of all four pieces
			if (game.hero.vars[15] != 0 && game.countItemKind(game.hero.vars[15]) > 0
					&& game.countItemKind(game.hero.vars[15]) == game.countItemKind(game.hero.vars[16])
					&& game.countItemKind(game.hero.vars[15]) == game.countItemKind(game.hero.vars[17])
					&& game.countItemKind(game.hero.vars[15]) == game.countItemKind(game.hero.vars[18]))
			{
				setBonus = 25;
			}
			byte attrMask = (byte) Renderer.lookup(game.renderer.itemData, id, 2, 0, null, false);
			short value = (short) Renderer.lookup(game.renderer.itemData, id, 7, 0, null, false);
			game.hero.stats[12] += value * sign;
			byte column = 0;
			// Bits 0..4 of column 2 select stats[5..9], and each set bit consumes the next column
			// from 3 on. Mask 18 (bits 1 and 4) takes column 3 into stats[6] and column 4 into
			// stats[9], plus three times that into stats[5].
			if (attrMask > 0)
			{
				for (int n = 0; n < 5; ++n)
				{
					if ((attrMask >> n & 1) == 1)
					{
						short attr = (short) Renderer.lookup(game.renderer.itemData, id, column + 3, 0, null, false);
						game.hero.stats[n + 5] += attr * sign;
						if (n == 4) game.hero.stats[5] += attr * sign * 3;
						++column;
					}
				}
			}
			for (int n = 1; n < 5; ++n)
			{
				byte bonusMask;
				if (setBonus > 0 && (bonusMask = (byte) Renderer.lookup(game.renderer.itemData, game.hero.vars[n + 14] - 1, 8, 0, null, false)) > 0)
				{
					byte bonusColumn = 0;
					for (int j = 0; j < 8; ++j)
					{
						if ((bonusMask >> j & 1) == 1)
						{
							short bonus = (short) Renderer.lookup(game.renderer.itemData, game.hero.vars[n + 14] - 1, bonusColumn + 9, 0, null, false);
							game.hero.bonusSlots[j] += bonus * sign;
							++bonusColumn;
						}
					}
				}
			}
			return;
		}
		// Other types give attack (column 6) and defense (column 7). Their own column 8 mask then
		// adds values from columns 9 onward into the matching bonusSlots.
		short attack = (short) Renderer.lookup(game.renderer.itemData, id, 6, 0, null, false);
		game.hero.stats[21] += attack * sign;
		short defense = (short) Renderer.lookup(game.renderer.itemData, id, 7, 0, null, false);
		game.hero.stats[12] += defense * sign;
		byte attrMask = (byte) Renderer.lookup(game.renderer.itemData, id, 2, 0, null, false);
		byte column = 0;
		if (attrMask > 0)
		{
			for (int n = 0; n < 5; ++n)
			{
				if ((attrMask >> n & 1) == 1)
				{
					short attr = (short) Renderer.lookup(game.renderer.itemData, id, column + 3, 0, null, false);
					game.hero.stats[n + 5] += attr * sign;
					if (n == 4) game.hero.stats[5] += attr * sign * 3;
					++column;
				}
			}
		}
		byte bonusMask;
		if ((bonusMask = (byte) Renderer.lookup(game.renderer.itemData, id, 8, 0, null, false)) > 0)
		{
			byte bonusColumn = 0;
			for (int j = 0; j < 8; ++j)
			{
				if ((bonusMask >> j & 1) == 1)
				{
					short bonus = (short) Renderer.lookup(game.renderer.itemData, id, bonusColumn + 9, 0, null, false);
					game.hero.bonusSlots[j] += bonus * sign;
					++bonusColumn;
				}
			}
			return;
		}
	}

	private byte getSocketCount(int id)
	{
		// Socket count is column 14 of the item's itemData row.
		return (byte) Renderer.lookup(painter.itemData, id, 14, 0, null, false);
	}

	private byte [][] getRecipe(int recipe, int level)
	{
		byte [][] recipeInfo = null;
		// Row 0 is the base item: column 0, quantity 1. Rows 1 and 2 are materials, with parts in
		// columns 1 and 3 and quantities in columns 2 and 4. Returns null when column 0 is -1,
		// which loadEntries(3) never lists.
		if ((byte) Renderer.lookup(painter.recipeTable, recipe, 0, 0, null, false) != -1)
		{
			recipeInfo = new byte[3][4];
			for (int i = 0; i < recipeInfo.length; ++i)
			{
				if (i == 0)
				{
					byte part = (byte) Renderer.lookup(painter.recipeTable, recipe, i, 0, null, false);
					recipeInfo[i][0] = part;
					recipeInfo[i][1] = 1;
					recipeInfo[i][2] = part;
					recipeInfo[i][3] = (byte) level;
				}
				else
				{
					byte part = (byte) Renderer.lookup(painter.recipeTable, recipe, 1 + ((i - 1) << 1), 0, null, false);
					byte quantity = (byte) Renderer.lookup(painter.recipeTable, recipe, i << 1, 0, null, false);
					recipeInfo[i][0] = part;
					recipeInfo[i][1] = quantity;
					recipeInfo[i][2] = (byte) Renderer.lookup(painter.socketData, part, 1, 0, null, false);
					recipeInfo[i][3] = (byte) level;
				}
			}
			return recipeInfo;
		}
		return recipeInfo;
	}

	private void clearFlags()
	{
		for (int i = 0; i < flags.length; ++i)
			flags[i] = 0;
	}

	// mode 0 puts item on in worn slot index, 1 puts the item worn there back in the bag
	private void wearItem(byte [] item, int mode, int index)
	{
		// Mode 1 copies the worn item back to the bag but leaves the slot as it is, so it has to
		// run before mode 0 overwrites that slot.
		switch (mode)
		{
			case 0:
			{
				// Slots store id + 1 so that 0 means empty. vars[index + 14] mirrors the same
				// value.
				game.hero.itemSlots[index][0] = (byte) (item[0] + 1);
				game.hero.itemSlots[index][1] = item[1];
				game.hero.itemSlots[index][2] = item[2];
				game.hero.itemSlots[index][3] = item[3];
				game.hero.itemSlots[index][4] = item[4];
				game.hero.itemSlots[index][5] = item[5];
				game.hero.itemSlots[index][6] = item[6];
				game.hero.itemSlots[index][7] = item[7];
				game.hero.vars[index + 14] = (byte) (item[0] + 1);
				byte sockets;
				if ((sockets = getSocketCount(item[0])) > 0)
				{
					for (int i = 0; i < sockets; ++i)
					{
						byte gem;
						// Each gem's columns 3..6 add to strength, agility and stamina (stamina
						// also three times to maximum life) and to bonusSlots[0]. Bag items do not
						// count gems until worn.
						if ((gem = game.hero.itemSlots[index][i + 5]) > 0)
						{
							for (int j = 0; j < 4; ++j)
							{
								byte value;
								if ((value = (byte) Renderer.lookup(game.renderer.itemData, gem + game.hero.slotLimit + 6 - 1, j + 3, 0, null, false)) != 0)
								{
									if (j < 3)
									{
										game.hero.stats[j + 7] += value;
										if (j == 2) game.hero.stats[5] += value * 3;
									}
									else
									{
										game.hero.bonusSlots[0] += value;
									}
								}
							}
						}
					}
				}
				// Removes the worn item from the bag and reloads entries, so row indexes taken
				// earlier stop matching.
				stockItem(item[0], item[3], -item[2], item[1]);
				loadEntries(2);
				return;
			}

			case 1:
			{
				byte [] entry = new byte[8];
				entry[0] = (byte) (item[0] - 1);
				entry[1] = item[1];
				entry[2] = 1;
				entry[3] = item[3];
				entry[4] = item[4];
				entry[5] = item[5];
				entry[6] = item[6];
				entry[7] = item[7];
				// An empty slot gives id -1 and adds nothing. Otherwise the copy always has count
				// 1 and its gem stats come off.
				if (entry[0] >= 0)
				{
					game.hero.items.addElement(entry);
					game.world.adjustStock(entry[0], entry[3], entry[2], true);
					byte sockets;
					if ((sockets = getSocketCount(item[0] - 1)) > 0)
					{
						for (int i = 0; i < sockets; ++i)
						{
							byte gem;
							if ((gem = game.hero.itemSlots[index][i + 5]) > 0)
							{
								for (int j = 0; j < 4; ++j)
								{
									byte value;
									if ((value = (byte) Renderer.lookup(game.renderer.itemData, gem + game.hero.slotLimit + 6 - 1, j + 3, 0, null, false)) != 0)
									{
										if (j < 3)
										{
											game.hero.stats[j + 7] -= value;
											if (j == 2) game.hero.stats[5] -= value * 3;
										}
										else
										{
											game.hero.bonusSlots[0] -= value;
										}
									}
								}
							}
						}
					}
				}
				break;
			}

			default:
				break;
		}
	}

	private String getEntryName(int index)
	{
		String [] context = {""};
		// subMenu 0 names the equipped slot from vars. A bag row is looked up by type: 13 and up
		// in socketData at column 1 minus slotBase, 8..12 in itemData at column 1 plus slotLimit,
		// others at their id.
		if (subMenu == 0)
		{
			if (game.hero.vars[index + 14] > 0)
			{
				Renderer.lookup(painter.itemData, game.hero.vars[index + 14] - 1, 0, 0, context, false);
			}
		}
		else if (subMenu == 1 && entries != null && index < entries.length)
		{
			if (entries[index][3] >= 13)
				Renderer.lookup(painter.socketData, entries[index][1] - game.hero.slotBase, 0, 0, context, false);
			else if (entries[index][3] >= 8)
				Renderer.lookup(painter.itemData, entries[index][1] + game.hero.slotLimit, 0, 0, context, false);
			else
				Renderer.lookup(painter.itemData, entries[index][0], 0, 0, context, false);
		}
		return context[0];
	}

	private String getEntryDesc(int index)
	{
		String [] context = {""};
		// Same row choice as getEntryName, but reading the description: itemData column 13 or
		// socketData column 5.
		if (subMenu == 0)
		{
			if (game.hero.vars[index + 14] > 0)
			{
				Renderer.lookup(painter.itemData, game.hero.vars[index + 14] - 1, 13, 0, context, false);
			}
		}
		else if (subMenu == 1 && entries != null && index < entries.length)
		{
			if (entries[index][3] >= 13)
				Renderer.lookup(painter.socketData, entries[index][1] - game.hero.slotBase, 5, 0, context, false);
			else if (entries[index][3] >= 8)
				Renderer.lookup(painter.itemData, entries[index][1] + game.hero.slotLimit, 13, 0, context, false);
			else
				Renderer.lookup(painter.itemData, entries[index][0], 13, 0, context, false);
		}
		return context[0];
	}

	private void flagEntryOptions(int index)
	{
		byte count = 0;
		// Equipped slots offer description, inlay when socketed, and soul refining for slot 0
		// only. Bag rows always offer description and discard.
		if (subMenu == 0)
		{
			if (game.hero.vars[index + 14] > 0)
			{
				flags[6] = 1;
				if (getSocketCount(game.hero.vars[index + 14] - 1) > 0) flags[5] = 1;
				if (index == 0)
					flags[4] = 1;
			}
		}
		else if (subMenu == 1 && entries != null && index < entries.length)
		{
			flags[6] = 1;
			// Equipment adds equip, inlay if socketed, and soul for types 1 and 2. Types 8 and 9
			// add use and shortcut. Types 10 and up get only description and discard.
			if (entries[index][3] < 10)
			{
				if (entries[index][3] >= 8)
				{
					flags[2] = 1;
					flags[3] = 1;
				}
				else
				{
					flags[0] = 1;
					if (getSocketCount(entries[index][0]) > 0) flags[5] = 1;
					if (entries[index][3] == 1 || entries[index][3] == 2) flags[4] = 1;
				}
			}
			flags[7] = 1;
		}

		// Codes are collected in ascending order. A socketed type-1 sword gives [0, 4, 5, 6, 7],
		// five rows.
		for (int i = 0; i < flags.length; ++i)
			if (flags[i] == 1) ++count;
		options = new byte[count];
		byte optionIndex = 0;
		for (int i = 0; i < flags.length; ++i)
		{
			if (flags[i] == 1)
			{
				options[optionIndex] = (byte) i;
				++optionIndex;
			}
		}
	}

	private byte countGems()
	{
		// Counts type-11 rows, the materials listed in the soul popup; 0 when the bag is unloaded.
		if (entries == null) return 0;
		byte gems = 0;
		for (int i = 0; i < entries.length; ++i)
		{
			if (entries[i][3] == 11)
			{
				++gems;
			}
		}
		return gems;
	}

	private byte countStones()
	{
		// Counts type-10 rows, the materials listed in the socket popup; 0 when the bag is
		// unloaded.
		if (entries == null) return 0;
		byte stones = 0;
		for (int i = 0; i < entries.length; ++i)
		{
			if (entries[i][3] == 10)
			{
				++stones;
			}
		}
		return stones;
	}

	private void setEnhance(int inventoryIndex, int id)
	{
		// Equipped, it sets the soul of slot 0. In the bag, row j of entries is also element j of
		// hero.items, since loadEntries(2) lists items first and in order, so both copies are
		// updated.
		if (subMenu == 0)
		{
			game.hero.itemSlots[0][4] = (byte) id;
		}
		else if (subMenu == 1)
		{
			entries[inventoryIndex][4] = (byte) id;
			for (int j = 0; j < game.hero.items.size(); ++j)
			{
				if (inventoryIndex == j)
				{
					byte [] item = (byte []) game.hero.items.elementAt(j);
					item[4] = (byte) id;
				}
			}
		}
		// Consumes one of the chosen material through the entries row saved in gemList. It is
		// still valid because entries is reloaded only after.
		stockItem(entries[game.hero.gemList[listIndex][2]][0], entries[game.hero.gemList[listIndex][2]][3], -1, entries[game.hero.gemList[listIndex][2]][1]);
		loadEntries(2);
	}

	private void setSlotItem(int inventoryIndex, int id)
	{
		if (subMenu == 0)
		{
			// An equipped item's gems count toward stats, so the old gem's stats come off before
			// the new gem's go on. Bag items only store the gem.
			if (game.hero.itemSlots[slot][5 + subCursor] > 0)
			{
				for (int j = 0; j < 4; ++j)
				{
					byte value;
					if ((value = (byte) Renderer.lookup(game.renderer.itemData, game.hero.itemSlots[slot][5 + subCursor] + game.hero.slotLimit + 6 - 1, j + 3, 0, null, false)) != 0)
					{
						if (j < 3)
						{
							game.hero.stats[j + 7] -= value;
							if (j == 2) game.hero.stats[5] -= value * 3;
						}
						else
						{
							game.hero.bonusSlots[0] -= value;
						}
					}
				}
			}

			game.hero.itemSlots[slot][5 + subCursor] = (byte) id;

			for (int j = 0; j < 4; ++j)
			{
				byte value;
				if ((value = (byte) Renderer.lookup(game.renderer.itemData, game.hero.itemSlots[slot][5 + subCursor] + game.hero.slotLimit + 6 - 1, j + 3, 0, null, false)) != 0)
				{
					if (j < 3)
					{
						game.hero.stats[j + 7] += value;
						if (j == 2) game.hero.stats[5] += value * 3;
					}
					else
					{
						game.hero.bonusSlots[0] += value;
					}
				}
			}
		}
		else if (subMenu == 1)
		{
			entries[inventoryIndex][5 + subCursor] = (byte) id;
			for (int j = 0; j < game.hero.items.size(); ++j)
			{
				if (inventoryIndex == j)
				{
					byte [] item = (byte []) game.hero.items.elementAt(j);
					item[5 + subCursor] = (byte) id;
				}
			}
		}
		// Uses up the stone through its saved entries row, then reloads the bag.
		stockItem(entries[game.hero.stoneList[listIndex][2]][0], entries[game.hero.stoneList[listIndex][2]][3], -1, entries[game.hero.stoneList[listIndex][2]][1]);
		loadEntries(2);
	}

	private void drawText(Graphics graphics, int x, int y, String text)
	{
		game.renderer.drawText(graphics, x, y, text, false, null, 6, 5);
	}

	private String getSkillName(int index)
	{
		String [] name = {""};
		Renderer.lookup(painter.attrData, index, 0, 0, name, false);
		return name[0];
	}

	private void drawClippedText(Graphics graphics, int x, int y, String text, short [] clip)
	{
		game.renderer.drawText(graphics, x, y, text, false, clip, 6, 5);
	}

	private void flagItemOptions(int entryIndex)
	{
		// Skills always offer add point and description. Shortcut is offered unless
		// Settings.getRank returns 1 for the skill.
		byte count = 0;
		flags[1] = 1;
		if (Settings.getRank((byte) entryIndex) != 1)
		{
			flags[3] = 1;
		}
		flags[6] = 1;

		for (int i = 0; i < flags.length; ++i)
			if (flags[i] == 1) ++count;
		options = new byte[count];
		byte optionIndex = 0;
		for (int i = 0; i < flags.length; ++i)
		{
			if (flags[i] == 1)
			{
				options[optionIndex] = (byte) i;
				++optionIndex;
			}
		}
	}

	private void wrapDescription(int index, int width)
	{
		Vector vector = new Vector();
		// Quest text comes from painter.lines[index + 10], one entry per newline.
		helpLines = Renderer.split(painter.lines[index + 10], '\n');
		for (int i = 0; i < helpLines.length; ++i)
		{
			// the third line shows the task progress
			if (i == 2 && game.grid[index][1] != 0)
			{
				// Type 1 counts held items at grid[2] + slotBase, capped at the target: 7 held
				// with target 5 shows 5/5. Type 3 counts item grid[2] uncapped, and other types
				// show the counter grid[4].
				if (game.grid[index][1] == 1)
				{
					helpLines[i] += "   " + Math.min(game.countItem(game.grid[index][2] + game.hero.slotBase, false, false), game.grid[index][3]) + "/" + game.grid[index][3];
				}
				else if (game.grid[index][1] == 3)
				{
					helpLines[i] += "   " + game.countItem(game.grid[index][2], true, true) + "/" + game.grid[index][3];
				}
				else
				{
					helpLines[i] += "   " + game.grid[index][4] + "/" + game.grid[index][3];
				}
			}
			// Each line is wrapped to the given width, and all pieces are flattened into
			// wrappedLines in order.
			String [] parts = game.renderer.wrap(helpLines[i], width, false, 0, true);
			for (int j = 0; j < parts.length; ++j)
				vector.addElement(parts[j]);
		}
		wrappedLines = new String[vector.size()];
		for (int i = 0; i < vector.size(); ++i)
		{
			wrappedLines[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
	}

	private byte getStock(int id)
	{
		// Returns the held count of stack id, or 0 when id is not a valid row.
		byte limit = 0;
		for (int index = 0; index < game.hero.itemCounts.length; ++index)
		{
			if (index == id)
			{
				limit = game.hero.itemCounts[index][2];
			}
		}
		return limit;
	}

	private String getLabel(int index, int source)
	{
		// Source 1 names an itemData row and source 2 a socketData row. Otherwise, on shop pages,
		// a row is named by type as in getEntryName.
		String [] context = {""};
		if (source == 1)
		{
			Renderer.lookup(painter.itemData, index, 0, 0, context, false);
		}
		else if (source == 2)
		{
			Renderer.lookup(painter.socketData, index, 0, 0, context, false);
		}
		else if ((subMenu == 2 || subMenu == 3 || subMenu == 4) && entries != null && index < entries.length)
		{
			if (entries[index][3] >= 13)
				Renderer.lookup(painter.socketData, entries[index][1] - game.hero.slotBase, 0, 0, context, false);
			else if (entries[index][3] >= 8)
				Renderer.lookup(painter.itemData, entries[index][1] + game.hero.slotLimit, 0, 0, context, false);
			else
				Renderer.lookup(painter.itemData, entries[index][0], 0, 0, context, false);
		}
		return context[0];
	}

	private String getEntryDetail(int index)
	{
		String [] context = {""};
		// Shop-page description, with the row chosen by type as in getEntryDesc.
		if ((subMenu == 2 || subMenu == 3 || subMenu == 4) && entries != null && index < entries.length)
		{
			if (entries[index][3] >= 13)
				Renderer.lookup(painter.socketData, entries[index][1] - game.hero.slotBase, 5, 0, context, false);
			else if (entries[index][3] >= 8)
				Renderer.lookup(painter.itemData, entries[index][1] + game.hero.slotLimit, 13, 0, context, false);
			else
				Renderer.lookup(painter.itemData, entries[index][0], 13, 0, context, false);
		}
		return context[0];
	}

	private boolean buyItem(byte [] item, int amount)
	{
		// Stackables need world stock of the type-10 kind. Their count grows by item[2] * amount,
		// where item[2] is 1 for shop rows. Past 99 it is clamped, texts[40] is shown and false is
		// returned. A stock refusal shows texts[39] and closes the picker.
		if (item[3] > 7)
		{
			if (game.world.adjustStock(item[0], 10, 1, false))
			{
				game.hero.itemCounts[item[0]][0] = item[0];
				game.hero.itemCounts[item[0]][1] = item[1];
				game.hero.itemCounts[item[0]][2] += item[2] * amount;
				game.hero.itemCounts[item[0]][3] = item[3];
				if (game.hero.itemCounts[item[0]][2] > 99)
				{
					game.hero.itemCounts[item[0]][2] = 99;
					Alerts.forGame(game).show(game.texts[40], null, 2);
					return false;
				}
				return true;
			}
			Alerts.forGame(game).show(game.texts[39], null, 2);
			stage = 0;
			subCursor = 0;
		}
		else
		{
			// Equipment adds a new count-1 row copying the entry's level, soul and sockets. A
			// stock refusal shows texts[39].
			if (game.world.adjustStock(item[0], 1, 1, false))
			{
				byte [] entry = new byte[8];
				entry[0] = item[0];
				entry[1] = item[1];
				entry[2] = 1;
				entry[3] = item[3];
				entry[4] = item[4];
				entry[5] = item[5];
				entry[6] = item[6];
				entry[7] = item[7];
				game.hero.items.addElement(entry);
				return true;
			}
			Alerts.forGame(game).show(game.texts[39], null, 2);
		}
		return false;
	}

	private void applyRecipe(byte [][] recipe, short cost)
	{
		// Half the price is charged, and gold never goes below 0.
		game.hero.gold -= cost / 2;
		if (game.hero.gold < 0) game.hero.gold = 0;
		boolean upgraded = false;
		// an equipped base item is upgraded in place
		for (int index = 0; index < 6; ++index)
		{
			// Only a slot holding the base item at exactly the level the recipe list found
			// qualifies.
			if (recipe[0][0] != game.hero.itemSlots[index][0] - 1 || game.hero.itemSlots[index][1] != entries[cursor][1])
			{
				continue;
			}
			applyStats(game.hero.itemSlots[index][0] - 1, game.hero.itemSlots[index][3], -1);
			// the gems in its sockets go with it, and so do their stats
			for (int i = 0; i < getSocketCount(game.hero.itemSlots[index][0] - 1); ++i)
			{
				for (int j = 0; j < 4 && game.hero.itemSlots[index][i + 5] > 0; ++j)
				{
					byte value = (byte) Renderer.lookup(game.renderer.itemData, game.hero.itemSlots[index][i + 5] + game.hero.slotLimit + 6 - 1, j + 3, 0, null, false);
					if (j < 3)
					{
						game.hero.stats[j + 7] -= value;
						if (j == 2) game.hero.stats[5] -= value * 3;
					}
					else
					{
						game.hero.bonusSlots[0] -= value;
					}
				}
			}
			// The crafted item keeps that level, but its soul and sockets start empty. Its stats
			// are applied once the slot is filled.
			game.hero.itemSlots[index][0] = (byte) (entries[cursor][0] + 1);
			game.hero.itemSlots[index][1] = entries[cursor][1];
			game.hero.itemSlots[index][2] = 1;
			game.hero.itemSlots[index][3] = entries[cursor][3];
			game.hero.itemSlots[index][4] = 0;
			game.hero.itemSlots[index][5] = 0;
			game.hero.itemSlots[index][6] = 0;
			game.hero.itemSlots[index][7] = 0;
			game.hero.vars[index + 14] = game.hero.itemSlots[index][0];
			applyStats(game.hero.itemSlots[index][0] - 1, game.hero.itemSlots[index][3], 1);
			upgraded = true;
			break;
		}
		// Materials are consumed whether the base was worn or in the bag.
		stockItem(recipe[1][0] + game.hero.slotBase, 10, -recipe[1][1], 0);
		stockItem(recipe[2][0] + game.hero.slotBase, 10, -recipe[2][1], 0);
		if (!upgraded)
		{
			// A bag base at the recipe level is removed and the crafted item added through
			// buyItem.
			stockItem(recipe[0][0], 0, -1, recipe[0][3]);
			buyItem(entries[cursor], 1);
		}
		if (entries[cursor][3] < 8 && entries[cursor][0] < game.hero.ownedFlags.length)
		{
			game.hero.ownedFlags[entries[cursor][0]] = 1;
		}
		stage = 0;
		// Reloads the recipe list, since owning the new item can add recipes, and resizes the grid
		// to match.
		loadEntries(3);
		itemCount = (short) entries.length;
		Alerts.forGame(game).show(game.texts[88], null, 2);
	}
}
