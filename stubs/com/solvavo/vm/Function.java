// Stand-in for the host app's script runtime: a script function that the APIs call back.
package com.solvavo.vm;

public interface Function {
	public Object[] execute(Object[] args);
}
