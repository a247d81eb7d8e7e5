/*
 * A villager actor that wanders the map, grows through timed stages, pays recurring upkeep out of
 * the game score, can become alarmed at random, and is harvested for sale when its growth cycle
 * ends. update advances all of these timers once per tick and moves the actor over 16-pixel tiles
 * in 8-bit fixed-point coordinates, steering away from occupied tiles. paint draws the sprite, the
 * status badge, the harvest gain popup and the fade after finish. Every duration comes from the
 * Card profile, multiplied by Game.tickRate. setType or load must run before update or paint,
 * because both use profile and sprite without checking for null.
 */
package game.camera;

import engine.core.graphics.sprite.SidePanel;
import app.data.text.Strings;
import engine.core.timing.Clock;
import game.Game;
import game.GameUtils;
import game.Log;
import game.Viewport;
import game.battle.GameScreen;
import game.cards.Card;
import game.cards.CardTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Villager extends Actor {
   /**
    * Card built from typeId; its values and settings arrays supply every timing, cost and sprite
    * index used below.
    */
   public Card profile;
   /**
    * Status icon drawn above the head for unpaid, alarmed or ready states.
    */
   private SidePanel badge;
   private int typeId;
   /**
    * Growth stage, also used as the sprite action index: 0 at reset, then 2, 4 or 6 as progress
    * crosses the profile thresholds.
    */
   private int phase;
   private SidePanel popupSprite;
   /**
    * Pixels moved per walking tick; setType replaces it with profile.settings[2].
    */
   private int speed = 3;
   private int idleTicks = 0;
   /**
    * Growth ticks; it advances only while the villager is neither unpaid nor alarmed.
    */
   private int progress = 0;
   private boolean active = true;
   public boolean showingIcon = false;
   private boolean showingGain = false;
   private int gainTicks = 0;
   private boolean counting = false;
   /**
    * Ticks counted since stage 4 was first reached; once past values[4] seconds the ready icon
    * appears.
    */
   private int countdown = 0;
   /**
    * Ticks since upkeep was last paid.
    */
   private int tickCount = 0;
   /**
    * True while the score cannot cover the upkeep; growth stalls until it is paid.
    */
   private boolean unpaid = false;
   public int cycleTicks = 0;
   public boolean alarmed = false;
   public boolean skipTick = false;
   public boolean hasBoostA = false;
   private short boostA = 0;
   public boolean hasBoostB = false;
   private short boostB = 0;
   private int boostDuration = 0;
   private int boostElapsed = 0;
   public int fadeTicks = 0;
   private SidePanel fadeSprite;
   private int savedArg = 0;
   public boolean finished = false;

   /**
    * Frees every sprite this villager may own and unloads the profile card.
    */
   public final void release() {
      if (this.popupSprite != null) {
         this.popupSprite.dispose();
      }

      if (this.badge != null) {
         this.badge.dispose();
      }

      if (this.fadeSprite != null) {
         this.fadeSprite.dispose();
      }

      if (this.sprite != null) {
         this.sprite.dispose();
      }

      if (this.profile != null) {
         this.profile.unload();
      }
   }

   /**
    * Reads the same 26 values, in the same order, that save writes, so the two methods must change
    * together. The gain popup state is not stored, and the profile, sprite and badge are rebuilt
    * only when they are missing.
    */
   public final void load(DataInputStream stream) throws IOException {
      this.fadeTicks = stream.readInt();
      this.savedArg = stream.readInt();
      this.finished = stream.readBoolean();
      this.phase = stream.readInt();
      this.speed = stream.readInt();
      this.idleTicks = stream.readInt();
      this.progress = stream.readInt();
      this.active = stream.readBoolean();
      this.showingIcon = stream.readBoolean();
      this.counting = stream.readBoolean();
      this.countdown = stream.readInt();
      this.tickCount = stream.readInt();
      this.unpaid = stream.readBoolean();
      this.cycleTicks = stream.readInt();
      this.alarmed = stream.readBoolean();
      this.skipTick = stream.readBoolean();
      this.mode = stream.readInt();
      this.hasBoostA = stream.readBoolean();
      this.boostA = stream.readShort();
      this.hasBoostB = stream.readBoolean();
      this.boostB = stream.readShort();
      this.boostDuration = stream.readInt();
      this.boostElapsed = stream.readInt();
      this.typeId = stream.readInt();
      this.posX = stream.readInt();
      this.posY = stream.readInt();
      if (this.profile == null) {
         // The profile is rebuilt from the loaded typeId, so typeId must be read before this
         // point.
         this.profile = Card.create((byte)2, (short)this.typeId);
      }

      if (this.sprite == null) {
         this.sprite = new SidePanel(Strings.sprites[this.profile.values[11]], this.profile.values[11]);
         // Positions are stored with 8 fractional bits, so shifting right by 8 gives whole pixels.
         this.sprite.setX(this.posX >> 8);
         this.sprite.setY(this.posY >> 8);
      }

      if (this.badge == null) {
         // The badge starts with no source here; refreshSprites sets it on the next update.
         this.badge = new SidePanel();
      }

   }

   /**
    * Writes fields in exactly the order load reads them; adding or reordering a field breaks
    * existing saves unless load changes to match.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.fadeTicks);
      stream.writeInt(this.savedArg);
      stream.writeBoolean(this.finished);
      stream.writeInt(this.phase);
      stream.writeInt(this.speed);
      stream.writeInt(this.idleTicks);
      stream.writeInt(this.progress);
      stream.writeBoolean(this.active);
      stream.writeBoolean(this.showingIcon);
      stream.writeBoolean(this.counting);
      stream.writeInt(this.countdown);
      stream.writeInt(this.tickCount);
      stream.writeBoolean(this.unpaid);
      stream.writeInt(this.cycleTicks);
      stream.writeBoolean(this.alarmed);
      stream.writeBoolean(this.skipTick);
      stream.writeInt(this.mode);
      stream.writeBoolean(this.hasBoostA);
      stream.writeShort(this.boostA);
      stream.writeBoolean(this.hasBoostB);
      stream.writeShort(this.boostB);
      stream.writeInt(this.boostDuration);
      stream.writeInt(this.boostElapsed);
      stream.writeInt(this.typeId);
      stream.writeInt(this.posX);
      stream.writeInt(this.posY);
   }

   /**
    * Rebinds sprite sources every update, which also gives the source-less badge made by load its
    * image.
    */
   public final void refreshSprites() {
      if (this.sprite != null && this.profile != null) {
         this.sprite.setSource(Strings.sprites[this.profile.values[11]]);
         this.badge.setSource(Strings.sprites[62]);
      }

   }

   /**
    * Returns the villager to stage 0 and to walking mode with a random heading.
    */
   public final void reset() {
      super.reset();
      this.phase = 0;
      this.flags = 2056;
      this.setDirection(GameUtils.random(0, 8));
      this.mode = 0;
   }

   /**
    * Builds the profile and any missing sprites for the given type, and takes its walking speed
    * from the profile.
    */
   public final void setType(int typeId) {
      this.typeId = typeId;
      this.profile = Card.create((byte)2, (short)typeId);
      if (this.sprite == null) {
         this.sprite = new SidePanel(Strings.sprites[this.profile.values[11]], this.profile.values[11]);
      }

      if (this.badge == null) {
         this.badge = new SidePanel(Strings.sprites[62], this.posX >> 8, this.posY >> 8, 0);
      }

      this.speed = this.profile.settings[2];
   }

   /**
    * Always reports success.
    */
   public final boolean setMode(int mode) {
      this.mode = mode;
      return true;
   }

   public final boolean tick() {
      return this.update();
   }

   /**
    * Runs one game tick: upkeep, alarm roll, growth stage, then movement. It always returns true.
    */
   public final boolean update() {
      this.refreshSprites();
      this.sprite.nextFrame();
      this.flags = 2056;
      ++this.cycleTicks;
      ++this.tickCount;
      if (this.profile != null) {
         // Upkeep falls due every settings[1] seconds. Once unpaid, the check repeats every tick
         // until it succeeds.
         if (this.tickCount >= this.profile.settings[1] * Game.tickRate || this.unpaid) {
            // Payment needs the score to stay above zero afterwards. With score 10 and cost 10 the
            // difference is 0, so nothing is deducted and the villager stays unpaid.
            if (GameScreen.score - this.profile.settings[0] <= 0) {
               this.unpaid = true;
            } else {
               this.unpaid = false;
               GameScreen.score -= this.profile.settings[0];
               // tickCount resets only on payment, so an unpaid villager keeps retrying each tick.
               this.tickCount = 0;
            }
         }

         // While boost B lasts, the alarm roll is skipped entirely and cycleTicks keeps growing.
         // The first check after the boost ends can therefore roll at once.
         if (this.hasBoostB) {
            ++this.boostElapsed;
            if (this.boostElapsed >= this.boostDuration) {
               this.hasBoostB = false;
            }
         } else if (this.cycleTicks >= this.profile.values[8] * Game.tickRate) {
            // Every values[8] seconds a 0..100 roll at or below values[9] raises the alarm, which
            // this method never clears.
            int roll = GameUtils.random(0, 100);
            if (roll <= this.profile.values[9]) {
               this.alarmed = true;
            }

            this.cycleTicks = 0;
         }

         if (!this.unpaid && !this.alarmed) {
            ++this.progress;
         }

         if (this.counting) {
            ++this.countdown;
         }

         // The ready state takes priority over every growth range, and it is entered only once
         // because of the phase check.
         if (this.countdown > this.profile.values[4] * Game.tickRate) {
            if (this.phase != 2) {
               this.showingIcon = true;
               this.profile.setState((byte)2);
               this.phase = 2;
               this.sprite.setAction(this.phase);
            }
         } else if (this.progress > this.profile.values[0] * Game.tickRate && this.progress < this.profile.values[1] * Game.tickRate) {
            this.phase = 2;
         } else if (this.progress > this.profile.values[1] * Game.tickRate && this.progress < this.profile.values[2] * Game.tickRate) {
            this.phase = 4;
            if (!this.counting) {
               // Stage 4 starts the ready countdown, which then keeps running on every later tick.
               this.counting = true;
            }
         } else if (this.progress > this.profile.values[2] * Game.tickRate && this.progress < this.profile.values[2] * Game.tickRate + this.profile.values[3] * Game.tickRate) {
            this.active = false;
            this.phase = 6;
            this.sprite.playAction(this.phase, 0);
         } else if (this.progress > this.profile.values[2] * Game.tickRate + this.profile.values[3] * Game.tickRate && this.phase != 4) {
            this.phase = 4;
            // Harvest rewinds progress just past the stage-4 start: 51 in the example above. The
            // cycle then repeats from stage 4, and the phase check stops a second harvest before
            // stage 6 has been passed again.
            this.progress = this.profile.values[1] * Game.tickRate + 1;
            this.active = true;
            this.sprite.setAction(this.phase);
            // Sells values[5] of the profile, and that same amount is shown as the "+" popup for
            // the next 20 paints.
            Game.sell(this.profile, (byte)3, this.profile.values[5], (byte)3);
            Game.harvest(this);
            if (Game.gameMode == 1) {
               GameScreen.refreshLabels();
            }

            this.showingGain = true;
            this.gainTicks = 20;
         }
      }

      // Movement runs only in game mode 1, for an unfinished, active villager, when the one-tick
      // skip flag is not set.
      if (!this.finished && this.active && !this.skipTick && Game.gameMode == 1) {
         int step = GameUtils.random(1, 20);
         this.idleTicks += step;
         if (this.idleTicks % 18 == 0) {
            this.pickFreeDirection();
         }

         // idleTicks grows by a random 1..20 per tick, so each switch between walking and standing
         // comes after roughly 15 to 300 ticks. Mode 0 walks and mode 1 stands still.
         if (this.idleTicks >= 300) {
            this.idleTicks = 0;
            switch(this.mode) {
            case 0:
               this.mode = 1;
               this.sprite.playAction(this.phase, 0);
               break;
            case 1:
               this.mode = 0;
               // Resuming a walk plays the action after the stage action and picks a new random
               // heading.
               this.sprite.playAction(this.phase + 1, 0);
               this.setDirection(GameUtils.random(0, 8));
            }
         }

         switch(this.mode) {
         case 0:
            // positions carry 8 fractional bits; map tiles are 16 pixels wide
            boolean free = false;
            int tileX = (this.posX >> 8) / 16;
            int tileY = (this.posY >> 8) / 16;
            // Headings: 0 left, 1 up, 2 right, 3 down, 4 up-left, 5 up-right, 6 down-left, 7
            // down-right. The neighbour tile in that heading is free when its pieceCount is 0.
            switch(this.direction) {
            case 0:
               free = Game.world.pieceCount.valueAt(tileX - 1, tileY) == 0;
               break;
            case 1:
               free = Game.world.pieceCount.valueAt(tileX, tileY - 1) == 0;
               break;
            case 2:
               free = Game.world.pieceCount.valueAt(tileX + 1, tileY) == 0;
               break;
            case 3:
               free = Game.world.pieceCount.valueAt(tileX, tileY + 1) == 0;
               break;
            case 4:
               free = Game.world.pieceCount.valueAt(tileX - 1, tileY - 1) == 0;
               break;
            case 5:
               free = Game.world.pieceCount.valueAt(tileX + 1, tileY - 1) == 0;
               break;
            case 6:
               free = Game.world.pieceCount.valueAt(tileX - 1, tileY + 1) == 0;
               break;
            case 7:
               free = Game.world.pieceCount.valueAt(tileX + 1, tileY + 1) == 0;
            }

            // Only the next tile is checked, and the move itself is not tested against the map
            // again.
            if (!free) {
               this.setDirection(this.pickFreeDirection());
            }

            // Headings with a rightward or downward part set mirror -1, and the others set mirror
            // 0. Each step moves speed pixels, for example speed 3 adds 768 in fixed point.
            switch(this.direction) {
            case 0:
               if (this.sprite != null) {
                  this.sprite.setMirror(0);
               }

               this.posX -= this.speed << 8;
               break;
            case 1:
               if (this.sprite != null) {
                  this.sprite.setMirror(0);
               }

               this.posY -= this.speed << 8;
               break;
            case 2:
               if (this.sprite != null) {
                  this.sprite.setMirror(-1);
               }

               this.posX += this.speed << 8;
               break;
            case 3:
               if (this.sprite != null) {
                  this.sprite.setMirror(-1);
               }

               this.posY += this.speed << 8;
               break;
            case 4:
               if (this.sprite != null) {
                  this.sprite.setMirror(0);
               }

               this.posX -= this.speed << 8;
               this.posY -= this.speed << 8;
               break;
            case 5:
               if (this.sprite != null) {
                  this.sprite.setMirror(-1);
               }

               this.posX += this.speed << 8;
               this.posY -= this.speed << 8;
               break;
            case 6:
               if (this.sprite != null) {
                  this.sprite.setMirror(0);
               }

               this.posX -= this.speed << 8;
               this.posY += this.speed << 8;
               break;
            case 7:
               if (this.sprite != null) {
                  this.sprite.setMirror(-1);
               }

               this.posX += this.speed << 8;
               this.posY += this.speed << 8;
            }
         }
      }

      // Clearing the flag here means skipTick holds back only a single update.
      this.skipTick = false;
      return true;
   }

   // tries random directions until one leads to a free tile, giving up after 31 attempts
   private int pickFreeDirection() {
      int attempts = 0;

      do {
         int direction = GameUtils.random(0, 8);
         // Tile of the current pixel position, for example posX 5120 is pixel 20, which is tile 1.
         int tileX = (this.posX >> 8) / 16;
         int tileY = (this.posY >> 8) / 16;
         boolean free;
         switch(direction) {
         case 0:
            free = Game.world.pieceCount.valueAt(tileX - 1, tileY) == 0;
            break;
         case 1:
            free = Game.world.pieceCount.valueAt(tileX, tileY - 1) == 0;
            break;
         case 2:
            free = Game.world.pieceCount.valueAt(tileX + 1, tileY) == 0;
            break;
         case 3:
            free = Game.world.pieceCount.valueAt(tileX, tileY + 1) == 0;
            break;
         case 4:
            free = Game.world.pieceCount.valueAt(tileX - 1, tileY - 1) == 0;
            break;
         case 5:
            free = Game.world.pieceCount.valueAt(tileX + 1, tileY - 1) == 0;
            break;
         case 6:
            free = Game.world.pieceCount.valueAt(tileX - 1, tileY + 1) == 0;
            break;
         case 7:
            free = Game.world.pieceCount.valueAt(tileX + 1, tileY + 1) == 0;
            break;
         // Any value outside 0..7 counts as blocked, so the loop simply draws again.
         default:
            free = false;
         }

         if (free) {
            return direction;
         }
      } while(++attempts <= 30);

      Log.print("方向探索超出预期");
      // When no free heading is found it falls back to heading 0, moving left, even if that tile
      // is occupied.
      return 0;
   }

   /**
    * Draws the villager and its overlays. The fade and gain timers advance here, once per paint
    * call, rather than in update.
    */
   public final void paint(Graphics graphics) {
      if (!this.finished) {
         if (this.sprite == null) {
            return;
         }

         this.sprite.setPosition(this.posX >> 8, this.posY >> 8);
         this.sprite.draw(graphics, null);
         if (this.badge != null) {
            // box[1] of the current frame box sets how high the badge sits, 15 pixels past that
            // edge.
            short[] box = this.sprite.getFrameBox((byte)1, this.sprite.action, this.sprite.frame);
            if (!this.alarmed && !this.unpaid) {
               if (this.showingIcon) {
                  this.badge.setAction(2);
                  this.badge.setPosition(this.posX >> 8, this.posY >> 8);
                  // The first setPosition fixes the X that getScreenX then reports, so this call
                  // only changes Y.
                  this.badge.setPosition(this.badge.getScreenX(), (this.posY >> 8) + box[1] - 15);
                  this.badge.nextFrame();
                  this.badge.draw(graphics, null);
               }
            } else {
               int blink;
               // When both flags are set, the last setAction wins. In the first 10 of every 30
               // frames the alarm icon (1) shows, and in the other 20 the unpaid icon (0) shows.
               if ((blink = Clock.frames[5] % 30) >= 0 && blink < 10) {
                  if (this.unpaid) {
                     this.badge.setAction(0);
                  }

                  if (this.alarmed) {
                     this.badge.setAction(1);
                  }
               } else {
                  if (this.alarmed) {
                     this.badge.setAction(1);
                  }

                  if (this.unpaid) {
                     this.badge.setAction(0);
                  }
               }

               this.badge.setPosition(this.posX >> 8, this.posY >> 8);
               this.badge.setPosition(this.badge.getScreenX(), (this.posY >> 8) + box[1] - 15);
               this.badge.nextFrame();
               this.badge.draw(graphics, null);
            }
         }
      }

      // finish supplies the sprite; a villager loaded after finish has none, and gets it here.
      if (this.finished && this.fadeTicks < 50) {
         ++this.fadeTicks;
         if (this.fadeSprite == null) {
            this.fadeSprite = new SidePanel(Strings.sprites[45]);
            this.fadeSprite.setAction(CardTable.icons[this.profile.info[1] + 1][0]);
         }

         // The fade icon rises one pixel per paint for 50 paints.
         this.fadeSprite.setPosition(this.posX >> 8, (this.posY >> 8) - this.fadeTicks);
         this.fadeSprite.draw(graphics, null);
      }

      // After 50 paints nothing is drawn, but fadeTicks keeps counting.
      if (this.finished && this.fadeTicks >= 50) {
         ++this.fadeTicks;
      }

      // The gain popup lasts 20 paints from a harvest, rising as gainTicks counts down. The amount
      // text is placed in screen space by subtracting the viewport offset.
      if (this.showingGain) {
         --this.gainTicks;
         if (this.gainTicks <= 0) {
            this.showingGain = false;
         }

         if (this.popupSprite == null) {
            this.popupSprite = new SidePanel(Strings.sprites[45]);
         } else {
            this.popupSprite.setSource(Strings.sprites[45]);
         }

         this.popupSprite.setAnchor(1);
         this.popupSprite.setPosition(this.posX >> 8, (this.posY >> 8) - this.gainTicks);
         this.popupSprite.setFrame(CardTable.icons[this.profile.info[1]][0]);
         this.popupSprite.draw(graphics, null);
         GameUtils.drawText(graphics, "+" + this.profile.values[5], this.sprite.getScreenX() - Viewport.offsetX + 25,
               this.sprite.getScreenY() - Viewport.offsetY - 15 - this.gainTicks, 3, 16767090, 0);
      }

   }

   /**
    * Builds a markup string: an icon token "#2,45,id#", the name, and the time left until ready,
    * with '|' separating sections, followed by icons for any active boosts.
    */
   public final String describe() {
      String text = "";
      text = text + "#2,45," + CardTable.icons[this.profile.info[1]][0] + '#';
      text = text + this.profile.getName() + '|';
      int remaining;
      // Ticks left are measured to the end of stage 4 plus the ready countdown, and clamped at 0.
      if ((remaining = (this.profile.values[2] + this.profile.values[4]) * Game.tickRate - this.progress) < 0) {
         remaining = 0;
      }

      // The first number is whole blocks of ticksPerMinute*minutesPerHour ticks, and the second is
      // the remainder in ticksPerMinute units. With 10 and 60, 1450 ticks gives 2 and 25.
      text = text + Strings.texts[27] + remaining / (Game.ticksPerMinute * Game.minutesPerHour) + Strings.texts[14]
            + remaining % (Game.ticksPerMinute * Game.minutesPerHour) / Game.ticksPerMinute + Strings.texts[15];
      if (this.hasBoostA) {
         text = text + "|#2,45," + this.boostA + "#" + Strings.texts[63];
      }

      if (this.hasBoostB) {
         text = text + "|#2,45," + this.boostB + "#" + Strings.texts[68];
      }

      return text;
   }

   /**
    * Applies one consumable item and reports whether it had an effect. If values[0] is nonzero it
    * takes precedence over values[1]. An item with neither leaves everything unchanged and returns
    * false.
    */
   public final boolean useItem(Card item) {
      if (item.values[0] != 0) {
         this.hasBoostA = true;
         this.boostA = item.getIconId();
         // Advances growth by values[0] percent of stage 6's start. With values[2]=10, tickRate 10
         // and 25 percent, that is 25 ticks.
         this.progress += this.profile.values[2] * Game.tickRate * item.values[0] / 100;
         // info[2] is the item's remaining count; at zero the item is removed from the inventory
         // under the key info[3].
         --item.info[2];
         if (item.info[2] <= 0) {
            Game.inventory.remove(String.valueOf(item.info[3]));
         }

         return true;
      } else if (item.values[1] != 0) {
         this.hasBoostB = true;
         this.boostB = item.getIconId();
         this.boostElapsed = 0;
         // Boost B lasts values[1] seconds, counted by update in boostElapsed, and blocks alarm
         // rolls until it ends.
         this.boostDuration = item.values[1] * Game.tickRate;
         --item.info[2];
         if (item.info[2] <= 0) {
            Game.inventory.remove(String.valueOf(item.info[3]));
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Marks the villager finished, which stops movement and normal drawing and starts the fade
    * animation. The argument is stored so that save and load carry it along.
    */
   public final void finish(int savedArg) {
      this.finished = true;
      this.fadeTicks = 0;
      this.fadeSprite = null;
      this.fadeSprite = new SidePanel(Strings.sprites[45]);
      this.fadeSprite.setAction(this.profile.getIconId());
      this.savedArg = savedArg;
   }
}
