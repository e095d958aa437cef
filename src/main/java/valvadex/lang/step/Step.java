package valvadex.lang.step;

/**
 * One step of a traced profile; the project only holds arrays of them.
 */
public abstract class Step {
}
