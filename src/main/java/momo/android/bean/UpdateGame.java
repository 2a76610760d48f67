/*
 * Gson fills these seven string fields from the update-list JSON in BootReceiver.
 */
package momo.android.bean;

public class UpdateGame {

	public String gname,size,gico,id,issingle,url,version;
}
