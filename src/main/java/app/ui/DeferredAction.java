/*
 * Runnable that acts on a KeyboardView when run: kind 0 calls KeyboardView.runDeferred with the
 * owner, and every other kind only invalidates the view so it redraws.
 */
package app.ui;

import android.view.View;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final KeyboardView owner;

    public DeferredAction(KeyboardView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KeyboardView.runDeferred(owner);
                break;
            default:
                View view = owner;
                view.invalidate();
                break;
        }
    }
}
