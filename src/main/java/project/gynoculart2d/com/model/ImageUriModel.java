/*
 * Holds the file paths of one patient's pictures and video. Each path starts as "" rather than
 * null, and the class is Serializable so it can travel as an Intent extra.
 */
package project.gynoculart2d.com.model;

import java.io.Serializable;

// Image file paths of one patient (table IMAGESURI, extra "ImageUri").
public class ImageUriModel implements Serializable {
    /**
     * Image_One to Image_six take the Right_Od then Left_Od cloud names by position when uploaded.
     * Video1 is not part of that upload.
     */
    public String Image_One = "";
    public String Image_two = "";
    public String Image_three = "";
    public String Image_four = "";
    public String Image_five = "";
    public String Image_six = "";
    public String TreatmentImage_One = "";
    public String TreatmentImage_Two = "";
    public String TreatmentImage_Three = "";
    public String ConsentImage_One = "";
    public String ConsentImage_Two = "";
    public String CloudID = "";
    public String SQLLitePatient_ID = "";
    public String Video1 = "";
}
