/*
 * Stand-in for the discreetapprate library, which no reachable registry serves: only the members
 * this app calls.
 */
package fr.nicolaspomepuy.discreetapprate;

public class Utils {
    public static long dayToMilliSeconds(double days) {
        return (long) (days * 24 * 60 * 60 * 1000);
    }
}
