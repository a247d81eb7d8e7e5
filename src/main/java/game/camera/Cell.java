package game.camera;

import app.core.gfx.anim.Palette;
import app.data.stats.Stats;
import app.data.text.Strings;
import app.ui.Rect;
import engine.core.graphics.sprite.SidePanel;
import game.Game;
import game.GameUtils;
import game.battle.BattleScreen;
import game.cards.Card;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One plot of the crop field. A seed card (kind 0) sows its crop into an empty plot; the crop
 * then grows through stages 0-2 to ripe (3) over game time, and while it grows it dries out and
 * may get weeds and pests, which stop the growth until they are cleared. Farm item cards (kind 1)
 * are used on a growing crop to water, weed, spray or fertilise it.
 * <p>
 * Times in the card data are seconds of game time; one second is Game.tickRate ticks of the game
 * clock Stats.values[5]. Crop data, the seed card's values row: [2] yield, [3] produce price,
 * [4] exp, [5] farm level (read elsewhere), [6] growth time of each of the stages 0, 1 and 2,
 * [7] time until the plot needs water again after sowing or watering (0 = never),
 * [8] interval of the weed and pest checks (0 = never), [9] weed chance in percent per check,
 * [10] pest chance in percent per check.
 * Farm item data, the item card's values row: [2] yield bonus in percent (fertiliser, once per
 * crop), [3] care done by the item: 1 waters, 2 weeds, 4 sprays (bits can be combined).
 * <p>
 * Kind 20 is a locked plot; buying it sets kind 22; any other kind is an open plot. The sprite
 * plays one action of sprite set 13: 0 locked, 1 empty, 2 to 5 the crop at stage 0 to 3,
 * 6 harvested, 7 needs water, 8 weeds, 9 pests.
 */
public final class Cell extends Actor {
    /** Index into Strings.sprites of the plot sprite set. */
    private static final int SPRITE_SET = 13;

    /** The planted crop, null while the plot is empty. */
    public Card crop;
    /** The crop's growth, null exactly when crop is. */
    public Growth growth;
    /** Percentage added to the harvest. */
    public int bonus = 0;
    /** Amount of the last harvest. */
    public int lastSale = 0;
    public boolean harvested = false;
    public int kind = 0;
    public boolean needsWater = false;
    public boolean hasPests = false;
    public boolean hasWeeds = false;
    /**
     * This is the game clock at the last refresh or sowing; refresh measures elapsed time from it.
     */
    private int lastClock = 0;
    /**
     * Ticks since sowing or the last watering, compared with values[7] seconds.
     */
    private int waterTicks = 0;
    /**
     * Ticks since the last weed and pest check; reset to 0 at each check.
     */
    private int checkTicks = 0;

    /**
     * Growth of the planted crop.
     */
    public final class Growth {
        /** Ticks of growth so far. */
        private int progress = 0;

        /**
         * 0 to 2 while growing, 3 when ripe, 4 once the crop has been harvested (so a harvested
         * crop is never sold twice).
         */
        public int getStage() {
            // Harvested is checked first, so a harvested crop reports 4 even though its progress
            // is ripe.
            if (Cell.this.harvested) {
                return 4;
            }
            // A growth time of 0 or less means the crop is ripe at once. Otherwise progress of 2.5
            // stage lengths gives stage 2, and anything from 3 stage lengths on stays 3.
            int stageTicks = Cell.this.crop.values[6] * Game.tickRate;
            if (stageTicks <= 0 || this.progress >= stageTicks * 3) {
                return 3;
            }
            return this.progress / stageTicks;
        }
    }

    public void setKind(int kind) {
        this.kind = kind;
        this.updateSprite();
    }

    /**
     * Sows the crop of card id cropId into the plot, or clears the plot with -1. Either way the
     * plot starts over: no needs, no bonus, not harvested.
     */
    public void setCrop(int cropId) {
        // Everything is reset before the branch, so clearing and sowing both start without needs
        // or bonus.
        this.harvested = false;
        this.needsWater = false;
        this.hasWeeds = false;
        this.hasPests = false;
        this.bonus = 0;
        this.waterTicks = 0;
        this.checkTicks = 0;
        if (cropId < 0) {
            this.crop = null;
            this.growth = null;
        } else {
            this.crop = Card.create((byte) 0, (short) cropId);
            this.growth = new Growth();
            // The first refresh then counts only the time since sowing.
            this.lastClock = Stats.values[5];
        }
        this.updateSprite();
    }

    /**
     * Sows a seed card into the plot when it is empty, using up one of the card's seeds; a card
     * with none left is taken out of the player's tables. An occupied plot keeps its crop and
     * the card.
     */
    public void useTool(Card seed) {
        // An occupied plot returns before the card is touched, so no seed is spent.
        if (this.crop != null) {
            return;
        }
        this.setCrop(seed.info[1]);
        // The card id in info[1] is read by setCrop before the count in info[2] goes down. The
        // card is removed at 0 or below.
        --seed.info[2];
        if (seed.info[2] <= 0) {
            seed.remove();
        }
    }

