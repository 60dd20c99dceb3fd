import javax.microedition.lcdui.Graphics;

/**
 * Purchases and the pause menu's shop and features screens. purchased[0] opens the levels from
 * row 1 on and purchased[1] the features screen; 2 means bought, and the bytes are kept with
 * SaveData. A purchase is one payment SMS, sent through PaymentRequest.
 */
public final class Settings
{
    static boolean invulnerable;
    boolean sitePromptVisible;
    byte[] purchased;
    /**
     * 0 closed, 1 asking, 2 waiting for the payment, 3 paid, 4 failed.
     */
    int purchaseStep;
    /**
     * 1 the levels, 2 the features, 3 to 7 the five props of SignDrawer.
     */
    int purchaseItem;
    int selection;
    private MainCanvas canvas;
    private static String purchaseKey = "Purchased";
    private static String featuresLabel = "Iiible Функции";

    public Settings(GameMidlet midlet, MainCanvas canvas) {
        this.canvas = canvas;
        purchased = SaveData.load(true, new byte[2], purchaseKey);
    }

    public static boolean isConfirmKey() {
        return MainCanvas.isLeftSoft() || MainCanvas.isFireDown();
    }

    public static boolean isBackKey() {
        return MainCanvas.isRightSoft();
    }

    /**
     * Asks, sends the payment, waits for MessageScreen's state (2 paid, 1 failed), shows the result
     * and closes on OK.
     */
    public final void drawPurchase(Graphics g) {
        MainCanvas.fillBackground(g);
        g.setColor(16777215);
        switch (purchaseStep) {
            case 1:
                if (purchaseItem == 1) {
                    MessageScreen.drawWrappedText(g, "Открыть следующие задания?", 9, 3);
                } else {
                    MessageScreen.drawWrappedText(g, "Купить?", 9, 3);
                    if (purchaseItem == 2) {
                        g.drawString(featuresLabel, 88, 150, 17);
                    } else {
                        SignDrawer.drawSign(g, 20, 150, purchaseItem - 3);
                        SignDrawer.drawLabel(g, 37, 150, purchaseItem - 3, 16777215);
                    }
                }
                MessageScreen.drawOkButton(g);
                MessageScreen.drawCancelButton(g);
                if (isConfirmKey()) {
                    PaymentData.prepare("1" + purchaseItem, "02", 1);
                    MessageScreen.startRequest(PaymentData.address, PaymentData.message);
                    purchaseStep = 2;
                } else if (isBackKey()) {
                    purchaseStep = 0;
                }
                break;
            case 2:
                g.drawString("Подождите...", 88, 104, 17);
                if (MessageScreen.getState() == 2) {
                    deliver();
                    purchaseStep = 3;
                } else if (MessageScreen.getState() == 1) {
                    purchaseStep = 4;
                }
                break;
            default:
                MessageScreen.drawWrappedText(g, purchaseStep == 3 ? "Покупка совершена!" : "Покупка не удалась.", 9, 3);
                MessageScreen.drawOkButton(g);
                if (isConfirmKey()) {
                    purchaseStep = 0;
                }
                break;
        }
    }

    /**
     * An unlock is saved; a prop becomes the loaded secondary weapon, ready at once.
     */
    private void deliver() {
        if (purchaseItem < 3) {
            purchased[purchaseItem - 1] = 2;
            SaveData.save(purchased, purchaseKey);
        } else {
            Game.player.reset();
            Hero.activeSlot = purchaseItem - 3;
            Hero.startSlot();
            Hero.updateSlotTimer();
        }
    }

    /**
     * State 13: the five props and the features unlock, one row each.
     */
    public final void drawShop(Graphics g) {
        if (purchaseStep != 0) {
            drawPurchase(g);
            return;
        }
        MainCanvas.fillBackground(g);
        for (int row = 0; row < 6; row++) {
            int rowY = 30 + row * 20;
            int color = 16777214;
            if (row == selection) {
                g.setColor(16370825);
                g.fillRect(0, rowY - 3, 176, 20);
                color = 0;
            }
            if (row < 5) {
                SignDrawer.drawSign(g, 10, rowY, row);
                SignDrawer.drawLabel(g, 27, rowY, row, color);
            } else {
                g.setColor(purchased[1] == 2 ? 11184810 : color);
                g.drawString(featuresLabel, 27, rowY, 0);
            }
        }
        MainCanvas.drawLeftSoftKey(g);
        MainCanvas.drawRightSoftKey(g);
        if (MainCanvas.isUp()) {
            if (--selection < 0) {
                selection = 5;
            }
        } else if (MainCanvas.isDown()) {
            if (++selection > 5) {
                selection = 0;
            }
        } else if (isConfirmKey()) {
            // The features row is offered only until it is bought.
            if (selection < 5 || purchased[1] != 2) {
                purchaseItem = selection < 5 ? selection + 3 : 2;
                purchaseStep = 1;
                MessageScreen.scrollOffset = 0;
            }
        } else if (isBackKey()) {
            canvas.changeState((byte) 9);
        }
    }

    /**
     * State 14: confirm toggles invulnerability.
     */
    public final void drawFeatures(Graphics g) {
        MainCanvas.fillBackground(g);
        g.setColor(16370825);
        g.fillRect(0, 27 + selection * 20, 176, 20);
        g.setColor(0);
        g.drawString(invulnerable ? "Неуязвимость: вкл" : "Неуязвимость: выкл", 88, 30, 17);
        MainCanvas.drawLeftSoftKey(g);
        MainCanvas.drawRightSoftKey(g);
        if (isConfirmKey()) {
            invulnerable = !invulnerable;
        } else if (isBackKey()) {
            canvas.changeState((byte) 9);
        }
    }
}
