// Stand-in for the host app's script runtime: an error thrown back to the calling script.
package com.solvavo.vm;

public class LuaError extends RuntimeException {
	public final int code;
	public final String name;

	public LuaError(int code, String name, String message) {
		super(message);
		this.code = code;
		this.name = name;
	}
}
