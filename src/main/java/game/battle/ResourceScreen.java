/*
 * Startup loading screen. init picks the language's logo code and scroll text, resets the static
 * loadStep and starts a ResourceLoadThread. runLoadStep adds one to loadStep per call and does
 * that step's work: fonts, item data, sound, stats, strings, tables, panels, UI resources, card
 * layout and, at step 90, localized text for languages other than 1. update switches to state 2
 * once loadStep reaches 100. loadStep and font are static and shared by all instances. loadScript
 * separately replaces Stats.statNames from a per-language script file.
 */
package game.battle;

import app.graphics.font.Font;
import app.data.stats.Stats;
import app.data.text.Strings;
import app.audio.Sound;

import app.ui.UiResources;

import game.Game;
import game.GameConfig;
import game.GameUtils;
import game.cards.CardTable;
import game.locale.LocaleTexts;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Loading screen displayed during game startup while resources load.
 * <p>
 * Shows scrolling text while initializing assets.
 * </p>
 */
public final class ResourceScreen implements Layer {
  /**
   * Starts at the text length, so scrollIndex - i stays between 1 and the last scrollSteps index
   * for every character.
   */
  private int scrollIndex;

  private static int loadStep;

  /**
   * Holds the font loaded at step 1 until step 2 publishes it to Game.font.
   */
  private static Font font;

  /** Scrolling animation update. */
  public final void update() {
    this.scrollIndex++;
    if (this.scrollIndex > GameConfig.scrollSteps.length - 1) {
      this.scrollIndex = LocaleTexts.currentText.length();
    }

    if (loadStep >= 100)
      Game.setState(2);
  }

  public final void dispose() {
  }

  /** Initialize loading based on selected language. */
  public final void init() {
    // Language 1 sets only the logo code and keeps whatever currentText and currentWidths already
    // hold. Values outside 1 to 5 change nothing.
    switch (Game.language) {
      case 2:
        MenuScreen.logoPath = "FR";
        LocaleTexts.currentText = LocaleTexts.frText;
        LocaleTexts.currentWidths = LocaleTexts.frWidths;
        break;

      case 3:
        MenuScreen.logoPath = "GE";
        LocaleTexts.currentText = LocaleTexts.geText;
        LocaleTexts.currentWidths = LocaleTexts.geWidths;
        break;

      case 4:
        MenuScreen.logoPath = "IT";
        LocaleTexts.currentText = LocaleTexts.itText;
        LocaleTexts.currentWidths = LocaleTexts.itWidths;
        break;

      case 5:
        MenuScreen.logoPath = "SP";
        LocaleTexts.currentText = LocaleTexts.spText;
        LocaleTexts.currentWidths = LocaleTexts.spWidths;
        break;

      case 1:
        MenuScreen.logoPath = "EN";
    }

    // Reset before the thread starts, so update does not act on a value of 100 left from an
    // earlier run.
    loadStep = 0;
    this.scrollIndex = LocaleTexts.currentText.length();

    new ResourceLoadThread().start();
  }

  /** Renders loading screen with scrolling text. */
  public final void paint(Graphics g) {
    Game.fillBackground(g, 0);

    for (int i = 0; i < LocaleTexts.currentText.length(); i++) {
      g.setColor(16770143);
      GameUtils.drawText(g, LocaleTexts.currentText.substring(i, i + 1),
          2 + i * GameConfig.charSpacing,
          378 - GameConfig.scrollSteps[this.scrollIndex - i], 36,
          16119760, 6432559);
    }
  }

  /**
   * Loads localized script data.
   * 
   * @param id
   *          script index to load
   */
  public static void loadScript(int id) {
    // Language 1 keeps statNames as they are. Other languages read /bin/script<id>_<code>.bin, so
    // id 3 in French reads /bin/script3_FR.bin.
    if (Game.language != 1) {
      String langSuffix = "";

      switch (Game.language) {
        case 2:
          langSuffix = "FR.bin";
          break;
        case 3:
          langSuffix = "GE.bin";
          break;
        case 4:
          langSuffix = "IT.bin";

          break;
        case 5:
          langSuffix = "SP.bin";
      }

      DataInputStream input = null;
      try {
        String scriptPath = new StringBuffer().append("/bin/script").append(id).append("_").append(langSuffix).toString();

        input = new DataInputStream("".getClass().getResourceAsStream(
            scriptPath));
        int i;
        // The file holds an int count followed by UTF strings. A different count only prints a
        // warning, and the loop still reads statNames.length strings.
        if ((i = input.readInt()) != Stats.statNames.length)
          System.out.println("警告-脚本文本数量不一致");
        for (i = 0; i < Stats.statNames.length; i++) {
          Stats.statNames[i] = null;
          Stats.statNames[i] = input.readUTF();
        }
        input.close();
      } catch (Exception e) {
        System.out.println(e.toString());
      }
    }
  }

  static int getLoadStep() {
    return loadStep;
  }

