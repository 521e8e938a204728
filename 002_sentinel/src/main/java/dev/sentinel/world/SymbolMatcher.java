package dev.sentinel.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Symbol-match engine: matches a binary grid against generated templates of hooked crosses,
 * twelve-spoke sun wheels, hooked triskelions and paired sig runes, in every rotation
 * (0/90/180/270), mirror and stroke thickness. No ML, just template matching:
 * <ul>
 *   <li>fill: the share of the template's lit cells that are lit in the grid must be at least
 *       {@code minFill};</li>
 *   <li>leak: the share of the template's dark cells that are lit in the grid must be at most
 *       {@code maxLeak} — an all-lit grid fails leak, an empty grid fails fill;</li>
 *   <li>the match must cover a caller-supplied anchor cell with one of its lit cells;</li>
 *   <li>scans return the single best match (highest fill − leak), ties going to the larger
 *       template.</li>
 * </ul>
 */
public final class SymbolMatcher {
    private SymbolMatcher() {}

    /** A binary template: cells[row][col], row 0 at the top. */
    public static final class Template {
        final boolean[][] cells;
        final int rows;
        final int cols;
        final String symbol;
        final String variant;
        /** Lit-cell count, computed once in the constructor. */
        final int filled;

        Template(boolean[][] cells, String symbol, String variant) {
            this.cells = cells;
            this.rows = cells.length;
            this.cols = cells[0].length;
            this.symbol = symbol;
            this.variant = variant;
            int n = 0;
            for (boolean[] row : cells) {
                for (boolean c : row) {
                    if (c) n++;
                }
            }
            this.filled = n;
        }

        public String symbol() {
            return symbol;
        }

        public boolean cell(int r, int c) {
            return cells[r][c];
        }

        public int rows() {
            return rows;
        }

        public int cols() {
            return cols;
        }
    }

    /** A scan result: where the template's top-left lands, and how tightly it fits the image. */
    public record Match(Template template, int row, int col, double fill, double leak) {
        public int rows() {
            return template.rows;
        }

        public int cols() {
            return template.cols;
        }

        /**
         * Unknown symbol names fall through and are shown as they stand.
         */
        public String describe() {
            String name = switch (template.symbol) {
                case HOOKED_CROSS -> "hooked cross";
                case BLACK_SUN -> "twelve-spoke sun wheel (Black Sun)";
                case TRISKELION -> "three-armed hooked triskelion";
                case SIG_RUNES -> "paired angular sig runes";
                default -> template.symbol;
            };
            return name + " [" + template.variant + "], "
                    + template.rows + "×" + template.cols;
        }
    }

    /** Symbol names accepted by {@link #buildTemplates}. */
    public static final String HOOKED_CROSS = "hooked-cross";
    public static final String BLACK_SUN = "black-sun";
    public static final String TRISKELION = "triskelion";
    public static final String SIG_RUNES = "sig-runes";

    /**
     * Builds the variant templates from the generators: every arm-length/hook-length
     * combination in range, in all orientations (rotations + mirrors), each at stroke thickness
     * 1..maxThickness. Symmetric results are deduped by their cropped fingerprint.
     */
    public static List<Template> buildTemplates(Set<String> enabled, int minArm, int maxArm,
                                                int maxThickness) {
        List<Template> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Ranges are clamped: arm length at least 1, maxArm never below it, and thickness at least
        // 1.
        int lo = Math.max(1, minArm);
        int hi = Math.max(lo, maxArm);
        int maxT = Math.max(1, maxThickness);
        for (int t = 1; t <= maxT; t++) {
            for (int arm = lo; arm <= hi; arm++) {
                if (enabled.contains(HOOKED_CROSS)) {
                    // Variants for both axis- and corner-aligned arms.
                    for (int hook = 1; hook <= arm; hook++) {
                        addVariants(out, seen, radialHooked(4, 0, arm, hook, true, t), HOOKED_CROSS,
                                "upright arm " + arm + " hook " + hook + (t > 1 ? " ×" + t : ""));
                        addVariants(out, seen, diagonalHooked(arm, hook, true, t), HOOKED_CROSS,
                                "45° arm " + arm + " hook " + hook + (t > 1 ? " ×" + t : ""));
                    }
                }
                // Arm lengths below 3 are skipped for triskelions, and below 4 for sun wheels
                // (next check).
                if (enabled.contains(TRISKELION) && arm >= 3) {
                    for (int hook = 1; hook <= arm; hook++) {
                        addVariants(out, seen, radialHooked(3, -90, arm, hook, true, t), TRISKELION,
                                "arm " + arm + " hook " + hook + (t > 1 ? " ×" + t : ""));
                    }
                }
                if (enabled.contains(BLACK_SUN) && arm >= 4) {
                    // Hook length is half the arm, at least 2.
                    addVariants(out, seen, radialHooked(12, 0, arm, Math.max(2, arm / 2), true, t),
                            BLACK_SUN, "radius " + arm + (t > 1 ? " ×" + t : ""));
                }
            }
            // Sig runes do not depend on arm length, so only thickness varies them.
            if (enabled.contains(SIG_RUNES)) {
                addVariants(out, seen, scale(SIG_RUNE_PAIR, t), SIG_RUNES,
                        (t > 1 ? "×" + t : "base"));
            }
        }
        return out;
    }

