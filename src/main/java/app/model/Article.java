/*
 * Serializable article entry with a name, an image name and image paths; the Boolean constructor
 * builds an item that carries only the showAd flag.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Article implements Serializable {

    public String articleId, articleName, imageName;
    public List<String> imagePaths = new ArrayList<>();
    public int image;
    public boolean showAd = false;

    public Article(Boolean showAd) {
        this.showAd = showAd;
    }

    public Article() { }
}
