import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources from the readable sources in this folder.
 * Run from the repository root: {@code java data/MakeData.java}.
 *
 * <p>images.txt: one blank placeholder PNG per line ("name width height RRGGBB"), a single flat
 * colour with no drawing, written to src/main/resources/name.png.
 */
public class MakeData {
  static final File OUT = new File("src/main/resources");

  public static void main(String[] args) throws IOException {
    int images = 0;
    BufferedReader in = new BufferedReader(new FileReader("data/images.txt"));
    for (String line; (line = in.readLine()) != null;) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split("\\s+");
      writePng(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16));
      images++;
    }
    in.close();
    System.out.println("wrote " + images + " images to " + OUT);
  }

  static void writePng(String name, int w, int h, int rgb) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    File f = new File(OUT, name + ".png");
    f.getParentFile().mkdirs();
    ImageIO.write(img, "png", f);
  }
}
