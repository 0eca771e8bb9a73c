package com.selnoren.app97;

/** The Audio266987 screen: the jobs every screen offers (ScreenTest). */
public class Audio266987Test extends ScreenTest<Audio266987> {
	public Audio266987Test() {
		super(Audio266987.class);
	}
}
