package com.elvalia.photoactivity;

/**
 * One language's update message of VersionModel; Gson fills the fields from the JSON keys.
 */
public class PlayStoreVersionMessage
{
    private String language;
    private String title;
    private String message;

    public String getLanguage()
    {
        return language;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }
}