    private static void addVariants(List<Template> out, Set<String> seen, boolean[][] base,
                                    String symbol, String variant) {
        boolean[][] g = base;
        // Four rotations, each with its mirror, give all eight orientations. Generators are always
        // called with clockwise true, and the mirror supplies the opposite hook direction.
        for (int rot = 0; rot < 4; rot++) {
            addIfNew(out, seen, g, symbol, variant);
            addIfNew(out, seen, mirror(g), symbol, variant);
            g = rotate90(g);
        }
    }

    private static void addIfNew(List<Template> out, Set<String> seen, boolean[][] g,
                                 String symbol, String variant) {
        boolean[][] c = crop(g);
        if (c == null) return;
        // The key carries the symbol and the cropped dimensions, so equal bit strings of different
        // shapes never collide. Cropping first makes orientations that differ only in padding
        // dedupe. The first variant label added for a shape is kept.
        String key = symbol + "|" + fingerprint(c);
        if (seen.add(key)) {
            out.add(new Template(c, symbol, variant));
        }
    }

    private static String fingerprint(boolean[][] g) {
        StringBuilder sb = new StringBuilder(g.length * g[0].length + 8);
        sb.append(g.length).append('x').append(g[0].length).append(':');
        for (boolean[] row : g) {
            for (boolean b : row) {
                sb.append(b ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /** Crops to the tight bounding box of the lit cells; null if the grid is empty. */
    private static boolean[][] crop(boolean[][] g) {
        int h = g.length;
        int w = g[0].length;
        int top = h;
        int bottom = -1;
        int left = w;
        int right = -1;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (g[r][c]) {
                    if (r < top) top = r;
                    if (r > bottom) bottom = r;
                    if (c < left) left = c;
                    if (c > right) right = c;
                }
            }
        }
        // No lit cells: the caller treats null as nothing to add.
        if (bottom < 0) return null;
        boolean[][] out = new boolean[bottom - top + 1][right - left + 1];
        for (int r = top; r <= bottom; r++) {
            System.arraycopy(g[r], left, out[r - top], 0, right - left + 1);
        }
        return out;
    }

    /**
     * Finds the single best placement of any template with one of its lit cells on
     * (anchorRow, anchorCol), in array coordinates (row 0 at the top). A placement must keep
     * the template inside the grid and pass two rules:
     * <ol>
     *   <li><b>Fill</b> — at least {@code minFill} of the template's lit cells are lit in the
     *       grid. Checked with a miss budget so most placements are rejected early.</li>
     *   <li><b>Leak</b> — at most {@code maxLeak} of the template's dark cells are lit in the
     *       grid.</li>
     * </ol>
     * A summed-area table prefilters placements whose lit-cell count in the box cannot pass
     * both rules. Score is {@code fill − leak}; ties prefer the larger template. Returns null
     * when nothing fits.
     */
    public static Match scan(boolean[][] grid, int anchorRow, int anchorCol,
                             List<Template> templates, double minFill, double maxLeak) {
        final int h = grid.length;
        // An empty grid has no row 0 to size from. Rows are assumed to share row 0's length.
        if (h == 0) return null;
        final int w = grid[0].length;
        // The extra zero row and column let any box sum use four lookups without bounds checks.
        final int[][] sat = new int[h + 1][w + 1];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                sat[r + 1][c + 1] = (grid[r][c] ? 1 : 0)
                        + sat[r][c + 1] + sat[r + 1][c] - sat[r][c];
            }
        }
        Match best = null;
        for (Template tpl : templates) {
            final int th = tpl.rows;
            final int tw = tpl.cols;
            // A template larger than the grid cannot be placed anywhere.
            if (th > h || tw > w) continue;
            final int outTotal = th * tw - tpl.filled;
            final double needMin = minFill * tpl.filled;
            final double needMax = tpl.filled + maxLeak * outTotal;
            // Each missed lit cell lowers fill by 1/filled, so the fill floor becomes a miss
            // budget that lets a placement be rejected before its scan completes. The small margin
            // keeps float rounding (10 × (1 − 0.9) is just under 1) from cutting the budget; the
            // fill check below stays exact.
            final int maxMisses = (int) Math.floor(tpl.filled * (1 - minFill) + 1e-9);
            for (int dr = 0; dr < th; dr++) {
                for (int dc = 0; dc < tw; dc++) {
                    if (!tpl.cells[dr][dc]) continue;
                    // Each lit template cell is tried over the anchor in turn, so every placement
                    // covering the anchor with a lit cell is visited once.
                    int top = anchorRow - dr;
                    int left = anchorCol - dc;
                    // Placements must lie wholly inside the grid; partial overlaps at the edge are
                    // never scored.
                    if (top < 0 || left < 0 || top + th > h || left + tw > w) continue;
                    int boxSet = sat[top + th][left + tw] - sat[top][left + tw]
                            - sat[top + th][left] + sat[top][left];
                    // The summed-area count of lit cells in the box prunes placements before the
                    // per-cell scan. Fewer than needMin means fill cannot be reached even if every
                    // lit cell sits on the template. More than needMax means leak is exceeded even
                    // if every template cell is lit. With filled 20, outTotal 30, minFill 0.8 and
                    // maxLeak 0.1, only counts 16..23 go on.
                    if (boxSet < needMin || boxSet > needMax) continue;
                    int hitsIn = 0;
                    int misses = 0;
                    boolean dead = false;
                    for (int r = 0; r < th && !dead; r++) {
                        for (int c = 0; c < tw; c++) {
                            if (!tpl.cells[r][c]) continue;
                            if (grid[top + r][left + c]) {
                                hitsIn++;
                            } else if (++misses > maxMisses) {
                                dead = true;
                                break;
                            }
                        }
                    }
                    if (dead) continue;
                    // Lit cells in the box that are not on template lit cells must lie on template
                    // dark cells, so they are the leak hits.
                    int hitsOut = boxSet - hitsIn;
                    // Guards the division. Generated templates are never empty because crop drops
                    // empty grids.
                    double fill = tpl.filled == 0 ? 0.0 : (double) hitsIn / tpl.filled;
                    double leak = outTotal == 0 ? 0.0 : (double) hitsOut / outTotal;
                    if (fill < minFill || leak > maxLeak) continue;
                    int area = th * tw;
                    // Scores are compared with exact double equality. A tie on both score and area
                    // keeps the earlier match, so template order decides it.
                    if (best == null
                            || (fill - leak) > (best.fill() - best.leak())
                            || ((fill - leak) == (best.fill() - best.leak()) && area > best.rows() * best.cols())) {
                        best = new Match(tpl, top, left, fill, leak);
                    }
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ template generators

    /**
     * {@code arms} evenly spaced arms at angle baseDeg + i×360/arms, each a straight stroke of
     * armLen plus a hook bent to the {@code clockwise} side. Grid spans (2R+1)², R = armLen + hookLen.
     */
    private static boolean[][] radialHooked(int arms, double baseDeg, int armLen, int hookLen,
                                            boolean clockwise, int thickness) {
        // The arms start at the centre cell (r, r), so the grid needs r cells on each side.
        int r = armLen + hookLen;
        int n = 2 * r + 1;
        boolean[][] g = new boolean[n][n];
        double s = clockwise ? 1 : -1;
        for (int i = 0; i < arms; i++) {
            double a = Math.toRadians(baseDeg + i * 360.0 / arms);
            double dx = Math.cos(a);
            double dy = Math.sin(a); // +y = down the grid
            // The 0.2 step oversamples the line so the rounded cells stay connected at any angle.
            for (double t = 0; t <= armLen; t += 0.2) {
                plot(g, r + dy * t, r + dx * t, n);
            }
            double ex = r + dx * armLen;
            double ey = r + dy * armLen;
            // (-dy, dx) is the arm direction turned 90°. With y growing downward that is clockwise
            // on screen, and s flips it.
            double px = -dy * s; // perpendicular, rotated by the hook direction
            double py = dx * s;
            for (double t = 0; t <= hookLen; t += 0.2) {
                plot(g, ey + py * t, ex + px * t, n);
            }
        }
        return scale(g, thickness);
    }

    /**
     * Four corner-aligned diagonal arms of length {@code arm}, each hooked {@code hook} cells.
     * The hook turns 90° from its arm, to the clockwise side when {@code clockwise}.
     */
    private static boolean[][] diagonalHooked(int arm, int hook, boolean clockwise,
                                              int thickness) {
        int r = arm + hook;
        int n = 2 * r + 1;
        boolean[][] g = new boolean[n][n];
        int s = clockwise ? 1 : -1;
        int[][] dirs = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}}; // NW, NE, SE, SW
        for (int[] d : dirs) {
            for (int i = 0; i <= arm; i++) {
                plot(g, r + d[0] * i, r + d[1] * i, n);
            }
            // The hook steps perpendicular to the diagonal arm, starting one cell past the arm
            // tip.
            int hr = d[1] * s;
            int hc = -d[0] * s;
            int tr = r + d[0] * arm;
            int tc = r + d[1] * arm;
            for (int i = 1; i <= hook; i++) {
                plot(g, tr + hr * i, tc + hc * i, n);
            }
        }
        return scale(g, thickness);
    }

    /** Two side-by-side angular strokes, drawn by hand. */
    private static final boolean[][] SIG_RUNE_PAIR = pattern(
            "####.####",
            "...#....#",
            ".##...##.",
            "#....#...",
            "####.####");

    private static boolean[][] pattern(String... rows) {
        boolean[][] g = new boolean[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                g[r][c] = rows[r].charAt(c) == '#';
            }
        }
        return g;
    }

    private static void plot(boolean[][] g, double r, double c, int n) {
        int ri = (int) Math.round(r);
        int ci = (int) Math.round(c);
        // Points outside the grid are dropped, not clamped.
        if (ri >= 0 && ri < n && ci >= 0 && ci < n) {
            g[ri][ci] = true;
        }
    }

    private static boolean[][] rotate90(boolean[][] g) { // clockwise on screen
        int h = g.length;
        int w = g[0].length;
        boolean[][] out = new boolean[w][h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // The output is w rows by h columns: the bottom-left cell moves to the top-left.
                out[c][h - 1 - r] = g[r][c];
            }
        }
        return out;
    }

    private static boolean[][] mirror(boolean[][] g) {
        int h = g.length;
        int w = g[0].length;
        boolean[][] out = new boolean[h][w];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                out[r][w - 1 - c] = g[r][c];
            }
        }
        return out;
    }

    private static boolean[][] scale(boolean[][] unit, int t) {
        // Thickness 1 returns the same array, not a copy.
        if (t <= 1) return unit;
        int h = unit.length;
        int w = unit[0].length;
        boolean[][] out = new boolean[h * t][w * t];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (unit[r][c]) {
                    for (int a = 0; a < t; a++) {
                        for (int b = 0; b < t; b++) {
                            out[r * t + a][c * t + b] = true;
                        }
                    }
                }
            }
        }
        return out;
    }
}
