/*
 * Pairs a Surface with an atomic Active/Destroyed flag so code on several threads can tell when
 * the surface may no longer be used. It starts Active, and markAsInactive moves it to Destroyed
 * with no way back.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicReference;

public class RenderingSurface 
{
	private enum State {Active, Destroyed};
	
	private Surface surface = null;
	private AtomicReference<State> stateReference;	
	private Context context = null;
	
	public RenderingSurface(Surface surface, Context context)
	{
		super();
		
		this.surface = surface;
		stateReference = new AtomicReference<State>();
		stateReference.set(State.Active);
		
		this.context = context;
	}
	
	public void markAsInactive()
	{
		stateReference.set(State.Destroyed);
	}
	
	public boolean isActive()
	{
		return (stateReference.get() != State.Destroyed);
	}
	
	public Surface getSurface()
	{
		// Reads the flag again on its own, so a caller that just saw isActive return true can
		// still get null here.
		if(stateReference.get() == State.Active)
		{
			return surface;
		}
		else
		{
			return null;
		}
	}
	
	public Context getContext() {
		return context;
	}
}
