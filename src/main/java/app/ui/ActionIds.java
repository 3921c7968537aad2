/*
 * Holds integer ids for menu actions as mutable static fields of an abstract class, which cannot
 * be instantiated, so each is read by its field name.
 */
package app.ui;

public abstract class ActionIds {

	public static int action7f0a0000 = 2131361792;
	public static int action7f0a0001 = 2131361793;
	public static int action7f0a0002 = 2131361794;
	public static int action7f0a0003 = 2131361795;
	public static int action7f0a0004 = 2131361796;
	
	public static int connectMenu = 2131361797;
	public static int hideBarMenu = 2131361798;
}
