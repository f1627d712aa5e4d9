/*
 * Stand-in for the discreetapprate library, which no reachable registry serves: only the members
 * this app calls. INCREMENTAL waits initialLaunchCount more launches after each prompt.
 */
package fr.nicolaspomepuy.discreetapprate;

public enum RetryPolicy {
    INCREMENTAL
}
