/*
 * Holds version data that Gson parses from a JSON file: a version code, an error code and an array
 * of per-language store messages. loadFromJson builds the instance, and getPlayStoreMessage then
 * picks the message for a locale language.
 */
package com.elvalia.message;

import android.util.Log;

import com.google.gson.Gson;
import com.elvalia.photoactivity.PlayStoreVersionMessage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class VersionModel
{

    public static final int UPDATE_FATAL = 0;
    public static final int UPDATE_NORMAL = 1;
    public static final int UPDATE_TRIVIAL = 2;


    static final String TAG = VersionModel.class.getSimpleName();

    private int versionCode;

    /**
     * Gson fills this from the JSON field of the same name; getPlayStoreMessage searches it in
     * array order.
     */
    private PlayStoreVersionMessage[] playStoreVersionMessages;
    private int errorCode;


    public int getErrorCode()
    {
        return errorCode;
    }

    public PlayStoreVersionMessage getPlayStoreMessage(String localeLanguage)
    {
        if (playStoreVersionMessages != null)
        {
            // Returns the first non-null entry whose language exactly equals the argument; with no
            // match it falls back to the first array element.
            for (PlayStoreVersionMessage it : playStoreVersionMessages)
            {
                if (it != null)
                {
                    if (it.getLanguage().equals(localeLanguage))
                    {
                        return it;
                    }
                }
            }

            //degilse en tepeyi dön
            return playStoreVersionMessages[0];
        }

        // Reached only when the parsed JSON carried no message array.
        return null;
    }

    public int getVersionCode()
    {
        return this.versionCode;
    }


    public static VersionModel loadFromJson(String path)
    {
        String jsonString = "";

        try
        {
            FileInputStream fstream = new FileInputStream(path);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // Lines are joined with no separator, so line breaks are dropped before parsing.
            while ((strLine = br.readLine()) != null)
            {
                jsonString = jsonString + strLine;
            }
            in.close();

            Gson gson = new Gson();

            // Gson sets the private fields by name, so JSON keys must match the field names.
            return gson.fromJson(jsonString, VersionModel.class);
        }
        catch (Exception e)
        {
            // A missing file, read error or malformed JSON is only logged, and the method returns
            // null, so callers must check for it.
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return null;
    }
}