    /**
     * Whether a farm item can be used on this plot: 3 yes; 0 there is no growing crop, 1 the item
     * is not needed now, 2 the crop already got a bonus, 4 the item does nothing on a plot.
     */
    public byte checkSeed(Card item) {
        if (this.crop == null || this.harvested) {
            return 0;
        }
        short[] values = item.values;
        // An item with no bonus and no care bits returns 4 before any need is looked at.
        if (values[2] <= 0 && values[3] == 0) {
            return 4;
        }
        // A need the item clears takes precedence over the bonus rules. For example, a fertiliser
        // that also waters is accepted on a dry crop that already has a bonus.
        if (((values[3] & 1) != 0 && this.needsWater) || ((values[3] & 2) != 0 && this.hasWeeds)
                || ((values[3] & 4) != 0 && this.hasPests)) {
            return 3;
        }
        // A bonus is given only once per crop and only before ripe, so a ripe crop with no need
        // gets 1.
        if (values[2] > 0) {
            if (this.bonus > 0) {
                return 2;
            }
            if (this.growth.getStage() < 3) {
                return 3;
            }
        }
        return 1;
    }

    /**
     * Uses a farm item on the crop (after checkSeed returned 3) and one use of the card. The
     * callers drop the card once it has none left.
     */
    public void plant(Card item) {
        // Nothing is checked here; checkSeed must have returned 3, or a use is spent for nothing.
        short[] values = item.values;
        if ((values[3] & 1) != 0) {
            this.water();
        }
        if ((values[3] & 2) != 0) {
            this.weed();
        }
        if ((values[3] & 4) != 0) {
            this.spray();
        }
        // An existing bonus is never overwritten.
        if (values[2] > 0 && this.bonus == 0) {
            this.bonus = values[2];
        }
        // The use is counted even when the item changed nothing. The card is not removed here.
        --item.info[2];
        this.updateSprite();
    }

    /**
     * Waters the plot, which also restarts the time until it needs water again.
     */
    public void water() {
        this.needsWater = false;
        // The dry time counts again from this watering.
        this.waterTicks = 0;
        this.updateSprite();
    }

    public void weed() {
        this.hasWeeds = false;
        this.updateSprite();
    }

    public void spray() {
        this.hasPests = false;
        this.updateSprite();
    }

    /**
     * Per-tick update: the crop grows by the game time passed since the last call, unless it
     * needs water or has weeds or pests, and a growing crop comes to need water and may get
     * weeds and pests. Working from the game clock, a call that finds no time passed changes
     * nothing, and a late call catches up.
     */
    public void refresh() {
        // lastClock moves on every call, even without a crop. A clock that went back gives a
        // negative elapsed, which changes nothing.
        int elapsed = Stats.values[5] - this.lastClock;
        this.lastClock = Stats.values[5];
        // A ripe or harvested crop no longer grows and gets no new needs.
        if (this.crop != null && !this.harvested && elapsed > 0 && this.growth.getStage() < 3) {
            short[] values = this.crop.values;
            // Any need stops growth, but the time still counts toward water and the checks below.
            if (!this.needsWater && !this.hasWeeds && !this.hasPests) {
                this.growth.progress += elapsed;
            }
            // Stage is checked again, so a crop that ripened in this call gets no new needs.
            if (this.growth.getStage() < 3) {
                this.waterTicks += elapsed;
                // A value of 0 means never dry. Past the limit, waterTicks keeps counting until
                // water() resets it.
                if (values[7] > 0 && this.waterTicks >= values[7] * Game.tickRate) {
                    this.needsWater = true;
                }
                this.checkTicks += elapsed;
                // One call makes at most one check, and the reset drops any excess. An elapsed
                // time of three intervals still gives a single check.
                if (values[8] > 0 && this.checkTicks >= values[8] * Game.tickRate) {
                    this.checkTicks = 0;
                    // Weeds and pests are rolled separately. A chance of 100 always hits, and a
                    // chance of 0 never does.
                    if (GameUtils.random(0, 100) < values[9]) {
                        this.hasWeeds = true;
                    }
                    if (GameUtils.random(0, 100) < values[10]) {
                        this.hasPests = true;
                    }
                }
            }
        }
        // The sprite is refreshed on every call, with or without a crop, so its action follows the
        // state.
        this.updateSprite();
    }

