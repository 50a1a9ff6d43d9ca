/*
 * Plain holder for one grid entry: its picture, its dialog text and its database row id.
 */
package doug.nasc.placas;

import android.graphics.Bitmap;

public class DashboardItem {

    public Bitmap image;
    public String description;
    public int id;
}
