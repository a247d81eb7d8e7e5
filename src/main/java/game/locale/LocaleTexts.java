package game.locale;

import game.GameConfig;

/**
 * Texts built into the code, available before any file is read: the loading text of each
 * language with its character widths, and the story text of each language.
 */
public final class LocaleTexts {
    public static String frText = "Chargement en cours...";
    public static String geText = "Laden, bitte warten...";
    public static String itText = "Caricamento in corso...";
    public static String spText = "Cargando, espere...";

    /**
     * Static initializers run in textual order, so each widths array must stay below the text it
     * measures.
     */
    public static int[] frWidths = widths(frText);
    public static int[] geWidths = widths(geText);
    public static int[] itWidths = widths(itText);
    public static int[] spWidths = widths(spText);

    /** The loading text of the chosen language; English until the loader swaps it. */
    public static String currentText = "Loading, please wait...";
    public static int[] currentWidths = widths(currentText);

    /**
     * '|' separates the lines of the story text. Every language has the same eight lines.
     */
    public static String chapterEn = "Your uncle has left you|his old farm.|The fields are wild|"
            + "and the barn is empty.|Plant, water and harvest,|raise animals on the ranch|"
            + "and sell what you grow.|Make the farm bloom again!";
    public static String chapterFr = "Ton oncle t'a laiss\u00e9|sa vieille ferme.|Les champs sont en friche|"
            + "et l'\u00e9table est vide.|S\u00e8me, arrose, r\u00e9colte,|\u00e9l\u00e8ve des animaux au ranch|"
            + "et vends tes produits.|Fais revivre la ferme !";
    public static String chapterGe = "Dein Onkel hat dir|seinen alten Hof vererbt.|Die Felder sind verwildert|"
            + "und der Stall ist leer.|S\u00e4e, gie\u00dfe und ernte,|z\u00fcchte Tiere auf der Ranch|"
            + "und verkaufe deine Waren.|Bring den Hof zum Bl\u00fchen!";
    public static String chapterIt = "Tuo zio ti ha lasciato|la sua vecchia fattoria.|I campi sono incolti|"
            + "e la stalla \u00e8 vuota.|Semina, annaffia, raccogli,|alleva animali nel ranch|"
            + "e vendi i tuoi prodotti.|Fai rifiorire la fattoria!";
    public static String chapterSp = "Tu t\u00edo te ha dejado|su vieja granja.|Los campos est\u00e1n salvajes|"
            + "y el establo est\u00e1 vac\u00edo.|Siembra, riega y cosecha,|cr\u00eda animales en el rancho|"
            + "y vende lo que produces.|\u00a1Haz florecer la granja!";

    /**
     * The x step of each character of a loading text, as the loading screens draw it.
     */
    private static int[] widths(String text) {
        int[] widths = new int[text.length()];
        for (int i = 0; i < widths.length; i++) {
            // Every character gets the same step, GameConfig.charSpacing. Only the array length
            // depends on the text.
            widths[i] = GameConfig.charSpacing;
        }
        return widths;
    }
}
