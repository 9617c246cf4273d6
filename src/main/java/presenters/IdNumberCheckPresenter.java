package presenters;

/**
 * Checks the ID number that a form holds.
 */
public interface IdNumberCheckPresenter {
    /** 0 when the number is valid; any other value means it was refused. */
    short checkIDNO();
}
