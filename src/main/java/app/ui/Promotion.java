package app.ui;

/**
 * A null promotionText makes the keyboard show an empty promotion bar.
 */
public final class Promotion {
    public final String promotionText;
    public final String promotionUrl;

    // The revision argument is accepted but not kept
    public Promotion(String promotionText, String rev, String promotionUrl) {
        this.promotionText = promotionText;
        this.promotionUrl = promotionUrl;
    }
}
