package game.battle;

/**
 * Background loader of the game resources: runs the ResourceScreen steps until the step reaches
 * 100. The screen itself goes on to the main menu from its update once that happens.
 */
final class ResourceLoadThread extends Thread {
  public void run() {
    // This loop ends only once runLoadStep has brought the step to 100. An interrupt does not stop
    // it.
    while (ResourceScreen.getLoadStep() < 100) {
      ResourceScreen.runLoadStep();
      // Most steps do nothing; the pause keeps the loading text on screen for a moment.
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    }
  }
}
