/*
 * Computes where the scoreboard panel is drawn and how large it is. Its height grows with the
 * visible rows, and its scale is the requested one, clamped by policy and shrunk to fit the
 * screen. Its position comes from offsets measured from the right edge and from the vertical
 * centre.
 */
package be.dalbevo.copainmods.client.scoreboard;

/**
 * Calcule la position finale du panneau.
 */

public record ScoreboardLayout(
        int x,
        int y,
        int width,
        int height,
        float scale,
        int contentHeight
) {
    /**
     * Unscaled heights in panel units; the panel is always 160 units wide.
     */
    public static final int HEADER_HEIGHT = 66;
    public static final int ROW_HEIGHT = 36;
    public static final int FOOTER_HEIGHT = 28;

    public static ScoreboardLayout calculate(
            int screenWidth,
            int screenHeight,
            ScoreboardConfig config
    ) {
        int activeRows = 0;

        for (var row : ScoreboardClientData.order) {
            if (config.rows[row]
                    && ScoreboardClientData.allowed(row)
            ) {
                activeRows++;
            }
        }

        // With all six rows shown: 66 + 6 × 36 + 28 = 310.
        int contentHeight =
                HEADER_HEIGHT
                        + activeRows * ROW_HEIGHT
                        + FOOTER_HEIGHT;

        // Caps the panel at 16% of the screen width and 43% of its height; on a 480×270 screen
        // with a content height of 310 this gives min(1, 0.48, 0.374) ≈ 0.374.
        float sizeReduction = Math.min(
                1.0F,
                Math.min(
                        screenWidth * 0.16F / 160F,
                        screenHeight * 0.43F / contentHeight
                )
        );

        float requestedScale = Math.clamp(
                config.scale,
                ScoreboardClientData.policy.minimum(),
                ScoreboardClientData.policy.maximum()
        );

        // The scale also never exceeds what fits inside an 8 px side margin and a 12 px vertical
        // margin; in the example a requested scale of 1 gives 0.374, so the panel is 60 wide and
        // 117 tall.
        float fittingScale = Math.min(
                requestedScale * sizeReduction,
                Math.min(
                        (screenWidth - 16) / 160F,
                        (screenHeight - 24) / (float) contentHeight
                )
        );

        float scale = Math.max(0.1F, fittingScale);

        int width = (int) Math.ceil(160 * scale);
        int finalHeight = (int) Math.ceil(contentHeight * scale);

        // In the example x = 480 − 60 − 8 = 412 and y = (270 − 117) / 2 + 40 = 116; clamping keeps
        // the whole panel on screen.
        int x = Math.clamp(
                screenWidth - width - config.offsetX,
                0,
                Math.max(0, screenWidth - width)
        );

        int y = Math.clamp(
                (screenHeight - finalHeight) / 2 + config.offsetY,
                0,
                Math.max(0, screenHeight - finalHeight)
        );

        return new ScoreboardLayout(
                x,
                y,
                width,
                finalHeight,
                scale,
                contentHeight
        );
    }
}
