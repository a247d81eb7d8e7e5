package game;

/**
 * Debug output to the console.
 */
public final class Log {
    public static void print(String msg) {
        // Each message becomes one line on System.out and is kept nowhere else.
        System.out.println(msg);
    }
}
