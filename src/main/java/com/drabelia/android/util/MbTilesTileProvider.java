/*
 * Serves map tiles from every mbtiles SQLite file found in one folder; the files are opened
 * read-only in the constructor and stay open until close. getTile converts the requested y into
 * the row numbering of the tiles table and queries each database in list order. The first database
 * that has the tile wins, and its bytes are returned with a size read from the image header. When
 * no database has the tile or a step throws, it returns a bundled placeholder, or NO_TILE if the
 * placeholder could not be loaded.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Exposes the tiles stored in mbtiles SQLite databases as tiles to the map.
 */
public class MbTilesTileProvider implements TileProvider
{
  /**
   * Stays null when the raw resource cannot be read, and getTile then falls back to NO_TILE.
   */
  Tile NO_DATA = null;
  // the SQLiteDatabases to retrieve data from
  List<SQLiteDatabase> dbs = new ArrayList<SQLiteDatabase>();

  /**
   * Find all mbtiles db files in the given catalog and create a provider using them
   * @param pathToSearch Absolute path where to look for mbtiles files.
   */
  public MbTilesTileProvider(String pathToSearch, Context context)
  {
    try
    {
      InputStream is = context.getResources().openRawResource(R.raw.no_data);
      try
      {
        // The placeholder size is fixed at 256 by 256 rather than read from its image bytes.
        NO_DATA = new Tile(256, 256, IOUtils.toByteArray(is));
      }
      finally
      {
        IOUtils.closeQuietly(is);
      }
    }
    catch(IOException e)
    {
      e.printStackTrace();
      NO_DATA = null;
    }
    File folder = new File(pathToSearch);
    FileFilter filter = new WildcardFileFilter( "*.mbtiles" );
    // listFiles returns null when the path is not a readable directory, so no database is opened
    // and every getTile call returns the placeholder.
    File [] files = folder.listFiles( filter );
    if(files!=null)
    {
        for(File f : files)
        {
          ConditionalLog.i("MbTilesProvider", String.format("Opening DB %s",f.getAbsolutePath()));
          SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
          dbs.add(db);
        }
    }
  }

  public void close()
  {
    if(dbs==null)
      return;
    for(SQLiteDatabase db : dbs) {
      if(db.isOpen())
      {
        db.close();
      }
    }
    // After the list is cleared, getTile finds no database and returns the placeholder.
    dbs.clear();
  }

  public static boolean hasOfflineTiles(String pathToSearch)
  {
    File folder = new File(pathToSearch);
    FileFilter filter = new WildcardFileFilter( "*.mbtiles" );
    File [] files = folder.listFiles( filter );
    return files!=null && files.length>0 ;
  }

    @Override
    public Tile getTile(int x, int y, int z) {

        // The map counts rows from the top and the tiles table from the bottom, so at z=3 power is
        // 8 and y=2 becomes row 8-1-2=5.
        double power = Math.pow(2, z);
        try
        {
            // we have to flip over the Y axis
            long flippedY = (long) (power-1) - y;

            Cursor c=null;
            for(SQLiteDatabase db : dbs)
            {
             // An earlier cursor with no rows is closed before the variable is reused, while a
             // matching cursor is kept open by the break.
             if(c!=null)
               c.close();
             c = db.rawQuery("select * from tiles where tile_column = ? and tile_row = ? and zoom_level = ?", new String[]{String.valueOf(x),String.valueOf(flippedY),String.valueOf(z)});
              if(c!=null && c.getCount()>0)
              {
                ConditionalLog.i("MbTilesProvider", "Result found in %s", db.getPath());
                break;
              }
            }
            // The cursor can only be null here when dbs is empty.
            if(c==null)
            {
              return NO_DATA==null ? NO_TILE : NO_DATA;
            }
            if(c.getCount()==0)
            {
              c.close();
              return NO_DATA==null ? NO_TILE : NO_DATA;
            }
            c.moveToFirst();

            byte[] tileData = c.getBlob(c.getColumnIndex("tile_data"));
            c.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the width and height are read, so no bitmap is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(tileData, 0, tileData.length,
                    options);

            int w=options.outWidth;
            int h=options.outHeight;
            ConditionalLog.i("MbTilesProvider", String.format("zoom=%d, x=%d, y=%d. Tile found: %dx%d",z,x,y,w,h));
            Tile tile = new Tile(w, h, tileData);
            return tile;
        }
        catch(Exception e)
        {
          // Any failure, such as a missing tile_data column, yields the placeholder instead of an
          // exception.
          e.printStackTrace();
            return NO_DATA==null ? NO_TILE : NO_DATA;
        }
    }
}
