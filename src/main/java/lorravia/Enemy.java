/*
 * Mutable record of one opponent, overwritten on each scan and read for aiming and movement risk.
 */
package lorravia;

public class Enemy {
	String name;
	/**
	 * x and y are absolute field coordinates derived from bearing and distance.
	 */
	double energy, x, y;
	boolean fired, alive;
	double bearing, heading, speed, distance;
}
