/*
 * Holds six public string fields describing one installed game, without behaviour.
 */
package momo.android.base;

public class InstalledGame {
	
	public String gname;
	public String gico;
	public String gsize;
	public String id;
	public String pname;
	public String issingle;
}
