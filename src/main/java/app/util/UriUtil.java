package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UriUtil {

    /**
     * @param infoColumns 如：MediaStore.MediaColumns.DISPLAY_NAME
     * @return 返回对应列的内容
     */
    public static String[] queryColumns(Context context, Uri uri, String[] infoColumns){
        // A null uri gives null rather than an empty array, and so does a cursor that is null or
        // has no rows.
        if(uri == null){
            return null;
        }

        // The cursor is closed on every path; getColumnIndexOrThrow throws if a requested column
        // is absent from the result.
        try(Cursor cr = context.getContentResolver().query(uri, infoColumns,null,null,null)){
            if(cr != null && cr.getCount()>0){
                cr.moveToFirst();
                String[] results = new String[infoColumns.length];
                for(int i=0;i<infoColumns.length;i++){
                    results[i] = cr.getString(cr.getColumnIndexOrThrow(infoColumns[i]));
                }
                return results;
            }
        }
        return null;
    }

    public static Uri parseUri(String uri){
        if(uri.startsWith("/")){
            return Uri.parse("file://"+uri);
        }
        else{
            return Uri.parse(uri);
        }
    }



}
