/*
 * Holds one ImageView in a static field shared by the whole process; the getter and setter ignore
 * their Context argument.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.widget.ImageView;

public class PropListImage
{
    private static ImageView imageview;
    
    public static ImageView getImageView(Context context)
    {
        return imageview;
    }
    
    public static void setImageView(Context context, ImageView a_imageview)
    {
    	imageview = a_imageview; 
    }
}
