/*
 * Holds one list row: a title, an info string, a resource string and a State marking it as an
 * unlocked ringtone, locked ringtone or app link.
 */
package com.lorveto;

public class RingtoneItem {

    public enum State {
        UNLOCKED(0),
        LOCKED(1),
        LINK(2);

        private final int state;

        private State(int state) {
            this.state = state;
        }

        public int getValue() {
            return state;
        }
    }

    String title;
    String info;
    State state;
    String resource;

    public RingtoneItem(String title, String info, String resource, State state) {
        this.title = title;
        this.info = info;
        this.state = state;
        this.resource = resource;
    }
}
