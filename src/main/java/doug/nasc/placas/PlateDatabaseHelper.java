/*
 * Supplies the grid's items from a prebuilt SQLite file, d.db, shipped in the assets. openDatabase
 * copies that asset into the app's databases folder when no file is there yet, and getAllItems and
 * searchItems then query table Dash1 through the helper's own connection. getAllItems decodes each
 * row's image once into bitmapCache, indexed by row id, and also writes it to external storage as
 * a JPEG; searchItems reads no images and takes them from that cache. Both return null instead of
 * an empty list.
 */
package doug.nasc.placas;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PlateDatabaseHelper extends SQLiteOpenHelper {

    static Context appContext;
    Bitmap[] bitmapCache;

    public PlateDatabaseHelper(Context context) {
        super(context, "d.db", null, 1);
        appContext = context;
        // Indexed directly by _id, so every id in Dash1 must lie in 0 to 179; a slot stays null
        // until getAllItems on this instance loads that id.
        bitmapCache = new Bitmap[180];
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static String getDatabaseFilePath() {
        return appContext.getApplicationInfo().dataDir + "/databases/d.db";
    }

    private File getImageFile(int id) {

        // Folder is Android/data/<package>/Files on external storage; id 7 maps to a_7.jpg there,
        // and null comes back only when the folder cannot be created.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + appContext.getApplicationContext().getPackageName()
                + "/Files");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        File mediaFile  = new File(mediaStorageDir.getPath() + File.separator
                + "a_"+id+".jpg");

        return mediaFile;
    }

    private void saveImage(Bitmap bitmap, int id) {

        File pictureFile = getImageFile(id);
        if (pictureFile == null) {
            // Storage directory could not be created
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // Written at JPEG quality 100, replacing any earlier file for that id; an IOException
            // is dropped and the image simply is not saved.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.close();
        } catch (IOException e) {
        }
    }

    public void copyDatabaseFromAssets() throws IOException {
        InputStream mInput = appContext.getAssets().open("d.db");

        String outFileName = getDatabaseFilePath();

        File folder = new File(appContext.getApplicationInfo().dataDir + "/databases/");

        if (folder.exists() == false) folder.mkdir();

        OutputStream mOutput = new FileOutputStream(outFileName);

        byte[] mBuffer = new byte[1024];

        int mLength;
        // Copies 1 KB at a time until read returns no bytes; a 5000-byte asset goes over in four
        // full chunks and one of 904.
        while ((mLength = mInput.read(mBuffer)) > 0) {

            mOutput.write(mBuffer, 0, mLength);
        }

        mOutput.flush();

        mOutput.close();

        mInput.close();
    }

    public ArrayList<DashboardItem> getAllItems() {

        ArrayList<DashboardItem> result = new ArrayList<>();

        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery(
                "SELECT  _id,image, nome, info FROM Dash1 order by categoria,_id;", null);
        cursor.moveToFirst();
        int id;
        byte[] img;
        String nome;
        String info="";

        // moveToFirst followed by a count check keeps an empty table out of the do-while, so
        // result stays empty and the method returns null.
        if (cursor.getCount() > 0) do {

            nome = cursor.getString(cursor.getColumnIndex("nome")).toUpperCase();
            info = cursor.getString(cursor.getColumnIndex("info"));
            if(info!=null) info = info.trim();

            // Info is blanked when missing, the text null, or equal to the name ignoring case,
            // e.g. nome Oil becomes OIL and info oil is dropped.
            if (info== null || info.equals("null") || nome.equals(info.toUpperCase())
                 ) {
                info = "";
            } else {
                // A trailing question is cut back to the last full stop: Check oil. Why? keeps
                // Check oil., while Why? alone becomes empty.
                if (info.endsWith("?") && info.length() > 0) {
                    if (info.contains("."))
                        info = info.substring(0, info.lastIndexOf(".") + 1);
                    else
                        info = "";
                }
            }
            img = cursor.getBlob(cursor.getColumnIndex("image"));
            id = cursor.getInt(cursor.getColumnIndex("_id"));

            final DashboardItem item = new DashboardItem();

            item.description = nome + "\n\n" +info;

            item.id = id;

            // A cache hit skips both decoding and saving, so each id is decoded and written to
            // storage once per helper instance.
            if (bitmapCache[id] == null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

                if (id == 104) bitmap = Bitmap.createScaledBitmap(bitmap, 163, 163, false);

                saveImage(bitmap,id);

                item.image = bitmap;

                bitmapCache[id] = bitmap;
            } else {
                item.image = bitmapCache[id];
            }
            result.add(item);

        } while (cursor.moveToNext());

        cursor.close();

        database.close();

        if (result.size() == 0) return null;

        return result;
    }

    public ArrayList<DashboardItem> searchItems(String nome) {

        ArrayList<DashboardItem> result = new ArrayList<>();

        // Lower-cases the text and wraps it in % for a substring LIKE, e.g. Oil becomes %oil%;
        // bound as a parameter, quotes in it stay literal, but a typed % or _ still acts as a
        // wildcard.
        nome = nome.toLowerCase();
        String select = "SELECT _id, nome, info FROM Dash1 where lower(nome) like ?  order by categoria, _id;";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(select, new String[]{"%" + nome + "%"});


        cursor.moveToFirst();
        String info;

        if (cursor.getCount() > 0) {
            do {
                String txtnome = cursor.getString(cursor.getColumnIndex("nome")).toUpperCase();
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                info = cursor.getString(cursor.getColumnIndex("info"));

                final DashboardItem item = new DashboardItem();

                if(info!=null) info = info.trim();

                // As in getAllItems, info is dropped when it matches the upper-cased name.
                if (info== null || info.equals("null") || txtnome.equals(info.toUpperCase())
                       ) {
                    info = "";
                } else {
                    if (info.endsWith("?") && info.length() > 0) {
                        if (info.contains("."))
                            info = info.substring(0, info.lastIndexOf(".") + 1);
                        else
                            info = "";
                    }
                }

                item.description = txtnome+ "\n\n" +info;
                // Null unless getAllItems on this same instance has already decoded that id.
                item.image = bitmapCache[id];

                item.id = id;

                result.add(item);

            } while (cursor.moveToNext());
        }
        cursor.close();

        database.close();

        if (result.size() == 0) return null;

        return result;
    }

    /**
     * Copies the asset only when the file is absent; a failed copy is dropped and
     * CREATE_IF_NECESSARY then opens or makes an empty database at that path.
     */
    public SQLiteDatabase openDatabase() {
        File database = appContext.getDatabasePath("d.db");

        if (database.exists() == false) {

            try {
                copyDatabaseFromAssets();
            } catch (Exception e) {
            }

        }

        return SQLiteDatabase.openDatabase(database.getPath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
    }
}