    /**
     * Tooltip text in the TextBox markup: the locked plot's price, the empty plot, or the crop
     * with its icon, bonus, time to ripe or harvest, and its needs.
     */
    public String describe() {
        if (this.kind == 20) {
            return Strings.texts[76] + " " + Game.priceOf(2, BattleScreen.resource) + " " + Strings.texts[77];
        }
        if (this.crop == null) {
            return Strings.texts[96];
        }
        String text = "#2,45," + this.crop.getIconId() + '#' + this.crop.getName();
        if (this.bonus > 0) {
            text = text + " +" + this.bonus + "%";
        }
        text = text + '|';
        if (this.harvested) {
            text = text + Strings.texts[101] + this.lastSale;
        } else if (this.growth.getStage() == 3) {
            text = text + Strings.texts[100];
        } else {
            // Time left of growth, shown as game hours and minutes like Villager.describe.
            int remaining = this.crop.values[6] * Game.tickRate * 3 - this.growth.progress;
            if (remaining < 0) {
                remaining = 0;
            }
            // Ticks split into hours of ticksPerMinute * minutesPerHour ticks and the minutes left
            // over; leftover ticks under a minute are dropped.
            text = text + Strings.texts[27] + remaining / (Game.ticksPerMinute * Game.minutesPerHour) + Strings.texts[14]
                    + remaining % (Game.ticksPerMinute * Game.minutesPerHour) / Game.ticksPerMinute + Strings.texts[15];
        }
        if (this.needsWater) {
            text = text + '|' + Strings.texts[97];
        }
        if (this.hasWeeds) {
            text = text + '|' + Strings.texts[98];
        }
        if (this.hasPests) {
            text = text + '|' + Strings.texts[99];
        }
        return text;
    }

    public void moveTo(int px, int py) {
        // The sprite follows the new position.
        super.moveTo(px, py);
        this.updateSprite();
    }

    /**
     * Brings the sprite to the cell's position first, since callers may set posX and posY
     * directly.
     */
    public Rect getBounds() {
        this.updateSprite();
        return super.getBounds();
    }

    public void dispose() {
        if (this.sprite != null) {
            // Nulling the sprite lets a later updateSprite build a fresh one.
            this.sprite.dispose();
            this.sprite = null;
        }
    }

    /**
     * Fields are read in exactly the order save writes them. The record holds the whole state,
     * position included, so a loaded cell needs no map data.
     */
    public void load(DataInputStream stream) throws IOException {
        // The read order must match save field for field, so any change to the layout must be made
        // in both methods.
        this.kind = stream.readInt();
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        int cropId = stream.readInt();
        // Progress is read even with no crop, where save wrote 0, to keep the record in step.
        int progress = stream.readInt();
        this.lastClock = stream.readInt();
        this.waterTicks = stream.readInt();
        this.checkTicks = stream.readInt();
        this.needsWater = stream.readBoolean();
        this.hasWeeds = stream.readBoolean();
        this.hasPests = stream.readBoolean();
        this.harvested = stream.readBoolean();
        this.bonus = stream.readInt();
        this.lastSale = stream.readInt();
        if (cropId < 0) {
            this.crop = null;
            this.growth = null;
        } else {
            // The crop is rebuilt from its id, so its values come from the card data, not from the
            // save.
            this.crop = Card.create((byte) 0, (short) cropId);
            this.growth = new Growth();
            this.growth.progress = progress;
        }
        this.updateSprite();
    }

    /**
     * Writes the sequence load reads; the crop is stored by its card id (-1 for none).
     */
    public void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.kind);
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        // Writing -1 for no crop matches the cropId < 0 test in load and setCrop.
        stream.writeInt(this.crop == null ? -1 : this.crop.info[1]);
        stream.writeInt(this.growth == null ? 0 : this.growth.progress);
        stream.writeInt(this.lastClock);
        stream.writeInt(this.waterTicks);
        stream.writeInt(this.checkTicks);
        stream.writeBoolean(this.needsWater);
        stream.writeBoolean(this.hasWeeds);
        stream.writeBoolean(this.hasPests);
        stream.writeBoolean(this.harvested);
        stream.writeInt(this.bonus);
        stream.writeInt(this.lastSale);
    }

    /**
     * Creates the sprite once the plot set is loaded, re-attaches the set of the current stage
     * (it is null on the ranch), and keeps the sprite at the cell's position in the action of its
     * state.
     */
    private void updateSprite() {
        Palette set = Strings.sprites[SPRITE_SET];
        if (this.sprite == null) {
            // Before the set is loaded the state is kept without a sprite; the sprite appears on
            // the first update after the set exists.
            if (set == null) {
                return;
            }
            this.sprite = new SidePanel(set);
        } else {
            this.sprite.setSource(set);
        }
        this.sprite.setPosition(this.posX >> 8, this.posY >> 8);
        this.sprite.setAction(this.getAction());
    }

    private int getAction() {
        // The order decides what shows: locked first, then empty, harvested, water, pests, weeds,
        // and finally the stage. Pests show over weeds.
        if (this.kind == 20) {
            return 0;
        }
        if (this.crop == null) {
            return 1;
        }
        if (this.harvested) {
            return 6;
        }
        if (this.needsWater) {
            return 7;
        }
        if (this.hasPests) {
            return 9;
        }
        if (this.hasWeeds) {
            return 8;
        }
        // Stages 0 to 3 map to actions 2 to 5. Stage 4 comes only when harvested, which is caught
        // above.
        return 2 + this.growth.getStage();
    }
}
