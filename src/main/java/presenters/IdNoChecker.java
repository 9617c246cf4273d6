package presenters;

/**
 * Checks the ID number that a form holds.
 */
public interface IdNoChecker {
    /** 0 when the number is valid; any other value means it was refused. */
    short checkIDNO();
}
