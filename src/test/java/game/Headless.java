/*
 * Boots MicroEmulator with no window so that tests can run the game's MIDlet. The emulator gets a
 * NoUi display component, the J2SE device with its display, input method and fonts, and an
 * in-memory RecordStore. init builds all of this once per JVM, and setMidlet then makes a MIDlet
 * current.
 */
package game;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test setup: MicroEmulator's device, display and in-memory RecordStore without a window. */
final class Headless {
  /**
   * The one display component, handed to the emulator through the context built in init.
   */
  static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();

  private static boolean done;

  private Headless() {
  }

  /** Sets up the emulated 240x378 device and its in-memory RecordStore, once. */
  static synchronized void init() throws Exception {
    // Later calls return at once; synchronized keeps two threads from both building an emulator.
    if (done) {
      return;
    }
    EmulatorContext ctx = new EmulatorContext() {
      private final InputMethod im = new J2SEInputMethod();
      private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
      private final FontManager fm = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return SCREEN;
      }

      public InputMethod getDeviceInputMethod() {
        return im;
      }

      public DeviceDisplay getDeviceDisplay() {
        return dd;
      }

      public FontManager getDeviceFontManager() {
        return fm;
      }

      // A name with no leading slash resolves relative to the game package, as
      // Class.getResourceAsStream does.
      public InputStream getResourceAsStream(String name) {
        return Headless.class.getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    };
    Common emu = new Common(ctx);
    // The device is created with the test class loader, and its display is then sized to 240x378.
    emu.setDevice(DeviceImpl.create(ctx, Headless.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION,
        J2SEDevice.class));
    ((J2SEDeviceDisplay) emu.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 378));
    // RecordStore data lives in memory only, so saves last no longer than the JVM.
    emu.setRecordStoreManager(new MemoryRecordStoreManager());
    // done is set last, so an exception above leaves it false and the next call tries again.
    done = true;
  }

  /** Makes {@code midlet} the current MIDlet, as MicroEmulator does when it starts one. */
  static void setMidlet(MIDlet midlet) {
    MIDletBridge.setCurrentMIDlet(midlet);
  }
}
