package us.lorbetec.bombdrop;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Passes key events on to {@link PlayingField#callButton(int, boolean)}.
 * Under X11 a held key sends a release and a new press for every auto-repeat,
 * so a release is held back for a moment and passed on only if no press of the
 * same key follows it.
 *
 * @see us.lorbetec.bombdrop.PlayingField
 */
public class RepeatingReleasedEventsFixer implements AWTEventListener {

    /**
     * How long, in milliseconds, a release waits for a press of the same key.
     */
    private static final int RELEASE_DELAY = 30;

    private PlayingField field;

    /**
     * The releases held back, by key code.
     */
    private Map<Integer, Timer> pendingReleases = new HashMap<Integer, Timer>();

    /**
     * @param field the {@link PlayingField} to pass keys on to
     */
    public RepeatingReleasedEventsFixer(PlayingField field) {
        this.field = field;
    }

    /**
     * Passes a press on at once and holds a release back; key-typed events are ignored.
     *
     * @param event the event to handle
     */
    public void eventDispatched(AWTEvent event) {
        final int key = ((KeyEvent) event).getKeyCode();
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            // A release just before this press was an auto-repeat, so it is dropped.
            Timer pending = this.pendingReleases.remove(key);
            if (pending != null) {
                pending.stop();
            }
            this.field.callButton(key, true);
        } else if (event.getID() == KeyEvent.KEY_RELEASED) {
            Timer release = new Timer(RELEASE_DELAY, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    RepeatingReleasedEventsFixer.this.pendingReleases.remove(key);
                    RepeatingReleasedEventsFixer.this.field.callButton(key, false);
                }
            });
            release.setRepeats(false);
            Timer old = this.pendingReleases.put(key, release);
            if (old != null) {
                old.stop();
            }
            release.start();
        }
    }
}
