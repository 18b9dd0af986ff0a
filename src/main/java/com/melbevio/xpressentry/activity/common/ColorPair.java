/*
 * Holds a foreground and a background color int, fixed at construction and read through two
 * getters.
 */
package com.melbevio.xpressentry.activity.common;

public class ColorPair {
	
	private int m_fore, m_back;
	
	public ColorPair(final int _fore, final int _back) {
		super();
		m_fore = _fore;
		m_back = _back;
	}
	public int BackColor() {
		return m_back;
	}
	public int ForeColor() {
		return m_fore;
	}
}
