/*
 * A labelled score; getScore always reports a value from 0 to 4.
 */
package com.talvovo.devotion.data;

public class Rating {

    public String label;
    public int score;

    public Rating(String label, int score) {
        this.label = label;
        this.score = score;
    }

    // Scores outside 0..4 count as 0
    public static int clampScore(Integer score) {
        // A null score also yields 0; for example, 7 gives 0 and 3 gives 3.
        if (null == score || score < 0 || score > 4) {
            return 0;
        }
        return score;
    }

    public int getScore() {
        return clampScore(score);
    }
}
