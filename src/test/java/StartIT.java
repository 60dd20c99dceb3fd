/*
 * Starts the game host and checks the screens it passes through before the title menu. It then
 * samples pixels to check that the seven menu rows sit between the background bands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

    @Test
    public void theHostStartsTheMidletThroughLogosLoadingAndCoverToTheTitleMenu() throws Exception {
        GameHost.start();
        assertEquals("logos, loading bar, cover, copyright, title menu", "[0, 4 loading, 4, 2, 3]",
                GameHost.startStates.toString());
        GameHost.canvas.changeState((byte) 3);
        GameHost.frames(20);
        int rowHeight = MainCanvas.FONT.getHeight() + 4;
        // Centres seven rows of font height + 4 in 208 pixels: with a font height of 12, rows are
        // 16 high and top = (208 - 112) >> 1 = 48.
        int top = 208 - rowHeight * 7 >> 1;
        assertEquals("background above the menu", 2634829, GameHost.pixel(1, top - 2));
        for (int row = 0; row < 7; row++) {
            int color = GameHost.pixel(1, top + row * rowHeight + 1);
            assertTrue("row " + row, color == 16370825 || color == 3374752 || color == 3355443);
        }
        assertEquals("background below the menu", 2634829, GameHost.pixel(1, top + 7 * rowHeight + 1));
    }
}
