/**
 * Calls owner.changeState(MainCanvas.state) on its own thread, so loading runs while paint keeps
 * drawing.
 */
final class LoadingThread extends Thread {

    private final MainCanvas owner;

    LoadingThread(MainCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.changeState(MainCanvas.state);
    }
}
