/*
 * Serializable card with a title, an image given either as a string or as an int, and flags for
 * expanded state and ad display.
 */
package app.model;

import java.io.Serializable;

public class CardItem implements Serializable {

    public String title;
    public String imageString;
    public int image;
    public boolean expanded = false, showAd = false;

    public CardItem() { }

    public CardItem(String title, String imageString, int image) {
        this.title = title;
        this.imageString = imageString;
        this.image = image;
    }
}