  static void runLoadStep() {
    // The increment comes first, so the first call runs step 1. Steps 4, 6 to 8, and every value
    // from 14 to 99 other than 80 and 90, do no work but still have to be called to reach 100.
    loadStep += 1;
    if (loadStep == 1) {
      font = new Font("/bin/font.bin");
      Game.bigFont = new Font("/bin/big_font.bin");
    } else if (loadStep == 2) {
      Strings.loadItems();
      Game.font = font;
    } else if (loadStep == 3) {
      Sound.init();
    } else if ((loadStep == 4) || (loadStep == 6) || (loadStep == 7)
        || (loadStep == 8)) {

    } else if (loadStep == 9) {
      Stats.load();
    } else if (loadStep == 10) {
      Strings.loadStrings();
    } else if (loadStep == 11) {
      Strings.loadTables();
    } else if (loadStep == 12) {
      Strings.loadPanels(0);
    } else if (loadStep == 13) {
      UiResources.getInstance();
      UiResources.loadResources();
    } else if (loadStep == 80) {
      CardTable.init();
      // Rows 0 to 2 of CardTable.layout supply the clock rates and the top and bottom battle grid
      // sizes, so CardTable.init must run first.
      Game.minutesPerHour = CardTable.layout[0][3];
      Game.ticksPerMinute = CardTable.layout[0][1];
      BattleScreen.top_columns = CardTable.layout[1][3];
      BattleScreen.top_rows = CardTable.layout[1][1];
      BattleScreen.bottom_columns = CardTable.layout[2][3];
      BattleScreen.bottom_rows = CardTable.layout[2][1];
    }

    // This is a separate if from the chain above. It runs after CardTable.init at step 80, so the
    // CardTable.goods rows exist to be overwritten.
    if (loadStep == 90) {
      if (Game.language != 1) {
        String langSuffix = "";
        String langCode = "";

        switch (Game.language) {
          case 2:
            langSuffix = "FR.bin";
            langCode = "FR";
            break;
          case 3:
            langSuffix = "GE.bin";
            langCode = "GE";
            break;
          case 4:
            langSuffix = "IT.bin";
            langCode = "IT";

            break;
          case 5:
            langSuffix = "SP.bin";

            langCode = "SP";
        }

        DataInputStream input = null;
        try {
          String stringsPath = new StringBuffer().append("/bin/string_").append(langSuffix).toString();

          input = new DataInputStream("".getClass().getResourceAsStream(
              stringsPath));
          int i;
          int count;
          // Every file here is an int count followed by UTF strings. A count mismatch only prints
          // a warning.
          if ((i = input.readInt()) != Strings.texts.length)
            System.out.println("警告-文本数量不一致");
          for (i = 0; i < Strings.texts.length; i++) {
            Strings.texts[i] = null;
            Strings.texts[i] = input.readUTF();
          }
          input.close();

          String goodsNamePath = new StringBuffer().append("/bin/goods_name_").append(langSuffix).toString();

          input = new DataInputStream("".getClass().getResourceAsStream(
              goodsNamePath));
          // Goods columns are filled by file: names go to column 0, short descriptions to column 2
          // and long descriptions to column 1.
          if ((i = input.readInt()) != CardTable.goods.length)
            System.out.println("警告-物品名称数量不一致");
          for (i = 0; i < CardTable.goods.length; i++) {
            CardTable.goods[i][0] = null;
            CardTable.goods[i][0] = input.readUTF();
          }
          input.close();

          String goodsShortPath = new StringBuffer().append("/bin/goods_short_").append(langSuffix).toString();

          input = new DataInputStream("".getClass().getResourceAsStream(
              goodsShortPath));
          if ((i = input.readInt()) != CardTable.goods.length)
            System.out.println("警告-物品描述数量不一致");
          for (i = 0; i < CardTable.goods.length; i++) {
            CardTable.goods[i][2] = null;
            CardTable.goods[i][2] = input.readUTF();
          }
          input.close();

          String goodsLongPath = new StringBuffer().append("/bin/goods_long_").append(langSuffix).toString();

          input = new DataInputStream("".getClass().getResourceAsStream(
              goodsLongPath));
          if ((i = input.readInt()) != CardTable.goods.length)
            System.out.println("警告-物品详细描述数量不一致");
          for (i = 0; i < CardTable.goods.length; i++) {
            CardTable.goods[i][1] = null;
            CardTable.goods[i][1] = input.readUTF();
          }
          input.close();

          String taskNamePath = new StringBuffer().append("/bin/taskname_").append(langSuffix).toString();

          input = new DataInputStream("".getClass().getResourceAsStream(
              taskNamePath));
          // Task texts are interleaved, with names at even indexes and contents at odd ones. The
          // file's own count bounds the loop, so a count of 3 fills indexes 0, 2 and 4.
          if ((count = input.readInt()) != Stats.taskTexts.length >> 1)
            System.out.println("警告-任务名称数量不一致");
          for (i = 0; i < count; i++) {
            Stats.taskTexts[(i << 1)] = null;
            Stats.taskTexts[(i << 1)] = input.readUTF();
          }
          input.close();

          String taskContentPath = new StringBuffer().append("/bin/taskcontent_").append(langSuffix).toString();

          input = new DataInputStream("".getClass().getResourceAsStream(
              taskContentPath));
          if ((count = input.readInt()) != Stats.taskTexts.length >> 1)
            System.out.println("警告-任务内容数量不一致");
          for (i = 0; i < count; i++) {
            Stats.taskTexts[(i << 1) + 1] = null;
            Stats.taskTexts[(i << 1) + 1] = input.readUTF();
          }

          input.close();
        } catch (Exception e) {
          System.out.println(e.toString());
        }

        // Panels 8 and 10 get images keyed by the loop index plus the language code. For French,
        // "0FR" goes to panel 8 and "1FR" to panel 10.
        int panelSlot = -1;
        for (int i = 0; i < 2; i++) {

          switch (i) {
            case 0:
              panelSlot = 8;
              break;
            case 1:
              panelSlot = 10;
            default:
              break;
          }

          String key = new StringBuffer().append(i).append(langCode).toString();
          UiResources.panels[panelSlot].image = null;

          UiResources.panels[panelSlot].image = GameUtils.loadImage(key);
        }
      }
    }
  }
}
