package game.battle;

/**
 * Background loader of a stage: runs the LoadingScreen steps until the step reaches 100. The
 * screen itself hands over to the stage from its update once that happens.
 */
final class LoadingThread extends Thread {
  private final LoadingScreen screen;

  LoadingThread(LoadingScreen screen) {
    this.screen = screen;
  }

  public void run() {
    // The thread ends only once the step reaches 100, so advanceStep must keep raising it.
    while (LoadingScreen.getStep(this.screen) < 100) {
      LoadingScreen.advanceStep(this.screen);
      // Most steps do nothing; the pause keeps the loading text on screen for a moment.
      try {
        // An interrupt only cuts the pause short; the loop goes on.
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    }
  }
}
