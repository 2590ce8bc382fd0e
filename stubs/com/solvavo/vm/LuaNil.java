// Stand-in for the host app's script runtime: its nil value.
package com.solvavo.vm;

public final class LuaNil {
	public static final LuaNil nil = new LuaNil();

	private LuaNil() {}
}
