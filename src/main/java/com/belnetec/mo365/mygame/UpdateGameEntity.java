/*
 * Plain holder of public string fields for one game's update record, with no behaviour of its own.
 */
package com.belnetec.mo365.mygame;

public class UpdateGameEntity {

    public String gname;
    public String id;
    public String size;
    public String url;
    public String web_url;
    public String gico;
    public String cur_ver;
    public String issingle;
    public String version;
}
