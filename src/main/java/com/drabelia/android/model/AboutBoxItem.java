/*
 * A row of an about box with a title, a value, an action code and the header of the section it
 * belongs to. The static currentHeader is shared by all instances, and each constructor copies it.
 * So callers must set the header before they create the items of each section, and changing it
 * later does not touch items already made. getSupportValue falls back to the value when no support
 * value is set.
 */
package com.drabelia.android.model;

public class AboutBoxItem
{
    /**
     * Public and static, so anything can change the header that items built after that point will
     * take.
     */
    public static String currentHeader = "";
    private String title;
    private String value;
    private int action;
    private String header;
    private String supportValue;

    public AboutBoxItem(String title, String value)
    {
        // Action 0 is the default when no action is given.
        this(title, value, 0);
    }

    public AboutBoxItem(String title, String value, String supportValue)
    {
        this(title, value, 0, supportValue);
    }
    public AboutBoxItem(String title, String value, int action)
    {
        this.title = title;
        this.value = value;
        this.action = action;
        this.header = currentHeader;
        // Left null, so getSupportValue returns value for these items.
        this.supportValue = null;
    }

    public AboutBoxItem(String title, String value, int action, String supportValue)
    {
        this.title = title;
        this.value = value;
        this.action = action;
        this.header = currentHeader;
        this.supportValue = supportValue;
    }

    public static String getCurrentHeader()
    {
        return currentHeader;
    }

    public static void setCurrentHeader(String currentHeader)
    {
        AboutBoxItem.currentHeader = currentHeader;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public String getHeader()
    {
        return header;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    @Override
    public int hashCode()
    {
        // header and title must be non-null or this throws a NullPointerException; a null value
        // adds 0.
        return this.header.hashCode() + this.title.hashCode() + (this.value == null? 0 : this.value.hashCode());
    }

    public String getSupportValue()
    {
        // For example, an item built as ("Version", "1.2") returns "1.2" here.
        return supportValue==null? value : supportValue;
    }

    public void setSupportValue(String supportValue)
    {
        this.supportValue = supportValue;
    }
}
