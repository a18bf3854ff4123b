/**
 * Stand-in for the platform's event reporting, told when a level is complete. Nothing receives
 * the events.
 */
final class Events {

    static void dispatch() {
    }
}
