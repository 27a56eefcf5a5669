/*
 * Serializable tip with heading, body, an image as a string or an int, liker ids, and like and
 * view counts.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tip implements Serializable {

    public String tipId, heading, body, imageString;
    public List<String> likedBy = new ArrayList<>();
    public int image, likes, views;

    public Tip() { }
}
