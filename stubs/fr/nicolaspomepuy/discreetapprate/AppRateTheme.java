/*
 * Stand-in for the discreetapprate library, which no reachable registry serves: only the members
 * this app calls. A theme is the prompt's background and text colours.
 */
package fr.nicolaspomepuy.discreetapprate;

import android.graphics.Color;

public enum AppRateTheme {
    YELLOW(Color.rgb(255, 214, 0), Color.BLACK);

    final int background;
    final int text;

    AppRateTheme(int background, int text) {
        this.background = background;
        this.text = text;
    }
}
