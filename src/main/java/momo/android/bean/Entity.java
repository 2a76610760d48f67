/*
 * Holds a game id, a path and an integer flag, without behaviour.
 */
package momo.android.bean;

public class Entity {
	
	public int flag; //0 unInstalled 1 installed
	public String gameId;
	public String path;
}
