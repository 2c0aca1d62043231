/*
 * Shift day states; the ordinals Closed 0 and Opened 1 are compared with the numeric dayState the
 * server returns.
 */
package fiscal.newcas;

public enum DayState {
	Closed,
	Opened
}
